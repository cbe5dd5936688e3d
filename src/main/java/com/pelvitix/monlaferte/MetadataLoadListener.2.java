package com.pelvitix.monlaferte;

/**
 * Forwards the results of a metadata task to the activity for the item given at construction.
 */
final class MetadataLoadListener implements MetadataTask.AudioLoadListener {
	final AudioItem item; final Audio626969 audio;
	MetadataLoadListener(Audio626969 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		// Passes the captured item, not whichever item is current when the info arrives.
		audio.showTrackInfo(this.item, info);
	}
	@Override
	public final void onResponseCode(String s, int cbReturnCode) {
		// Keep the response text for these two codes
		if(cbReturnCode == -3 ||
				cbReturnCode == -1) {
			// For all other codes, lastBadHtml keeps its previous value.
			audio.lastBadHtml = s;
		}
	}
}
