/*
 * Runs the Audio626969 screen's user actions under Robolectric: the feed list, its saved file and
 * refresh, playback with the seek bar, a launch that auto-plays a track, the controls, shuffle and
 * repeat, track info (including a bundled file that cannot be opened), setting an alarm sound,
 * sharing and download-and-play. reopenWithSaved edits the saved playlist JSON between a close and
 * an open. This lets a test hand the screen a list that differs from the feed, such as a renamed
 * title or a bundled folder that does not exist.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The sixth screen's jobs as a user runs them; its list holds the stand-in's podcast feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio626969Test extends ScreenTest<Audio626969> {

    /**
     * Written with a literal port, so it only matches the served episode while the stub server
     * listens on that port.
     */
    private static final String EPISODE = "http://localhost:8765/media/morning-tone.wav";

    public Audio626969Test() {
        super(Audio626969.class);
    }

    /** Opens the screen in a new process, with no saved list and the stand-in server up: its feed expands. */
    private void openWithFeed() throws Exception {
        // Start the server first so that expanding the feed on the next open can reach it.
        startServer(new File("stubs/media"));
        close();
        host.stop();
        // A fresh AppHost after stopping the old one stands for a new process, so no list in
        // memory survives.
        host = new AppHost();
        // With the saved list gone, open() has to expand the feed.
        app.deleteFile("Audio626969_playlist.json");
        open();
    }

    private void assertTitles(String... titles) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
    }

    /** Closes the screen, changes its saved playlist file as given and opens it again. */
    private void reopenWithSaved(String from, String to) throws IOException {
        // The file is edited while no screen is open, and open() then reads the edited list.
        close();
        File saved = app.getFileStreamPath("Audio626969_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // If the text is missing, replace() would silently change nothing, so the test fails here
        // instead.
        assertTrue(json.contains(from));
        Files.write(saved.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
        open();
    }

    @Test
    public void theFeedIsExpandedLoadedFromItsFileOnTheNextStartAndRefreshedFromTheMenu() throws Exception {
        openWithFeed();
        assertTitles("Chime one", "Chime two", "Live radio", "evening tone", "morning tone");
        assertEquals("Playlist 6", activity.getTitle().toString());

        // Quoting the title replaces only the whole JSON string "morning tone".
        reopenWithSaved("\"morning tone\"", "\"Saved tone\"");
        assertTitles("Chime one", "Chime two", "Live radio", "evening tone", "Saved tone");

        // Refresh expands the feed again and overwrites the saved title, bringing back "morning
        // tone".
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.run();
        assertTitles("Chime one", "Chime two", "Live radio", "evening tone", "morning tone");
    }

    @Test
    public void tappingATrackPlaysItTheControlsFollowAndTheSeekBarSeeks() {
        row(1).performClick();
        host.run();
        assertControls("Chime two", "0:00", true);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_play_state).getVisibility());
        host.runFor(5000);
        assertControls("Chime two", "0:05", true);

        assertSeekBarDragSeeks("Chime two");
    }

    @Test
    public void aLaunchWithAutoPlayTrackPlaysIt() {
        close();
        // A fresh launch with AutoPlayTrack 1 runs the whole lifecycle through setup(). host.run()
        // then lets the playback start.
        controller = Robolectric.buildActivity(Audio626969.class,
                new Intent(app, Audio626969.class).putExtra("AutoPlayTrack", 1)).setup();
        host.run();
        // activity is pointed at the new screen so later lookups read its views, not those of the
        // closed one.
        activity = controller.get();
        assertControls("Chime two", "0:00", true);
    }

    @Test
    public void playPausePreviousNextAndStop() {
        assertPlayPausePreviousNext();

        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossARestart() {
        // This screen uses the variant that checks shuffle off with repeat all.
        assertShuffleOffAndRepeatAllAreKeptAcrossARestart();
    }

    @Test
    public void trackInfoOfABundledTrackAndOfTheLiveStream() throws Exception {
        contextItem(0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Chime one", text(info, R.id.title_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        reopen();

        startServer(new File("stubs/media"));
        contextItem(2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertLiveStreamInfo(info);
    }

    @Test
    public void trackInfoOfABundledFileThatCannotBeOpenedEndsInAToast() throws IOException {
        // The escaped slash matches how the saved JSON writes the bundled folder. Pointing it at
        // "missing" makes the bundled files impossible to open.
        reopenWithSaved("\"folder\":\"Audio626969\\/playlist_5\"", "\"folder\":\"missing\"");
        contextItem(0, R.string.audio_context_menu_track_info);
        // The failure ends in a toast naming the track, and neither dialog id 3 nor id 2 is ever
        // created.
        assertEquals(app.getString(R.string.track_has_no_info, "Chime one"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void trackInfoOfABundledTrackLookedUpWhenTheScreenIsRecreatedBeforeItHasItsList() {
        recreateWhileTrackInfoIsLookedUp(0);
    }

    @Test
    public void setATrackAsAlarmSoundThroughThePermissionSteps() throws IOException {
        // The alarm sound is set through the permission steps, and the copy is compared against
        // the files under "Audio626969/playlist_5".
        assertSoundSetThroughThePermissionSteps(R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM,
                "Audio626969/playlist_5");
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() {
        contextItem(1, R.string.audio_context_menu_share);
        // The context-menu share names row 1's track even though nothing is playing.
        assertShared("Listening to Chime two");

        row(0).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The options-menu share names the track just tapped.
        assertShared("Listening to Chime one");
    }

    @Test
    public void downloadAndPlayFromTheContextMenuReachesTheCacheService() throws Exception {
        // Row 4 exists only once the feed is expanded, so the test opens with the feed first.
        openWithFeed();
        assertDownloadAndPlay(4, EPISODE, "morning tone");
    }
}
