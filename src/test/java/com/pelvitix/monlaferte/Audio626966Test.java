/*
 * Runs the Audio626966 screen through its user jobs, with extra checks around restarts. restart()
 * closes the screen, stops the host and opens again on a new AppHost, which these tests treat as a
 * new process. The list of three bundled entries and two feed episodes is saved as
 * Audio626966_playlist.json, so a later start still shows the episodes when the server is down.
 * Track info covers a bundled track, the live stream's status page, and a stream whose page cannot
 * be read; that stream is then kept in the saved state.
 */
package com.pelvitix.monlaferte;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.pelvitix.monlaferte.Playlist.RepeatMode;
import com.pelvitix.monlaferte.Playlist.ShuffleMode;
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
import java.nio.file.Path;

/** The third screen's jobs as a user runs them (see ScreenTest); its list holds a podcast feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio626966Test extends ScreenTest<Audio626966> {

    /**
     * The second episode's address on the StubServer, which is row 4 once the feed is in the list.
     */
    private static final String EPISODE = "http://localhost:" + StubServer.DEFAULT_PORT + "/media/morning-tone.wav";

    /**
     * Three bundled rows followed by two episodes.
     */
    private static final String[] LIST = {"Chime one", "Chime two", "Live radio", "evening tone", "morning tone"};

    public Audio626966Test() {
        super(Audio626966.class);
    }

    private void assertTitles(String... titles) {
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
    }

    /** A new process, with the podcast reachable or not. */
    private void restart() {
        close();
        // The host is stopped before a new AppHost takes its place, so the next open starts on a
        // new host.
        host.stop();
        host = new AppHost();
        open();
    }

    @Test
    public void theListOpensWithItsFeedExpandedAndComesFromItsSavedFileOnTheNextStart() throws Exception {
        // The title on the screen's default open.
        assertEquals("Playlist 3", activity.getTitle().toString());

        // A first start (no saved list) with the podcast reachable.
        close();
        host.stop();
        // assertTrue proves the file existed. Deleting it makes the next open a first start.
        assertTrue(app.deleteFile("Audio626966_playlist.json"));
        startServer(new File("stubs/media"));
        host = new AppHost();
        open();
        // The server stops right after open, so the titles below come from the expansion done
        // during open.
        server.stop();
        server = null;
        assertTitles(LIST);
        // The first start with a reachable feed leaves the list saved.
        assertTrue(app.getFileStreamPath("Audio626966_playlist.json").isFile());

        // The next start, the podcast out of reach: the episodes come from the saved file.
        restart();
        // After a restart with no server, the five rows still show.
        assertTitles(LIST);
    }

    @Test
    public void refreshFromTheMenuExpandsTheFeed() throws Exception {
        startServer(new File("stubs/media"));
        // The refresh reaches the running server, and host.run() lets it finish before the titles
        // are read.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        host.run();
        assertTitles(LIST);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        row(1).performClick();
        host.run();
        assertControls("Chime two", "0:00", true);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_play_state).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_play_state).getVisibility());
        host.runFor(5000);
        assertControls("Chime two", "0:05", true);
        // Progress 5000 matches the 5000 ms played, shown as 0:05.
        assertEquals(5000, seekBar().getProgress());
    }

    @Test
    public void playPausePreviousNextStopAndSeekFromTheControls() {
        assertPlayPausePreviousNext();

        assertSeekBarDragSeeks("Chime one");

        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // The service holds both modes before the restart.
        assertEquals(ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertEquals(RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());

        restart();
        // After the restart the modes are read from the playlist. The menu is prepared by hand, so
        // its checked items reflect them.
        Playlist list = host.service(AudioService.class).getPlaylist();
        assertEquals(ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, list.repeatMode);
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrackAndOfTheLiveStream() throws Exception {
        // A bundled track: its tags reach the track-info callback.
        contextItem(1, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Chime two", text(info, R.id.title_text));
        assertEquals("A higher bundled tone", text(info, R.id.description_text));
        // A bundled track has no status-page section.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        reopen();

        // The stream's status page through the stream-info listener.
        startServer(new File("stubs/media"));
        contextItem(2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertLiveStreamInfo(info);
        reopen();
        server.stop();
        server = null;

        // No status page: the stream shows without info and is kept as the last bad one, so it
        // is not asked again.
        startServer(new File("target/no-media"));
        contextItem(2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals("The live stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved state's LastBad7Html key holds the stream's full URL.
        assertEquals("http://localhost:8765/stream", state.getString("LastBad7Html"));
    }

    @Test
    public void trackInfoThatCannotBeHadEndsInAToast() throws Exception {
        // A saved list whose folder holds no such files, on the next start.
        close();
        Path saved = app.getFileStreamPath("Audio626966_playlist.json").toPath();
        // String.replace changes every "playlist_2" in the saved JSON to "missing". The host then
        // restarts, so the edited file is read on open.
        Files.write(saved, new String(Files.readAllBytes(saved), UTF_8).replace("playlist_2", "missing").getBytes(UTF_8));
        host.stop();
        host = new AppHost();
        open();
        contextItem(0, R.string.audio_context_menu_track_info);
        // This screen's toast is unable_to_get_track_info, and neither dialog id shows.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void trackInfoOfABundledTrackLookedUpWhenTheScreenIsRecreatedBeforeItHasItsList() {
        recreateWhileTrackInfoIsLookedUp(0);
    }

    @Test
    public void setATrackAsRingtone() throws Exception {
        // Mounted storage, allowed settings writes and the storage permission are all in place
        // before the menu choice, so the ringtone is expected to be set at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, R.string.audio_context_menu_ringtone);

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // The copy must be as long as the asset Audio626966/playlist_2/chime-1.wav.
            assertEquals(app.getAssets().openFd("Audio626966/playlist_2/chime-1.wav").getLength(), copy.available());
        }
    }

    @Test
    public void shareATrack() {
        contextItem(1, R.string.audio_context_menu_share);
        assertShared("Listening to Chime two");
    }

    @Test
    public void downloadAndPlayAnEpisodeFromTheContextMenuFillsTheCache() throws Exception {
        startServer(new File("stubs/media"));
        // The refresh runs with the server up, and host.run() lets it finish before row 4 is used.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        assertDownloadAndPlay(4, EPISODE, "morning tone");
    }
}
