/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread,
 * storing each step's status in private shared preferences and announcing results through local
 * broadcasts. A load reads a named file, rejects it when older than the allowed age, stores it as
 * the static current playlist and notifies AudioService. An expand rebuilds the current playlist
 * from four string-array resources, keeping its id, name and modes, and can save the result; a
 * save writes the current playlist to a file. A cancel intent is caught in onStartCommand on the
 * main thread so it can interrupt work already running, which is why the loader, expander, status
 * and cancelled fields are volatile. Other components follow progress through readStatus and the
 * is... helpers instead of the service instance.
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

public class Audio626966_PlaylistManager extends IntentService {

    // actions
    private static final String ACTION_PREFIX = "com.pelvitix.monlaferte.Audio626966.PlaylistManager.";

    /**
     * Only CANCEL is acted on in onStartCommand; the other three actions are dispatched in
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";


    /**
     * A load ends in one of two broadcasts: LOADED carries the filename and playlist id,
     * NOT_LOADED carries the filename and the status name.
     */
    private static final String PLAYLIST_LOADED_BROADCAST   = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST   = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for empty filenames, cancellations, failed expansions and failed saves, always with the
     * current status name so receivers can tell these cases apart.
     */
    private static final String ERROR_BROADCAST             = ACTION_PREFIX + "broadcast.ERROR";

    // shared preferences holding the last status
    private static final String PREFS_NAME = "com.pelvitix.monlaferte.Audio626966.PlaylistManager";

    /**
     * The extra prefix differs from the action prefix, so senders must build extra keys from these
     * constants rather than from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.pelvitix.monlaferte.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME              = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_STATUS                = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX+"PLAYLIST_ID";

    // maximum age of a stored playlist when the intent gives none
    private static final long DEFAULT_STALE_PERIOD = // 1 day worth of milliseconds
            24/*hours*/ * 60/*minutes*/  * 60/*seconds*/ *1000/*milliseconds*/;


    /**
     * Single key under PREFS_NAME; its value is a PlaylistStatus name, written by saveStatus and
     * parsed by readStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Zero or a negative value turns off the age check in loadPlaylist; an intent without this
     * extra falls back to DEFAULT_STALE_PERIOD.
     */
    private static final String EXTRA_MAX_AGE_MILLISECONDS  = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays read by ACTION_EXPAND; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

