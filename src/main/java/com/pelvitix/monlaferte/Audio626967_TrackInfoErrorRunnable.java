/*
 * Reports a failed track-info lookup to the user. Unlike the success paths, it leaves the
 * activity's task, pending item and info fields unchanged.
 */
package com.pelvitix.monlaferte;

import android.widget.Toast;

final class Audio626967_TrackInfoErrorRunnable implements Runnable {
    final Audio626967 audio;
    Audio626967_TrackInfoErrorRunnable(Audio626967 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Dismisses dialog 3 and shows a long toast, without touching the info view.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
