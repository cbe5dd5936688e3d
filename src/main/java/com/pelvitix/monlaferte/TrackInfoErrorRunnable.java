/*
 * Removes dialog 3 from the given Audio626969 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.pelvitix.monlaferte;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio626969 audio;
	TrackInfoErrorRunnable(Audio626969 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
