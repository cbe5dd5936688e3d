/*
 * Declares the callback through which a task reports each cache file's new CacheState, keyed by
 * file name.
 */
package com.pelvitix.monlaferte;

/**
 * A long-running task of the app. Its StatusListener hears of each cache item's state change.
 */
public interface PendingTask {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
