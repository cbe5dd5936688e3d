/*
 * Tests AudioService and SetRingtoneService as the screens drive them. Before each test a receiver
 * is registered for the service's state, position, text, track and error broadcasts and for the
 * ringtone service's two broadcasts. Every MediaPlayer the service creates is recorded, and
 * ShadowMediaPlayer gives each source a 3000 ms duration; the service is then created with a START
 * intent and taken from its binder. Tests send actions through send, which hands the Audio626964
 * list over each time, end tracks by firing the newest player's completion listener, and then read
 * the service, the list and the recorded broadcasts. The static audio cache is cleared after each
 * test along with the service.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvitix.monlaferte.AudioService.PlayState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService and SetRingtoneService as the screens drive them: binding and intents in, local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the extras the service reads and sends; MANAGER_EXTRA is the prefix of the
     * playlist manager's extras.
     */
    private static final String EXTRA = "com.pelvitix.monlaferte.extra.";
    private static final String MANAGER_EXTRA = "com.pelvitix.monlaferte.PlaylistManager.extra.";
    /**
     * Playlist id of Audio626964; the download-and-play intent and the reloaded list must carry
     * it.
     */
    private static final String ID = "com.pelvitix.monlaferte.Audio626964";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Filled by the create listener; a new entry means the service made a new player, which
     * several tests count.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    /** Audio626964's tracks: two bundled ones, a live stream, a remote file. */
    private Playlist list;

    @Before
    public void bind() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.pelvitix.monlaferte.broadcast." + b);
        }
        filter.addAction(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Every data source is given a 3000 ms duration, which getDuration reports below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // The same START intent is used to create the service and to bind to it.
        Intent start = new Intent("com.pelvitix.monlaferte.audio.action.START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder's serviceRef is how the screens reach the service instance.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Audio626964/playlist_0");
        list = builder.addTracks(array(R.array.Audio626964_track_files), array(R.array.Audio626964_track_titles),
                array(R.array.Audio626964_track_descriptions), array(R.array.Audio626964_track_types)).build();
    }

    @After
    public void unbind() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    /** Hands the list over as the screens do, then sends the action with the track index (-1: none). */
    private void send(String action, int index) {
        service.setPlaylist(list);
        // Each send sets the list, startIndex 0 and no auto-resume again, so earlier calls leave
        // none of these changed.
        service.startIndex = 0;
        service.setAutoResume(false);
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends no TRACK_INDEX extra at all.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the broadcasts the action queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endTrack() {
        // Only the newest player is completed, since a new track is played through the latest
        // player created.
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            // Only broadcasts with a STATE extra count, so the result holds states in the order
            // sent, such as "Preparing" then "Playing".
            if (intent.hasExtra(EXTRA + "STATE")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : received) {
            // Matching by suffix lets callers pass a short tail such as "ERROR"; the last match
            // wins, and no match fails the test.
            if (intent.getAction().endsWith(broadcast)) {
                found = intent;
            }
        }
        assertNotNull(broadcast, found);
        return found;
    }

    @Test
    public void playsAListAndStepsThroughIt() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Chime two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        last("TRACK_CHANGED");
        // Starting a track sends position 0.
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(3000, service.getDuration());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(PlayState.Playing, list.playState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction(), -1);
        // Seeking while paused sets the position the resume below starts from.
        service.seekTo(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
        assertEquals(1200, service.getPosition());
        send(service.getPlayAction(), 1);
        // Playing again after a pause resumes the same player instead of creating a new one.
        assertEquals(1, players.size());
        assertEquals(PlayState.Playing, service.getPlayState());

        // Next from track 1 reaches track 2, the live stream.
        send(service.getNextAction(), -1);
        assertEquals("Live radio", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        // Two steps back from track 2 land on track 0, and playback goes on.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(PlayState.Playing, service.getPlayState());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.hasTrack());
        // After stop there is no track and the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatMode() {
        // Starting at track 2; its end moves playback to track 3.
        send(service.getPlayAction(), 2);
        endTrack();
        assertEquals(3, list.getCurrentIndex());
        endTrack();
        assertEquals("past the last track playback stops", PlayState.Stopped, service.getPlayState());
        assertEquals(3, list.getCurrentIndex());

        // Under ONE_TRACK the end of track 3 plays track 3 again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 3);
        endTrack();
        assertEquals(3, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        assertEquals("a step goes on under ONE_TRACK, and not past the last", 3, list.getCurrentIndex());

        // ALL_TRACKS wraps in both directions: the end of track 3 goes to 0, and previous from 0
        // goes back to 3.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        assertEquals(0, list.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(3, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackEndUnderShuffleGoesThroughEveryTrackOnce() {
        // The shuffle order is built on the list before it is handed over; Next then starts
        // playing in that order.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        send(service.getNextAction(), -1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Set<Integer> played = new HashSet<>();
        // The loop ends when playback stops after the last shuffled track; four distinct indexes
        // and four players show each track was played once on a new player.
        while (service.isPlaying()) {
            played.add(list.getCurrentIndex());
            endTrack();
        }
        assertEquals(Set.of(0, 1, 2, 3), played);
        assertEquals(4, players.size());
    }

    @Test
    public void errorsAreReportedAsErrorBroadcasts() {
        // This intent bypasses send, so no playlist has been handed over and the service reports
        // error_no_playlist.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_no_playlist), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // An ASSET item whose file is not among the assets; playing it fails with the item's title
        // in the message and leaves the service stopped.
        list.items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET));
        send(service.getPlayAction(), 4);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unable to play Missing"));
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 0);
        // A player error during track 0 is reported with the track's title, and the service stops
        // and drops the track.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Chime one"));
        assertTrue(service.isStopped() && !service.hasTrack());
    }

    /** The download-and-play PendingIntent: the service loads the list through its manager and plays the downloaded file. */
    @Test
    public void playsADownloadedTrackOfAListItHasToLoad() throws IOException {
        // The list is saved under the file name the load intent names, so the manager can read it
        // back.
        new Playlist.PlaylistFile(list).save(app, "Audio626964_playlist.json");
        String remote = list.getItem(3).uri;
        File file = new File(app.getFilesDir(), "morning-tone.wav");
        // An empty file serves as the downloaded copy; the cache entry below ties the remote URI
        // to it with its flag set.
        new FileOutputStream(file).close();
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setFilePath(remote, file.getPath());
        cache.setItemFlag(remote, true);
        // The map is put in as the in-memory cache for audio_cache.dat, the same key unbind
        // clears.
        AudioCacheService.putCache("audio_cache.dat", cache);

        Intent play = new Intent("com.pelvitix.monlaferte.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 3).putExtra(EXTRA + "PLAYER_TYPE", 0).putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio626964_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Morning tone")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio626964_PlaylistManager.createLoadIntent(app, "Audio626964_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        // Until the list is loaded, the now-playing text is the intent's TITLE extra.
        assertEquals("Morning tone", service.getNowPlayingText());
        // The service started the manager with the load intent; runManager runs that start and
        // delivers its broadcast.
        runManager();

        assertEquals(ID, service.getPlaylist().id);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying() && !service.isStreaming());
        // The player was given the local file rather than the remote URI, which is also why
        // isStreaming is false.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(players.get(0)).getDataSource());

        // A screen refreshes the list: the service takes up the expansion and plays on.
        Playlist before = service.getPlaylist();
        // An empty list with the same id becomes the manager's current one, so the expand fills
        // that list and broadcasts it.
        Audio626964_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(ID, list.name).build());
        app.startService(new Intent(Audio626964_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app, Audio626964_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio626964_track_files).putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio626964_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio626964_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio626964_track_types)
                .putExtra(MANAGER_EXTRA + "FILENAME", "Audio626964_playlist.json").putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
        runManager();
        assertSame(Audio626964_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        // The service takes the new expanded instance, which has the same tracks, keeps index 3
        // and creates no new player.
        assertTrue(before != service.getPlaylist() && service.getPlaylist().hasSameTracks(before));
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertEquals(1, players.size());
    }

    private void runManager() {
        // Only the next started service is run, and it is expected to be the manager.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio626964_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsATrackAsRingtoneButNotALiveStream() throws IOException {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, list.getItem(1))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, list.folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // onHandleIntent runs the ringtone copy synchronously on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        last("RINGTONE_SET");
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            // The alarm's content must be as long as the bundled asset, read here through
            // available(), so the whole file was copied.
            assertEquals(app.getAssets().openFd("Audio626964/playlist_0/chime-2.wav").getLength(), copy.available());
        }
        assertFalse(received.toString().contains("SetRingtoneService.ERROR"));

        // Track 2 is the live stream, which the ringtone service refuses with its error broadcast.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, list.getItem(2));
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        last("SetRingtoneService.ERROR");
    }
}
