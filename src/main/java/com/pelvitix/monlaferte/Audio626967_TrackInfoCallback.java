/*
 * Receives loaded track info for one item and moves the activity from dialog 3 to dialog 2 with
 * the info fields filled. It follows the same steps as the empty-info runnable, except that
 * artist, album and year come from the result when there is one.
 */
package com.pelvitix.monlaferte;

final class Audio626967_TrackInfoCallback implements TrackInfoCallback {
    final Audio626967 audio;
    final AudioItem item;
    Audio626967_TrackInfoCallback(Audio626967 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Clearing the task and pending item releases the finished request held by the activity.
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        // The fields are filled before showDialog(2), whose onPrepareDialog builds the view from
        // them. A null info leaves artist, album and year empty.
        audio.trackInfoTitle            = item.title;
        if (info!=null) {
            audio.trackInfoArtist           = info.artist;
            audio.trackInfoAlbum            = info.album;
            audio.trackInfoYear             = info.year;
        } else {
            audio.trackInfoArtist           = "";
            audio.trackInfoAlbum            = "";
            audio.trackInfoYear             = "";
        }
        audio.trackInfoShoutcast        = ""; // no Shoutcast info
        audio.trackInfoDescription      = item.description;
        audio.showingTrackInfo = true;
        // Each newly shown track starts scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
