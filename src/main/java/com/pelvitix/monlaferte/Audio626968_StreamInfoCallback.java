/*
 * Receives the outcome of a stream metadata fetch. On success it passes the info and the bound
 * item to the owner's showTrackInfo, and on failure it may record the returned text on the owner.
 */
package com.pelvitix.monlaferte;

/**
 * Listener bound to one activity and item, so the fetched info is shown for the item that asked.
 */
final class Audio626968_StreamInfoCallback implements MetadataTask.StreamInfoCallback {
    final Audio626968 owner;
    final AudioItem item;

    Audio626968_StreamInfoCallback(Audio626968 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keeps the text only for these two codes. Other codes are ignored.
        if(errorCode == -3 || errorCode == -1) {
            // The newest stored text replaces any earlier one, and no dialog or toast follows.
            this.owner.lastBadHtml = html;
        }
    }
}
