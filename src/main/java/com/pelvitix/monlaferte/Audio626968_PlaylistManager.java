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
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread. So the fields a cancel touches are
 * volatile.
 */
public class Audio626968_PlaylistManager extends IntentService
{
	/**
	 * Loads, expands and saves playlists (Playlist objects) in the background.
	 * The outcome of each task is kept as a status in SharedPreferences and
	 * reported to the rest of the application with local broadcasts.
	 *
	 * 1. Loading a playlist file. Optionally specify a maximum file age. If the playlist
	 * was saved to a file longer ago than the maximum age, the status becomes STALE.
	 * If 0 is given, any age is permitted.
	 *
	 * 2. Expanding the current playlist with the files, titles, descriptions and track
	 * types read from string array resources. The expanded playlist becomes the current
	 * playlist and can optionally be saved afterwards.
	 *
	 * 3. Saving the current playlist to a file.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy, so a cancel reaches
	 * the builder of the expansion in progress.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistFile fileHandler;
	private volatile boolean cancelled;
	/**
	 * Static, so the current playlist outlives this service instance and callers can read it after
	 * the service stops.
	 */
	private static Playlist currentPlaylist;
	
	// Empty constructor
	public Audio626968_PlaylistManager() {
		super("Audio626968_PlaylistManager");
	}
	
