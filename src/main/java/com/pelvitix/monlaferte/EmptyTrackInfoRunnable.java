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
        // Fills the same fields as TrackInfoLoadedCallback does for a null result. Here, though,
        // access$5500 runs before the fields are set.
        this.owner.removeDialog(3);
        Audio626971.access$5300(this.owner);
        Audio626971.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;
        // Cleared so that no values from a previous track remain.
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio626971.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
