/*
 * Calls the subclass's fetch on a background thread and wraps the value in an AsyncTaskResult. The
 * listener is then told on the main thread: success when the value is non-null, and false when the
 * value is null or the task was cancelled.
 */
package com.pelvitix.monlaferte;

import android.os.AsyncTask;

/**
 * Fetches one track's info off the main thread and tells its listener once, when it ends or is
 * cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AsyncTaskResult> {

    private final AsyncTaskListener listener;

    protected TrackInfoTask(AsyncTaskListener listener) {
        this.listener = listener;
    }

    /** The info for param, or null when it cannot be had. Runs off the main thread. */
    protected abstract Object fetch(P param);

    @SafeVarargs
    @Override
    protected final AsyncTaskResult doInBackground(P... params) {
        AsyncTaskResult data = new AsyncTaskResult();
        // Only params[0] is used, so execute needs at least one parameter.
        data.value = fetch(params[0]);
        return data;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult data) {
        listener.onTaskFinished(data.value != null, data);
    }

    @Override
    protected void onCancelled(AsyncTaskResult data) {
        // The result is null if the task was cancelled before doInBackground returned, so a new
        // one is made. The listener therefore always receives a non-null object marked cancelled.
        if (data == null) {
            data = new AsyncTaskResult();
        }
        data.cancelled = true;
        listener.onTaskFinished(false, data);
    }
}
