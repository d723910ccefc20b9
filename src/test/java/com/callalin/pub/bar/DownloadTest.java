/*
 * Drives whole download runs through NXPatcher while Host pumps the looper, the service and
 * DownloadManager. It checks handler results, files on disk and the reports the local PatchServer
 * receives. The hold flag is the main lever: while it is set, enqueued requests stay unfinished,
 * so a test can act mid-run. stopAfterOneFile releases exactly one file before stopping. Reports
 * are matched by their quoted result string, and enqueued counts leave out Host's own request with
 * id 0.
 */
package com.callalin.pub.bar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import stubs.PatchServer;

/**
 * Jobs 5-11 and 13: startDownload, stopDownload, resumeDownload and removeAllPatch with the host
 * playing Android.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Host host;

    @After
    public void tearDown() {
        host.stop();
    }

    private GameActivity.Results download() throws Exception {
        // Starts under hold so the first progress is seen before any file completes, then releases
        // the files.
        GameActivity.Results results = startHeld();
        return finish(results);
    }

    /** Starts a download whose files DownloadManager holds unfinished. */
    private GameActivity.Results startHeld() throws Exception {
        // Set before startDownload, so Host can't complete a request before the first progress
        // arrives.
        host.hold = true;
        GameActivity.Results results = new GameActivity.Results();
        NXPatcher.startDownload(host.activity.get(), results);
        // The first progress comes once the service has enqueued its files and is bound.
        host.until(() -> !results.progress.isEmpty(), 100);
        return results;
    }

    private GameActivity.Results finish(final GameActivity.Results results) throws Exception {
        // Releases held requests and waits, moving the clock 300 ms a turn, for either completion
        // or an error.
        host.hold = false;
        host.until(() -> results.complete != null || results.error != null, 300);
        return results;
    }

    private int enqueued() {
        // Leaves out the request with id 0 that Host enqueues for itself: Host's plus three SDK
        // requests gives 3.
        return Host.requests().size() - 1;
    }

    /** Starts a held download, then sends the game to the background. */
    private GameActivity.Results startInBackground() throws Exception {
        host = new Host(5, 7, 5, 3);
        host.checkVersion();
        GameActivity.Results results = startHeld();
        // The pause is recorded in the report as app state "b" and makes the service show its
        // foreground notification.
        host.activity.pause();
        return results;
    }

    private JSONObject report(final String result) throws Exception {
        // Waits with no clock movement until the latest report contains the quoted result, such as
        // "succeed", then parses that report.
        host.until(() -> lastReport() != null && lastReport().contains("\"" + result + "\""), 0);
        return new JSONObject(lastReport());
    }

    private String lastReport() {
        List<String> reports = host.server.reports();
        // Null until the server has received a report.
        return reports.isEmpty() ? null : reports.get(reports.size() - 1);
    }

    @Test
    public void downloadsCommitsAndIsLatest() throws Exception {
        host = new Host(5, 7, 5, 3);
        host.checkVersion();
        // A file outside the patch list, which committing the patch must remove.
        File stale = new File(host.root, "PUB/Resource/old.txt");
        Files.write(stale.toPath(), "unlisted".getBytes());
        GameActivity.Results results = download();

        assertNull(results.error);
        // Committing leaves patchData under PUB/Patch and the stale file gone.
        assertTrue(!stale.exists() && new File(host.root, "PUB/Patch/patchData").exists());
        Map<String, String> files = results.complete;
        assertEquals(3, files.size());
        for (String path : new String[] {"readme.txt", "config.ini", "data/hero.json"}) {
            // Each path the handler gets resolves into PUB/Resource and holds the sample's exact
            // bytes.
            File file = new File(files.get(path));
            assertEquals(new File(host.root, "PUB/Resource/" + path).getCanonicalPath(), file.getCanonicalPath());
            assertArrayEquals(Files.readAllBytes(new File("stubs/sample", path).toPath()), Files.readAllBytes(file.toPath()));
        }
        assertTrue(results.progress.get(results.progress.size() - 1) > results.progress.get(0));
        assertEquals(NXPatcher.Status.Patch.Latest, host.checkVersion().info.getPatchStatus());
    }

    @Test
    public void corruptFileIsFetchedAgain() throws Exception {
        host = new Host(5, 7, 5, 3);
        // Host hands back "corrupt" as the first copy of config.ini, so its hash doesn't match and
        // the SDK must fetch it again.
        host.corruptOnce = "config.ini";
        host.checkVersion();
        GameActivity.Results results = download();

        assertArrayEquals(Files.readAllBytes(new File("stubs/sample/config.ini").toPath()),
                Files.readAllBytes(new File(results.complete.get("config.ini")).toPath()));
        int fetches = 0;
        for (String url : host.fetched) {
            fetches += url.endsWith("/config.ini") ? 1 : 0;
        }
        // Two fetches: the corrupt one and the retry.
        assertEquals(2, fetches);
    }

    @Test
    public void filesThatCannotBeHadFailTheRun() throws Exception {
        // readme.txt never matches its listed hash; the file with no path can't be enqueued.
        host = new Host(Host.patchFolder("{patch_version:3,count:2,size:40,resources:["
                + "{resource_path:'readme.txt',resource_size:39,resource_hash:'0'},"
                + "{resource_path:'',resource_size:1,resource_hash:'0'}]}", "readme.txt"), 5, 7, 5, 3);
        host.checkVersion();
        GameActivity.Results results = new GameActivity.Results();
        NXPatcher.startDownload(host.activity.get(), results);

        // Hold is off from the start, so every fetch happens while finish pumps. Two fetches in
        // all are recorded before the run gives up with CodeDownloadsFail.
        assertEquals(NXPatcher.Error.CodeDownloadsFail, finish(results).error.getCode());
        assertEquals(2, host.fetched.size());
    }

    @Test
    public void downloadStartedWithoutAnActivityCompletes() throws Exception {
        host = new Host(5, 7, 5, 3);
        host.checkVersion();
        // The Application is passed instead of an Activity. Success is seen through the report,
        // and the next check finds the patch committed.
        NXPatcher.startDownload(host.app, new GameActivity.Results());
        report("succeed");
        assertEquals(NXPatcher.Status.Patch.Latest, host.checkVersion().info.getPatchStatus());
    }

    @Test
    public void unreadableDownloadListIsAnError() throws Exception {
        host = new Host(5, 7, 5, 3);
        host.checkVersion();
        GameActivity.Results results = new GameActivity.Results();
        NXPatcher.startDownload(host.activity.get(), results);
        // Storage loses the list once the SDK has saved it, before the service reads it.
        File list = new File(host.root, "PUB/Temp/download_files_info");
        // Spins until the list file exists and can be deleted, which happens only after the SDK
        // has written it.
        while (!list.delete()) {
            Thread.sleep(5);
        }

        host.until(() -> results.error != null, 100);
        assertEquals(NXPatcher.Error.CodeCanNotAccessStorage, results.error.getCode());
        // The failed run must also clear the downloader's running flag.
        assertFalse(NXPatcherDownloader.isDownloading());
    }

    @Test
    public void alreadyLatestIsRefusedAndReported() throws Exception {
        // Server patch version 0 leaves nothing to download, so startDownload refuses at once.
        host = new Host(5, 7, 5, 0);
        host.checkVersion();
        assertRefused(NXPatcher.Error.CodeAlreadyLatest);
    }

    @Test
    public void shortOfSpaceIsRefused() throws Exception {
        host = new Host(5, 7, 5, 3);
        NXPatcher.PatchInformation info = host.checkVersion().info;
        // A patch one byte larger than the free space left.
        info.setTotalByte(PatchFileManager.getFreeSpace(host.app) + info.getDownloadedByte() + 1);
        assertRefused(NXPatcher.Error.CodeNotEnoughSpace);
    }

    private void assertRefused(int code) throws Exception {
        GameActivity.Results results = new GameActivity.Results();
        NXPatcher.startDownload(host.activity.get(), results);
        // The refusal reaches the handler synchronously, with no pumping. The report with result
        // "failed" follows asynchronously and carries the same code.
        assertEquals(code, results.error.getCode());
        assertEquals(code, report("failed").getJSONObject("patch_result").getJSONObject("error").getInt("code"));
    }

    @Test
    public void successIsReportedWithDeviceNetworkAndStates() throws Exception {
        GameActivity.Results results = startInBackground();
        finish(results);

        JSONObject report = report("succeed");
        JSONObject result = report.getJSONObject("patch_result");
        // The CDN fields point at the local server: its base URL plus "files", on the loopback
        // address.
        assertEquals(host.server.baseUrl() + "files", result.getString("cdn_url"));
        assertEquals("127.0.0.1", result.getString("cdn_ip"));
        assertEquals(CheckVersionTest.sampleSize(), result.getLong("download_size"));
        assertEquals(3, result.getInt("download_count"));
        assertTrue(result.getLong("start_time") <= result.getLong("end_time"));
        // No patch was committed before this run, so the previous patch version is 0.
        assertEquals(0, report.getInt("prev_patch_version"));
        assertTrue(report.getJSONObject("device_info").has("free_space"));
        assertTrue(report.has("network_info"));
        // The first recorded state is "b" because startInBackground paused the Activity before the
        // run finished.
        assertEquals("b", report.getJSONArray("states").getJSONObject(0).getString("app_state"));
        assertEquals(host.root.getAbsolutePath(), report.getJSONObject("config").getString("file_root"));
    }

    @Test
    public void backgroundDownloadShowsNotifications() throws Exception {
        GameActivity.Results results = startInBackground();
        // Waits, with a 100 ms clock step, until the service has gone foreground. Nothing has
        // finished under hold, so the notification shows 0%.
        host.until(() -> shadowOf(host.service).getLastForegroundNotification() != null, 100);
        String ongoing = shadowOf(host.service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
        assertEquals("0% Download in progress", ongoing);

        finish(results);
        final ShadowNotificationManager notifications = shadowOf(host.app.getSystemService(NotificationManager.class));
        // The completion notice is posted under id 18321 once the run ends.
        host.until(() -> notifications.getNotification(18321) != null, 0);
        Notification done = notifications.getNotification(18321);
        assertEquals("Download is complete.", done.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void removeAllPatchNeedsTheWholePatchAgain() throws Exception {
        host = new Host(5, 7, 5, 3);
        host.checkVersion();
        download();

        // Afterwards Temp, Patch and Resource must be empty; a directory that no longer exists
        // counts as empty.
        NXPatcher.removeAllPatch(host.activity.get());

        for (String dir : new String[] {"Temp", "Patch", "Resource"}) {
            String[] left = new File(host.root, "PUB/" + dir).list();
            assertEquals(dir, 0, left == null ? 0 : left.length);
        }
        NXPatcher.PatchInformation info = host.checkVersion().info;
        // With everything removed, the next check needs the whole patch again and counts 0 bytes
        // as downloaded.
        assertEquals(NXPatcher.Status.Patch.UpdateNeeded, info.getPatchStatus());
        assertEquals(0, info.getDownloadedByte());
    }

    @Test
    public void configBoundsConcurrencyAndNetworks() throws Exception {
        host = new Host(5, 7, 5, 3);
        // Set on the live config before the check: one request at a time and no cellular network.
        NXPatcher.getConfig().setConcurrentNumber(1);
        NXPatcher.getConfig().setAllowCellular(false);
        host.checkVersion();
        GameActivity.Results results = startHeld();

        // With concurrency 1, only one SDK request is outstanding while held. Id 1 is the first
        // after Host's own id 0, and it allows only Wi-Fi.
        assertEquals(1, enqueued());
        DownloadManager.Request request = Host.requests().get(1L);
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        // All three files still arrive, one request after another.
        assertEquals(3, finish(results).complete.size());
    }

    @Test
    public void stopRemovesDownloadsAndReportsCanceled() throws Exception {
        host = new Host(5, 7, 5, 3);
        host.checkVersion();
        final GameActivity.Results results = startHeld();

        NXPatcher.stopDownload(host.activity.get(), results);
        host.until(() -> results.stopped, 0);

        // Stopping removes the SDK's requests from DownloadManager, leaving only Host's own.
        assertEquals(0, enqueued());
        // A cancel is reported without an error object.
        assertNull(report("canceled").getJSONObject("patch_result").opt("error"));
    }

    @Test
    public void destroyingTheHandlersActivityStopsTheDownload() throws Exception {
        host = new Host(5, 7, 5, 3);
        host.checkVersion();
        startHeld();

        // Destroying the Activity the run was started from cancels the run the same way
        // stopDownload does.
        host.activity.pause().stop().destroy();

        report("canceled");
        assertEquals(0, enqueued());
    }

    @Test
    public void resumeFetchesOnlyMissingFiles() throws Exception {
        host = new Host(5, 7, 5, 3);
        host.checkVersion();
        // The first run gets one file and stops, and the next check reports Paused.
        stopAfterOneFile(startHeld());
        assertEquals(NXPatcher.Status.Patch.Paused, host.checkVersion().info.getPatchStatus());

        GameActivity.Results second = new GameActivity.Results();
        NXPatcher.resumeDownload(host.activity.get(), second);
        // The resumed run gets one more file before it is stopped.
        stopAfterOneFile(second);

        // Resumed again without a check: the files already in Temp are analysed again.
        GameActivity.Results results = new GameActivity.Results();
        NXPatcher.resumeDownload(host.activity.get(), results);
        finish(results);

        assertEquals(3, results.complete.size());
        // Three fetches, all distinct: no file already in Temp was downloaded again.
        assertEquals(3, new HashSet<>(host.fetched).size());
        assertEquals(3, host.fetched.size());
        String last = host.fetched.get(2);
        long lastSize = new File("stubs/sample", last.substring(last.indexOf("/files/") + 7)).length();
        // The final run's first progress already counts the two files in Temp, that is the sample
        // size minus the size of the last file fetched.
        assertEquals(CheckVersionTest.sampleSize() - lastSize, (long) results.progress.get(0));
    }

    @Test
    public void newerPatchAfterAStopStartsOver() throws Exception {
        host = new Host(5, 7, 5, 3);
        host.checkVersion();
        stopAfterOneFile(startHeld());
        // A second server announces patch 4 with the same builds, and the system property points
        // the SDK at it.
        PatchServer newer = new PatchServer(new File("stubs/sample"), Host.APP_ID, "1.7", 7, "1.5", 5, 4);
        System.setProperty("com.callalin.pub.bar.server", newer.start());
        try {
            NXPatcher.PatchInformation info = host.checkVersion().info;
            // Partial files of patch 3 don't count toward patch 4, so the run starts over with 0
            // files downloaded.
            assertEquals(NXPatcher.Status.Patch.UpdateNeeded, info.getPatchStatus());
            assertEquals(0, info.getDownloadedFileCount());
            assertEquals(3, download().complete.size());
        } finally {
            // Host's own server is stopped by tearDown; only this one is stopped here.
            newer.stop();
        }
    }

    /** Lets DownloadManager finish one held file of the run, then stops the download. */
    private void stopAfterOneFile(final GameActivity.Results run) throws Exception {
        host.until(() -> !run.progress.isEmpty(), 100);
        // pump breaks after completing one request, so lifting hold for a single pump(0) finishes
        // exactly one file. Hold is back on before the next pump.
        host.hold = false;
        host.pump(0);
        host.hold = true;
        // Waits until that completion shows in progress, then stops the run and waits for onStop.
        host.until(() -> run.progress.get(run.progress.size() - 1) > run.progress.get(0), 300);
        final GameActivity.Results stop = new GameActivity.Results();
        NXPatcher.stopDownload(host.activity.get(), stop);
        host.until(() -> stop.stopped, 0);
    }
}
