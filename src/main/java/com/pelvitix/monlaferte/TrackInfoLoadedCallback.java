package com.pelvitix.monlaferte;

final class TrackInfoLoadedCallback implements ResultCallback {
    final Audio626971 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio626971 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio626971.access$5300(this.owner);
        this.owner.trackTitle = this.item.title;
        // A null result clears artist, album and year, so no values from a previous track stay on
        // screen.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // Always cleared, whatever the result.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio626971.access$5100(this.owner);
        // Set before access$5500 and showDialog(2) run.
        this.owner.showingTrackInfo = true;
        Audio626971.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
