package com.pelvitix.monlaferte;

/**
 * Fills the activity's track info fields for the item, then shows dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	final AudioItem item; final Audio626969 audio;
	TrackInfoLoadCallback(Audio626969 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		// A null result gives empty strings, so values from an earlier track do not linger.
		if(result != null) {
			this.audio.trackInfoArtist = result.artist;
			this.audio.trackInfoAlbum = result.album;
			this.audio.trackInfoYear = result.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoToast();
		this.audio.showingTrackInfo = true;
		this.audio.updatePlayingIndicatorDisplay();
		// Shown last, after all fields are set, so the dialog sees this track's values.
		this.audio.showDialog(2);
	}
}
