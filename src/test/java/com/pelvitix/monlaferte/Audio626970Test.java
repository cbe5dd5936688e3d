/*
 * Runs the Audio626970 screen's user actions under Robolectric, and also listens to the playlist
 * manager's local broadcasts so tests can tell whether a start loaded the saved list or expanded
 * the feed. setUp registers a receiver before the screen opens. The receiver records the LOADED or
 * EXPANDED suffix of each action, in order, in managerNews. Tests clear that list before the step
 * they check, then compare it as a whole, so an extra or missing broadcast fails. The rest covers
 * playback, controls, shuffle and repeat, refresh, track info with and without a status page, a
 * notification sound, sharing and download-and-play.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The seventh screen's jobs as a user runs them (see ScreenTest); its list holds a feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio626970Test extends ScreenTest<Audio626970> {

    /**
     * Shared prefix of the manager's broadcast actions. The receiver strips it and keeps only the
     * suffix.
     */
    private static final String MANAGER = "com.pelvitix.monlaferte.Audio626970.PlaylistManager.broadcast.PLAYLIST_";
    /**
     * Written with a literal port, so it only matches while the stub server listens on that port.
     */
    private static final String REMOTE = "http://localhost:8765/media/morning-tone.wav";
    /**
     * Filled as broadcasts arrive, in order. JUnit makes a new instance for each test, so every
     * test starts with an empty list.
     */
    private final List<String> managerNews = new ArrayList<>();

    public Audio626970Test() {
        super(Audio626970.class);
    }

    /** Keeps what the manager tells: LOADED or EXPANDED. */
    @Before
    @Override
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter(MANAGER + "LOADED");
        filter.addAction(MANAGER + "EXPANDED");
        // An intent matches a filter only if the filter has every category the intent carries, so
        // DEFAULT is added to let such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before super.setUp() catches the news from the very first open as well.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, an action ending in "PLAYLIST_EXPANDED" is stored as "EXPANDED".
                managerNews.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
        super.setUp();
    }

    /** A first start, with no list saved yet, while the feed's server is up. */
    private void firstStartWithFeed() throws Exception {
        startServer(new File("stubs/media"));
        // Closing, deleting the saved list and clearing the news, all before open(), leaves
        // managerNews with only this start's broadcasts.
        close();
        app.deleteFile("Audio626970_playlist.json");
        managerNews.clear();
        open();
    }

    private void assertRows(String... titles) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
    }

    @Test
    public void theListOpensWithItsFeedExpandedAndIsLoadedFromItsFileOnTheNextStart() throws Exception {
        firstStartWithFeed();
        assertRows("Chime one", "Chime two", "Live radio", "evening tone", "morning tone");
        assertEquals("Playlist 7", activity.getTitle().toString());
        // The first start sends exactly one EXPANDED and no LOADED.
        assertEquals("[EXPANDED]", managerNews.toString());
        // The expanded list was written to the saved file.
        assertTrue(app.getFileStreamPath("Audio626970_playlist.json").isFile());

        // With the server gone, the next start cannot expand the feed, so it must load the file,
        // which sends exactly one LOADED.
        server.stop();
        server = null;
        close();
        managerNews.clear();
        open();
        assertRows("Chime one", "Chime two", "Live radio", "evening tone", "morning tone");
        assertEquals("[LOADED]", managerNews.toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(1).performClick();
        host.run();
        assertControls("Chime two", "0:00", true);
        assertEquals(AppHost.TRACK_MILLIS, seekBar().getMax());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_play_state).getVisibility());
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
    public void refreshFromTheMenuExpandsTheFeedAgain() throws Exception {
        File oneEpisode = new File("target/Audio626970-feed");
        oneEpisode.mkdirs();
        File episode = new File(oneEpisode, "morning-tone.wav");
        // Files.copy without REPLACE_EXISTING throws if the target exists, so any old copy is
        // deleted first.
        episode.delete();
        Files.copy(new File("stubs/media/morning-tone.wav").toPath(), episode.toPath());
        // The server now serves only this folder, so the feed holds one episode.
        startServer(oneEpisode);
        managerNews.clear();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.run();
        assertRows("Chime one", "Chime two", "Live radio", "morning tone");
        // The playing service's playlist also has four items, so the refresh reached it and not
        // just the list view.
        assertEquals(4, host.service(AudioService.class).getPlaylist().size());
        // A refresh sends EXPANDED only, not LOADED.
        assertEquals("[EXPANDED]", managerNews.toString());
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
    public void trackInfoOfAStreamWithoutStatusPageShowsTheTrackAndIsNotAskedAgain() throws Exception {
        // This screen shows no toast here: the stream's title and description show, and the stream
        // is kept as the last bad one.
        startServer(new File("target/no-media"));
        // The server over target/no-media has no stream, so the status-page lookup for row 2 gets
        // nothing.
        contextItem(2, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals("The live stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The stream's URL is kept in the saved state under "LastBad7Html".
        assertEquals("http://localhost:8765/stream", state.getString("LastBad7Html"));
    }

    @Test
    public void trackInfoOfABundledTrackLookedUpWhenTheScreenIsRecreatedBeforeItHasItsList() {
        recreateWhileTrackInfoIsLookedUp(0);
    }

    @Test
    public void setATrackAsNotificationSoundThroughThePermissionSteps() throws Exception {
        // The notification sound is set through the permission steps, and the copy is compared
        // against the files under "Audio626970/playlist_6".
        assertSoundSetThroughThePermissionSteps(R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION,
                "Audio626970/playlist_6");
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() {
        contextItem(1, R.string.audio_context_menu_share);
        assertShared("Listening to Chime two");

        // Playing the live stream makes the options-menu share add the stream's URL after its
        // title.
        row(2).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertShared("Listening to Live radio http://localhost:8765/stream");
    }

    @Test
    public void downloadAndPlayFromTheContextMenuReachesTheCacheService() throws Exception {
        // Row 4 exists only after a first start that expands the feed.
        firstStartWithFeed();
        assertDownloadAndPlay(4, REMOTE, "morning tone");
    }
}
