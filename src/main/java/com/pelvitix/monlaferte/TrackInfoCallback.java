/*
 * A single-method listener that receives a tag lookup's result.
 */
package com.pelvitix.monlaferte;

/** Told the tags a track-info lookup found: null when it found none. */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
