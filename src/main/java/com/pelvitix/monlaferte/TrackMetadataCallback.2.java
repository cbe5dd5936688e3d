package com.pelvitix.monlaferte;

import com.pelvitix.monlaferte.TrackMetadataLoader.PlaylistCallback;

final class TrackMetadataCallback implements PlaylistCallback {
    final Audio626971 owner;
    final AudioItem item;

    TrackMetadataCallback(Audio626971 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata md) {
        Audio626971.access$3300(this.owner, this.item, md);
    }

    @Override
    public final void onError(String filename, int errorCode) {
        // Only error codes -3 and -1 record the filename in lastBadHtml. All other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = filename;
        }
    }
}
