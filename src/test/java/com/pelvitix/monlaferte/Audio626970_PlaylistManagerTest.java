/*
 * Runs the Audio626970 playlist manager through an expand-with-save request and then a load
 * request, and checks the local broadcasts it sends and the playlist it leaves as current. A
 * receiver registered with the filter from Audio626965_PlaylistManagerTest records each broadcast
 * as its action suffix followed by its playlist id. The main looper is idled once, after both
 * requests, so that all three broadcasts are delivered before the assertion. The current playlist
 * is static state of the manager, so it is cleared between the two requests to show that the load,
 * not the expand, fills it.
 */
package com.pelvitix.monlaferte;

import static com.pelvitix.monlaferte.Audio626965_PlaylistManagerTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Audio626970's manager as a screen drives it: expand, save, load. */
@RunWith(RobolectricTestRunner.class)
public class Audio626970_PlaylistManagerTest {

    @Test
    public void expandsSavesAndLoadsItsPlaylist() {
        Context context = RuntimeEnvironment.getApplication();
        String prefix = Audio626970_PlaylistManager.getActionPrefix();
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Stripping the shared prefix leaves, for example, "broadcast.PLAYLIST_SAVED"; a
                // save carries no playlist id extra, so its entry ends in "null".
                received.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, Audio626965_PlaylistManagerTest.filter(prefix));
        try {
            Playlist base = Audio626965_PlaylistManagerTest.base("Audio626970", "Audio626970/playlist_6");
            Audio626970_PlaylistManager.setCurrentPlaylist(base);
            // onHandleIntent is called directly, so each request runs synchronously on the test
            // thread rather than on the service's worker thread.
            Audio626970_PlaylistManager manager = Robolectric.buildIntentService(Audio626970_PlaylistManager.class).create().get();
            manager.onHandleIntent(new Intent(prefix + "action.EXPAND", null, context, Audio626970_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", "Audio626970_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio626970_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio626970_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio626970_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio626970_track_types));
            // With the static current playlist cleared, the checks below can only pass if the load
            // reads the saved file back.
            Audio626970_PlaylistManager.setCurrentPlaylist(null);
            manager.onHandleIntent(Audio626970_PlaylistManager.createLoadIntent(context, "Audio626970_playlist.json"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("broadcast.PLAYLIST_EXPANDED " + base.id, "broadcast.PLAYLIST_SAVED null",
                    "broadcast.PLAYLIST_LOADED " + base.id), received);
            Playlist loaded = Audio626970_PlaylistManager.getCurrentPlaylist();
            assertEquals("Audio626970/playlist_6", loaded.folder);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals("chime-1.wav", loaded.items.get(0).uri);
        } finally {
            // LocalBroadcastManager is a process-wide singleton that outlives the test, so the
            // receiver is removed even when an assertion fails.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
