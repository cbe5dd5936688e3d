/*
 * Drives the Audio626967 screen under Robolectric through what a user does: loading and expanding
 * its feed-backed playlist, tapping tracks, the playback controls, shuffle and repeat, refresh,
 * track info, setting an alarm sound, sharing and download-and-play. Each test begins with the
 * screen already open. Playback and background work go through the shared host and only advance
 * when a test calls host.run() or host.runFor(), so every action is followed by one of these
 * before its result is checked. Tests that need the podcast episodes start the stub server over
 * stubs/media, then reopen as a new process with no saved list, so the feed is expanded again.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvitix.monlaferte.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** This screen's jobs as a user runs them (see ScreenTest); its list holds a podcast feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio626967Test extends ScreenTest<Audio626967> {

    /**
     * Saved playlist in the app's private files. openWithTheFeed deletes it to force a first
     * start, and the first test reads it back and rewrites it through Playlist.PlaylistFile.
     */
    private static final String FILE = "Audio626967_playlist.json";
    /**
     * The last feed episode as the stub server serves it. The download test uses it both to reach
     * the cache service and to find the cached file.
     */
    private static final String EPISODE = "http://localhost:" + StubServer.DEFAULT_PORT + "/media/morning-tone.wav";

    public Audio626967Test() {
        super(Audio626967.class);
    }

    /** A first start (a new process, no saved list) with the stand-in server up: the manager expands the feed. */
    private void openWithTheFeed() throws Exception {
        // The server must be up before the reopen, because expanding the feed on open fetches from
        // it.
        startServer(new File("stubs/media"));
        close();
        // Stopping the old host and making a new AppHost stands for a new process, so no list held
        // in memory carries over into the next open.
        host.stop();
        host = new AppHost();
        // With no saved file, open() cannot load a list and has to expand the feed.
        app.deleteFile(FILE);
        open();
    }

    /**
     * Counts the adapter's items rather than child views, so rows scrolled out of sight still
     * count.
     */
    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void theFeedIsExpandedThroughTheManagerAndLoadedFromTheSavedFileOnTheNextStart() throws Exception {
        openWithTheFeed();
        // Three bundled tracks come first, then the two feed episodes in this order, giving five
        // rows.
        String[] titles = {"Chime one", "Chime two", "Live radio", "evening tone", "morning tone"};
        assertEquals(titles.length, rows());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        // The episode's description is its title with "Episode " in front.
        assertEquals("Episode morning tone", text(row(4), R.id.row_description));
        assertEquals("Playlist 4", activity.getTitle().toString());

        // The next start reads the list the manager saved, here with an episode renamed.
        close();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        Playlist saved = file.read(app);
        assertEquals(5, saved.size());
        // The rename is made only in the saved file. A row titled "Saved episode" can therefore
        // only come from reading that file.
        saved.items.get(4).title = "Saved episode";
        new Playlist.PlaylistFile(saved).save(app, FILE);
        // The server is still up here, so seeing the renamed title shows the list was loaded
        // rather than expanded again.
        open();
        assertEquals(5, rows());
        assertEquals("Saved episode", text(row(4), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(1).performClick();
        // Playback starts only once the host runs, so the controls are checked after this.
        host.run();
        assertControls("Chime two", "0:00", true);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_play_state).getVisibility());
        // Only the playing row shows its play-state marker; the others stay GONE.
        assertEquals(View.GONE, row(0).findViewById(R.id.row_play_state).getVisibility());
        // Advancing the host by 5000 ms moves the shown position from 0:00 to 0:05 while the track
        // keeps playing.
        host.runFor(5000);
        assertControls("Chime two", "0:05", true);
    }

    @Test
    public void playPausePreviousNextStopAndSeekFromTheControls() {
        // The shared steps run one after another on the same screen, so the seek check expects
        // "Chime one", the track the earlier steps leave in place.
        assertPlayPausePreviousNext();

        assertSeekBarDragSeeks("Chime one");

        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossARestart() {
        // This screen uses the variant that checks shuffle off with repeat all, not the plain
        // shuffle-and-repeat helper.
        assertShuffleOffAndRepeatAllAreKeptAcrossARestart();
    }

    @Test
    public void refreshFromTheMenuExpandsTheFeedAgain() throws Exception {
        // The stand-in now serves a single episode.
        File media = new File("target/one-episode");
        media.mkdirs();
        // REPLACE_EXISTING lets a rerun succeed when the copy is already in place.
        Files.copy(new File("stubs/media/morning-tone.wav").toPath(), new File(media, "morning-tone.wav").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The server now serves only this one-file folder, so the refreshed feed holds a single
        // episode.
        startServer(media);

        // clickMenuItem returns true only when the item is found and handled. host.run() then lets
        // the expansion finish.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.run();
        // Three bundled rows plus the one episode at index 3 make four.
        assertEquals(4, rows());
        assertEquals("morning tone", text(row(3), R.id.row_title));
        // Once the refresh has finished, the refresh item's action view is no longer expanded.
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
    }

    @Test
    public void trackInfoOfABundledTrackAndOfTheLiveStream() throws Exception {
        contextItem(0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Chime one", text(info, R.id.title_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        // A bundled track has no artist or status-page section, so both headings stay hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        reopen();

        // With no status page to be had, the stream is kept as the last bad one.
        contextItem(2, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", text(trackInfo(), R.id.title_text));
        // The saved instance state holds the stream's URL under "LastBad7Html".
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals("http://localhost:8765/stream", state.getString("LastBad7Html"));
        reopen();

        // After the reopen the lookup runs again, and with the server up it shows the stream's
        // info.
        startServer(new File("stubs/media"));
        contextItem(2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertLiveStreamInfo(info);
    }

    @Test
    public void trackInfoOfABundledTrackLookedUpWhenTheScreenIsRecreatedBeforeItHasItsList() {
        recreateWhileTrackInfoIsLookedUp(0);
    }

    @Test
    public void setATrackAsAlarmSoundButNotTheLiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With storage mounted, writing settings allowed and write permission granted, setting the
        // sound needs no permission steps.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 2 is the live stream. It cannot be a sound, so a toast names the alarm sound
        // instead.
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        contextItem(1, R.string.audio_context_menu_alarm_sound);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // The alarm's default URI now leads to a copy of the bundled chime-2.wav. Matching
            // available() with the asset's length checks that the whole file was copied.
            assertEquals(app.getAssets().openFd("Audio626967/playlist_3/chime-2.wav").getLength(), copy.available());
        }
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() {
        // Sharing from the context menu needs nothing playing and names the row's own track.
        contextItem(1, R.string.audio_context_menu_share);
        assertShared("Listening to Chime two");

        row(0).performClick();
        host.run();
        // The options-menu share names whatever is playing: Chime one after row 0 was tapped.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertShared("Listening to Chime one");
    }

    @Test
    public void downloadAndPlayFromTheContextMenuReachesTheCacheService() throws Exception {
        openWithTheFeed();
        AudioCacheService cache = assertDownloadAndPlay(4, EPISODE, "morning tone");

        // The file goes; back on the screen, its cache sync finds the track no longer cached.
        assertTrue(new File(cache.getFilePath(EPISODE)).delete());
        // Sending the screen to the background and bringing it back, with the host run after each,
        // sets off its cache sync. The service then reports the episode as not cached.
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        assertFalse(cache.isFileCached(EPISODE));
    }
}
