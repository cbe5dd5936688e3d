/*
 * When run, removes dialog 3 of the owner Audio626968 and then shows it a long toast saying the
 * track info could not be got.
 */
package com.pelvitix.monlaferte;

import android.widget.Toast;

final class Audio626968_TrackInfoErrorRunnable implements Runnable {
    final Audio626968 owner;

    Audio626968_TrackInfoErrorRunnable(Audio626968 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
