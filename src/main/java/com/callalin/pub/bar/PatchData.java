/*
 * Holds one patch: its version, the URL of its data file and, once that file is fetched, the list
 * of resources it contains. The constructor reads only the version and the data URL.
 * downloadPatchData fetches the data file and setPatchData fills the resource map; analyze then
 * splits the resources into those already valid on disk and those still to download. Instances are
 * serializable, so PatchFileManager can save them and load them again between runs.
 */
package com.callalin.pub.bar;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class PatchData implements Serializable {
    private static final String NXPatchPatchKeyPatchVersion = "patch_version";
    private static final String NXPatchPatchKeyPatchDataUrl = "resource_path";
    private static final String NXPatchPatchKeyCount = "count";
    private static final String NXPatchPatchKeySize = "size";
    private static final String NXPatchPatchKeyResources = "resources";

    private String _patchDataUrl;
    private String _patchFileBaseUrl;
    private int _patchVersion;

    /**
     * Keyed by resource path, so a later entry with the same path replaces an earlier one.
     */
    private Map<String, PatchResource> _files = new HashMap<>();
    private Map<String, PatchResource> _downloadTargetFiles = new HashMap<>();

    private long _totalSize = 0;
    private int _fileCount = 0;
    private int _downloadedFileCount = 0;
    private long _downloadedSize = 0;

    PatchData(Context context, JSONObject patch) {
        try {
            _patchVersion = patch.getInt(NXPatchPatchKeyPatchVersion);
            _patchDataUrl = patch.getString(NXPatchPatchKeyPatchDataUrl);
            if (_patchDataUrl != null && _patchDataUrl.length() > 0) {
                // The base URL is the data URL without its last segment: for "root/p/7/data.json"
                // it is "root/p/7", and each resource path is appended to it.
                _patchFileBaseUrl = _patchDataUrl.substring(0, _patchDataUrl.lastIndexOf("/"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts the fetched data only if its version matches the one this object was created with;
     * on a mismatch it empties the saved patch directory and returns false. The version is read as
     * a string and then parsed, so both quoted and bare numbers work. The count and size are taken
     * from the data as given, not summed from the resource list.
     */
    private boolean setPatchData(Context context, JSONObject data) {
        try {
            int version = Integer.parseInt(data.getString(NXPatchPatchKeyPatchVersion));
            if (version != _patchVersion) {
                PatchFileManager.clearPatchDir(context);
                return false;
            }

            _fileCount = data.getInt(NXPatchPatchKeyCount);
            _totalSize = data.getLong(NXPatchPatchKeySize);
            JSONArray files = data.getJSONArray(NXPatchPatchKeyResources);
            _files.clear();
            for (int i = 0; i < files.length(); ++i) {
                NXPatcher.PatchFileInfo fileInfo = new NXPatcher.PatchFileInfo(context, _patchFileBaseUrl, files.getJSONObject(i));
                _files.put(fileInfo.getPath(), fileInfo);
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Recomputes everything on each call. Resources whose file checks out in Resource or Temp are
     * marked downloaded and counted, and the rest become download targets. Returns the bytes
     * already present: two valid files of 100 and 250 bytes give 350.
     */
    long analyze(Context context) {
        _downloadTargetFiles.clear();
        _downloadedFileCount = 0;
        _downloadedSize = 0;

        for (String key : _files.keySet()) {
            PatchResource f = _files.get(key);
            if (PatchFileManager.isResourceValid(context, f)) {
                _downloadedSize += f.getSize();
                ++_downloadedFileCount;
                f.setDownloaded(true);
            } else {
                _downloadTargetFiles.put(key, f);
            }
        }

        return _downloadedSize;
    }

    Map getDownloadTargetFiles() {
        return _downloadTargetFiles;
    }

    int getDownloadedFileCount() {
        return _downloadedFileCount;
    }

    long getDownloadedSize() {
        return _downloadedSize;
    }

    Map getFiles() {
        return _files;
    }

    String getPatchFileBaseUrl() {
        return _patchFileBaseUrl;
    }

    int getPatchVersion() {
        return _patchVersion;
    }

    int getTotalCount() {
        return _fileCount;
    }

    long getTotalSize() {
        return _totalSize;
    }

    void downloadPatchData(final Context context, final DownloadCallback callback) {
        ApiClient.requestWithCallback(context, ApiClient.HttpMethod.GET, _patchDataUrl, null, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // Runs on the network thread. A null error from Error.build means a usable
                // response, and only then is the data parsed; a version mismatch or malformed data
                // becomes a wrong-format error.
                NXPatcher.Error error = NXPatcher.Error.build(context, response.getStatusCode(), response.getError());
                if (error == null) {
                    JSONObject patchData = response.getJson();
                    if (!setPatchData(context, patchData)) {
                        error = NXPatcher.Error.wrongFormat("Invalid patch data");
                    }
                }

                callback.onComplete(error);
            }
        });
    }

    @Override
    public String toString() {
        return _patchVersion + " : " + _patchDataUrl;
    }

    interface DownloadCallback {
        void onComplete(NXPatcher.Error error);
    }
}
