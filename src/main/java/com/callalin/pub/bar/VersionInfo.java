/*
 * Reads the service's version-check reply: the latest and minimum build versions and numbers, plus
 * an optional patch.
 */
package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONException;

abstract class VersionInfo {

    private String latestBuildVersion;
    private int latestBuildNumber;
    private String minBuildVersion;
    private int minBuildNumber;

    private int buildNumber;
    private NXPatcher.Patch patch;

    /**
     * Build numbers are read as strings and then parsed, so quoted and bare numbers both work, and
     * a JSON null leaves the number at 0. All keys share one try, so a failure stops the remaining
     * fields from being read. A patch is built only when its key exists with a non-null value.
     */
    VersionInfo(Context context, ServerResponse response) {
        if (response != null && response.getJson() != null) {
            try {
                latestBuildVersion = response.getJson().getString("latest_build_version");
                String latestBuildNumberStr = response.getJson().isNull("latest_build_number") ? null : response.getJson().getString("latest_build_number");
                if (latestBuildNumberStr != null) {
                    latestBuildNumber = Integer.parseInt(latestBuildNumberStr);
                }
                minBuildVersion = response.getJson().getString("min_build_version");
                String minBuildNumberStr = response.getJson().isNull("min_build_number") ? null : response.getJson().getString("min_build_number");
                if (minBuildNumberStr != null) {
                    minBuildNumber = Integer.parseInt(minBuildNumberStr);
                }
                if (response.getJson().has("patch")) {
                    if (!response.getJson().isNull("patch")) {
                        patch = new NXPatcher.Patch(context, response.getJson().getJSONObject("patch"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int getLatestBuildNumber() {
        return latestBuildNumber;
    }

    public int getMinBuildNumber() {
        return minBuildNumber;
    }

    public NXPatcher.Patch getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        return
                "Latest\n" + latestBuildVersion + "(" + latestBuildNumber + ")-" + buildNumber +
                        "\nMin\n" + minBuildVersion + "(" + minBuildNumber + ")-" +
                        "\nPatch\n" + patch;
    }
}
