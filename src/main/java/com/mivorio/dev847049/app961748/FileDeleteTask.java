/*
 * Deletes files as an AsyncTask. doInBackground tries each path and folds the outcomes into one
 * flag, and onPostExecute passes that flag to the callback on the main thread.
 */
package com.mivorio.dev847049.app961748;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then reports on the main thread whether all of
 * them are gone. A file that is already missing counts as deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // One failed delete makes the result false, but the loop still tries the remaining
            // paths. With no paths at all the result is true.
            if (file.exists() && !file.delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
