/*
 * Applies the same steps as the Audio626967 empty-info runnable to an Audio626968 owner, whose
 * task field is metadataTask. Only the title and description survive, and the other fields are
 * blanked.
 */
package com.pelvitix.monlaferte;

final class Audio626968_EmptyTrackInfoRunnable implements Runnable {
    final Audio626968 owner;
    final AudioItem item;

    Audio626968_EmptyTrackInfoRunnable(Audio626968 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Nulling both fields ends the request the owner was tracking, before dialog 2 is shown.
        this.owner.metadataTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
