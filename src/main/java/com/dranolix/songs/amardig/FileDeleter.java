/*
 * Runs as an AsyncTask: doInBackground tries every given path and folds the outcomes into one
 * flag, which onPostExecute hands to the listener on the main thread.
 */
package com.dranolix.songs.amardig;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path fails only when delete returns false and the file is still there, so an
            // already missing file counts as deleted; one failure makes the result false, and the
            // remaining paths are still tried.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}
