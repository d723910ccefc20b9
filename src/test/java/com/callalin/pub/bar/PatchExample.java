package com.callalin.pub.bar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a game checks its patch against the stand-in server (stubs/) with the sample patch,
 * downloads it and checks again.
 * Run with {@code mvn -B test -Dtest=PatchExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PatchExample {
    @Test
    public void run() throws Exception {
        Host host = new Host(5, 7, 5, 3);
        try {
            System.out.println("Patch server stand-in at " + host.server.baseUrl() + ", SDK " + NXPatcher.getSdkVersion());
            GameActivity.Results check = host.checkVersion();
            System.out.println("checkVersion: " + (check.error != null ? check.error : check.info));

            // Overrides only onProgress to print the counts; completion and failure are read
            // afterwards from its complete and error fields.
            final GameActivity.Results download = new GameActivity.Results() {
                @Override
                public void onProgress(NXPatcher.PatchInformation info) {
                    System.out.println("onProgress: " + info.getDownloadedByte() + "/" + info.getTotalByte()
                            + " bytes, " + info.getDownloadedFileCount() + "/" + info.getTotalFileCount() + " files");
                }
            };
            NXPatcher.startDownload(host.activity.get(), download);
            // Waits on either outcome, so a failed download ends the wait as well as a finished
            // one.
            host.until(() -> download.complete != null || download.error != null, 300);
            System.out.println("onComplete: " + (download.error != null ? download.error : download.complete));
            System.out.println("checkVersion again: " + host.checkVersion().info);
            // Waiting for a non-empty list keeps get(0) below from throwing.
            host.until(() -> host.server.reports().size() > 0, 0);
            System.out.println("report received by the server: " + host.server.reports().get(0));
        } finally {
            host.stop();
        }
    }
}
