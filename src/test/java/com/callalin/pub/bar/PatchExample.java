package com.callalin.pub.bar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a game checks its patch against the stand-in server (stubs/) with the sample patch.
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
        } finally {
            host.stop();
        }
    }
}
