/*
 * Each constructor clears the SDK's statics and sets the app's build and launcher. It then starts
 * a PatchServer, whose URL reaches the SDK through a system property, and installs a debug config
 * on a fresh temp root. pump does one turn of Android's work: it runs the main looper, passes
 * started service intents to onStartCommand, and completes at most one unheld DownloadManager
 * request. A request is completed by fetching its URL and broadcasting ACTION_DOWNLOAD_COMPLETE.
 * until repeats pump with short sleeps until a condition holds, which is how tests wait for the
 * SDK's background work.
 */
package com.callalin.pub.bar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import stubs.PatchServer;

/**
 * Plays the Android host under Robolectric, which only records what Android does for an app: the
 * game (version, launch Activity), the started NXPatcherDownloader service and its binder, and
 * DownloadManager fetching each enqueued file from the stand-in server.
 */
class Host {
    static final String APP_ID = "com.callalin.pub.bar";
    final Application app = RuntimeEnvironment.getApplication();
    final PatchServer server;
    final File root;
    final ActivityController<GameActivity> activity;
    /**
     * Replaced by newService whenever the current instance has stopped itself.
     */
    NXPatcherDownloader service;
    /**
     * Start ids passed to onStartCommand, rising by one per delivered intent.
     */
    private int startId;
    /**
     * The last started intent recorded, used to skip the duplicate record that a bindService
     * leaves.
     */
    private Intent lastStarted;
    /**
     * Request ids already completed, so that no request is completed twice.
     */
    private final Set<Long> handled = new HashSet<>();
    /** URLs fetched for DownloadManager, in order. */
    final List<String> fetched = new ArrayList<>();
    /** While set, enqueued downloads stay unfinished. */
    boolean hold;
    /** A resource path whose first download arrives corrupt. */
    String corruptOnce;

    Host(int buildNumber, int latestBuild, int minBuild, int patchVersion) throws Exception {
        this(new File("stubs/sample"), buildNumber, latestBuild, minBuild, patchVersion);
    }

    /** patchDir: the patch folder the stand-in serves. */
    Host(File patchDir, int buildNumber, int latestBuild, int minBuild, int patchVersion) throws Exception {
        // Reset comes first, so statics left by an earlier test can't reach this one.
        resetSdk();
        setBuild(buildNumber);
        // versionName follows the build: build 5 gives "1.5".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1." + buildNumber;
        ComponentName launcher = new ComponentName(app, GameActivity.class);
        // The MAIN/LAUNCHER filter gives the package a launch intent that resolves to
        // GameActivity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Server versions follow the same scheme: latest 7 is announced as "1.7".
        server = new PatchServer(patchDir, APP_ID, "1." + latestBuild, latestBuild, "1." + minBuild, minBuild, patchVersion);
        // The SDK finds the server through this property, set to the URL that start returns.
        System.setProperty("com.callalin.pub.bar.server", server.start());
        root = Files.createTempDirectory("game").toFile();
        NXPatcher.Config config = NXPatcher.Config.make(root);
        config.setDebugMode(true);
        NXPatcher.setConfig(config);
        activity = Robolectric.buildActivity(GameActivity.class).setup();
        // DownloadManager ids start at 0, which the SDK reads as "not enqueued": take it first.
        app.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/host")));
        newService();
    }

    /** A patch folder with the given patch data and copies of sample files. */
    static File patchFolder(String patchData, String... sampleFiles) throws Exception {
        File dir = Files.createTempDirectory("patch").toFile();
        // The patch data goes into patchData.json, and each named sample file is copied beside it
        // at the same relative path.
        Files.write(new File(dir, "patchData.json").toPath(), patchData.getBytes());
        for (String path : sampleFiles) {
            Files.copy(new File("stubs/sample", path).toPath(), new File(dir, path).toPath());
        }
        return dir;
    }

