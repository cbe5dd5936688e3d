/*
 * Callback contract between a TrackInfoTask and the code waiting for the value that the task
 * fetched.
 */
package com.pelvitix.monlaferte;

/**
 * Told once when a TrackInfoTask ends, cancelled or not: result is true when data.value holds what
 * the task fetched.
 */
public interface AsyncTaskListener {
    void onTaskFinished(boolean result, AsyncTaskResult data);
}
