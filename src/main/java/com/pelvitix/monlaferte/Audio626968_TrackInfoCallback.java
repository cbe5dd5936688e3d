/*
 * Completes a track-info lookup for an Audio626968 owner and replaces dialog 3 with dialog 2. It
 * drops the pending request, then copies the item's title and description, plus any loaded artist,
 * album and year, into the owner's fields.
 */
package com.pelvitix.monlaferte;

final class Audio626968_TrackInfoCallback implements TrackInfoCallback {
    final Audio626968 owner;
    final AudioItem item;

    Audio626968_TrackInfoCallback(Audio626968 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        // The loading dialog is closed before the info dialog opens.
        this.owner.removeDialog(3);
        // Both fields are nulled so that the owner no longer holds the request that just finished.
        this.owner.metadataTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if(ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Cleared because this path carries no stream info.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Fields and the flag are set before the dialog is shown, whose preparation fills the
        // text from them.
        this.owner.showingTrackInfo = true;
        // Each shown track starts scrolled to the top, whatever position the previous one had.
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
