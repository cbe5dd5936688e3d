/*
 * Passes metadata results for one audio item to its Audio626965 owner: loaded stream info goes to
 * showTrackInfo, and error text with code -3 or -1 is kept in lastBadHtml.
 */
package com.pelvitix.monlaferte;

final class MetadataLoadListener implements MetadataTask.StreamInfoCallback {

	final Audio626965 owner;
	final AudioItem item;
	
	MetadataLoadListener(Audio626965 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastInfo meta) {
		owner.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String error, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = error;
		}
	}
}
