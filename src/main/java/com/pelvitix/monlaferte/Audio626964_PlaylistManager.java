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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * It reports results through local broadcasts and persists its status in SharedPreferences, so
 * readStatus works without a bound service.
 */
public class Audio626964_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand sets them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/** The Playlist currently being held in memory. */
	private static Playlist currentPlaylist;
	
	/**
	 * Factory method that creates Intents in order to load the playlist specified by
	 * the {@code filename} parameter. The playlist will be loaded regardless of its age.<p>
	 * The created Intents may be started directly by passing them to {@link Context#startService(Intent)}.
	 * @param context Context used to create the Intent.
	 * @param filename Name of the playlist file to load.
	 * @return Intent for loading a playlist.
	 */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent i = new Intent(ACTION_LOAD, null, context, Audio626964_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist skip the age check, so the file loads however old it
    	// is.
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
	}
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
    	PlaylistStatus badState = null;
    	playlistFile = new Playlist.PlaylistFile();
    	if (playlistFile != null) {
	    	try {
	    		// The time is taken before loading, so the age is measured from when the request
	    		// started, not from when the file was read.
	    		long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// A negative age means the file claims a future modification time, and it is
					// treated as stale. Example: max age 86,400,000 (24 h) and a file modified 25
					// h ago gives an age of 90,000,000, which is STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						badState = PlaylistStatus.STALE;
					}
				} else if (playlistFile.hasFailed()) {
					badState = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				badState = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				badState = PlaylistStatus.ERROR_LOADING;
			}
			if (badState != null) {
				setStatus(badState);
			}
    	}
    	return result;
	}
    
    /*
     * Broadcast action identifiers.
     */
    
    /**
     * Broadcast action identifier that indicates that the playlist requested to be loaded has been found and has been loaded successfully.
     * The following extra values are included in the Intent:<ul>
     * <li>
     * {@link #EXTRA_FILENAME} - name of the playlist file.
     * </li><li>
     * {@link #EXTRA_PLAYLIST_ID} - unique playlist identifier, as found in the playlist file.
     * </li></ul>
     * <p>
     * The loaded {@link Playlist} object can be retrieved by calling {@link #getCurrentPlaylist()}.
     */
    static String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Sent when the playlist could not be loaded or was not found. The following extra fields are included:<ul>
     * <li>
     * {@link #EXTRA_STATUS} - the status of the loading operation, e.g. {@link PlaylistStatus#NOT_FOUND NOT_FOUND},
     * {@link PlaylistStatus#STALE STALE} or {@link PlaylistStatus#ERROR_LOADING ERROR_LOADING}.
     * </li><li>
     * {@link #EXTRA_FILENAME} - name of the playlist file.
     * </li></ul>
     */
    static String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Sent when the playlist has been saved successfully.
     */
    static String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Sent when the playlist has been expanded successfully.
     */
    static String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Sent when an error has occurred or an operation was cancelled during loading, expanding or saving the playlist.
     * The following extra field is included:<ul>
     * <li>{@link #EXTRA_STATUS} - indicates what was going on when the error occurred.
     * </li></ul>
     * <code>status</code> will be one of {@link PlaylistStatus#ERROR_LOADING ERROR_LOADING},
     * {@link PlaylistStatus#CANCELLED_LOADING CANCELLED_LOADING},
     * {@link PlaylistStatus#ERROR_EXPANDING ERROR_EXPANDING},
     * {@link PlaylistStatus#CANCELLED_EXPANDING CANCELLED_EXPANDING} or
     * {@link PlaylistStatus#ERROR_SAVING ERROR_SAVING}.
     * <p>
     * The error might not be specific to any file or playlist, so extra fields describing the file or playlist may or may not be present.
     * </p>
     */
    static String PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/*
	 * Actions for the Intent given to the service's onStartCommand method.
	 */
    
    /** Action for loading a playlist. */
	static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** Action for expanding the currently loaded playlist. */
	static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** Action for cancelling a scheduled operation. */
	static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/** Action for saving the currently loaded playlist. */
	static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/*
	 * Extra values for the Intent given to the service's onStartCommand method.
	 */

	private static String EXTRA_FILES_RES_ID = "com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = "com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/*
	 * Extra values for Intents given in the Intent sent when a broadcast is sent out.
	 */

	/**
	 * Extra value in an Intent sent by a broadcast indicating the name of the playlist file.
	 * The actual value is a string with a valid filename.
	 */
	public static String EXTRA_FILENAME = "com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra value in an Intent sent by a broadcast indicating the unique identifier of the
	 * playlist. The actual value is a string.
	 */
	public static String EXTRA_PLAYLIST_ID = "com.pelvitix.monlaferte.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra value in an Intent sent by a broadcast indicating the current status or last known status of the playlist manager.
	 * The actual value is the name of one of the values in the {@link PlaylistStatus PlaylistStatus} enum.
	 */
	public static String EXTRA_STATUS = "com.pelvitix.monlaferte.PlaylistManager.extra.STATUS";
	
	/**
	 * Every action string is built from this prefix, so receivers must match against these fields
	 * rather than literal strings.
	 */
	public static String getActionPrefix() {
		return "com.pelvitix.monlaferte.Audio626964.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name is no longer a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences file name and the "STATUS" key must match putStatus.
		SharedPreferences pref = context.getSharedPreferences("com.pelvitix.monlaferte.Audio626964.PlaylistManager", MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return  s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return  s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	public Audio626964_PlaylistManager() {
		super("Audio626964_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, the storage object is left untouched so a save in progress is
		// not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 h default (86,400,000 ms) applies only when the extra is absent.
				// createLoadIntent always puts 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				// A missing or empty filename is reported through PLAYLIST_ERROR, not
				// PLAYLIST_NOT_LOADED.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAge);
				// A cancel that arrives during loading wins even if a playlist was read. In that
				// case currentPlaylist is not replaced and no PLAYLIST_LOADED is sent.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (pl != null) {
					if (pl != null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers calling
						// getCurrentPlaylist see the new playlist.
						Audio626964_PlaylistManager.currentPlaylist = pl;
						AudioService.onPlaylistLoaded(pl);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					Intent i = new Intent();
					i.setAction(PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status holds what loadPlaylist set, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					// Callers must supply all four resource IDs. A default of 0 makes
					// getStringArray throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saving is attempted and then ends in
					// ERROR_SAVING.
					boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					Playlist newPlaylist = null;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The builder is stored in the field before expanding so that
							// onStartCommand and onDestroy can cancel it mid-run.
							playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);
							if (playlistExpander != null) {
								String[] fileArr = res.getStringArray(filesResId);
								String[] titlesArr = res.getStringArray(titlesResId);
								String[] descArr = res.getStringArray(descriptionsResId);
								String[] typeArr = res.getStringArray(trackTypesResId);
								// The local copy keeps every step on one builder even if the
								// volatile field is replaced meanwhile.
								Playlist.PlaylistBuilder expander = playlistExpander;
								// The expanded playlist keeps the header fields of the current
								// one. Only the tracks come from the four arrays.
								expander.folder = current.folder;
								expander.expandMode = current.expandMode;
								expander.shuffleMode = current.shuffleMode;
								expander.repeatMode = current.repeatMode;
								newPlaylist = expander.addTracks(fileArr, titlesArr, descArr, typeArr).build();
							}
						}
					}
					// A cancel during expansion takes precedence over any playlist that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else {
						if (newPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the expanded playlist. currentPlaylist is
							// replaced just below.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction(PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								Audio626964_PlaylistManager.currentPlaylist = newPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							
							// Saving runs after the EXPANDED broadcast on the same thread, so
							// status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveFile) {
								this.savePlaylist(newPlaylist, filename);
							}
						}
						else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// With no current playlist, or no filename, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running. cancelled is never reset, so later LOAD or EXPAND intents handled by this instance
	 * report cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING without touching storage.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean fail = false;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// This replaces playlistFile, so later cancels and onDestroy act on the save rather
			// than an earlier load.
			playlistFile = new Playlist.PlaylistFile(pl);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					fail = true;
					e.printStackTrace();
				}
			}
		}
		else {
			fail = true;
		}
		if (fail) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * The in-memory copy feeds the broadcasts, and the persisted copy is what readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = this.getSharedPreferences("com.pelvitix.monlaferte.Audio626964.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it on this thread.
				editor.commit();
			}
		}
	}
}
