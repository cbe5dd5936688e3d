/*
 * When run, removes dialog 3 from an Audio626970 and then shows a long toast of the
 * unable_to_get_track_info string.
 */
package com.pelvitix.monlaferte;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio626970 audio;
	
	TrackInfoFailedRunnable(Audio626970 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			 .show();
	}
}
