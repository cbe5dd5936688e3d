/*
 * Runnable that closes dialog 3, clears the owner's pending track-info lookup and fills its track
 * fields from the item alone, blanking artist, album, year and shoutcast, then opens dialog 2.
 */
package com.pelvitix.monlaferte;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio626971 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio626971 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as TrackInfoLoadedCallback does for a null result.
        this.owner.removeDialog(3);
        // Clearing trackInfoTask and trackInfoItem leaves the owner with no lookup pending.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
