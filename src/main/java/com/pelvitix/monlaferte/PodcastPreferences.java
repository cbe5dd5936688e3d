/*
 * Always answers STREAM for the player type, whatever Context is passed.
 */
package com.pelvitix.monlaferte;

import android.content.Context;

/**
 * The app's fixed podcast settings.
 */
public final class PodcastPreferences {

    /** The app plays every track through AudioService. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
