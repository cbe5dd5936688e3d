package com.pelvitix.monlaferte;

final class TrackInfoResultCallback implements TrackInfoCallback {

	final Audio626970 audio;
	final AudioItem   item;

	TrackInfoResultCallback(Audio626970 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		audio.removeDialog(3);
        audio.showNextTrack();

        audio.trackTitle = item.title;

        // Missing track info clears artist, album and year to empty strings, so these fields are
        // never set to null here.
        if (null != ti) {
	        audio.trackArtist = ti.artist;
	        audio.trackAlbum = ti.album;
	        audio.trackYear = ti.year;
        } else {
	        audio.trackArtist = "";
	        audio.trackAlbum = "";
	        audio.trackYear = ""; 
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;

        audio.setTrackInfo();
        audio.showingTrackInfo = true;
        
        audio.refreshDisplay();
        
        // The dialog is shown only after setTrackInfo and refreshDisplay, so it reflects the
        // fields just set.
        audio.showDialog(2);
	}
}