	// Builds an intent that loads the given playlist file, whatever its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio626968_PlaylistManager.class);
		intent.putExtra(EXTRA_NAME_FILENAME, filename);
		// 0 disables the age check. A load intent without this extra gets DEFAULT_MAX_AGE_MILLIS
		// instead.
		intent.putExtra(EXTRA_NAME_MAX_AGE_MILLIS, 0L);
		return intent;
	}
	
	// Set the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Get the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// Cancel must be handled here: onHandleIntent would only see it after the running task
			// had finished.
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(fileHandler != null) {
					fileHandler.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish; only loads are marked cancelled.
		if(status != PlaylistStatus.SAVING && fileHandler != null) {
			if(fileHandler.isLoading() || fileHandler.isSaving()) {
				fileHandler.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
		return;
	}
	
	// Set the playlist status, and persist to SharedPreferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is persisted so readStatus and the is... helpers can see it from other
		// components.
		saveStatus(STATUS_VALUE, status);
	}
	
	// Read the current status from SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILENAME,
				Context.MODE_PRIVATE);
		// Without a stored value the result is UNKNOWN. The stored string must match an enum
		// constant name, otherwise valueOf throws, so renaming a constant breaks statuses saved
		// earlier.
		if(settings != null && settings.contains(STATUS_VALUE))
			result = PlaylistStatus.valueOf(settings.getString(STATUS_VALUE, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	// Helpers
	// Persist the latest playlist status to SharedPreferences
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit() is synchronous, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
		return;
	}
	
	/*
	 * Writes a broadcast to notify the recipient that a task failed or was
	 * cancelled, together with the current status.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status with the broadcast and need not read the preferences.
		intent.putExtra(EXTRA_NAME_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_NAME_FILENAME, filename);
		if(id != null)
			intent.putExtra(EXTRA_NAME_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
		return;
	}
	
	// Makes the loaded playlist the current one and notifies the recipient
	// that the playlist was loaded successfully.
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist see the new playlist. The
		// playlist must not be null.
		currentPlaylist = playlist;
		AudioService.onPlaylistLoaded(playlist);
		intent.putExtra(EXTRA_NAME_FILENAME, filename);
		intent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
		return;
	}
	
	// Writes a broadcast to notify the recipient that the playlist was saved successfully
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_NAME_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		return;
	}
	
	// Makes the expanded playlist the current one and notifies the recipient
	// that the playlist was expanded successfully.
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
		return;
	}
	
	/**
	 * Loads a playlist from the given filename and optional maximum age. If the maximum
	 * age is greater than 0 and the file is older than this age in milliseconds (or its
	 * timestamp lies in the future), the playlist is not loaded and the status is set
	 * to STALE.
	 * @return A playlist object, or null in the case of an error, or if the file
	 * is too old. All possible outcomes are represented by the status member variable.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		fileHandler = new Playlist.PlaylistFile();
		if(fileHandler == null) {
			return result;
		}
		try {
			// Taken before load, so the time spent opening the file does not add to its age.
			long currentTime = System.currentTimeMillis();
			fileHandler.load(this, filename);
			
			// Stop if reading was cancelled or failed
			if(fileHandler.isCancelled() || fileHandler.hasFailed()) {
				if(fileHandler.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			// Example: maxAgeMillis 86400000 and a file saved 25 hours ago give age 90000000,
			// which is STALE. A timestamp in the future gives a negative age, also STALE.
			long ageInMillis = currentTime - fileHandler.timestamp;
			if(maxAgeMillis > 0  && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			
			result = fileHandler.read(this);
			setStatus(PlaylistStatus.FRESH);
		} catch(FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Handles the supported playlist-related intent actions: load, expand and save.
	 * Each action updates the status and sends a broadcast with its outcome.
	 * Cancelling is handled in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			final String action = intent.getAction();
			Resources res = null;
			Playlist playlist = null;
			String filename = null, playlistId = null;
			int filenamesId = 0, titlesId = 0, descriptionsId = 0, trackTypesId = 0;
			long maxAgeMillis = 0;
			boolean saveAfterExpanding = false;
			if(ACTION_LOAD.equals(action)) {
				// Parse parameters and load the playlist
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_NAME_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
				// A null or empty filename fails without touching any file.
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even when a playlist was read.
					if(cancelled || (fileHandler != null && fileHandler.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// Notify the recipient so that it can perform cleanup
						// or any other required work
						Intent errorIntent = new Intent();
						errorIntent.setAction(ACTION_BROADCAST_NOTLOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_NAME_STATUS, status.name());
						errorIntent.putExtra(EXTRA_NAME_FILENAME, filename);
						broadcastManager.sendBroadcast(errorIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				// Parse parameters and expand the current playlist with the
				// string arrays named by the given resource IDs
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = getCurrentPlaylist();
				if(oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// Every ID must be given. 0 is not a valid resource ID, and getStringArray
					// throws Resources.NotFoundException for it.
					filenamesId = intent.getIntExtra(EXTRA_NAME_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_NAME_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_NAME_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_NAME_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_NAME_SAVE_AFTER_EXPANDING, false);
					}
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if(oldPlaylist != null) {
						res = getResources();
						if(res != null) {
							// The new builder replaces any earlier one, so a cancel targets this
							// expansion. It keeps the old id and title, and the lines below copy
							// the rest of the metadata.
							playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if(playlistBuilder != null) {
								String[] filenames = res.getStringArray(filenamesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] tracktypes = res.getStringArray(trackTypesId);
								playlistBuilder.folder = oldPlaylist.folder;
								playlistBuilder.expandMode = oldPlaylist.expandMode;
								playlistBuilder.shuffleMode = oldPlaylist.shuffleMode;
								playlistBuilder.repeatMode = oldPlaylist.repeatMode;
								playlist = playlistBuilder.addTracks(filenames, titles, descriptions, tracktypes).build();
							}
						}
					}
					// Cancellation wins even if a playlist was built.
					if(playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						// The save runs on the same worker thread, after the expanded broadcast.
						// The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// Parse parameters and save the current playlist
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
		return;
	}
	
	/**
	 * Writes the playlist to the file. A null playlist, or a null or empty filename, sets
	 * ERROR_SAVING and sends an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy sees it. While the status is SAVING, onDestroy leaves
			// it running.
			fileHandler = new Playlist.PlaylistFile(playlist);
			
			if(fileHandler == null) {
				return;
			}
			
			try {
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	
	/**
	 * Renaming this preference file loses the stored status.
	 */
	private static final String PREFERENCE_FILENAME = "com.pelvitix.monlaferte.Audio626968.PlaylistManager";
	// The key for the last known playlist task status
	private static final String STATUS_VALUE = "STATUS";
	// Maximum file age used when a load intent gives none (one day)
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	private static final String PACKAGE = "com.pelvitix.monlaferte.Audio626968.PlaylistManager";
	private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	private static final String ACTION_BROADCAST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_NOTLOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

	/**
	 * Receivers can match every action and broadcast by this prefix. Extras use EXTRA_PREFIX
	 * instead.
	 */
	public static String getActionPrefix() {
		return PACKAGE + '.';
	}

	/**
	 * Determines whether the last stored status says the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus currentStatus = readStatus(context);
		if(currentStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Determines whether the last stored status says the playlist is being loaded
	 * or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus currentStatus = readStatus(context);
		if(currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Determines whether the last stored status says the playlist is being saved
	 * or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus currentStatus = readStatus(context);
		if(currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	// Extras use a prefix without the "Audio626968" part
	private static final String EXTRA_PREFIX = "com.pelvitix.monlaferte.PlaylistManager";
	private static final String EXTRA_NAME_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
			EXTRA_NAME_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID",
			EXTRA_NAME_MAX_AGE_MILLIS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
			EXTRA_NAME_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
			EXTRA_NAME_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
			EXTRA_NAME_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
			EXTRA_NAME_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
			EXTRA_NAME_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
			EXTRA_NAME_STATUS = EXTRA_PREFIX + ".extra.STATUS";

}
