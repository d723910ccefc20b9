/*
 * Runs NXPatcher.checkVersion through Host against a local PatchServer and checks what reaches the
 * game's handler. Each Host takes four numbers: the app's build, the server's latest build, its
 * minimum build and its patch version. Build and patch status follow from those four numbers. The
 * debug toast and the market redirect are read from Robolectric's records.
 */
package com.callalin.pub.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 1-4 and 12: checkVersion, moveToMarket and getSdkVersion against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CheckVersionTest {
    private Host host;

    @After
    public void tearDown() {
        // Stops the server each test started; unreachableServerIsNoConnection has already stopped
        // it once.
        host.stop();
    }

    @Test
    public void checkVersionFetchesAndAnalysesThePatch() throws Exception {
        // Build 5 equals the minimum 5 but is below the latest 7, hence UpdateAvailable; patch 3
        // with nothing committed locally is UpdateNeeded.
        host = new Host(5, 7, 5, 3);
        // One listed file with matching content is already in PUB/Resource, so the analysis counts
        // it as downloaded: 1 file of 3, at its own length.
        File valid = new File(host.root, "PUB/Resource/readme.txt");
        valid.getParentFile().mkdirs();
        Files.copy(new File("stubs/sample/readme.txt").toPath(), valid.toPath());

        NXPatcher.PatchInformation info = host.checkVersion().info;

        assertEquals(NXPatcher.Status.Build.UpdateAvailable, info.getBuildStatus());
        assertEquals(NXPatcher.Status.Patch.UpdateNeeded, info.getPatchStatus());
        assertEquals(3, info.getTotalFileCount());
        assertEquals(sampleSize(), info.getTotalByte());
        assertEquals(1, info.getDownloadedFileCount());
        assertEquals(valid.length(), info.getDownloadedByte());
    }

    @Test
    public void patchDataOfAnotherVersionIsAnError() throws Exception {
        // The patch data declares version 4 while the server announces 3, and this must end in
        // CodeWrongFormat.
        host = new Host(Host.patchFolder("{patch_version:4,count:0,size:0,resources:[]}"), 5, 7, 5, 3);
        assertEquals(NXPatcher.Error.CodeWrongFormat, host.checkVersion().error.getCode());
    }

    @Test
    public void unknownBuildNumberIsAnError() throws Exception {
        // Build 9 lies above the server's latest 7, and the check must end with
        // CodeUnregisteredVersion.
        host = new Host(9, 7, 5, 3);
        NXPatcher.Error error = host.checkVersion().error;
        assertEquals(NXPatcher.Error.CodeUnregisteredVersion, error.getCode());
    }

    @Test
    public void unreachableServerIsNoConnection() throws Exception {
        host = new Host(5, 7, 5, 3);
        // With the server stopped before the check, the connection fails outright.
        host.stop();
        assertEquals(NXPatcher.Error.CodeNoConnection, host.checkVersion().error.getCode());
    }

    @Test
    public void debugModeToastsSdkAndBuild() throws Exception {
        host = new Host(5, 7, 5, 3);
        host.checkVersion();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.contains("SDK Version v." + NXPatcher.getSdkVersion()));
        // Host sets versionName to "1." plus the build number, hence "BuildVersion 1.5".
        assertTrue(toast, toast.contains("BuildNumber 5") && toast.contains("BuildVersion 1.5"));
    }

    @Test
    public void buildBelowMinimumOpensTheMarket() throws Exception {
        host = new Host(3, 7, 5, 3);
        // Replaces Host's debug config with one from Config.make(true) on the same root. Under it,
        // a build below the minimum must start the market Activity.
        NXPatcher.Config config = NXPatcher.Config.make(true);
        config.setFileRoot(host.root);
        NXPatcher.setConfig(config);

        GameActivity.Results results = host.checkVersion();

        assertEquals(NXPatcher.Status.Build.UpdateNeeded, results.info.getBuildStatus());
        Intent market = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(market);
        // The started intent carries the URI that DownloadPrefs.moveToMarket builds from the
        // package name.
        assertEquals("market://details?id=" + Host.APP_ID, market.getDataString());
    }

    @Test
    public void buildStatusFromLatestAndMinimum() throws Exception {
        // Against latest 7 and minimum 5, build 7 is Latest, 5 is UpdateAvailable and 4 is
        // UpdateNeeded. setBuild changes only the app's versionCode; the server stays the same.
        host = new Host(7, 7, 5, 3);
        assertEquals(NXPatcher.Status.Build.Latest, host.checkVersion().info.getBuildStatus());
        host.setBuild(5);
        assertEquals(NXPatcher.Status.Build.UpdateAvailable, host.checkVersion().info.getBuildStatus());
        host.setBuild(4);
        assertEquals(NXPatcher.Status.Build.UpdateNeeded, host.checkVersion().info.getBuildStatus());
    }

    /**
     * Total size of the three sample files, the byte count a full download of the sample patch
     * must reach.
     */
    static long sampleSize() {
        long size = 0;
        for (String path : new String[] {"readme.txt", "config.ini", "data/hero.json"}) {
            size += new File("stubs/sample", path).length();
        }
        return size;
    }
}
