package com.pelvitix.monlaferte;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio626971 owner;

    TrackInfoErrorRunnable(Audio626971 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
