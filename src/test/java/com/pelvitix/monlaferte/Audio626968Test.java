/*
 * Runs the Audio626968 screen's user actions under Robolectric: the feed-backed list and its saved
 * file, refresh, playback controls and seek bar, shuffle and repeat, track info, setting a
 * ringtone, sharing, and downloading then deleting an episode. This screen reads its feed as it
 * opens, so setUp starts the stub server over stubs/media before the screen opens, for every test
 * whose name contains "Feed". Several tests then swap in a server over target/no-media to show how
 * the screen behaves when the feed has no episodes or the stream has no status page.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvitix.monlaferte.stubs.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The fifth screen's jobs as a user runs them (see ScreenTest); its list holds a podcast feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio626968Test extends ScreenTest<Audio626968> {

    /**
     * The first feed episode, shown at row 3 below the three bundled tracks.
     */
    private static final String EPISODE = "http://localhost:" + StubServer.DEFAULT_PORT + "/media/evening-tone.wav";
    /**
     * The full list once the feed is expanded: the bundled tracks first, then the episodes.
     */
    private static final String[] TITLES = {"Chime one", "Chime two", "Live radio", "evening tone", "morning tone"};

    public Audio626968Test() {
        super(Audio626968.class);
    }

    /**
     * Lets setUp see the running test's name before the screen opens.
     */
    @Rule
    public final TestName test = new TestName();

    /** The feed is read as the screen opens: a test that needs its episodes starts the server first. */
    @Before
    @Override
    public void setUp() throws Exception {
        // The check is on the name. For example, "refreshFromTheMenuExpandsTheFeedAgain" contains
        // "Feed", so the server is up and its first assertRows(TITLES) holds. A test renamed
        // without "Feed" would open with no episodes.
        if (test.getMethodName().contains("Feed")) {
            startServer(new File("stubs/media"));
        }
        // The server must already be up when this opens the screen.
        super.setUp();
    }

    private void assertRows(String... titles) {
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
    }

    @Test
    public void theListOpensWithItsFeedExpandedAndIsLoadedFromTheSavedFileNextTime() throws Exception {
        assertRows(TITLES);
        assertEquals("Episode evening tone", text(row(3), R.id.row_description));
        assertEquals("Playlist 5", activity.getTitle().toString());
        // Before anything plays, the controls' title shows the no_track string.
        assertEquals(app.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));

        // The feed has no episodes now, yet the next start shows them: from the saved file.
        close();
        // The server is stopped and cleared, then one over target/no-media is started, so the feed
        // now lists no episodes.
        server.stop();
        server = null;
        startServer(new File("target/no-media"));
        open();
        // All five rows still show, so they came from the saved file and not from the empty feed.
        assertRows(TITLES);
    }

    @Test
    public void refreshFromTheMenuExpandsTheFeedAgain() throws Exception {
        assertRows(TITLES);
        server.stop();
        server = null;
        startServer(new File("target/no-media"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.run();
        // Refreshing against the empty feed drops the saved episodes and leaves only the three
        // bundled rows.
        assertRows("Chime one", "Chime two", "Live radio");
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(1).performClick();
        host.run();
        assertControls("Chime two", "0:00", true);
        // The seek bar's maximum is the track length that AppHost reports.
        assertEquals(AppHost.TRACK_MILLIS, seekBar().getMax());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_play_state).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_play_state).getVisibility());

        host.runFor(5000);
        assertControls("Chime two", "0:05", true);

        // Seeking is checked here on the playing Chime two, so the controls test below leaves it
        // out.
        assertSeekBarDragSeeks("Chime two");
    }

    @Test
    public void playPausePreviousNextAndStopFromTheControls() {
        assertPlayPausePreviousNext();

        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossARestart() {
        // This screen uses the plain shuffle-and-repeat helper, not the shuffle-off and repeat-all
        // variant.
        assertShuffleAndRepeatAreKeptAcrossARestart();
    }

    @Test
    public void trackInfoOfABundledTrackAndOfTheLiveStream() throws Exception {
        contextItem(0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Chime one", text(info, R.id.title_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        // A bundled track shows neither an artist nor a status-page section.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        reopen();

        // The server is started only now, since this test's name has no "Feed", and the stream's
        // status page then answers.
        startServer(new File("stubs/media"));
        contextItem(2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertLiveStreamInfo(info);
        reopen();

        // A stand-in with no stream has no status page: only the title and description show, and
        // that stream is kept as the last bad one.
        server.stop();
        server = null;
        startServer(new File("target/no-media"));
        contextItem(2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals("The live stream", text(info, R.id.description_text));
        // Only the status-page text is hidden; the title and description still come from the list.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals("http://localhost:8765/stream", state.getString("LastBad7Html"));
    }

    @Test
    public void setATrackAsRingtoneThroughThePermissionSteps() throws Exception {
        // The ringtone is set through the permission steps, and the copy is compared against the
        // bundled files under "Audio626968/playlist_4".
        assertSoundSetThroughThePermissionSteps(R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE,
                "Audio626968/playlist_4");
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() {
        contextItem(2, R.string.audio_context_menu_share);
        // Sharing the live stream adds its URL after the title.
        assertShared("Listening to Live radio http://localhost:8765/stream");

        row(1).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The options-menu share names the track now playing.
        assertShared("Listening to Chime two");
    }

    @Test
    public void downloadAndPlayThenDeleteAFeedEpisodeFromTheContextMenu() {
        // Row 3 is the evening tone. setUp started the server because this test's name contains
        // "Feed".
        AudioCacheService cache = assertDownloadAndPlay(3, EPISODE, "evening tone");

        contextItem(3, R.string.audio_context_menu_delete_download);
        // Deleting the download from the context menu clears the cache service's entry for that
        // URL.
        assertFalse(cache.isFileCached(EPISODE));
    }
}
