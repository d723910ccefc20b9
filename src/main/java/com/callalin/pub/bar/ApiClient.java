/*
 * Sends JSON HTTP requests through one shared Volley queue, and runs each request on one shared
 * background thread so callers never block the main thread. requestWithCallback and
 * dispatchRequest post work to that thread's handler. The work calls executeRequest, which queues
 * a JsonObjectRequest and then blocks in awaitResponse until a result arrives or 10 seconds pass.
 * Every outcome, including timeouts and HTTP errors, comes back as a JSONObject, with failures
 * described under an "error" key, and is wrapped in a ServerResponse for the callback. The queue
 * and the handler are created on first use and then kept for the life of the process.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

class ApiClient {
    /**
     * Created on first use by getRequestQueue and reused for every later request.
     */
    private static RequestQueue requestQueue = null;
    /**
     * Bound to the single network HandlerThread; tasks posted to it run one at a time, in the
     * order they were posted.
     */
    private static Handler handler = null;

    interface ResponseCallback {
        void onResponse(ServerResponse response);
    }

    enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * Maps the enum onto Volley's method constants; GET is the starting value, so it needs no case
     * of its own.
     */
    private static int toMethodCode(HttpMethod method) {
        int methodCode = Request.Method.GET;
        switch (method) {
            case POST:
                methodCode = Request.Method.POST;
                break;
            case PUT:
                methodCode = Request.Method.PUT;
                break;
            case DELETE:
                methodCode = Request.Method.DELETE;
                break;
        }
        return methodCode;
    }

    static String resolveIp(String url) {
        if (url.contains("://")) {
            url = url.substring(url.lastIndexOf("://") + 3);
        }

        if (url.contains("/")) {
            url = url.substring(0, url.indexOf("/"));
        }

        // Only a trailing colon followed by digits counts as a port, so a bare host is left
        // untouched.
        if (url.matches(".*:\\d+")) {
            url = url.substring(0, url.lastIndexOf(":"));
        }

        try {
            InetAddress addr = InetAddress.getByName(url);
            if (addr != null) {
                return addr.getHostAddress();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns the wait for a Volley result into a JSONObject that always exists. A success is
     * returned as is, while a timeout, a lost connection or an HTTP failure is reported through an
     * "error" object, so callers need no exception handling.
     */
    private static JSONObject awaitResponse(Context context, RequestFuture<JSONObject> future) {
        JSONObject result;

        try {
            // Caps the whole wait at 10 seconds, whatever retries the request's policy still
            // allows.
            return future.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            result = new JSONObject();
            if (e instanceof TimeoutException) {
                putError(result, NXPatcher.Error.CodeTimeout, NXPatcher.Error.MessageTimeout);
            } else {
                // Volley failures arrive wrapped in ExecutionException, so the cause is what tells
                // their kind.
                if (e.getCause() instanceof VolleyError) {
                    if (e.getCause() instanceof NoConnectionError) {
                        putError(result, NXPatcher.Error.CodeNoConnection, NXPatcher.Error.MessageNoConnection);
                        return result;
                    }
                    NetworkResponse networkResponse = ((VolleyError) e.getCause()).networkResponse;
                    if (networkResponse != null) {
                        try {
                            // The HTTP status is recorded first, so it survives even if the body
                            // below cannot be parsed.
                            result.put("status", networkResponse.statusCode);
                            // For 400, 401 and 403 the server's own error object is passed
                            // through; any other status, or such a body without "error", falls to
                            // the generic message below.
                            if (networkResponse.statusCode == 400 || networkResponse.statusCode == 403 || networkResponse.statusCode == 401) {
                                String data = new String(networkResponse.data, "UTF-8");
                                JSONObject json = new JSONObject(data);
                                if (json.has("error")) {
                                    result.put("error", json.getJSONObject("error"));
                                    return result;
                                }
                            }
                        } catch (JSONException | UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                // Also reached after an interruption or an unreadable error body; the exception's
                // message becomes the error message, with no code.
                putException(result, e);
            }
        }

        return result;
    }

    /**
     * Runs the request on the network thread and builds the ServerResponse and calls the callback
     * there too, so the callback also runs off the main thread.
     */
    static void requestWithCallback(final Context context, final HttpMethod method, final String url, final JSONObject body, final ResponseCallback callback) {
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                final JSONObject response = executeRequest(context, method, url, body);
                callback.onResponse(new ServerResponse(context, response));
            }
        });
    }

    /**
     * Like requestWithCallback, but the body is built inside the posted task, because
     * ApiRequest.buildBody returns null on the main thread. A request without a callback is still
     * sent; its result is only logged.
     */
    static void dispatchRequest(final Context context, final ApiRequest request) {
        getHandler(context).post(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = executeRequest(context, request.getMethod(), request.getUrl(), request.buildBody(context));
                if (request.getCallback() != null) {
                    ServerResponse response = new ServerResponse(context, json);
                    request.getCallback().onResponse(response);
                }
            }
        });
    }

    private static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Blocks the calling thread until the response arrives or the 10-second limit passes, so it is
     * only called from tasks on the network handler. RequestFuture serves as both the success
     * listener and the error listener, which is how awaitResponse sees either outcome.
     */
    private static JSONObject executeRequest(Context context, HttpMethod method, String url, JSONObject body) {
        PubLog.debug("Request : " + url + (body == null ? "" : body.toString()));
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(toMethodCode(method), url, body, future, future);
        // Sets a 3000 ms initial timeout, at most 3 retries and a 1.5 backoff multiplier. Under
        // Volley's growth rule the timeouts run 3000, 7500 and 18750 ms, so later attempts outlast
        // the 10-second wait in awaitResponse.
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 1.5f));
        getRequestQueue(context).add(request);

        JSONObject response = awaitResponse(context, future);

        PubLog.debug("Response : " + response.toString());
        return response;
    }

    /**
     * Builds {"code": n, "message": text} under "error". A code of zero or less is left out, which
     * is how putException reports a message without a code.
     */
    private static void putError(JSONObject response, int errorCode, String errorMessage) {
        try {
            JSONObject error = new JSONObject();
            if (errorCode > 0) {
                error.put("code", errorCode);
            }

            error.put("message", errorMessage);
            response.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void putException(JSONObject response, Exception e) {
        putError(response, 0, e.getLocalizedMessage());
    }

    /**
     * The first call starts the network thread and posts installProvider before anything else, so
     * the security provider update runs ahead of the first request on that thread. The install
     * uses the context passed to that first call.
     */
    private static Handler getHandler(final Context context) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("com.callalin.pub.bar.network");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    installProvider(context);
                }
            });
        }
        return handler;
    }

    /**
     * Asks Google Play services to update the security provider; failures are only logged, and
     * requests still go ahead.
     */
    private static void installProvider(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }
}
