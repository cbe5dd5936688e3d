/*
 * Fills the owner's track-info fields for one item from a TrackInfo result, then opens dialog 2
 * after removing dialog 3 and clearing the pending task and item.
 */
package com.pelvitix.monlaferte;

final class TrackInfoResultCallback implements TrackInfoCallback {

	final Audio626965 owner;
	final AudioItem item;
	
	TrackInfoResultCallback(Audio626965 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year so values from
		// an earlier item are not shown.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
