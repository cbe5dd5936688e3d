/*
 * Mutable holder passed from a task to its listener. A listener may clear value once it has
 * released what value held.
 */
package com.pelvitix.monlaferte;

/**
 * What a TrackInfoTask hands its listener: the fetched value (null if none) and whether the task
 * was cancelled.
 */
public class AsyncTaskResult {
    public boolean cancelled;
    public Object value;
}
