/*
 * Fills the owning activity's track-info fields for an item that has no fetched metadata, and then
 * replaces dialog 3 with dialog 2. It keeps only the item's title and description, and it clears
 * the owner's task and pending item.
 */
package com.pelvitix.monlaferte;

final class Audio626967_EmptyTrackInfoRunnable implements Runnable {
    final Audio626967 audio;
    final AudioItem item;
    Audio626967_EmptyTrackInfoRunnable(Audio626967 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        // Nulling the task and pending item means the activity no longer holds this finished
        // request.
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        // Here the scroll position is reset before the fields are refilled. Only the title and
        // description come from the item.
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle            = item.title;
        audio.trackInfoArtist           = "";
        audio.trackInfoAlbum            = "";
        audio.trackInfoYear             = "";
        audio.trackInfoShoutcast        = ""; // no Shoutcast info
        audio.trackInfoDescription      = item.description;
        // The empty artist, album and year fields must be set first, because onPrepareDialog reads
        // them.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