    void setBuild(int buildNumber) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = buildNumber;
    }

    /** Checks the version as the game does and waits for the result. */
    GameActivity.Results checkVersion() throws Exception {
        final GameActivity.Results results = new GameActivity.Results();
        NXPatcher.checkVersion(activity.get(), results);
        // Step 0: the check needs turns of the looper but no clock movement.
        until(() -> results.info != null || results.error != null, 0);
        return results;
    }

    /** The SDK keeps its state in statics; each test starts as a fresh process would. */
    private static void resetSdk() throws Exception {
        for (Class<?> c : new Class<?>[] {NXPatcher.class, PatchFileManager.class, ApiClient.class, NXPatcherDownloader.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Non-final statics are cleared except _downloadListener: booleans become false,
                // longs 0 and every other type null.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getName().equals("_downloadListener")) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == long.class ? (Object) 0L : null);
                }
            }
        }
    }

    private void newService() {
        service = Robolectric.buildService(NXPatcherDownloader.class).create().get();
        // Registers this instance's binder, so the SDK's bindService connects to the service Host
        // drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NXPatcherDownloader.class), service.onBind(null));
    }

    /** Turns the main looper (moving the clock by step ms), then does Android's pending work. */
    void pump(long step) throws Exception {
        // A positive step also advances the looper clock, for work the SDK posts with a delay.
        if (step > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A service that stopped itself is replaced by a fresh one for the next start.
        if (shadowOf(service).isStoppedBySelf()) {
            newService();
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records a bindService as a start too: the SDK binds the intent it just started.
            if (started != lastStarted && NXPatcherDownloader.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, ++startId);
            }
            lastStarted = started;
        }
        for (Map.Entry<Long, DownloadManager.Request> e : requests().entrySet()) {
            // Id 0 is Host's own request, and held runs complete nothing. handled keeps a finished
            // request from being completed again.
            if (e.getKey() > 0 && !hold && handled.add(e.getKey())) {
                complete(e.getKey(), shadowOf(e.getValue()));
                break; // one file a turn, so progress is seen between completions
            }
        }
    }

    /** A copy of the requests DownloadManager holds, by id (id 0 is the host's own). */
    static Map<Long, DownloadManager.Request> requests() {
        while (true) {
            try {
                // TreeMap sorts by id, so the lowest pending id is completed first.
                return new TreeMap<>(ReflectionHelpers.<Map<Long, DownloadManager.Request>>getStaticField(ShadowDownloadManager.class, "requestMap"));
            } catch (ConcurrentModificationException e) {
                // The service enqueued on its own thread meanwhile: copy again.
            }
        }
    }

    private void complete(long id, ShadowDownloadManager.ShadowRequest request) throws Exception {
        String url = request.getUri().toString();
        fetched.add(url);
        byte[] bytes;
        try (InputStream is = new URL(url).openStream()) {
            bytes = readAll(is);
        }
        // Only the first matching fetch is corrupted; clearing the field lets the retry get the
        // real bytes.
        if (corruptOnce != null && url.endsWith("/" + corruptOnce)) {
            corruptOnce = null;
            bytes = "corrupt".getBytes();
        }
        // Writes to the destination the SDK gave DownloadManager, then marks the request finished
        // with sizes equal to the bytes written.
        Files.write(new File(request.getDestination().getPath()).toPath(), bytes);
        request.setBytesSoFar(bytes.length);
        request.setTotalSize(bytes.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The SDK learns that a file finished only through this broadcast, which carries the
        // request id.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private static byte[] readAll(InputStream is) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = is.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Plays Android until the condition holds (step: clock ms per turn, for timed work). */
    void until(BooleanSupplier condition, long step) throws Exception {
        // At most 3000 turns with a 5 ms sleep each, so at least 15 s of real time before giving
        // up. With step 100, the looper clock moves up to 300 s.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            pump(step);
            Thread.sleep(5);
        }
        // A last pump(0) flushes work the final turn queued before the condition is asserted.
        pump(0);
        assertTrue("timed out", condition.getAsBoolean());
    }

    void stop() {
        // Only the server is stopped here; the SDK statics are cleared by the next Host.
        server.stop();
    }
}
