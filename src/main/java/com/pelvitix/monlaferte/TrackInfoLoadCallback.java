/*
 * When track info arrives, copies the item's title and description and the info's artist, album
 * and year into fields of the Audio626966, then replaces dialog 3 with dialog 2.
 */
package com.pelvitix.monlaferte;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    TrackInfoLoadCallback(final Audio626966 outer, final AudioItem item) {
        super();
    	this.outer = outer;
    	this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Every track info field is set before resetTrackInfoScroll and showDialog(2).
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
    	outer.trackInfoTitle = item.title;
    	// Null info blanks the artist, album and year rather than keeping the previous track's
    	// values.
    	if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";		
		outer.trackInfoDescription = item.description;
    	outer.resetTrackInfoScroll();
    	outer.showingTrackInfo = true;
		outer.clearPendingTrackItem();
		outer.showDialog(2);
	}
	final Audio626966 outer;
    final AudioItem item;
}
