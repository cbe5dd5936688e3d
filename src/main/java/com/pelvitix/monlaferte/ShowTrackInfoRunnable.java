package com.pelvitix.monlaferte;

/**
 * Shows the basic track info for the current item, i.e. the title
 * and the description in the playlist.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio626965 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio626965 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows the basic track info for the current item, i.e. the title
	 * and the description in the playlist.
	 */
	@Override
	public final void run() {
		// These are the same steps as TrackInfoResultCallback with no lookup result, so artist,
		// album, year and Shoutcast always stay empty here.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
