/*
 * Deletes the file at the first path passed to execute, on a background thread. It then hands the
 * result of File.delete to the callback on the main thread; false also covers a file that does not
 * exist.
 */
package com.bradador.farruko;

import android.os.AsyncTask;

import java.io.File;

/**
 * FileDeleter - deletes one file off the main thread and reports the result on it
 */

public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
