/*
 * Forwards DownloadManager completion and notification-click broadcasts to the downloader service.
 * It reuses the received intent, so its extras, including the download id, reach the service's
 * onStartCommand.
 */
package com.callalin.pub.bar;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class NXBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PubLog.info("NXBroadcastReceiver onReceive(" + action + ")");
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) ||
                DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            ComponentName cn = new ComponentName(context.getPackageName(),
                    NXPatcherDownloader.class.getName());
            // Setting an explicit component sends the intent to the service in this app's package;
            // any other action is only logged.
            context.startService(intent.setComponent(cn));
        }
    }
}
