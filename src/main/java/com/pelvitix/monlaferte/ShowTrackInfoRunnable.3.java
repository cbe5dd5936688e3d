package com.pelvitix.monlaferte;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio626970 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio626970 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.showNextTrack();
        // The display is refreshed here before the track fields are replaced.
        audio.refreshDisplay();
        
        audio.trackTitle = item.title;
        // Artist, album and year are cleared, as for a null TrackInfo.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        
        audio.setTrackInfo();
        audio.showingTrackInfo = true;
        
        audio.showDialog(2);
	}
}
