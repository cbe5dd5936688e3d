package com.pelvitix.monlaferte;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to load, expand and save playlists in the background.
 * The actions to be processed are sent as intents.
 */
public class Audio626971_PlaylistManager extends IntentService {
    /**
     * The broadcast manager to use to send and receive broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It is never reset, so later LOAD and EXPAND intents on this instance also report
     * cancellation.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename) {
        // This action string and the extra keys must match onHandleIntent exactly. Note that the
        // extras use a different prefix from the actions.
        Intent intent = new Intent("com.pelvitix.monlaferte.Audio626971.PlaylistManager.action.LOAD", null, context,
                Audio626971_PlaylistManager.class);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so loads started from this
        // intent never come back STALE. The one-day default in onHandleIntent applies only when
        // the extra is missing.
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Initialize status to unknown.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The expander used to expand the playlist in order to have its physical properties built.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The low-level file descriptor used on playlist persistency operations.
     */
    private volatile Playlist.PlaylistFile storage;

    /**
     * A load operation
     *
     * @param filename The name of the file to load and parse into a playlist.
     * @param maxAge   Maximum age of the stored playlist, in milliseconds
     * @return The playlist entries read from a file.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist.PlaylistFile fileDesc = new Playlist.PlaylistFile();
        Playlist playlist = null;

        // Published before load() so onStartCommand and onDestroy can mark this file cancelled
        // while the load is running.
        storage = fileDesc;

        if (fileDesc != null) {
            try {
                // Taken before load() so the time spent opening the file is not counted in the
                // age.
                long now = System.currentTimeMillis();

                fileDesc.load(this, filename);

                // On cancel or failure the playlist stays null. A failure sets ERROR_LOADING; on
                // cancel the status keeps the value the caller set, and onHandleIntent then
                // reports CANCELLED_LOADING.
                if (!fileDesc.isCancelled() && !fileDesc.hasFailed()) {
                    long age = now - fileDesc.timestamp;

                    // Only a positive maxAge enables the check. Example: with maxAge 86400000 (24
                    // h) and a file stamped 25 h ago, age is 90000000, which is more than maxAge,
                    // so the result is STALE and null.
                    if (maxAge > 0) {
                        // A negative age means the stored timestamp is later than now, and that is
                        // also treated as stale.
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist; // no playlist
                        }
                    }

                    playlist = fileDesc.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (fileDesc.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Return the last status stored in preferences.
     *
     * @param context A context to be used to read preferences, for instance a service.
     * @return The last stored status, or UNKNOWN if there is none.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.pelvitix.monlaferte.Audio626971.PlaylistManager",
                                             Context.MODE_PRIVATE);

        // valueOf needs the stored string to be an exact enum constant name, so renaming a
        // PlaylistStatus constant breaks statuses that are already stored.
        if (prefs != null && prefs.contains("STATUS"))
            status =
                    PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Matches the prefix of the action and broadcast names used in this class, but not the extra
     * keys.
     */
    public static String getActionPrefix() {
        return "com.pelvitix.monlaferte.Audio626971.PlaylistManager.";
    }

    /**
     * Playlist to return after being loaded.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio626971_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A save operation.
     * Simply save a playlist to persistent storage
     *
     * @param playlist The playlist to save.
     * @param filename The name of the file to save in persistent storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename leads to ERROR_SAVING. The error broadcast leaves out the
        // FILENAME extra when the filename is null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set before storage is replaced so onDestroy sees SAVING and leaves the save alone.
            setStatus(PlaylistStatus.SAVING);

            Playlist.PlaylistFile fileDesc = new Playlist.PlaylistFile(playlist);
            storage = fileDesc;

            if (fileDesc == null)
                return;

            try {
                fileDesc.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Change status both internally and in shared preferences.
     *
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Stored in preferences so the static readStatus helpers can see the state without a
        // service instance.
        putStatusPref("STATUS", status);
    }

    /**
     * Broadcast that a playlist has been saved.
     *
     * @param filename The filename within the broadcast.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent local = new Intent();

        local.setAction("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_SAVED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(local);
    }

    /**
     * Save a status to preferences.
     *
     * @param key   The preference's key to use.
     * @param value The status value to save under that key.
     */
    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences("com.pelvitix.monlaferte.Audio626971.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error along with the current status.
     *
     * @param filename   The filename within the broadcast.
     * @param playlistId The playlist id within the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();

        local.setAction("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            local.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            local.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(local);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio626971_PlaylistManager() {
        // Names the worker thread that IntentService starts.
        super("Audio626971_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, so the broadcast helpers can only be used after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save operation: change the load state to cancel any load operation,
        // and also stop the expander, if active.
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pelvitix.monlaferte.Audio626971.PlaylistManager.action.LOAD".equals(action)) {
                // Set the status immediately, then load the file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME");

                final long maxAge =
                        intent.getLongExtra("com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins over a result. A load that finished reading but was
                    // cancelled still reports CANCELLED_LOADING, and loadedPlaylist is left
                    // unchanged.
                    if (cancelled ||
                            (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent local = new Intent();

                                local.setAction("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                local.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast so receivers can call
                                // getLoadedPlaylist() on PLAYLIST_LOADED. It is static so EXPAND
                                // and SAVE intents can use it.
                                loadedPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                local.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", filename);
                                local.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.PLAYLIST_ID",
                                               playlist.id);

                                broadcastManager.sendBroadcast(local);
                            }
                        } else {
                            Intent local = new Intent();

                            local.setAction("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status (STALE, NOT_FOUND or ERROR_LOADING) so receivers
                            // can tell why nothing was loaded.
                            local.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.STATUS", status.name());
                            local.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(local);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.pelvitix.monlaferte.Audio626971.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;


                if (playlist != null) {
                    // Kept for the error broadcasts below, which run after expanding.
                    String playlistId = playlist.id; // reused for broadcasts after expanding

                    // Each resource id is passed to getStringArray, so the sender must supply all
                    // four.
                    int filesResId = intent.getIntExtra(
                            "com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename with the flag set still calls
                    // savePlaylist, which reports ERROR_SAVING after EXPANDED.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            "com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;

                    if (cancelled) {
                        // Don't waste time with the playlist, we are cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Here the error carries only the playlist id, with no filename.
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] dscrs = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);

                                expander.folder = playlist.folder;
                                expander.expandMode = playlist.expandMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expanded =
                                        expander
                                                .addTracks(files, titles, dscrs, types)
                                                .build();
                            }
                        }
                    }

                    // Cancelling the expander takes priority over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent local = new Intent();

                            local.setAction("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist before the broadcast so receivers and
                            // later SAVE intents see the expanded version.
                            loadedPlaylist = expanded;
                            local.putExtra(
                                    "com.pelvitix.monlaferte.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                            broadcastManager.sendBroadcast(local);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pelvitix.monlaferte.Audio626971.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME");

                savePlaylist(loadedPlaylist, filename);
            } else if ("com.pelvitix.monlaferte.Audio626971.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * IntentService runs intents one at a time on a worker thread, so a CANCEL handled in
     * onHandleIntent would only run after the current operation. This method runs before queueing,
     * so it can interrupt that operation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel here, before the intent is queued, so the running operation sees it.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pelvitix.monlaferte.Audio626971.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
