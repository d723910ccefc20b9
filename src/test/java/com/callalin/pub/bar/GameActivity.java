/*
 * Stands as the app's launcher Activity, registered by Host and built through Robolectric. Its
 * nested handler records every SDK callback for tests to poll.
 */
package com.callalin.pub.bar;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host game's launch Activity. */
public class GameActivity extends Activity {

    /** The game's result handler: records what the SDK delivers. */
    static class Results implements NXPatcher.ICheckVersionResultHandler, NXPatcher.IDownloadResultHandler {
        /**
         * volatile because callbacks may arrive off the test thread while Host.until polls these
         * fields.
         */
        volatile NXPatcher.PatchInformation info;
        volatile NXPatcher.Error error;
        volatile Map<String, String> complete;
        volatile boolean stopped;
        /**
         * Downloaded byte counts, one per onProgress call, in arrival order. The copy-on-write
         * list lets tests read it while callbacks append.
         */
        final List<Long> progress = new CopyOnWriteArrayList<>();

        @Override
        public void onError(NXPatcher.Error err) {
            error = err;
        }

        @Override
        public void onResult(NXPatcher.PatchInformation info) {
            this.info = info;
        }

        @Override
        public void onComplete(Map<String, String> filePaths) {
            complete = filePaths;
        }

        @Override
        public void onError(NXPatcher.Error err, NXPatcher.FilesInfo filesInfo) {
            // The download variant keeps only the error; the files info is dropped.
            error = err;
        }

        @Override
        public void onProgress(NXPatcher.PatchInformation info) {
            progress.add(info.getDownloadedByte());
        }

        @Override
        public void onStop() {
            stopped = true;
        }
    }
}
