/*
 * Describes one call to the service: it builds the URL from a service type and an action, stores
 * the method, body builder and callback, and hands itself to ApiClient.dispatchRequest to run. The
 * JSON body is built later, on the network thread, through a chain of BaseBody classes. BaseBody
 * adds app and device identity, VersionCheckBody adds the installed build and patch version, and
 * ReportBody adds a patch outcome with device, network and configuration details. Each layer calls
 * its parent's buildBody first and then adds its own keys, so a subclass body always contains
 * every parent field.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApiRequest<T extends ApiRequest.BaseBody> {
    private String url;
    private T body;
    private ApiClient.HttpMethod method;
    private ApiClient.ResponseCallback callback;

    /**
     * The URL is fixed when the request is constructed, so a later change to the server property
     * does not affect this request.
     */
    ApiRequest(ServiceType serviceType, ApiAction action, ApiClient.HttpMethod method, T body, ApiClient.ResponseCallback callback) {
        this.url = buildUrl(serviceType, action);
        this.method = method;
        this.body = body;
        this.callback = callback;
    }

    private String buildUrl(ServiceType serviceType, ApiAction action) {
        // The base comes from the "com.callalin.pub.bar.server" system property when it is set,
        // otherwise from a built-in default. The base must end with "/", because the service path
        // is appended to it directly. The action is appended through its string form.
        return System.getProperty("com.callalin.pub.bar.server", "https://service.example/") + serviceType.getServicePath() + "/v1.0/" + action;
    }

    String getUrl() {
        return url;
    }

    ApiClient.HttpMethod getMethod() {
        return method;
    }

    ApiClient.ResponseCallback getCallback() {
        return callback;
    }

    void send(Context context) {
        ApiClient.dispatchRequest(context, this);
    }

    /**
     * Returns null rather than an empty object when called on the main thread or when no body
     * builder was given; with a null body, Volley sends the request without a body.
     */
    @SuppressWarnings("WeakerAccess")
    JSONObject buildBody(Context context) {
        JSONObject body = null;
        // Building the body reads device state and can resolve DNS, so a call on the main thread
        // is refused with a warning.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            PubLog.warn("Request to get body must not be called from main thread");
        } else if (this.body != null) {
            body = this.body.buildBody(context);
        }
        return body;
    }

    /**
     * Root of the body builders; its fields identify the app, the locale, the device advertising
     * ID, the market and the SDK version.
     */
    static abstract class BaseBody {
        @SuppressWarnings("WeakerAccess")
        protected BaseBody() {
        }

        @SuppressWarnings("WeakerAccess")
        JSONObject buildBody(Context context) {
            JSONObject obj = new JSONObject();
            try {
                // A configured app ID takes precedence; the stored market game ID is only the
                // fallback when the config has none.
                String appId = NXPatcher.getConfig().getAppId();
                if (appId == null) {
                    appId = DownloadPrefs.getMarketGameId(context);
                }

                obj.put("market_game_id", appId);
                obj.put("language", DownloadPrefs.getLanguage());
                obj.put("advertising_id", DownloadPrefs.getAdvertisingId(context));
                obj.put("market_code", DownloadPrefs.getMarketCode(context));
                // All these puts share one try, so a JSONException keeps the keys already added
                // and leaves the rest out.
                obj.put("country", DownloadPrefs.getCountry());
                obj.put("sdk_version", DownloadPrefs.getSdkVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }

    static class VersionCheckBody extends BaseBody {
        @Override
        @SuppressWarnings("WeakerAccess")
        JSONObject buildBody(Context context) {
            // BaseBody always returns an object, so this null check only matters if a parent
            // override returns null.
            JSONObject body = super.buildBody(context);
            if (body != null) {
                try {
                    body.put("curr_build_version", DownloadPrefs.getBuildVersion(context));
                    body.put("curr_build_number", DownloadPrefs.getBuildNumber(context));
                    body.put("curr_patch_version", DownloadPrefs.getPatchVersion(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return body;
        }
    }

    /**
     * Reports the result of a patch attempt. The constructor takes the outcome, and the
     * package-visible fields are optional details the caller fills in before sending. A zero or
     * null value keeps its key out of patch_result.
     */
    static class ReportBody extends VersionCheckBody {

        private String resultCode;
        private NXPatcher.Error error;

        long startTime = 0;
        String cdnUrl = null;
        long downloadSize = 0;
        int downloadCount = 0;
        JSONArray states = null;
        int prevPatchVersion = 0;

        ReportBody(String resultCode, NXPatcher.Error error) {
            this.resultCode = resultCode;
            this.error = error;
        }

        @Override
        @SuppressWarnings("WeakerAccess")
        JSONObject buildBody(Context context) {
            JSONObject body = super.buildBody(context);
            if (body != null) {
                try {
                    // Written even when zero, unlike the optional patch_result fields.
                    body.put("prev_patch_version", prevPatchVersion);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each section has its own try, so a failure in one still lets the later sections
                // be added.
                JSONObject deviceInfo = new JSONObject();
                try {
                    body.put("device_info", deviceInfo);
                    // The battery intent is read once and shared by level and state, so both
                    // describe the same moment.
                    Intent batteryStatus = DownloadPrefs.getBatteryStatus(context);
                    deviceInfo.put("battery_level", DownloadPrefs.getBatteryLevel(batteryStatus));
                    deviceInfo.put("battery_state", DownloadPrefs.getBatteryState(batteryStatus));
                    deviceInfo.put("model", DownloadPrefs.getModel());
                    deviceInfo.put("os_version", DownloadPrefs.getOsVersion());
                    deviceInfo.put("free_space", PatchFileManager.getFreeSpace(context));
                    deviceInfo.put("free_mem", DownloadPrefs.getFreeMemory(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject patchResult = new JSONObject();
                try {
                    body.put("patch_result", patchResult);
                    patchResult.put("result_code", resultCode);
                    if (error != null) {
                        patchResult.put("error", error.toJson());
                    }
                    // The end time is taken when the body is built on the network thread, not when
                    // the ReportBody was created.
                    patchResult.put("end_time", System.currentTimeMillis());
                    if (startTime > 0) {
                        patchResult.put("start_time", startTime);
                    }

                    if (cdnUrl != null) {
                        patchResult.put("cdn_url", cdnUrl);
                        // Resolving the CDN host here is a DNS lookup; when it fails, only cdn_ip
                        // is left out and cdn_url stays.
                        String cdnIp = ApiClient.resolveIp(cdnUrl);
                        if (cdnIp != null) {
                            patchResult.put("cdn_ip", cdnIp);
                        }
                    }

                    if (downloadSize > 0) {
                        patchResult.put("download_size", downloadSize);
                    }
                    if (downloadCount > 0) {
                        patchResult.put("download_count", downloadCount);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject networkInfo = new JSONObject();
                try {
                    body.put("network_info", networkInfo);
                    networkInfo.put("carrier_name", DownloadPrefs.getCarrierName(context));
                    networkInfo.put("carrier_code", DownloadPrefs.getCarrierCode(context));
                    networkInfo.put("connection_type", DownloadPrefs.getConnectionType(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (states != null) {
                    try {
                        body.put("states", states);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The configuration is sent as it stands when the body is built.
                try {
                    body.put("config", NXPatcher.getConfig().toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return body;
        }
    }
}
