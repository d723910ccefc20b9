/*
 * Describes one downloadable file of a patch: its relative path, expected size and hash, the full
 * URL built from the patch base URL, and its download progress. It is serialized with the saved
 * patch data and the download list, so its serialVersionUID must stay fixed for those files to
 * load.
 */
package com.callalin.pub.bar;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

abstract class PatchResource implements Serializable {
    // The value before getSize2 became getSize, so download lists and patch data saved earlier still load.
    private static final long serialVersionUID = -8685987651028504852L;

    private String path;
    private long size;
    private String hash;
    private String fullPath;
    private boolean downloaded;
    private long downloadedBytes;

    @SuppressWarnings("unused")
    private PatchResource() {
    }

    /**
     * When a key is missing, that field and the ones read after it keep their defaults. No full
     * URL is built unless both the path and the base URL are non-empty.
     */
    PatchResource(Context context, String baseUrl, JSONObject response) {
        if (response != null) {
            try {
                path = response.getString("resource_path");
                size = response.getLong("resource_size");
                hash = response.getString("resource_hash");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (path != null && baseUrl != null && path.length() > 0 && baseUrl.length() > 0) {
                fullPath = baseUrl + "/" + path;
            }
            downloaded = false;
            downloadedBytes = 0;
        }
    }

    String getFullPath() {
        return fullPath;
    }

    /**
     * Also sets the byte count to the full size, whichever flag value is passed.
     */
    void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
        downloadedBytes = size;
    }

    void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    String getPath() {
        return path;
    }

    long getSize() {
        return size;
    }

    long getDownloadedBytes() {
        return downloadedBytes;
    }

    String getHash() {
        return hash;
    }

    boolean isDownloaded() {
        return downloaded;
    }
}
