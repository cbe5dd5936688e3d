/*
 * Deletes the file named by the first path on a worker thread, then passes the result of
 * File.delete to the callback on the main thread. Any extra paths are ignored, and a file that
 * does not exist reports false.
 */
package com.pelvitix.monlaferte;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean fileDeleted);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean fileDeleted) {
        callback.onDeleteResult(fileDeleted);
    }
}
