/*
 * Drives Audio626965_PlaylistManager directly. Each test builds action intents from the manager's
 * prefix and feeds them to a fresh service instance through handle(). It then reads back the local
 * broadcasts sent, reduced to "NAME STATUS" strings. Playlists pass between calls through the
 * manager's static loaded playlist and the saved JSON file, so a test sets that playlist before
 * SAVE or EXPAND and reads it after LOAD. CANCEL intents go through onStartCommand and the others
 * through onHandleIntent. A CANCEL given first makes the following load or expand report
 * cancellation.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvitix.monlaferte.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The playlist manager as a screen drives it: intents in, local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class Audio626965_PlaylistManagerTest {
    /**
     * The prefix for every extra key, which names are appended to, as in EXTRA + "STATUS".
     */
    static final String EXTRA = "com.pelvitix.monlaferte.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used as the maximum age of the
     * saved list.
     */
    static final long DAY = 86400000L;
    private static final String PREFIX = Audio626965_PlaylistManager.getActionPrefix();
    private static final String FILE = "Audio626965_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this list, and each handle() call clears it first, so it holds only that
     * call's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        // Registered before each test and unregistered after it, so no receiver outlives its test.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter(PREFIX));
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    static IntentFilter filter(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Five broadcast names, each under prefix + "broadcast.", for example PREFIX +
        // "broadcast.PLAYLIST_SAVED". The method is static and takes the prefix as a parameter.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent request(String action) {
        // Every request targets the manager class explicitly and names the same file through the
        // FILENAME extra.
        return new Intent(PREFIX + "action." + action, null, context, Audio626965_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Runs the intents on one manager instance and returns the broadcasts' names and statuses. */
    private List<String> handle(Intent... intents) {
        received.clear();
        // A new, created instance for each call, so results across calls rest on the static
        // playlist and the saved file, not on this object.
        Audio626965_PlaylistManager manager = Robolectric.buildIntentService(Audio626965_PlaylistManager.class).create().get();
        for (Intent intent : intents) {
            if (intent.getAction().endsWith("CANCEL")) {
                manager.onStartCommand(intent, 0, 1);
            } else {
                manager.onHandleIntent(intent);
            }
        }
        // Idles the main looper, so broadcasts the manager posted reach the receiver before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Drops the prefix and the 10 characters of "broadcast.", then adds the STATUS extra
            // if present. For example, PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            names.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
        }
        return names;
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS bounds how old the saved file may be before a load refuses it.
        return request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    static Playlist base(String screen, String name) {
        // The id is built from the package-qualified screen name and the asset folder. Shuffle and
        // repeat are set so later checks can see that they survive a save and an expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.pelvitix.monlaferte." + screen, name);
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    private void setSavedTime(long timestamp) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole file.
        // It is then written back with only the timestamp changed.
        JSONObject json = new JSONObject(new Scanner(context.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next());
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Other checkouts' test runs on this machine may hold the port for a while: wait for it. */
    static StubServer startStandIn() throws Exception {
        // Tries every 500 ms for up to 240 attempts, about two minutes, then rethrows the last
        // BindException.
        for (int tries = 1; ; tries++) {
            try {
                StubServer server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/media"));
                server.start();
                return server;
            } catch (BindException e) {
                if (tries == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @Test
    public void loadsASavedPlaylistWhenFreshAndReportsStaleMissingOrBrokenFiles() throws Exception {
        // No file has been saved yet, so the load reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load(DAY)));

        Playlist saved = base("Audio626965", "Audio626965/playlist_1");
        saved.items.add(new AudioItem("chime-1.wav", "Chime one", "Bundled", AudioItem.TrackType.ASSET));
        // SAVE writes the playlist set as loaded, so that playlist is set first.
        Audio626965_PlaylistManager.setLoadedPlaylist(saved);
        assertEquals(List.of("PLAYLIST_SAVED"), handle(request("SAVE")));

        // Cleared so that the next LOAD must read the file to produce a playlist.
        Audio626965_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(load(DAY)));
        Playlist loaded = Audio626965_PlaylistManager.getLoadedPlaylist();
        // The loaded broadcast's PLAYLIST_ID extra carries the saved playlist's id.
        assertEquals(saved.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.items.get(0).isSameAs(saved.items.get(0)));
        // The loaded list is the same object as AudioService's static loadedPlaylist.
        assertSame(loaded, AudioService.loadedPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audio626965_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Age: a day and a minute old is stale, unless the screen asks for any age (0).
        setSavedTime(System.currentTimeMillis() - DAY - 60000);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(load(DAY)));
        // createLoadIntent is the screen's own load request, and it succeeds on the same old file.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(Audio626965_PlaylistManager.createLoadIntent(context, FILE)));
        // A file saved "in the future" is stale too.
        setSavedTime(System.currentTimeMillis() + 3600000);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(load(DAY)));

        // A file cut short holds no playlist: an error, not a load still running.
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Only the start of a JSON object is written, so parsing fails.
            out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(load(DAY)));
        // After the error the manager reports neither loading nor expanding.
        assertFalse(Audio626965_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void expandsTheFeedServedByTheStandInAndSavesTheList() throws Exception {
        // Stopped in finally, so the port is released even if an assertion fails.
        StubServer server = startStandIn();
        try {
            Playlist base = base("Audio626965", "Audio626965/playlist_1");
            Audio626965_PlaylistManager.setLoadedPlaylist(base);
            // Passes the four resource arrays for the bundled entries. SAVE_AFTER_EXPANDING adds
            // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
            Intent expand = request("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio626965_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio626965_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio626965_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio626965_track_types);
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
            Playlist expanded = Audio626965_PlaylistManager.getLoadedPlaylist();
            // Expansion keeps the base playlist's id and shuffle mode, and its result is also
            // AudioService's static expandedPlaylist.
            assertSame(expanded, AudioService.expandedPlaylist);
            assertEquals(base.id, expanded.id);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            List<String> uris = new ArrayList<>();
            for (AudioItem item : expanded.items) {
                uris.add(item.uri);
                // Asset entries must open under the playlist folder, while remote entries are only
                // compared by URI.
                if (item.isAsset()) {
                    assertNotNull(context.getAssets().open(expanded.folder + "/" + item.uri));
                }
            }
            // Two bundled files, then the live stream, then the two feed episodes in order.
            assertEquals(List.of("chime-1.wav", "chime-2.wav", "http://localhost:8765/stream",
                    "http://localhost:8765/media/evening-tone.wav", "http://localhost:8765/media/morning-tone.wav"), uris);
            // The first episode can be cached, and its description is "Episode " plus its title.
            AudioItem episode = expanded.items.get(3);
            assertTrue(episode.isCacheable());
            assertEquals("evening tone", episode.title);
            assertEquals("Episode evening tone", episode.description);
        } finally {
            server.stop();
        }
        // The server has stopped, yet a load still gives five items, so they came from the file
        // saved after expanding.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(load(DAY)));
        assertEquals(5, Audio626965_PlaylistManager.getLoadedPlaylist().items.size());
    }

    @Test
    public void aCancelStopsLoadingAndExpanding() {
        Playlist base = base("Audio626965", "Audio626965/playlist_1");
        Audio626965_PlaylistManager.setLoadedPlaylist(base);
        Intent expand = request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio626965_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio626965_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio626965_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio626965_track_types);
        // CANCEL is handled first, so the expand reports ERROR with CANCELLED_EXPANDING and the
        // status stays there. The loaded playlist is still the base object.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(request("CANCEL"), expand));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio626965_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        assertSame(base, Audio626965_PlaylistManager.getLoadedPlaylist());
        // The same applies to a load: a CANCEL ahead of it gives CANCELLED_LOADING.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), handle(request("CANCEL"), load(DAY)));
    }
}
