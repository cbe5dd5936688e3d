/*
 * Exercises the Audio626971 screen end to end through ScreenTest, with a podcast feed served by a
 * local StubServer on top of the list's own bundled tracks and live stream. setUp copies the stub
 * media into a private folder before the server starts and before the screen opens. emptyServer
 * can then delete those files to take the feed and the stream away while the server keeps its
 * port. Each test drives the screen by clicks, menu items and context items, and checks rows,
 * controls, dialogs and toasts. Most of the shared steps are helpers inherited from ScreenTest.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The eighth screen's jobs as a user runs them; its list holds a podcast feed (see ScreenTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio626971Test extends ScreenTest<Audio626971> {

    /**
     * URL of the fourth row's episode; the share text of that episode while it plays ends with it,
     * and the download request carries it.
     */
    private static final String EPISODE = "http://localhost:8765/media/evening-tone.wav";

    public Audio626971Test() {
        super(Audio626971.class);
    }

    /** The stand-in's files, which a test may take away while the server keeps its port. */
    private final File media = new File("target/Audio626971-media");

    /** The feed is there when the screen first opens. */
    @Override
    public void setUp() throws Exception {
        // The copy is made again for every test with REPLACE_EXISTING, so files deleted by an
        // earlier test's emptyServer come back.
        media.mkdirs();
        // listFiles returns null if stubs/media is absent, which would fail here with a
        // NullPointerException.
        for (File file : new File("stubs/media").listFiles()) {
            Files.copy(file.toPath(), new File(media, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The server must be up before super.setUp opens the screen, since the list expands its
        // feed on first open.
        startServer(media);
        super.setUp();
    }

    private void assertRows(String... titles) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Comparing the adapter count first makes a missing or extra row fail before any title is
        // read.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
    }

    /** The feed's episodes and the stream leave the stand-in server. */
    private void emptyServer() {
        for (File file : media.listFiles()) {
            // A failed delete would leave that file reachable and make the later row checks
            // misleading, so each delete is asserted.
            assertTrue(file.delete());
        }
    }

    @Test
    public void theListOpensWithItsFeedExpandedAndLoadsTheSavedFileNextTime() throws Exception {
        assertRows("Chime one", "Chime two", "Live radio", "evening tone", "morning tone");
        assertEquals("Playlist 8", activity.getTitle().toString());
        assertEquals(app.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
        // The expanded list was saved to the app's files directory on first open; the reopen below
        // depends on this file.
        assertTrue(new File(app.getFilesDir(), "Audio626971_playlist.json").isFile());

        // With the episodes gone, the next start still shows them: they come from the file.
        emptyServer();
        // Closing and opening restarts the screen, so the rows now come from the saved file rather
        // than from a new expansion of the emptied feed.
        close();
        open();
        assertRows("Chime one", "Chime two", "Live radio", "evening tone", "morning tone");
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(1).performClick();
        // host.run lets the queued playback work and broadcasts finish, so the controls reflect
        // the tap.
        host.run();
        assertControls("Chime two", "0:00", true);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_play_state).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_play_state).getVisibility());
        // Five seconds of simulated playback move the shown position from 0:00 to 0:05.
        host.runFor(5000);
        assertControls("Chime two", "0:05", true);
    }

    @Test
    public void playPausePreviousNextStopAndSeekFromTheControls() {
        assertPlayPausePreviousNext();

        assertSeekBarDragSeeks("Chime one");

        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossARestart() {
        assertShuffleAndRepeatAreKeptAcrossARestart();
    }

    @Test
    public void refreshFromTheMenuExpandsTheFeedAgain() {
        // The feed has gone, so the list keeps only the tracks of its own.
        emptyServer();
        // clickMenuItem returns whether the item was handled, so a missing refresh item fails at
        // this point.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.run();
        assertRows("Chime one", "Chime two", "Live radio");
        // The refresh item's action view is collapsed again once the expansion has ended.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void trackInfoOfABundledTrackAndOfTheLiveStream() throws Exception {
        contextItem(0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        // A bundled tone carries no tags.
        assertEquals(app.getString(R.string.track_has_no_title), text(info, R.id.title_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        // Reopening between the two lookups starts the second one from a fresh screen.
        reopen();

        contextItem(2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertLiveStreamInfo(info);
    }

    @Test
    public void trackInfoOfAStreamWithoutAStatusPageEndsInAToast() {
        emptyServer();
        contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());
        // Neither dialog id 3 nor dialog id 2 has been created after the failed lookup.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void trackInfoOfABundledTrackLookedUpWhenTheScreenIsRecreatedBeforeItHasItsList() {
        recreateWhileTrackInfoIsLookedUp(0);
    }

    @Test
    public void setATrackAsAlarmSoundThroughThePermissionSteps() throws Exception {
        assertSoundSetThroughThePermissionSteps(R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM,
                "Audio626971/playlist_7");
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() {
        contextItem(1, R.string.audio_context_menu_share);
        assertShared("Listening to Chime two");

        row(3).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Sharing what is playing appends the episode's URL to its title, unlike sharing a bundled
        // row from the context menu.
        assertShared("Listening to evening tone " + EPISODE);
    }

    @Test
    public void downloadAndPlayFromTheContextMenuReachesTheCacheService() {
        // Row 3 is the first feed episode, so its download request goes by the EPISODE URL.
        assertDownloadAndPlay(3, EPISODE, "evening tone");
    }
}
