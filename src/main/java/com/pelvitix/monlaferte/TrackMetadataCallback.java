/*
 * Passes loaded stream metadata together with its item to showTrackInfo; on error codes -1 or -3
 * it keeps the returned HTML in lastBadHtml, and other codes are ignored.
 */
package com.pelvitix.monlaferte;

final class TrackMetadataCallback implements MetadataTask.StreamInfoCallback {

    TrackMetadataCallback(final Audio626966 outer, final AudioItem item) {
        super();
    	this.outer = outer;
		this.item = item;
	}

    @Override
	public final void onMetadataLoaded(final ShoutcastInfo metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		if ( errorCode == -1 || errorCode == -3) {
			outer.lastBadHtml = html;
		}
	}
	final Audio626966 outer;
    final AudioItem item;
}
