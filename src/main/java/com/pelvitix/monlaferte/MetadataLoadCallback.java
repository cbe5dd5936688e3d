/*
 * Relays stream-info task results to an Audio626970, showing loaded info for the item fixed at
 * construction; errors display nothing here.
 */
package com.pelvitix.monlaferte;

final class MetadataLoadCallback implements MetadataTask.StreamInfoCallback {

	final Audio626970 audio;
	final AudioItem item;
	
	MetadataLoadCallback(Audio626970 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(ShoutcastInfo sci) {
		audio.showTrackInfo(item, sci);
	}

	@Override
	public final void onError(String html, int status) {
		// Keep the response only for the status codes -3 and -1
		if ( (status == -3) ||
			 (status == -1) ) {
			// Other statuses keep any earlier stored HTML.
			audio.lastBadHtml = html;
		}
	}
}
