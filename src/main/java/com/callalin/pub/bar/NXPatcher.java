/*
 * Checks with the patch server whether a newer build or patch exists, downloads the patch files
 * through the NXPatcherDownloader service, and reports each download outcome back to the server.
 * checkVersion fills the static _version, _patchInfo and _patch. startDownload or resumeDownload
 * then reads them, writes download statistics to the "nxpub" preferences and runs
 * PrepareDownloadTask, which saves the download state and then starts and binds the service. The
 * service calls back into _downloadListener, which forwards to the registered
 * IDownloadResultHandler while its Activity is alive and posts a report. On completion,
 * DownloadCompleteTask moves the files into the resource folder. All state is static, so
 * startDownload relies on a successful checkVersion having set _patchInfo first.
 */
package com.callalin.pub.bar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries no instance state: every field and entry point is static, so all callers share one patch
 * session.
 */
@Keep
public class NXPatcher {

    /**
     * Values for the result field of the report body. reportDownloadResult sends canceled on a
     * stop request, failed on a download error or a failed start check, and succeed after
     * DownloadCompleteTask has committed the files.
     */
    private static final String NXPatchResultCanceled = "canceled";
    private static final String NXPatchResultFailed = "failed";
    private static final String NXPatchResultSucceed = "succeed";

    /**
     * Server answer from the last successful checkVersion. PatchInformation's constructor may
     * clear it through removeAllPatch and then set it again; PrepareDownloadTask reads its patch's
     * download targets.
     */
    private static PatchVersion _version = null;
    private static Config _config = null;
    /**
     * Patch described by _version, or loaded from disk by DownloadCompleteTask when null. Its file
     * base URL goes into the report as cdnUrl.
     */
    private static Patch _patch = null;
    /**
     * Status and byte/file counters handed to callers. checkVersion replaces it, and onProgress
     * and ResumeDownloadTask update its downloaded counters in place.
     */
    private static PatchInformation _patchInfo = null;
    /**
     * Weak so a finished Activity can be collected. Once the Activity is gone, each callback drops
     * both this reference and _downloadHandler, so no callback reaches a dead screen.
     */
    private static WeakReference<Activity> _downloadContextRef = null;
    private static IDownloadResultHandler _downloadHandler = null;
    /**
     * Set true once PrepareDownloadTask has started the service and false after checkVersion has
     * analyzed the patch. ResumeDownloadTask re-analyzes the files on disk only while it is true.
     */
    private static boolean _oldAnalyzing = false;
    /**
     * Foreground/background log gathered while downloading. startDownload resets it to null, and
     * reportDownloadResult sends it as the states field.
     */
    private static JSONArray _appStates = null;

    /**
     * Application context used by reports and the background tasks. checkVersion's response,
     * resumeDownload, startDownload and stopDownload all set it.
     */
    private static WeakReference<Context> _contextRef = null;

    /**
     * Created lazily and reused, so the bindService and unbindService calls pass the same
     * connection object.
     */
    private static ServiceConnection _downloaderConnection = null;
    private static NXPatcherDownloader.DownloadBinder _binder = null;
    /**
     * Receives the downloader service's callbacks once onServiceConnected attaches it to the
     * binder.
     */
    private static NXPatcherDownloader.DownloadListener _downloadListener = new NXPatcherDownloader.DownloadListener() {
        @Override
        public void onDownloadsFinished() {
            // The finishing work moves and deletes files, so it runs in an AsyncTask's background
            // step.
            new DownloadCompleteTask().execute();
        }

        @Override
        public void onProgress(long downloadedSize, int downloadedCount) {
            // Counters are updated before the handler is told, so the handler reads the current
            // numbers from _patchInfo.
            _patchInfo.setDownloadedByte(downloadedSize);
            _patchInfo.setDownloadedFileCount(downloadedCount);

            // If the Activity was collected, the handler is dropped too, because a handler
            // registered with a dead Activity must not be called.
            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _downloadHandler = null;
            }

            if (_downloadHandler != null) {
                _downloadHandler.onProgress(_patchInfo);
            }
        }

        @Override
        public void onError(Error err, List<PatchFileInfo> errorFiles) {
            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _downloadHandler = null;
            }

            if (_downloadHandler != null) {
                _downloadHandler.onError(err, new FilesInfo(errorFiles));
            }

