/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pelvitix.monlaferte;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Audio626965 owner;
	
	UnableToGetTrackInfoRunnable(Audio626965 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
