/*
 * Holds one cached track's state, file path, kept flag and size in public mutable fields; empty()
 * gives a fresh item in state NONE, with an empty path, unpinned and size 0.
 */
package com.pelvitix.monlaferte;

/**
 * One track in the audio cache, keyed by its source URI in an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Path of the downloaded file, "" when none was chosen. */
    public String fileName = "";
    /** True while the downloaded file is kept in the cache. */
    public boolean pinned;
    public int size;

    static CacheItem empty() {
        return new CacheItem();
    }
}
