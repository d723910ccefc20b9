/*
 * Runs patch file downloads as an Android service that hands files to the system DownloadManager a
 * few at a time and reports progress to a bound listener and a notification. A start intent loads
 * the file list and fills free slots. Each forwarded completion broadcast validates its file
 * off-thread, then frees the slot and queues the next file or one retry; the run finishes when no
 * ids remain. Work that changes download state is posted to one HandlerThread, while pool threads
 * poll per-download byte counts. A stop intent, task removal or destruction of the named handler
 * activity cancels the queued ids and stops the service.
 */
package com.callalin.pub.bar;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.callalin.pub.bar.NXPatcher.PatchFileInfo;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NXPatcherDownloader extends Service {
    /**
     * Separate ids let the finished notification outlive the foreground one that
     * stopForeground(true) removes; the ongoing id also serves as the request code of the content
     * PendingIntent.
     */
    private static final int NOTIFICATION_ID_ONGOING = 18322;
    private static final int NOTIFICATION_ID_FINISHED = 18321;
    /**
     * Milliseconds that must pass between notification refreshes; reportProgress runs every 250
     * ms, so roughly every fifth call updates the notification.
     */
    private static final long NOTIFICATION_UPDATE_GAP = 1200;
    NotificationManager notificationManager;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private ExecutorService executor;

    /**
     * Looked up, and created when absent, in onCreate on Android O and later, and set on every
     * notification built by updateNotification.
     */
    private String channelId = "patch_notification_channel";
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = getNotificationManager(getApplicationContext()).getNotificationChannel(channelId);
            if (channel == null) {
                CharSequence name = DownloadPrefs.getAppName(getApplicationContext());
                // Low importance so progress updates arrive quietly; an existing channel with this
                // id is reused as is and not rebuilt.
                channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                getNotificationManager(getApplicationContext()).createNotificationChannel(channel);
            }
        }
        // Each DownloadTask holds a pool thread for as long as its download is polled, so the 20
        // threads cap how many downloads can be watched at once, while the configured concurrency
        // decides how many are queued.
        executor = Executors.newFixedThreadPool(20);
    }

    /**
     * Callbacks for the bound client; onForegroundChanged comes from activity lifecycle callbacks
     * on the main thread, the others from work on the handler thread.
     */
    interface DownloadListener {
        void onProgress(long downloadedSize, int downloadedCount);
        void onDownloadsFinished();
        void onError(NXPatcher.Error error, List<PatchFileInfo> failedFiles);
        void onForegroundChanged(boolean background);
        void onStopRequested();
    }

    /**
     * Static, so the throttle is shared by every instance; resetState sets it to now, so the first
     * notification of a run waits a full gap.
     */
    private static long lastUpdateTime;
    private Handler handler = null;
    private Runnable progressRunnable = null;
    private Notification.Builder notificationBuilder = null;
    Bitmap largeIcon = null;

    private PendingIntent contentIntent = null;
    /**
     * Maps each active DownloadManager id to its file's index in patchFiles; its size is the
     * number of slots in use, and null means downloads were stopped or finished.
     */
    private LongSparseArray<Integer> downloadIds = null;

    private DownloadListener listener = null;
    private List<PatchFileInfo> patchFiles = null;
    private List<PatchFileInfo> failedFiles = null;
    /**
     * Indexes already given their one retry; a second invalid result for the same index sends the
     * file to failedFiles.
     */
    private final Set<Integer> retriedIndexes = new HashSet<>();
    /**
     * Index of the next file to hand to DownloadManager; files before it were enqueued, skipped or
     * failed, and reportProgress sums bytes only up to it.
     */
    private int nextIndex = 0;
    private boolean finished = false;
    /**
     * Expected byte total from the start intent, used as the progress bar maximum and as the
     * denominator of the percent text.
     */
    private long totalSize = -1;
    /**
     * Bytes and file count finished before this run, added to each progress report so the totals
     * cover the whole patch.
     */
    private long previousSize = 0;
    private int previousCount = 0;

    /**
     * Static so pool threads can read it through isDownloading; turning it false on stop or finish
     * ends every DownloadTask loop and makes pending completion results be ignored.
     */
    private static boolean downloading = false;
    /**
     * Activity class name from the start intent; destroying an activity whose class name occurs in
     * it stops the downloads.
     */
    private String handlerClassName = null;

    /**
     * Returns -1 without enqueueing when the file is null, has no path or is already downloaded,
     * else the DownloadManager id; any invalid file for the path is deleted first and the download
     * goes to a temp file from PatchFileManager.
     */
    private long enqueueDownload(Context context, PatchFileInfo pf) {
        long id = -1;
        if (pf != null && pf.getPath() != null && !pf.isDownloaded()) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Only spaces are escaped, so a path "a b.pak" becomes "a%20b.pak" before parsing.
            String url = pf.getFullPath().replace(" ", "%20");
            Uri remoteUri = Uri.parse(url);
            DownloadManager.Request req = new DownloadManager.Request(remoteUri);
            String path = pf.getPath();
            PatchFileManager.deleteInvalidFile(context, path);
            File file = PatchFileManager.getTempFile(context, path);
            Uri localUri = Uri.fromFile(file);
            req.setDestinationUri(localUri);
            // Hidden, so the system shows no notification of its own and progress appears only in
            // this service's notification.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            // Wi-Fi is always allowed; mobile data is added only when the config allows cellular,
            // so with it off downloads wait for Wi-Fi.
            int allowedConnection = DownloadManager.Request.NETWORK_WIFI;
            if (NXPatcher.getConfig().getAllowCellular()) {
                allowedConnection |= DownloadManager.Request.NETWORK_MOBILE;
            }
            req.setAllowedNetworkTypes(allowedConnection);
            id = dm.enqueue(req);
        }
        return id;
    }

    private NotificationManager getNotificationManager(Context context) {
        // Cached on first use; onCreate can reach this before any other code does.
        if (notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private void onDownloadComplete(final Context context, Intent intent) {
        // Ids not found in downloadIds, such as those of other downloads or of a stopped run, are
        // ignored.
        final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        if (downloadIds != null && downloadIds.get(downloadId) != null) {
            final int index = downloadIds.get(downloadId);
            final PatchFileInfo info = patchFiles.get(index);
            if (info == null) {
                PubLog.error("Can't find " + downloadId + " file in NXPatch download files");
            } else {
                // The file check runs on a fresh thread so the handler thread keeps serving
                // progress updates; the result is posted back so every change to downloadIds,
                // patchFiles and the retry set happens on that one thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean success = PatchFileManager.isResourceValid(context, info);
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                info.setDownloaded(success);
                                // Skipped when downloads were stopped or finished while the check
                                // ran, since stopDownloads or onAllDownloadsFinished may already
                                // have cleared downloadIds.
                                if (downloading) {
                                    PatchFileManager.saveDownloadInfo(context, patchFiles);
                                    // The slot is freed before refilling, so a success lets the
                                    // next queued file start at once.
                                    removeDownload(context, downloadId);
                                    if (success) {
                                        startQueuedDownloads(context);
                                    } else {
                                        PubLog.error(info.getPath() + " file is completed. But could not find it");
                                        retryDownload(context, info, index);
                                    }
                                    // Empty only when nothing refilled the freed slot, for example
                                    // when the last running file completes after nextIndex reached
                                    // the end, or when its retry is refused; that ends the whole
                                    // run.
                                    if (downloadIds.size() == 0) {
                                        finished = true;
                                        onAllDownloadsFinished(context);
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Frees the slot in memory and drops the persisted id that stopDownloads would otherwise use
     * for cancelling.
     */
    private void removeDownload(Context context, long downloadId) {
        if (downloadIds != null) {
            downloadIds.remove(downloadId);
        }
        DownloadPrefs.removeDownloadId(context, downloadId);
    }

    /**
     * An invalid result enqueues the file once more. The file goes to failedFiles when it was
     * already retried or enqueueing returns no id.
     */
    private void retryDownload(Context context, PatchFileInfo info, int index) {
        if (context != null && downloadIds != null) {
            long id = retriedIndexes.add(index) ? enqueueDownload(context, info) : -1;
            if (id > 0) {
                PubLog.debug("retryDownload : " + info.getPath() + "[" + id + "]");
                // The retry keeps the same index in a new slot, so the map doesn't empty and the
                // run can't end while the retry is pending.
                downloadIds.put(id, index);
                DownloadPrefs.addDownloadId(context, id);
            } else {
                addFailedFile(info);
                PubLog.error("Can't start download file : " + info.getPath());
            }
        }
    }

    /**
     * While an activity is resumed the foreground notification is dropped instead of shown; since
     * resumed starts true, nothing appears until an activity pauses. The builder is created once,
     * so title and content intent come from the first call and later calls change only text,
     * progress and icons.
     */
    private void updateNotification(Context context, String title, String desc, int progress, int maxsize) {
        if (resumed) {
            stopForegroundNotification(context);
        } else {
            if (notificationBuilder == null) {
                notificationBuilder = new Notification.Builder(context);
                notificationBuilder.setContentTitle(title);
                PendingIntent pendingIntent = getContentIntent(context);
                if (pendingIntent != null) {
                    notificationBuilder.setContentIntent(pendingIntent);
                }
            }
            notificationBuilder.setContentText(desc);
            // The finish call passes 0 and 0, which shows no progress bar.
            notificationBuilder.setProgress(maxsize, progress, false);
            if (largeIcon == null) {
                // Decoded once from the app icon and reused on every update.
                largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
            }
            notificationBuilder.setLargeIcon(largeIcon);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(channelId);
            }
            // The finished state posts under its own id without startForeground, so the done
            // notification stays after the service stops and clears when tapped.
            if (finished) {
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getNotificationManager(context).notify(NOTIFICATION_ID_FINISHED, notificationBuilder.build());
                } else {
                    getNotificationManager(context).notify(NOTIFICATION_ID_FINISHED,
                            notificationBuilder.getNotification());
                }
            } else {
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // startForeground shows progress and keeps the service in the foreground;
                    // repeating it with the same id updates that notification.
                    startForeground(NOTIFICATION_ID_ONGOING, notificationBuilder.build());
                } else {
                    startForeground(NOTIFICATION_ID_ONGOING, notificationBuilder.getNotification());
                }
            }
        }
    }

    private void addFailedFile(PatchFileInfo info) {
        if (failedFiles == null) {
            failedFiles = new ArrayList<>();
        }
        failedFiles.add(info);
    }

    static boolean isDownloading() {
        return downloading;
    }

    /**
     * Runs on the handler thread for a start intent. Persisted ids from an earlier run are cleared
     * and the file list is read from storage; a null list reports a storage error and stops. If no
     * slot was filled, as when every file is already downloaded, the run finishes at once;
     * otherwise progress polling begins.
     */
    private void startDownload(Context context) {
        resetState();
        DownloadPrefs.clearDownloadIds(context);
        downloading = true;
        patchFiles = PatchFileManager.loadDownloadInfo(context.getApplicationContext());
        if (patchFiles == null) {
            PubLog.error("Can't start download, Download files can't load");
            if (listener != null) {
                listener.onError(NXPatcher.Error.build(context, NXPatcher.Error.CodeCanNotAccessStorage,
                        NXPatcher.Error.MessageCanNotAccessStorage), new ArrayList<PatchFileInfo>());
                // Cleared so stopDownloads doesn't also send onStopRequested after the error.
                listener = null;
            }
            stopDownloads(context);
        } else {
            PubLog.info("Download Files Loaded (" + patchFiles.size() + ")");
            startQueuedDownloads(context);
            if (downloadIds.size() == 0) {
                finished = true;
                onAllDownloadsFinished(context);
            } else {
                scheduleProgressUpdates(context);
            }
        }
    }

    /**
     * Starts a fresh slot map and file cursor, clears finished, and restarts the notification
     * throttle from now.
     */
    private void resetState() {
        downloadIds = new LongSparseArray<>();
        nextIndex = 0;
        finished = false;
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Fills free slots up to the configured concurrency. nextIndex advances even when no id comes
     * back, so files already downloaded are skipped. A file whose enqueueing throws goes to
     * failedFiles.
     */
    private void startQueuedDownloads(Context context) {
        if (context != null && patchFiles != null) {
            int concurrent = NXPatcher.getConfig().getConcurrentNumber();
            int totalCount = patchFiles.size();
            // With concurrency 3 and five files, the first already downloaded, index 0 returns -1
            // and takes no slot; files 1 to 3 are enqueued and nextIndex stops at 4.
            while (downloadIds.size() < concurrent && nextIndex < totalCount) {
                PatchFileInfo pf = patchFiles.get(nextIndex);
                try {
                    long id = enqueueDownload(context, pf);
                    PubLog.debug("[" + id + "] " + pf.getPath());
                    if (id > 0) {
                        downloadIds.put(id, nextIndex);
                        DownloadPrefs.addDownloadId(context, id);
                        // Each queued id gets a pool task that polls its byte count for
                        // reportProgress.
                        executor.submit(new DownloadTask(context, id, pf));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    addFailedFile(pf);
                }
                nextIndex++;
            }
        }
    }

    private void unregisterLifecycle() {
        Application application = getApplication();
        if (lifecycleCallbacks!= null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    /**
     * Cancels every queued download, using the in-memory ids or, when the map is gone, the
     * persisted ones, as after the service was recreated. Errors while cancelling are logged so
     * teardown continues.
     */
    private void stopDownloads(Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        try {
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
            if (downloadIds != null) {
                for (int i = 0; i < downloadIds.size(); i++) {
                    long downId = downloadIds.keyAt(i);
                    dm.remove(downId);
                    PubLog.debug(downId + " is removed from queue");
                }
                downloadIds = null;
            } else {
                Long[] ids = DownloadPrefs.getDownloadIds(context);
                if (ids != null) {
                    for (Long id : ids) {
                        dm.remove(id);
                        PubLog.debug(id + " is removed from queue.");
                    }
                }
            }
        }catch (Exception e){
            PubLog.error(Log.getStackTraceString(e));
        }
        // Cleared first so DownloadTask loops end and any pending completion result does nothing.
        downloading = false;
        removeProgressCallbacks();
        stopForegroundNotification(context);
        if (handler != null) {
            // quitSafely lets already due messages run, then ends the thread; handler is nulled so
            // a later getHandler starts a new thread.
            handler.getLooper().quitSafely();
        }
        handler = null;
        progressRunnable = null;
        DownloadPrefs.clearDownloadIds(context);
        if (listener != null) {
            // Sent only if the listener is still set, which it no longer is after a load error in
            // startDownload.
            listener.onStopRequested();
            listener = null;
        }
        unregisterLifecycle();
        stopSelf();
    }

    /**
     * True while an app activity is resumed; it starts true, so the service treats the app as in
     * front until a pause is seen.
     */
    private boolean resumed = true;
    private void registerLifecycle() {
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Only a change of state is reported; onForegroundChanged(false) means the app
                    // is back in front, true means it went to the background.
                    if (!resumed) {
                        resumed = true;
                        if (listener != null) {
                            listener.onForegroundChanged(false);
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (resumed) {
                        resumed = false;
                        if (listener != null) {
                            listener.onForegroundChanged(true);
                        }
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (handlerClassName != null) {
                        // A substring test: a handler name containing the destroyed activity's
                        // full class name matches. The stop goes through the binder, which posts
                        // it to the handler thread.
                        if (handlerClassName.contains(activity.getClass().getName())) {
                            binder.stopDownloads();
                        }
                    } else {
                        PubLog.warn("Handler class name is null.");
                    }
                }
            };
            getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    // Polls the DownloadManager for one download's progress until it ends or downloading stops.
    private class DownloadTask implements Runnable {
        long downloadId;
        PatchFileInfo patchFile;
        DownloadManager downloadManager;
        DownloadManager.Query query;

        DownloadTask(Context context, long id, PatchFileInfo patchFile) {
            downloadId = id;
            this.patchFile = patchFile;
            downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
            query = new DownloadManager.Query();
            query.setFilterById(downloadId);
        }

        @Override
        public void run() {
            Cursor cursor = null;
            try {
                while (true) {
                    if (!isDownloading()) {
                        break;
                    }
                    // One row per pass for this id; an empty result means the download was
                    // removed, for example by stopDownloads.
                    cursor = downloadManager.query(query);
                    if (cursor.getCount() == 0) {
                        break;
                    }
                    cursor.moveToNext();
                    patchFile.setDownloadedBytes(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    // Ends on success or failure; completion itself is handled from the broadcast,
                    // not from this loop.
                    if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL ||
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                        break;
                    }
                    // Closed before sleeping; the finally closes the cursor left open when the
                    // loop breaks. Polling repeats every 500 ms.
                    cursor.close();
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                PubLog.warn(Log.getStackTraceString(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Reports failed files as one error, or success, then ends the run. A configured completion
     * message is shown through updateNotification with finished true, which posts the done
     * notification unless an activity is resumed; a null message just drops the foreground
     * notification.
     */
    private void onAllDownloadsFinished(final Context context) {
        if (listener != null) {
            if (failedFiles != null && failedFiles.size() > 0) {
                NXPatcher.Error error = NXPatcher.Error.build(context, NXPatcher.Error.CodeDownloadsFail, "Downloads File");
                listener.onError(error, failedFiles);
            } else {
                listener.onDownloadsFinished();
            }
            // Cleared only when a listener was told; downloading turns false either way, which
            // already makes later completion results do nothing.
            downloadIds = null;
            DownloadPrefs.clearDownloadIds(context);
        }
        downloading = false;
        removeProgressCallbacks();
        String desc = NXPatcher.getConfig().getDownloadCompletedMessage();
        if (desc == null) {
            stopForegroundNotification(context);
        } else {
            updateNotification(context, DownloadPrefs.getAppName(context), desc, 0, 0);
        }
        if (handler != null) {
            handler.getLooper().quitSafely();
        }
        handler = null;
        progressRunnable = null;
        unregisterLifecycle();
        stopSelf();
    }

    private void removeProgressCallbacks() {
        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Runs every 250 ms on the handler thread. Bytes are recomputed each time as previousSize plus
     * the current byte count of every file before nextIndex, so a file counts once it has been
     * handed out; completedCount adds those marked downloaded.
     */
    private void reportProgress(Context context) {
        if (!finished && listener != null && downloadIds != null) {
            int completedCount = previousCount;
            long downloadedBytes = previousSize;
            for (int i = 0; i < nextIndex; i++) {
                PatchFileInfo pf = patchFiles.get(i);
                downloadedBytes += pf.getDownloadedBytes();
                if (pf.isDownloaded()) {
                    completedCount++;
                }
            }

            int progress;
            int maxsize;
            // 크기가 2147483647 넘어가면 progress값을 나누어서 적용함.
            if (totalSize > Integer.MAX_VALUE) {
                // Dividing by 10000 keeps both values in int range: totalSize 3,000,000,000 gives
                // a maximum of 300,000, and 1,500,000,000 downloaded bytes give progress 150,000.
                progress = (int) (downloadedBytes / 10000.0);
                maxsize = (int) (totalSize / 10000.0);
            } else {
                progress = (int) downloadedBytes;
                maxsize = (int) totalSize;
            }
            String desc = NXPatcher.getConfig().getDownloadProgressMessage();
            if (desc == null) {
                stopForegroundNotification(context);
            } else {
                if (desc.contains("{p}")) {
                    // 512 of 2048 bytes gives 25, formatted with at most two decimals in the
                    // default locale, so "{p}" becomes "25%".
                    double p = (double) downloadedBytes / totalSize * 100;
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    nf.setMaximumFractionDigits(2);
                    desc = desc.replace("{p}", nf.format(p) + "%");
                }
                long now = System.currentTimeMillis();
                // Only the notification is throttled; the listener below hears every call.
                if (now - lastUpdateTime > NOTIFICATION_UPDATE_GAP) {
                    updateNotification(context, DownloadPrefs.getAppName(context), desc, progress, maxsize);
                    lastUpdateTime = now;
                }
            }

            if (listener != null) {
                listener.onProgress(downloadedBytes, completedCount);
            }
        }
    }

    /**
     * Lazily starts the one worker thread that serializes state changes; after a stop or finish
     * quits it, the next call starts a new one.
     */
    private Handler getHandler() {
        if (handler == null) {
            HandlerThread ht = new HandlerThread("com.callalin.pub.bar.downloader");
            ht.start();
            handler = new Handler(ht.getLooper());
        }
        return handler;
    }

    private void scheduleProgressUpdates(final Context context) {
        if (progressRunnable == null) {
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    // Reposted before reporting, so polling repeats every 250 ms until
                    // removeProgressCallbacks drops the pending post; the null check keeps a
                    // single chain alive.
                    getHandler().postDelayed(this, 250);
                    reportProgress(context);
                }
            };
            getHandler().post(progressRunnable);
        }
    }

    private void stopForegroundNotification(Context context){
        // true also removes the ongoing notification; the finished notification uses another id
        // and stays.
        stopForeground(true);
    }


    /**
     * Built once and cached; if the activity class named in DownloadPrefs can't be loaded, null is
     * returned and notifications carry no tap action.
     */
    private PendingIntent getContentIntent(Context context){
        PendingIntent pendingIntent;
        if (contentIntent != null){
            pendingIntent = contentIntent;
        } else {
            Intent launchIntent = null;
            try {
                launchIntent = new Intent(context, Class.forName(DownloadPrefs.getActivityClassName(context)));
                contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID_ONGOING, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            pendingIntent = contentIntent;
        }
        return pendingIntent;
    }

    /**
     * Handle for bound clients. Listener changes take effect directly, while a stop is posted to
     * the handler thread so it runs in order with queued work.
     */
    class DownloadBinder extends Binder {
        void setListener(DownloadListener listener) {
            NXPatcherDownloader.this.listener = listener;
        }

        void clearListener() {
            NXPatcherDownloader.this.listener = null;
        }

        void stopDownloads() {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    NXPatcherDownloader.this.stopDownloads(getApplicationContext());
                }
            });
        }
    }

    private final DownloadBinder binder = new DownloadBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent == null) {
            PubLog.error("onStartCommand : intent is null");
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                        onDownloadComplete(getApplicationContext(), intent);
                    } else if ("com.callalin.pub.bar.action.DOWNLOAD_START".equals(intent.getAction())) {
                        // A zero total is only logged; the run still starts.
                        totalSize = intent.getLongExtra("com.callalin.pub.bar.patch.size_total", 0);
                        if (totalSize == 0) {
                            PubLog.error("Patch total size can't be 0 !!!");
                        }
                        previousSize = intent.getLongExtra("com.callalin.pub.bar.patch.size.prev", 0);
                        previousCount = intent.getIntExtra("com.callalin.pub.bar.patch.count.prev", 0);
                        startDownload(getApplicationContext());
                    } else if ("com.callalin.pub.bar.action.DOWNLOAD_STOP".equals(intent.getAction())) {
                        stopDownloads(getApplicationContext());
                    }
                }
            });

            if (intent.getStringExtra("com.callalin.pub.bar.patch.handler.class.name") != null) {
                handlerClassName = intent.getStringExtra("com.callalin.pub.bar.patch.handler.class.name");
                PubLog.debug("Handler class name setting succeeded. - " + handlerClassName);
            }
            registerLifecycle();
        }
        // START_STICKY lets the system recreate the service after it is killed, possibly with a
        // null intent, which is only logged.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops and cancels all downloads.
        binder.stopDownloads();
    }

    @Override
    public void onDestroy() {
        // onAllDownloadsFinished doesn't shut the pool down, so it happens here; running tasks end
        // once downloading is false.
        executor.shutdown();
        super.onDestroy();
    }
}
