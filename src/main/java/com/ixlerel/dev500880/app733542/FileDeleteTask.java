/*
 * Runs File.delete in an AsyncTask and hands the outcome to the callback on the UI thread; only
 * the first path passed to execute is used.
 */
package com.ixlerel.dev500880.app733542;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean succeeded);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already gone also counts as deleted.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        callback.onDeleted(succeeded);
    }
}
