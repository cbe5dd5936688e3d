package com.pelvitix.monlaferte;

/**
 * Same as a track info load with no result, except that the pending item is cleared before
 * the fields are set.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item; final Audio626969 audio;
	TrackInfoFallbackRunnable(Audio626969 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
