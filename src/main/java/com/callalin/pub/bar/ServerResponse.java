/*
 * Wraps one JSON reply and reads it defensively. A null object or missing fields give status 0 and
 * no error, so a plain success body leads NXPatcher.Error.build to no error.
 */
package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONObject;

/**
 * The JSON that ApiClient hands on: the server's body, or the object ApiClient builds on a
 * failure ("status" and "error" {code, message}).
 */
class ServerResponse {
    private JSONObject json;

    ServerResponse(Context context, JSONObject json) {
        this.json = json;
    }

    JSONObject getJson() {
        return json;
    }

    /**
     * 0 means there is no status field; failure bodies carry the HTTP status, for example 400.
     */
    int getStatusCode() {
        return json == null ? 0 : json.optInt("status", 0);
    }

    ServerError getError() {
        JSONObject error = json == null ? null : json.optJSONObject("error");
        return error == null ? null : new ServerError(error);
    }

    static class ServerError {
        private int code;
        private String message;

        /**
         * Missing fields default to code 0 and a null message.
         */
        ServerError(JSONObject error) {
            code = error.optInt("code", 0);
            message = error.optString("message", null);
        }

        int getCode() {
            return code;
        }

        String getMessage() {
            return message;
        }
    }
}
