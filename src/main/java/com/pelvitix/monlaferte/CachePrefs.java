/*
 * Fixed answers to the two cache questions: keeping downloads and downloading automatically are
 * both always on, with no stored setting behind them.
 */
package com.pelvitix.monlaferte;

/**
 * The app's fixed cache settings.
 */
public final class CachePrefs {

    /** Downloaded tracks are kept in the cache, so they may be downloaded and deleted. */
    static boolean isKeepCached() {
        return true;
    }

    /** Tracks queued for download and not yet fetched are downloaded when the screen syncs its cache. */
    static boolean isAutoDownload() {
        return true;
    }
}
