/*
 * Callback for a finished track-info lookup: it closes dialog 3, clears the owner's pending task
 * and item, copies title and description from the item and artist, album and year from the result,
 * then opens dialog 2.
 */
package com.pelvitix.monlaferte;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio626971 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio626971 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackTitle = this.item.title;
        // A null result blanks artist, album and year, leaving the same fields as
        // EmptyTrackInfoRunnable.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog(2) runs.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
