/*
 * Exercises the Audio626965 screen. Its list combines three bundled entries with two episodes
 * expanded from a podcast feed on the StubServer, and it is kept as Audio626965_playlist.json in
 * the app's files directory. Each test opens the screen itself; openWithFeed starts the server
 * first, so the feed can be reached. Several tests edit the saved JSON between close and open,
 * then check that the next start shows the edited file rather than a fresh expansion.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The second screen's jobs as a user runs them (see ScreenTest); its list holds a podcast feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio626965Test extends ScreenTest<Audio626965> {

    private static final String REMOTE = "http://localhost:8765/media/morning-tone.wav";

    public Audio626965Test() {
        super(Audio626965.class);
    }

    /** Each test opens the screen itself: after the stand-in server where the feed must expand. */
    @Override
    public void setUp() {
        // Does not call the base setUp, so only a fresh host is prepared here.
        host = new AppHost();
    }

    private void openWithFeed() throws Exception {
        startServer(new File("stubs/media"));
        open();
    }

    /**
     * Three bundled rows followed by two episodes, whose titles are lower case.
     */
    private static final String[] EXPANDED = {"Chime one", "Chime two", "Live radio", "evening tone", "morning tone"};

    private File saved() {
        return new File(app.getFilesDir(), "Audio626965_playlist.json");
    }

    /** Closes the screen and reads the list it saved. */
    private JSONObject closeAndReadSaved() throws Exception {
        close();
        // The file must exist; otherwise readAllBytes throws, so the screen must already have
        // saved it.
        return new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
    }

    /** Writes the saved list back and starts the screen again. */
    private void writeSavedAndOpen(JSONObject list) throws Exception {
        // Overwrites the whole file before open(), so the next start sees the edited list.
        Files.write(saved().toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        open();
    }

    private void assertRows(String... titles) {
        // The row count must match exactly, so any extra or missing row fails.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
    }

    @Test
    public void theListOpensWithItsFeedExpandedAndLoadsTheSavedFileOnTheNextStart() throws Exception {
        openWithFeed();
        assertRows(EXPANDED);
        assertEquals("Playlist 2", activity.getTitle().toString());
        // The service's playlist holds all five entries, as the list shows.
        assertEquals(5, host.service(AudioService.class).getPlaylist().size());

        // The next start shows what the file holds.
        JSONObject list = closeAndReadSaved();
        // Item 3 is the first episode, evening tone. Renaming it in the file shows whether the
        // next start reads the file or the feed.
        list.getJSONArray("items").getJSONObject(3).put("title", "saved episode");
        writeSavedAndOpen(list);
        assertRows("Chime one", "Chime two", "Live radio", "saved episode", "morning tone");
    }

    @Test
    public void refreshFromTheMenuExpandsTheFeedAgain() throws Exception {
        openWithFeed();
        JSONObject list = closeAndReadSaved();
        // Index 4 is removed before index 3, so the second removal still hits the right item,
        // leaving only the three bundled entries.
        list.getJSONArray("items").remove(4);
        list.getJSONArray("items").remove(3);
        writeSavedAndOpen(list);
        assertRows("Chime one", "Chime two", "Live radio");

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The refresh item's action view stays expanded while the refresh runs. It has collapsed
        // after host.run(), and the two episodes are back.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertRows(EXPANDED);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        open();
        row(1).performClick();
        host.run();
        assertControls("Chime two", "0:00", true);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_play_state).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_play_state).getVisibility());
        host.runFor(4000);
        // 4000 ms of playback shows as 0:04.
        assertControls("Chime two", "0:04", true);
    }

    @Test
    public void playPausePreviousNextSeekAndStopFromTheControls() {
        open();
        assertPlayPausePreviousNext();

        assertSeekBarDragSeeks("Chime one");

        assertStopFromTheMenu();
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptAcrossARestart() {
        open();
        assertShuffleAndRepeatAreKeptAcrossARestart();
    }

    @Test
    public void trackInfoOfABundledTrackAndOfTheLiveStream() throws Exception {
        openWithFeed();
        contextItem(0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Chime one", text(info, R.id.title_text));
        assertEquals("A short bundled tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        reopen();

        // The server started by openWithFeed is still up, so the live stream's status page can be
        // read.
        contextItem(2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertLiveStreamInfo(info);
    }

    @Test
    public void trackInfoThatCannotBeHadEndsInAToast() throws Exception {
        open();
        // The saved list names a folder that holds no such files.
        writeSavedAndOpen(closeAndReadSaved().put("folder", "missing"));
        contextItem(0, R.string.audio_context_menu_track_info);
        // This screen's toast is error_could_not_get_selected_item, and neither dialog id shows.
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void trackInfoOfABundledTrackLookedUpWhenTheScreenIsRecreatedBeforeItHasItsList() {
        open();
        recreateWhileTrackInfoIsLookedUp(0);
    }

    @Test
    public void setATrackAsNotificationSoundThroughThePermissionStepsThenAsAlarm() throws Exception {
        open();
        // The sound is copied from the asset folder Audio626965/playlist_1.
        assertSoundSetThroughThePermissionSteps(R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION,
                "Audio626965/playlist_1");

        // With both permissions held, the choice sets the sound at once.
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertSound(RingtoneManager.TYPE_ALARM, "chime-1.wav");
    }

    private void assertSound(int type, String asset) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // Checks only the size: the copy's available byte count must equal the asset's length.
            assertEquals(app.getAssets().openFd("Audio626965/playlist_1/" + asset).getLength(), copy.available());
        }
    }

    @Test
    public void shareATrackAndShareWhatIsPlaying() {
        open();
        contextItem(1, R.string.audio_context_menu_share);
        assertShared("Listening to Chime two");

        row(2).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Sharing the playing live stream adds its stream address after the title.
        assertShared("Listening to Live radio http://localhost:8765/stream");
    }

    @Test
    public void downloadAndPlayFromTheContextMenuReachesTheCacheService() throws Exception {
        openWithFeed();
        // Index 4 is morning tone, the second episode, which is only in the list once the feed has
        // expanded.
        assertDownloadAndPlay(4, REMOTE, "morning tone");
    }
}