            // The failure is reported even when no handler is registered.
            reportDownloadResult(NXPatchResultFailed, err);
        }

        @Override
        public void onForegroundChanged(boolean isBackground) {
            // Created on first use; startDownload resets it to null for each new download.
            if (_appStates == null) {
                _appStates = new JSONArray();
            }

            JSONObject mapping = new JSONObject();
            try {
                _appStates.put(mapping);
                // Each entry records "b" for background or "f" for foreground with a millisecond
                // timestamp, and entries keep the order of the events.
                mapping.put("app_state", isBackground ? "b" : "f");
                mapping.put("timestamp", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStopRequested() {
            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _downloadHandler = null;
            }

            if (_downloadHandler != null) {
                _downloadHandler.onStop();
            }

            // A stop is reported as canceled, with no error attached.
            reportDownloadResult(NXPatchResultCanceled, null);
        }
    };

    /**
     * Asks the server for version data and delivers a PatchInformation to the handler. Patch
     * status Latest or Downloading, a missing patch, or an auto market move answers at once.
     * Otherwise the patch data is downloaded first and the totals and already downloaded counts
     * are filled in before onResult.
     */
    public static void checkVersion(final Context context, final ICheckVersionResultHandler handler) {
        // Without a handler no request is sent, since the result would have nowhere to go.
        if (handler == null) {
            return;
        }

        // In debug mode the SDK version, app id and build data are toasted. This happens only when
        // the context is an Activity, on its UI thread.
        if (getConfig().isDebugMode()) {
            Context ctx = context.getApplicationContext();
            // The configured app id wins; without one the market game id from DownloadPrefs is
            // shown.
            final String appId = getConfig().getAppId() == null ?
                    DownloadPrefs.getMarketGameId(ctx) : getConfig().getAppId();
            final int buildNumber = DownloadPrefs.getBuildNumber(ctx);
            final String buildVersion = DownloadPrefs.getBuildVersion(ctx);
            final String sdkVersion = DownloadPrefs.getSdkVersion();

            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,
                                "NXPatcher Debug Mode" +
                                String.format("\nSDK Version v.%s\nAppID %s\nBuildNumber %d\nBuildVersion %s",
                                        sdkVersion, appId, buildNumber, buildVersion), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        ApiRequest<ApiRequest.VersionCheckBody> request = new ApiRequest<>(ServiceType.PATCH, ApiAction.VERSION_CHECK,
                ApiClient.HttpMethod.POST, new ApiRequest.VersionCheckBody(),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(ServerResponse response) {
                        Context ctx = context.getApplicationContext();
                        // Keeps the application context so later reports and tasks can run without
                        // the caller's context.
                        _contextRef = new WeakReference<>(ctx);

                        // A server error is turned into an Error through Error.build, which maps
                        // the HTTP status.
                        if (response.getError() != null) {
                            handler.onError(Error.build(ctx, response.getStatusCode(), response.getError()));
                        } else {
                            _version = new PatchVersion(ctx, response);

                            // A new PatchInformation starts with zero totals. These hold the
                            // previous totals so a running download keeps them; for example, an
                            // earlier check showing 5000 bytes in 12 files carries those numbers
                            // over.
                            long prevPatchTotalSize = 0;
                            int prevPatchTotalCount = 0;

                            if (_patchInfo != null) {
                                prevPatchTotalSize = _patchInfo.getTotalByte();
                                prevPatchTotalCount = _patchInfo.getTotalFileCount();
                            }

                            _patchInfo = new PatchInformation(ctx, _version);

                            // With auto market move on and a build update required, the store is
                            // opened and the info is still delivered.
                            if (getConfig().getAutoMoveToMarket() && _patchInfo.getBuildStatus() == Status.Build.UpdateNeeded) {
                                DownloadPrefs.moveToMarket(ctx);
                                handler.onResult(_patchInfo);
                            } else {
                                if (_patchInfo.getPatchStatus() == Status.Patch.Downloading) {
                                    _patchInfo.setTotalFileCount(prevPatchTotalCount);
                                    _patchInfo.setTotalByte(prevPatchTotalSize);
                                    handler.onResult(_patchInfo);
                                } else if (_patchInfo.getPatchStatus() == Status.Patch.Latest) {
                                    handler.onResult(_patchInfo);
                                } else {
                                    // The patch needs downloading, so its data must be fetched
                                    // before its sizes are known.
                                    _patch = _version.getPatch();

                                    if (_patch != null) {
                                        _patch.downloadPatchData(ctx, new PatchData.DownloadCallback() {
                                            @Override
                                            public void onComplete(Error error) {
                                                if (error != null) {
                                                    handler.onError(error);
                                                } else {
                                                    _patchInfo.setTotalByte(_patch.getTotalSize());
                                                    _patchInfo.setTotalFileCount(_patch.getTotalCount());

                                                    // The downloaded counters are copied only when
                                                    // analyze returns a positive value; otherwise they
                                                    // stay at zero.
                                                    if (_patch.analyze(ctx) > 0) {
                                                        _patchInfo.setDownloadedByte(_patch.getDownloadedSize());
                                                        _patchInfo.setDownloadedFileCount(_patch.getDownloadedFileCount());
                                                    }

                                                    // The counts were just computed from disk, so
                                                    // ResumeDownloadTask has no need to analyze again.
                                                    _oldAnalyzing = false;

                                                    handler.onResult(_patchInfo);
                                                }
                                            }
                                        });
                                    } else {
                                        handler.onResult(_patchInfo);
                                    }
                                }
                            }
                        }
                    }
                });

        // Sent with the application context so the request does not hold the caller's Activity.
        request.send(context.getApplicationContext());
    }

    /**
     * Lazily creates a default Config when setConfig was never called; later calls return the same
     * object.
     */
    public static Config getConfig() {
        if (_config == null) {
            _config = new Config();
        }

        return _config;
    }

    private static ServiceConnection getDownloaderConnection() {
        if (_downloaderConnection == null) {
            _downloaderConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Casts to the downloader's binder and attaches the listener, so progress and
                    // completion start arriving from here on.
                    _binder = (NXPatcherDownloader.DownloadBinder) service;
                    _binder.setListener(_downloadListener);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    PubLog.info("Downloader is unbound");
                    // The listener stays set on the old binder; a new connection sets it again.
                    _binder = null;
                }
            };
        }

        return _downloaderConnection;
    }

    public static String getSdkVersion() {
        return DownloadPrefs.getSdkVersion();
    }

    public static boolean moveToMarket(Context context) {
        return DownloadPrefs.moveToMarket(context.getApplicationContext());
    }

    /**
     * Drops the cached version, patch and info and empties the temp, patch and resource folders.
     * PatchInformation's constructor calls it when the saved download belongs to another patch
     * version.
     */
    public static void removeAllPatch(Context context) {
        _patch = null;
        _version = null;
        _patchInfo = null;

        PatchFileManager.clearTempDir(context.getApplicationContext());
        PatchFileManager.clearPatchDir(context.getApplicationContext());
        PatchFileManager.clearResourceDir(context.getApplicationContext());
    }

    /**
     * Builds and posts a report from the statistics startDownload saved in "nxpub" preferences. It
     * does nothing once the application context is gone.
     */
    private static void reportDownloadResult(String result, Error error) {
        if (_contextRef == null || _contextRef.get() == null) {
            return;
        }

        ApiRequest.ReportBody body = new ApiRequest.ReportBody(result, error);
        SharedPreferences prefs = DownloadPrefs.getPreferences(_contextRef.get(), "nxpub");
        body.prevPatchVersion = prefs.getInt("prev_patch_version", 0);

        // The start time defaults to -1 and the sizes and counts default to 0. Each field is
        // copied into the body only when positive, so missing values keep the body's own defaults.
        long prevStartTime = prefs.getLong("start_time", -1);

        if (prevStartTime > 0) {
            body.startTime = prevStartTime;
        }

        long prevDownloadSize = prefs.getLong("download_size", 0);

        if (prevDownloadSize > 0) {
            body.downloadSize = prevDownloadSize;
        }

        int prevDownloadCount = prefs.getInt("download_count", 0);

        if (prevDownloadCount > 0) {
            body.downloadCount = prevDownloadCount;
        }

        if (_appStates != null) {
            body.states = _appStates;
        }

        if (_patch != null && _patch.getPatchFileBaseUrl() != null) {
            body.cdnUrl = _patch.getPatchFileBaseUrl();
        }

        // The callback is null, so the report is sent and its response is ignored.
        new ApiRequest<ApiRequest.ReportBody>(ServiceType.PATCH, ApiAction.REPORT,
                ApiClient.HttpMethod.POST, body, null).send(_contextRef.get());
    }

    /**
     * Restarts a paused download. ResumeDownloadTask first refreshes the counters from disk when
     * needed and then calls startDownload with the stored handler.
     */
    public static void resumeDownload(Context context, IDownloadResultHandler handler) {
        _contextRef = new WeakReference<>(context.getApplicationContext());
        setDownloadHandler(context, handler);
        new ResumeDownloadTask().execute();
    }

    public static void setConfig(Config config) {
        _config = config;
    }

    /**
     * Registers the handler only when the context is an Activity. A null argument or a
     * non-Activity context leaves any earlier handler in place.
     */
    public static void setDownloadHandler(Context context, IDownloadResultHandler handler) {
        if (context == null || handler == null) {
            return;
        }

        if (context instanceof Activity) {
            _downloadContextRef = new WeakReference<>((Activity) context);
            _downloadHandler = handler;
        }
    }

    /**
     * Starts the download unless the patch is already latest or storage is short. If the service
     * is already downloading, only the new handler is attached.
     */
    public static void startDownload(Context context, IDownloadResultHandler handler) {
        // The statistics are saved before the checks so even a failed start is reported with them.
        // For example, 1000 total bytes with 400 downloaded stores a download_size of 600.
        SharedPreferences.Editor prefs = DownloadPrefs.getPreferences(context, "nxpub")
                .edit();
        prefs.putLong("start_time", System.currentTimeMillis());
        prefs.putLong("download_size", _patchInfo._totalByte - _patchInfo._downloadedByte);
        prefs.putInt("download_count", _patchInfo._totalFileCount - _patchInfo._downloadedFileCount);
        prefs.putInt("prev_patch_version", DownloadPrefs.getPatchVersion(context));
        prefs.apply();

        // A new download starts an empty foreground/background log.
        _appStates = null;

        // Nothing to download: the error is reported, then passed to the handler with null file
        // info.
        if (_patchInfo.getPatchStatus() == Status.Patch.Latest) {
            Error err = Error.build(context, Error.CodeAlreadyLatest, Error.MessageAlreadyLatest);
            reportDownloadResult(NXPatchResultFailed, err);
            handler.onError(err, null);
            return;
        }

        // Compares free space with the bytes still missing, not with the full patch size.
        if (PatchFileManager.getFreeSpace(context) < (_patchInfo.getTotalByte() - _patchInfo.getDownloadedByte())) {
            Error err = Error.build(context, Error.CodeNotEnoughSpace, Error.MessageNotEnoughSpace);
            reportDownloadResult(NXPatchResultFailed, err);
            handler.onError(err, null);
            return;
        }

        // The service is already running, so the handler is attached and no second start is sent.
        if (NXPatcherDownloader.isDownloading()) {
            setDownloadHandler(context, handler);
        } else {
            _contextRef = new WeakReference<>(context.getApplicationContext());
            setDownloadHandler(context, handler);
            new PrepareDownloadTask().execute();
        }
    }

    /**
     * Stops the running download through StopDownloadTask. The handler may be null;
     * setDownloadHandler then leaves the previous one in place.
     */
    public static void stopDownload(Context context, @Nullable IDownloadResultHandler handler) {
        _contextRef = new WeakReference<>(context.getApplicationContext());
        setDownloadHandler(context, handler);
        new StopDownloadTask().execute();
    }

    @Keep
    public interface ICheckVersionResultHandler {
        void onError(Error err);
        void onResult(PatchInformation info);
    }

    @Keep
    public interface IDownloadResultHandler {
        /**
         * Maps each patch file key to the absolute path of its file in the resource folder.
         */
        void onComplete(Map<String,String> filePaths);
        void onError(Error err, FilesInfo filesInfo);
        void onProgress(PatchInformation info);
        void onStop();
    }

    @Keep
    public static class Config {
        private boolean autoMoveToMarket = false;
        private String appId = null;
        /**
         * Upper limit on downloads, defaulting to 20; toJson writes it as max_download.
         */
        private int conDownload = 20;
        private boolean allowCellular = true;
        private String downloadCompletedMessage = null;
        private String downloadProgressMessage = null;
        private File fileRoot = null;
        private boolean debugMode = false;

        /**
         * Private so instances come only from getConfig or make. Korean texts are used when the
         * default locale language is "ko", English ones otherwise; the progress text contains the
         * {p} token.
         */
        private Config() {
            if (getDownloadCompletedMessage() == null) {
                if ("ko".equals(Locale.getDefault().getLanguage())) {
                    setDownloadCompletedMessage("다운로드가 완료되었습니다.");
                } else {
                    setDownloadCompletedMessage("Download is complete.");
                }
            }

            if (getDownloadProgressMessage() == null) {
                if ("ko".equals(Locale.getDefault().getLanguage())) {
                    setDownloadProgressMessage("다운로드가 {p} 완료되었습니다.");
                } else {
                    setDownloadProgressMessage("{p} Download in progress");
                }
            }
        }

        /**
         * Each make overload starts from the defaults and sets only the fields it receives.
         */
        public static Config make(File fileRoot, boolean autoMove, String appId) {
            Config config = new Config();
            config.autoMoveToMarket = autoMove;
            config.setFileRoot(fileRoot);
            config.setAppId(appId);
            return config;
        }

        public static Config make(File fileRoot) {
            Config config = new Config();
            config.setFileRoot(fileRoot);
            return config;
        }

        public static Config make(String appId) {
            Config config = new Config();
            config.setAppId(appId);
            return config;
        }

        public static Config make(boolean autoMove) {
            Config config = new Config();
            config.autoMoveToMarket = autoMove;
            return config;
        }

        public boolean getAllowCellular() {
            return allowCellular;
        }

        public String getAppId() {
            return appId;
        }

        public boolean getAutoMoveToMarket() {
            return autoMoveToMarket;
        }

        public int getConcurrentNumber() {
            return conDownload;
        }

        public String getDownloadCompletedMessage() {
            return downloadCompletedMessage;
        }

        public String getDownloadProgressMessage() {
            return downloadProgressMessage;
        }

        public File getFileRoot() {
            return fileRoot;
        }

        public boolean isDebugMode() {
            return debugMode;
        }

        public void setAllowCellular(boolean allowCellular) {
            this.allowCellular = allowCellular;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setAutoMoveToMarket(boolean autoMoveToMarket) {
            this.autoMoveToMarket = autoMoveToMarket;
        }

        public void setConcurrentNumber(int conDownload) {
            this.conDownload = conDownload;
        }

        public void setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
        }

        public void setDownloadCompletedMessage(String downloadCompletedMessage) {
            this.downloadCompletedMessage = downloadCompletedMessage;
        }

        public void setDownloadProgressMessage(String downloadProgressMessage) {
            this.downloadProgressMessage = downloadProgressMessage;
        }

        public void setFileRoot(File fileRoot) {
            this.fileRoot = fileRoot;
        }

        /**
         * Serializes the settings. max_download, auto_market and allow_cell are always written;
         * file root, app id and both texts only when not null.
         */
        JSONObject toJson() {
            JSONObject obj = new JSONObject();

            try {
                obj.put("max_download", conDownload);
                obj.put("auto_market", autoMoveToMarket);

                if (fileRoot != null) {
                    obj.put("file_root", fileRoot.getAbsolutePath());
                }

                if (appId != null) {
                    obj.put("app_id", appId);
                }
                if (downloadCompletedMessage != null) {
                    obj.put("msg_complete", downloadCompletedMessage);
                }
                if (downloadProgressMessage != null) {
                    obj.put("msg_progress", downloadProgressMessage);
                }
                obj.put("allow_cell", allowCellular);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }
    }

    @Keep
    public static class Error {
        public static final int CodeTimeout = 80001;
        public static final String MessageTimeout = "Timeout";

        public static final int CodeNoConnection = 80002;
        public static final String MessageNoConnection = "Connection Error";

        public static final int CodeAuthFail = 80003;

        public static final int CodeETC = 80099;

        public static final int CodeWrongFormat = 80101;

        public static final int CodeServiceDenied = 80102;

        public static final int CodeNotEnoughSpace = 80103;
        public static final String MessageNotEnoughSpace = "Not enough free space";

        public static final int CodeUnsupportedMarket = 80104;
        public static final int CodeUnregisteredVersion = 80105;
        public static final int CodeAlreadyLatest = 80106;
        public static final String MessageAlreadyLatest = "Already updated the latest version";
        public static final int CodeCanNotAccessStorage = 80107;
        public static final String MessageCanNotAccessStorage = "Can't access storage";
        public static final int CodeDownloadsFail = 80108;


        /**
         * Stays 0 when a server error's HTTP status is not one of those mapped below.
         */
        private int _code = 0;
        private String _msg;

        private Error(int code, String msg) {
            _code = code;
            _msg = msg;
        }

        /**
         * The message joins the server's code and message as "code:message". Status 400 maps
         * through error400, 401 to CodeAuthFail and 403 to CodeServiceDenied.
         */
        private Error(Context context, int code, ServerResponse.ServerError obj) {
            _msg = obj.getCode() + ":" + obj.getMessage();

            switch (code) {
                case 400:
                    _code = error400(context, obj.getCode());
                    break;
                case 401:
                    _code = CodeAuthFail;
                    break;
                case 403:
                    _code = CodeServiceDenied;
                    break;
            }
        }

        /**
         * Returns null for a null server error. A positive HTTP status goes through the status
         * mapping; otherwise the server's own code and message are used unchanged.
         */
        static Error build(Context context, int httpStatus, ServerResponse.ServerError obj) {
            return obj != null ? (httpStatus > 0 ? new Error(context, httpStatus, obj) : new Error(obj.getCode(), obj.getMessage())) : null;
        }

        /**
         * Returns null when the message is null or empty, so callers get no Error without text.
         */
        static Error build(Context context, int code, String msg) {
            return (msg != null && msg.length() > 0) ? new Error(code, msg) : null;
        }

        static Error wrongFormat(String msg) {
            return new Error(Error.CodeWrongFormat, msg);
        }

        /**
         * Maps the server's error kind for an HTTP 400. The listed kinds become format, market or
         * version errors; any other kind becomes CodeETC.
         */
        private int error400(Context context, int kind) {
            switch (kind) {
                case 90001:
                case 90002:
                case 90101:
                case 90102:
                    return CodeWrongFormat;
                case 90103:
                    return CodeUnsupportedMarket;
                case 90104:
                    return CodeUnregisteredVersion;
                default:
                    return CodeETC;
            }
        }

        public int getCode() {
            return _code;
        }

        public String getMessage() {
            return _msg;
        }

        JSONObject toJson() {
            JSONObject obj = new JSONObject();

            try {
                obj.put("code", this.getCode());
                obj.put("message", this.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }

        @Override
        public String toString() {
            return "Error : " + _msg + " (" + _code + ")";
        }
    }

    @Keep
    public static class FilesInfo {
        private List<PatchFileInfo> _files;
        private int _count;
        private long _size;

        /**
         * files must not be null. An empty list gives count 0 and size 0; size is the sum of
         * the files' sizes.
         */
        FilesInfo(List<PatchFileInfo> files) {
            _files = files;
            _count = _files.size();

            for (PatchFileInfo info : _files) {
                _size += info.getSize();
            }
        }

        public int getCount() {
            return _count;
        }

        public long getSize() {
            return _size;
        }
    }

    /**
     * A patch file entry built from server JSON and a base URL by PatchResource.
     */
    static class PatchFileInfo extends PatchResource {
        PatchFileInfo(Context context, String baseUrl, JSONObject obj) {
            super(context, baseUrl, obj);
        }
    }

    @Keep
    static class Patch extends PatchData {
        Patch(Context context, JSONObject obj) {
            super(context, obj);
        }

        @Override
        Map<String, PatchFileInfo> getDownloadTargetFiles() {
            return super.getDownloadTargetFiles();
        }

        @Override
        Map<String, PatchFileInfo> getFiles() {
            return super.getFiles();
        }
    }

    @Keep
    public static class PatchInformation {
        private long _totalByte;
        private int _totalFileCount;
        private long _downloadedByte;
        private int _downloadedFileCount;
        private Status.Patch _patchStatus;
        private Status.Build _buildStatus;

        private PatchInformation() {
        }

        /**
         * Build status compares the installed build number with the server's latest and minimum.
         * With latest 12 and minimum 10, build 12 is Latest, 11 is UpdateAvailable and 9 is
         * UpdateNeeded.
         */
        PatchInformation(Context context, PatchVersion version) {
            int currentBuildNumber = DownloadPrefs.getBuildNumber(context);

            if (version.getLatestBuildNumber() <= currentBuildNumber) {
                _buildStatus = Status.Build.Latest;
            } else {
                if (version.getMinBuildNumber() <= currentBuildNumber) {
                    _buildStatus = Status.Build.UpdateAvailable;
                } else {
                    _buildStatus = Status.Build.UpdateNeeded;
                }
            }

            if (version.getPatch() == null) {
                _patchStatus = Status.Patch.Latest;
            } else {
                int downloadVersion = DownloadPrefs.getDownloadPatchVersion(context);

                // A positive saved download version means a download was begun. A running service
                // gives Downloading; the same patch version gives Paused.
                if (downloadVersion > 0) {
                    if (NXPatcherDownloader.isDownloading()) {
                        _patchStatus = Status.Patch.Downloading;
                    } else {
                        if (downloadVersion == version.getPatch().getPatchVersion()) {
                            _patchStatus = Status.Patch.Paused;
                        } else {
                            // A saved download for another patch version is wiped. removeAllPatch
                            // nulls _version, so it is set again here.
                            removeAllPatch(context);
                            _version = version;
                            _patchStatus = Status.Patch.UpdateNeeded;
                        }
                    }
                } else {
                    _patchStatus = Status.Patch.UpdateNeeded;
                }
            }
        }

        public Status.Build getBuildStatus() {
            return _buildStatus;
        }

        public long getDownloadedByte() {
            return _downloadedByte;
        }

        public int getDownloadedFileCount() {
            return _downloadedFileCount;
        }

        public Status.Patch getPatchStatus() {
            return _patchStatus;
        }

        public long getTotalByte() {
            return _totalByte;
        }

        public int getTotalFileCount() {
            return _totalFileCount;
        }

        void setDownloadedByte(long downloadedByte) {
            _downloadedByte = downloadedByte;
        }

        void setDownloadedFileCount(int downloadedFileCount) {
            _downloadedFileCount = downloadedFileCount;
        }

        void setTotalByte(long totalByte) {
            _totalByte = totalByte;
        }

        void setTotalFileCount(int totalFileCount) {
            _totalFileCount = totalFileCount;
        }

        @Override
        public String toString() {
            // The first number is the bytes still missing, followed by the total, then the
            // downloaded and total file counts.
            return (_totalByte - _downloadedByte) + "/" + _totalByte +
                    "(" + _downloadedFileCount + "/" + _totalFileCount + ")\n" +
                    "Build : " + _buildStatus + "\n" +
                    "Patch : " + _patchStatus;
        }
    }

    @Keep
    public static class Status {
        @Keep
        public enum Build {
            Error(-1),
            Latest(0),
            UpdateNeeded(1),
            UpdateAvailable(2);

            private final int code;

            Build(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }

        @Keep
        public enum Patch {
            Error(-1),
            Latest(0),
            UpdateNeeded(1),
            Downloading(2),
            Paused(3);

            private final int code;

            Patch(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }
    }

    /**
     * Version data parsed from the check response by VersionInfo.
     */
    private static class PatchVersion extends VersionInfo {
        PatchVersion(Context context, ServerResponse res) {
            super(context, res);
        }
    }


    /**
     * Runs after all files arrive. It clears the download info, deletes the old patch files named
     * by the patch, moves the patch data and temp files into place, reports success and returns
     * each file's resource path.
     */
    private static class DownloadCompleteTask extends AsyncTask<Void, Void, Map<String, String>> {
        @Override
        protected Map<String, String> doInBackground(Void... params) {
            if (_contextRef == null || _contextRef.get() == null) {
                return null;
            }

            Context context = _contextRef.get();
            PatchFileManager.clearDownloadInfo(context);

            // The process may have restarted since the download began, so the patch is reloaded
            // from the saved patch data.
            if (_patch == null) {
                _patch = (Patch) PatchFileManager.loadPatchData(context, true);
            }

            Set<String> files = _patch.getFiles().keySet();
            PatchFileManager.clearPatchFiles(context, files);
            PatchFileManager.movePatchDataToPatch(context);
            PatchFileManager.commitTempToResource(context);
            // Success is reported only after the files were committed.
            reportDownloadResult(NXPatchResultSucceed, null);

            Map<String, String> filePathMap = new HashMap<>(_patch.getFiles().size());

            for (String key : files) {
                filePathMap.put(key, PatchFileManager.getResourceFile(context, key).getAbsolutePath());
            }

            return filePathMap;
        }

        @Override
        protected void onPostExecute(Map<String, String> filePathTable) {
            super.onPostExecute(filePathTable);

            if (_downloadContextRef == null || _downloadContextRef.get() == null) {
                _downloadContextRef = null;
                _downloadHandler = null;
            }

            if (_downloadHandler != null) {
                _downloadHandler.onComplete(filePathTable);
            }

            // The listener is detached before unbinding so the service stops calling back into
            // this class.
            if (_binder != null) {
                _binder.clearListener();
            }

            _binder = null;

            if (_contextRef != null && _contextRef.get() != null) {
                _contextRef.get().unbindService(getDownloaderConnection());
            }
        }
    }

    /**
     * Saves the download state, then starts and binds the downloader service on the main thread.
     */
    private static class PrepareDownloadTask extends AsyncTask<Void, Void, Error> {
        @Override
        protected Error doInBackground(Void... params) {
            Error err = null;

            if (_contextRef != null && _contextRef.get() != null) {
                final Context context = _contextRef.get();
                final List<PatchFileInfo> files = new ArrayList<>(_version.getPatch().getDownloadTargetFiles().values());

                // The saves run in order and stop at the first failure, which gives a storage
                // error.
                if (DownloadPrefs.saveDownloadPatchVersion(context, _patch.getPatchVersion()) &&
                        PatchFileManager.savePatchData(context.getApplicationContext(), _version.getPatch(), true) &&
                        PatchFileManager.saveDownloadInfo(context, files)
                        ) {

                    PubLog.info("Download Files Saved (" + files.size() + ")");
                } else {
                    PubLog.error("Can't save download config file");
                    err = Error.build(context, Error.CodeCanNotAccessStorage, Error.MessageCanNotAccessStorage);
                }
            } else {
                err = Error.wrongFormat("Invalid Context");
            }

            return err;
        }

        @Override
        protected void onPostExecute(Error err) {
            super.onPostExecute(err);

            if (_contextRef != null && _contextRef.get() != null && err == null) {
                final Context context = _contextRef.get();
                Intent service = new Intent(context, NXPatcherDownloader.class);
                service.setAction("com.callalin.pub.bar.action.DOWNLOAD_START");
                // Totals and earlier progress go to the service so it can continue the counts.
                service.putExtra("com.callalin.pub.bar.patch.size_total", _patchInfo.getTotalByte());
                service.putExtra("com.callalin.pub.bar.patch.size.prev", _patchInfo.getDownloadedByte());
                service.putExtra("com.callalin.pub.bar.patch.count.prev", _patch.getDownloadedFileCount());
                service.putExtra("com.callalin.pub.bar.patch.handler.class.name", _downloadHandler != null ? _downloadHandler.getClass().getName() : null);
                context.startService(service);
                // Flag 0 means the bind only connects to the service that startService above
                // created. Connecting attaches _downloadListener through onServiceConnected.
                context.bindService(service, getDownloaderConnection(), 0);
                // Marks that files may now be on disk, so a later resume must re-analyze them.
                _oldAnalyzing = true;
            } else if (_downloadHandler == null) {
                PubLog.error("Download not started : " + err);
            } else if (err != null) {
                _downloadHandler.onError(err, null);
            } else {
                _downloadHandler.onError(Error.wrongFormat("Invalid Context"), null);
            }
        }
    }

    /**
     * Refreshes the downloaded counters from disk when a download was started before, then runs
     * startDownload again with all its checks.
     */
    private static class ResumeDownloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (_oldAnalyzing) {
                _patch.analyze(_contextRef.get().getApplicationContext());
                _patchInfo.setDownloadedByte(_patch.getDownloadedSize());
                _patchInfo.setDownloadedFileCount(_patch.getDownloadedFileCount());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            startDownload(_contextRef.get(), _downloadHandler);
        }
    }

    /**
     * With a connected binder the downloads are stopped directly. Otherwise it binds with an
     * intent carrying the stop action, and flag 0 connects only to a running service.
     */
    private static class StopDownloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (_binder != null) {
                _binder.stopDownloads();
            } else {
                Intent service = new Intent(_contextRef.get(), NXPatcherDownloader.class);
                service.setAction("com.callalin.pub.bar.action.DOWNLOAD_STOP");
                _contextRef.get().getApplicationContext().bindService(service, getDownloaderConnection(), 0);
            }

            return null;
        }
    }
}
