/*
 * Hands the result of a stream metadata fetch for one bound item to the activity, which shows it
 * through showTrackInfo.
 */
package com.pelvitix.monlaferte;

final class Audio626967_StreamInfoCallback implements MetadataTask.StreamInfoCallback {
    final Audio626967 audio;
    final AudioItem item;
    Audio626967_StreamInfoCallback(Audio626967 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public void onError(String badHtml, int responseCode) {
        // Only failures with response code -3 or -1 keep the returned text. Other failures are
        // ignored.
        if (responseCode == -3 || responseCode == -1) {
            // The text is stored on the activity and overwrites any earlier value. Nothing is
            // shown to the user here.
            audio.lastBadHtml   = badHtml;
        }
    }
}
