/*
 * Writes log lines under the "Pub.Bar" tag; debug and info lines appear only when the config's
 * debug mode is on, while warnings and errors always appear.
 */
package com.callalin.pub.bar;

import android.util.Log;

class PubLog {
    static void debug(String text) {
        if (NXPatcher.getConfig().isDebugMode()) {
            Log.d("Pub.Bar", text);
        }
    }

    static void info(String text) {
        if (NXPatcher.getConfig().isDebugMode()) {
            Log.i("Pub.Bar", text);
        }
    }

    static void warn(String text) {
        Log.w("Pub.Bar", text);
    }

    static void error(String text) {
        Log.e("Pub.Bar", text);
    }
}