    /**
     * When true, an expansion whose filename extra is not the empty string ends with savePlaylist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    /**
     * Set by loadPlaylist and savePlaylist on the worker thread and touched from the main thread
     * by onStartCommand and onDestroy to cancel file work in progress.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirror of the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast
     * copy it into their intents, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a loaded or expanded playlist outlives this service instance; ACTION_EXPAND and
     * ACTION_SAVE both start from it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Assigned only in onStartCommand and never reset, so after a cancel any later load or expand
     * handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Builds a load request with a max age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio626966_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L); // no age limit
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * loader sets no status here: onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist           = null;
        loader = new Playlist.PlaylistFile();
        if (loader!=null) {
            // status managed internally and reported by broadcast
            try {
                // Taken before load so age is measured from when loading began; with maxAge 0 the
                // maxAge>0 test is false and any age, even a negative one, is accepted.
                long timestamp          = System.currentTimeMillis();
                loader.load(Audio626966_PlaylistManager.this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // diff is the file's age in ms.
                    // With the default 86,400,000 a file written 25 hours ago gives 90,000,000,
                    // which is STALE. A file timestamp in the future (diff<0) also counts as
                    // stale.
                    long diff = timestamp - loader.timestamp;
                     // too old
                    if (maxAge>0 && (diff<0 || diff>maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist        = loader.read(Audio626966_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so NOT_LOADED receivers can tell it apart
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component even while no
     * service instance exists; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper parent) {
        PlaylistStatus status     = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences   = parent.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences!=null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
     * IOException, it ends with ERROR_SAVING and an error broadcast naming the file. On success
     * SAVED is set before the saved broadcast, and the early return keeps the error path from
     * running.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader points a cancel from onStartCommand at this save; onDestroy leaves
            // it alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlistToSave);
            if (loader==null) {
                return;
            }
            try {
                loader.save(Audio626966_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }
    /**
     * Every status change goes through here so the field and the stored preference stay equal;
     * callers set the status before broadcasting because the broadcasts read the field.
     */
    private void setStatus(PlaylistStatus finalStatus) {
        status = finalStatus;
        saveStatus(PREF_STATUS, finalStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    private void saveStatus(String preference, PlaylistStatus status) {
        SharedPreferences preferences   = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences!=null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor!=null) {
                editor.putString(preference, status.name());
                // commit writes synchronously, so readStatus elsewhere in the process sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Each id is added only when non-null, so expansion errors carry a playlist id while load and
     * save errors carry a filename.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName!=null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId!=null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so callers need no reference to a
     * running service.
     */
    static boolean isExpanding(ContextWrapper parent) {
        return readStatus(parent) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        PlaylistStatus currentStatus = readStatus(parent);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus currentStatus = readStatus(parent);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService takes a name for its worker thread.
     */
    public Audio626966_PlaylistManager() {
        super("Audio626966_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent reaches onHandleIntent, since every result path broadcasts
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a file being written is not cut off; an
        // expander that is running or pending is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (loader!=null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

        }
        if (expander!=null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action         = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation so isLoadingOrExpanding reports the request
                // as soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename   = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge             = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_STALE_PERIOD);
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked before the null test on playlist because a cancelled loader returns null
                // without setting a status; a cancelled expander also ends this load as cancelled.
                if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; // user cancelled
                }
                if (playlist!=null) {
                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced and AudioService notified before the
                        // broadcast, so receivers calling getCurrentPlaylist get the new one; the
                        // status stays FRESH from loadPlaylist.
                        setCurrentPlaylist(playlist);
                        AudioService.onPlaylistLoaded(playlist);
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(playlistIntent);
                    }
                    return;
                }
                // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent errorIntent = new Intent();
                errorIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                errorIntent.putExtra(EXTRA_STATUS, status.name());
                errorIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(errorIntent);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // The expansion reads the static playlist once into current so a concurrent
                // setCurrentPlaylist cannot change it midway.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current  = currentPlaylist;
                if (current==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept in a local so cancellation and error broadcasts still name the playlist
                // being expanded.
                String id               = current.id;
                int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename         = intent.getStringExtra(EXTRA_FILENAME);
                // With a filename extra of "" saveIt is false whatever the save flag says.
                boolean saveIt          = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current!=null) {
                    Resources resources = getResources();
                    if (resources!=null) {
                        // The builder reuses the current id and name, so the expanded playlist
                        // replaces the old one under the same id; folder and the three modes are
                        // copied before tracks are added.
                        expander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (expander!=null) {
                            String[] rawFiles        = resources.getStringArray(filesResId);
                            String[] rawTitles       = resources.getStringArray(titlesResId);
                            String[] rawDescriptions = resources.getStringArray(descriptionsResId);
                            String[] rawTypes        = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.folder       = current.folder;
                            builder.expandMode   = current.expandMode;
                            builder.shuffleMode  = current.shuffleMode;
                            builder.repeatMode   = current.repeatMode;
                            playlist = builder.
                                    addTracks(rawFiles, rawTitles, rawDescriptions, rawTypes).
                                    build();
                        }
                    }
                }
                // The builder can be cancelled from onStartCommand while build runs; that is
                // reported as CANCELLED_EXPANDING even if a playlist came back.
                if (expander!=null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return; // user cancelled
                }
                if (playlist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist, and currentPlaylist is
                    // swapped afterwards.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist!=null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(playlistIntent);
                    }
                    // Saving follows the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
                    // first and then SAVED or an error, while the status moves from EXPANDED
                    // through SAVING.
                    if (saveIt) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reports ERROR_SAVING when there is no current playlist or the
                // filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, so cancellation
        // acts directly on the volatile loader and expander; stopSelf then asks the service to
        // stop, and super still queues the cancel intent, which onHandleIntent ignores.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
