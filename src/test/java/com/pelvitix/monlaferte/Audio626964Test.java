/*
 * Drives the Audio626964 screen with Robolectric on an h800dp configuration and checks its list,
 * playback controls, track info, sound setting, sharing and download from the user's side. The
 * ScreenTest base supplies the activity, host and helpers. Tests that need network content start a
 * StubServer over a folder. The live-stream test runs one server over target/no-media and another
 * over stubs/media, so it reaches both the missing-status-page path and the path where the page is
 * read.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvitix.monlaferte.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** The first screen's jobs as a user runs them (see ScreenTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio626964Test extends ScreenTest<Audio626964> {

    /**
     * The address of the fourth row's remote file on the local StubServer. Sharing that track
     * while it plays appends this address.
     */
    private static final String REMOTE = "http://localhost:" + StubServer.DEFAULT_PORT + "/media/morning-tone.wav";

    public Audio626964Test() {
        super(Audio626964.class);
    }

    @Test
    public void theListOpensFromItsArrays() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Four rows that match the titles below, and no row shows its play-state marker before
        // anything plays.
        assertEquals(4, list.getAdapter().getItemCount());
        String[] titles = {"Chime one", "Chime two", "Live radio", "Morning tone"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(View.GONE, row(i).findViewById(R.id.row_play_state).getVisibility());
        }
        assertEquals("Playlist", activity.getTitle().toString());
        assertEquals(app.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(1).performClick();
        // The checks come after host.run(), so they see the state once the host's pending work has
        // run.
        host.run();
        assertControls("Chime two", "0:00", true);
        // The seek bar's maximum is the host's track length, so progress is in milliseconds. After
        // runFor(5000) the bar reads 5000 and the clock reads 0:05.
        assertEquals(AppHost.TRACK_MILLIS, seekBar().getMax());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_play_state).getVisibility());
        // Only the playing row shows the marker.
        assertEquals(View.GONE, row(0).findViewById(R.id.row_play_state).getVisibility());

        host.runFor(5000);
        assertControls("Chime two", "0:05", true);
        assertEquals(5000, seekBar().getProgress());

        assertSeekBarDragSeeks("Chime two");
    }

    @Test
    public void playPausePreviousNextAndStopFromTheControls() {
        assertPlayPausePreviousNext();
        // Advances 3000 ms before the stop, so the stop is checked while playback is under way.
        host.runFor(3000);

        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossARestart() {
        assertShuffleAndRepeatAreKeptAcrossARestart();
    }

    @Test
    public void trackInfoThatCannotBeHadEndsInAToast() {
        // The screen takes up the service's list of the same tracks, here one whose folder holds
        // no such files.
        close();
        // Rebuilds the same tracks from the screen's four arrays. The folder is then pointed at
        // "missing", so the file lookup for a track cannot succeed.
        Playlist moved = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio626964_track_files,
                R.array.Audio626964_track_titles, R.array.Audio626964_track_descriptions, R.array.Audio626964_track_types).build();
        moved.folder = "missing";
        // The playlist is set on the service while the screen is closed, before open().
        host.service(AudioService.class).setPlaylist(moved);
        open();
        contextItem(0, R.string.audio_context_menu_track_info);
        // The toast names the first row's file, chime-1.wav. Neither dialog id is then showing.
        assertEquals(app.getString(R.string.metadata_not_able_to_get_local_metadata, "chime-1.wav"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void trackInfoOfABundledTrackAndOfTheLiveStream() throws Exception {
        // A bundled track shows a title and description, with the artist and status-page sections
        // hidden.
        contextItem(0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Chime one", text(info, R.id.title_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        reopen();

        // A stand-in with no stream has no status page: only the title and description show.
        startServer(new File("target/no-media"));
        contextItem(2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals("The live stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // That stream is kept as the last bad one, so it is not asked again.
        Bundle state = new Bundle();
        // Read back through saveInstanceState: the LastBad7Html key holds the stream's full URL.
        controller.saveInstanceState(state);
        assertEquals("http://localhost:8765/stream", state.getString("LastBad7Html"));
        reopen();
        // The first server is stopped and cleared before another is started over stubs/media.
        server.stop();
        server = null;

        startServer(new File("stubs/media"));
        contextItem(2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertLiveStreamInfo(info);
    }

    @Test
    public void setATrackAsNotificationSoundThroughThePermissionSteps() throws IOException {
        // The sound comes from the screen's asset folder Audio626964/playlist_0.
        assertSoundSetThroughThePermissionSteps(R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION,
                "Audio626964/playlist_0");
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() {
        contextItem(1, R.string.audio_context_menu_share);
        // Sharing from the context menu gives only the title, because row 1 is a bundled track.
        assertShared("Listening to Chime two");

        row(3).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Sharing the playing remote track adds its address after the title.
        assertShared("Listening to Morning tone " + REMOTE);
    }

    @Test
    public void downloadAndPlayFromTheContextMenuFillsTheCache() throws Exception {
        startServer(new File("stubs/media"));
        // Row 3 is the remote track, with REMOTE as its address and Morning tone as its title.
        assertDownloadAndPlay(3, REMOTE, "Morning tone");
    }
}
