/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a playlist file, rejects it when
 * it is older than a maximum age, and publishes the result in the static loadedPlaylist and to
 * AudioService. An expand takes that shared playlist, adds tracks from four string-array
 * resources, replaces it, and can then save it. A save writes the shared playlist to a file. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so the static
 * helpers can query progress from any ContextWrapper without a service instance. A cancel request
 * is caught on the main thread in onStartCommand and marks the current store and builder, so the
 * worker can stop and report a cancelled status.
 */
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
 * A IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio626967_PlaylistManager extends IntentService {
    /**
     * Playlist file currently being loaded or saved, replaced by each load and save. It is
     * volatile because the main thread reads it while the worker writes it.
     */
    private volatile Playlist.PlaylistFile store;
    /**
     * Builder for the current expand request, kept in a field so a cancel arriving on the main
     * thread can reach it while addTracks runs on the worker.
     */
    private volatile Playlist.PlaylistBuilder expander;
    // The static playlist object is loaded/created/expanded in a separate thread and stored where it
    // can be accessed by the consumer thread.
    private static Playlist loadedPlaylist;
    /**
     * Set by a cancel request and not cleared anywhere in this class, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus, read when building broadcasts;
     * readStatus returns the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Maximum playlist file age in milliseconds. Zero or less turns the staleness check off, and
     * when the extra is absent a load uses one day (86400000).
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Action and broadcast names are built from getActionPrefix(), while extras use their own
     * fixed prefix.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String EXTRA_FILENAME = "com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String EXTRA_FILES_RES_ID = "com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String EXTRA_PLAYLIST_ID = "com.pelvitix.monlaferte.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name, which receivers can map back with valueOf.
     */
    static final String EXTRA_STATUS = "com.pelvitix.monlaferte.PlaylistManager.extra.STATUS";

    /**
     * All results go through LocalBroadcastManager, so only receivers in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public Audio626967_PlaylistManager() {
        super("Audio626967_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.pelvitix.monlaferte.Audio626967.PlaylistManager.";
    }

    // preference keys
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.pelvitix.monlaferte.Audio626967.PlaylistManager";
    /**
     * Key under which saveStatus stores the enum name of the current status.
     */
    private static final String STATUS_PREF = "STATUS";

    // Helper methods to create intents.
    static Intent createLoadIntent(Context context, String filename) {
        // Targets this service by class, so the action string only selects the branch in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio626967_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a load started from here accepts the
        // file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than a field, so it works from any component without a
     * service instance; the value stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // Returns UNKNOWN when no status has been stored yet; a stored value is expected to be
            // an enum name as written by saveStatus.
            status = sharedPref.contains(STATUS_PREF)
                    ? PlaylistStatus.valueOf(sharedPref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()))
                    : status;
        }
        return status;
    }

    /**
     * Shared playlist that loads and expands replace and that saves write out.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loaded) {
        loadedPlaylist = loaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so the broadcast helpers can always use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent handles queued intents one by one on the
        // worker. Handling cancel here lets it reach a task that is already running instead of
        // waiting in the queue behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    // The load branch checks store.isCancelled afterwards and reports
                    // CANCELLED_LOADING.
                    store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so a write that has started can
        // finish; otherwise an unfinished load or save is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (this.store != null && (this.store.isLoading() || this.store.isSaving())) {
                this.store.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename is reported at once as ERROR_LOADING, and no
                // filename extra is sent when it is null.
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(file, null);
                    return;
                }
                Playlist playlist = loadPlaylist(file, maxAge);
                // Any of the three cancel signals outranks the result, even when a playlist was
                // read, so a cancelled load never publishes it.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(file, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stores the playlist for later expand and save requests before
                        // AudioService and receivers are told.
                        loadedPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, file);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one snapshot of the shared playlist, so a concurrent setLoadedPlaylist
                // does not change it during the expand.
                final Playlist playlist = loadedPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    final String id = playlist.id;
                    // All four resource array ids must be supplied; a missing extra reads as 0,
                    // which getStringArray cannot resolve.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename makes the first test true, so save follows the
                    // boolean extra and savePlaylist then reports ERROR_SAVING; an empty filename
                    // turns saving off.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building, so a cancel that arrived during an earlier request
                    // also stops this one.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Expand the playlist with the tracks listed in the given resource arrays.
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander == null) {
                                expanded = null;
                            } else {
                                final String[] files = resources.getStringArray(filesRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descrs = resources.getStringArray(descrsRes);
                                final String[] types = resources.getStringArray(typesRes);
                                // The builder starts with only id and name, so the header fields
                                // are copied over.
                                expander.folder = playlist.folder;
                                expander.expandMode = playlist.expandMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expanded = expander.addTracks(files, titles, descrs, types).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build is reported as cancelled even when build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else {
                        // expanded or not, broadcast that expanding is done.
                        if (expanded != null) {
                            // The status becomes EXPANDED before AudioService is told; then the
                            // shared playlist is replaced and receivers get its id.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                loadedPlaylist = expanded;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // If requested, save the expanded playlist.
                            if (save) {
                                // Runs on this same worker after the expanded broadcast, so
                                // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, id);
                        }
                    }
                } else {
                    // No playlist was loaded, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds at this moment; when nothing is loaded,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded without being cancelled or failing and is fresh
     * enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistFile();
        if (store == null)
            return null;
        try {
            // The time is taken before loading, so the age is counted from the start of the
            // request.
            long now = System.currentTimeMillis();
            store.load(this, file);
            if (!store.isCancelled() && !store.hasFailed()) {
                long age = now - store.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms earlier, age exceeds
                // maxAge, the status becomes STALE and no tracks are read; a timestamp in the
                // future gives a negative age and is stale too.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (store.hasFailed()) {
                // A load that was cancelled without failing sets no status here; the caller
                // reports it as cancelled.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file is told apart from
            // other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Success sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename,
     * or a failed write falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the store used by the load, so cancel and onDestroy now act on this write.
            store = new Playlist.PlaylistFile(playlist);
            if (store == null)
                return;
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Updates the field used by broadcasts and the preference read by the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void saveStatus(String keyName, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers learn the cause from the status name; the filename and playlist id are added only
     * when known.
     */
    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
