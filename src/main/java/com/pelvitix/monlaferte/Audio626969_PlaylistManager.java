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

/*
 * IntentService that loads, expands and saves playlists on its single worker
 * thread and reports the results through local broadcasts.
 */
public class Audio626969_PlaylistManager extends IntentService {
	/*
	 * Volatiles are generally used as a lower overhead, but more limited, form 
	 * of synchronization between threads than synchronized() blocks, that makes
	 * all reads and writes of affected variables atomic and consistent (w.r.t.
	 * visibility of these changes to other threads).
	 */
	
	//
	// SERVICE AND LOCAL BROADCAST ACTION CONSTANTS
	//
	private static final String ACTION_PREFIX      = "com.pelvitix.monlaferte.Audio626969.PlaylistManager.";
	private static final String ACTION_LOAD_LIST   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_LIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_LIST   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_OPERATION = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX        = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR         = BROADCAST_PREFIX + "ERROR";
	private static final String  BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String  BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// Extra keys
	static final String EXTRA_FILENAME              = "com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME";
	/**
	 * The value is compared with a difference of System.currentTimeMillis() readings in
	 * loadPlaylist, so it is taken as milliseconds.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS     = "com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID          = "com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID         = "com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIP_RES_ID        = "com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACKTYPE_RES_ID      = "com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_ERROR_STATUS      	= "com.pelvitix.monlaferte.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID           = "com.pelvitix.monlaferte.PlaylistManager.extra.PLAYLIST_ID";
	
	// Playlist file loader
	private volatile Playlist.PlaylistFile loader;
	
	// Playlist file builder
	private volatile Playlist.PlaylistBuilder builder;
	
	// Whether the current operation has been cancelled
	private volatile boolean cancelled;
	
	// Playlist file load status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist LocalBroadcastManager
	private LocalBroadcastManager broadcastManager;

	// Playlist structure currently loaded or saved by the Service
	private static Playlist currentPlaylist;
	
	public Audio626969_PlaylistManager() {
		super("Audio626969_PlaylistManager");
	}
	
	// Create the play list generation request 
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent (ACTION_LOAD_LIST,
		                                      null,
		                                      context,
		                                      Audio626969_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME     , filename);
		// A max age of 0 turns off the age check, so a load started from this intent never reports
		// STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS , 0L);
		
		return intent;
	}
	
	/**
	 * Loads the play list file "filename" and composes a playlist from its content.
	 * 
	 * @param filename Filename of the play list file to load
	 * @param maxAge - The maximum age of the playlist file (in milliseconds) after which
	 *                 this method will return "null"; not checked if it is not positive
	 * @return Playlist - the constructed playlist structure if the playlist file is
	 *                    loaded successfully; "null" is returned if the file cannot be
	 *                    found or read, the load was cancelled or failed, or the file
	 *                    is older than "maxAge"
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		// Allocate a new playlist file loader
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return null;
		}
		
		// Now load the playlist file specified by "filename" using the loader
		try {
			// The clock is read before the load starts, so the time spent reading the file does
			// not count toward the playlist's age.
			long nowLocal = System.currentTimeMillis();
			loader.load(this, filename);
			
			// A cancelled or failed load that throws nothing returns null. A failed one sets
			// ERROR_LOADING; a cancelled one leaves the status to onHandleIntent.
			if ( ! loader.isCancelled() && ! loader.hasFailed()) {
				long age = nowLocal - loader.timestamp;
				// A timestamp later than the current time also counts as stale. For example, with
				// maxAge 86,400,000 a file written 90,000,000 ms ago is rejected.
				if ( (maxAge > 0) &&
					 ( (age < 0) || (age > maxAge) ) ) {
					// Playlist file is older than allowed
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Loaded OK and not stale; compose the local play list for the user
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
			return playlist;
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
	}
		
	/**
	 * Reads the current play list status from shared preferences
	 * 
	 * @param contextWrapper Android context passed to getSharedPreferences()
	 * @return the playlist status enum
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preference file name is ACTION_PREFIX without its trailing dot. saveStatus must use
		// the same name, or the static is...() checks read a different file.
		SharedPreferences shPref = contextWrapper.getSharedPreferences(
				                              ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 
				                              Context.MODE_PRIVATE);
		if (shPref != null) {
			if (shPref.contains("STATUS")) {
				// Restore the loading status
				status = 
				  PlaylistStatus.valueOf(
						          shPref.getString("STATUS",
						        		           PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	// Prefix of the action and broadcast names
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Persists the "playlist" structure passed in to the "filename" in internal storage
	 * using the PlaylistFile logic.
	 * 
	 * @param playlist Playlist structure to save; "null" this results in an error 
	 *                 notification
	 * @param filename filename to use when saving
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null or empty filename is reported like a failed write: ERROR_SAVING plus an error
		// broadcast.
		if ( (playlist == null) ||
			 (filename == null) || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /*playlistId*/);
			return;
		}
		
		// Switch the save status
		setStatus(PlaylistStatus.SAVING);
		
		// Save "playlist" to disk
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			// Signal error and quit
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /*playlistId*/);
		}
	}
	
	/**
	 * Persists the "status" supplied in shared preferences
	 * 
	 * @param status to be made persistent
	 */
	private void setStatus(PlaylistStatus status) {
		
		// The field feeds broadcastError, the NOT_LOADED broadcast and onDestroy. The stored copy
		// is what the static status checks read from other components.
		this.status = status;
		
		// Save loading status in shared preferences
		saveStatus("STATUS", status);
	}
	
	/*
	 * A local broadcast to announce the completion of a playlist save
	 * by the Service. 
	 */
	private void broadcastPlaylistSaved(String filename) {
		
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(BROADCAST_PLAYLIST_SAVED);
		
		broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMsg.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastMsg);
	}
	
	/*
	 * Saves the "status" supplied
	 */
	private void saveStatus(String id, PlaylistStatus status) {
		
		SharedPreferences shPref = getSharedPreferences(
				                              ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				                              Context.MODE_PRIVATE);
		if (shPref == null) {
			// Exit
			return;
		}
		
		SharedPreferences.Editor spEditor = shPref.edit();
		if (spEditor != null) {
			spEditor.putString(id, status.name());
			// commit() writes synchronously on this worker thread, so the stored status is in
			// place before any broadcast that follows it.
			spEditor.commit();
		}
	}
	
	/*
	 * Broadcasts an error notification carrying the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(BROADCAST_ERROR);
		
		broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status set just before this call, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcastMsg.putExtra(EXTRA_ERROR_STATUS, status.name());
		
		if (filename != null) {
			broadcastMsg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastMsg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastMsg);
	}
	
	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns "true" if the stored status denotes that the playlist manager is
	 * loading or expanding its current playlist
	 * 
	 * @param contextWrapper Android context used to read the stored status
	 * @return "true" if the stored status denotes that the playlist manager is
	 *         loading or expanding its current playlist 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ( (status == PlaylistStatus.LOADING) ||
			     (status == PlaylistStatus.EXPANDING) );
	}
	
	/**
	 * Returns "true" if the stored status denotes that the playlist manager is
	 * saving the current playlist or it is being expanded
	 * 
	 * @param contextWrapper Android context used to read the stored status
	 * @return "true" if the stored status denotes that the playlist manager is
	 *         saving the current playlist or it is being expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ( (status == PlaylistStatus.SAVING) ||
			     (status == PlaylistStatus.EXPANDING) );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcast manager used to report results
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * Ends any remaining asynchronous activity
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a save under way is not
		// interrupted.
		if ( (status != PlaylistStatus.SAVING) &&
		     (loader != null) &&
     		 (loader.isLoading() || loader.isSaving()) ) {
		
			// Cancel the currently running playlist file load request
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if ( (builder != null) &&
			 (builder.isRunning() || builder.isPending()) ) {
			// Cancel the currently running playlist builder
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD_LIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

	            // Retrieve extras and execute the requested load operation
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				
				if ( (filename != null) && ! "".equals(filename) ) {
					
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// cancelled is never cleared in this class. Once it is set, every later load
					// in the same service instance reports CANCELLED_LOADING.
					if ( cancelled || 
	 					(((loader != null) && loader.isCancelled())) ||
						(((builder != null) && builder.isCancelled())) ) {
						// The load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null /*playlistId*/);

						return;
						
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast PLAYLIST_LOADED to the activity
							Intent broadcastMsg = new Intent();
							broadcastMsg.setAction(BROADCAST_PLAYLIST_LOADED);
							
							broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is static, so it outlives this service instance and
							// is what getCurrentPlaylist and later EXPAND or SAVE requests use.
							currentPlaylist = playlist;
							// Notify the audio service of the loaded playlist
							AudioService.onPlaylistLoaded(playlist);
							broadcastMsg.putExtra(EXTRA_FILENAME, filename);
							broadcastMsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastMsg);
						}
						return;
						
					} else {
					
						/*
						 *  Broadcast PLAYLIST_NOT_LOADED to the activity
						 */
						Intent broadcastMsg = new Intent();
						broadcastMsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						
						broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastMsg.putExtra(EXTRA_ERROR_STATUS, status.name());
						broadcastMsg.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastMsg);
						
						return;
					}
				}
				
				// Notify failure to GUI activity
				setStatus(PlaylistStatus.ERROR_LOADING);
				// Reached only when the filename extra is null or empty.
				broadcastError(filename, null /*playlistId*/);

				return;
				
			} else if (ACTION_EXPAND_LIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				/*
				 * Expand the current playlist using the string-array resources
				 * whose ids are passed as extras.
				 */
				Playlist playlist = null;
				// The static playlist is read once, so a concurrent setCurrentPlaylist does not
				// change the input halfway through.
				Playlist inputPlaylist = currentPlaylist;
				String savePlaylistFilename = null;
				
				// Resource ids passed as extras
	            int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				if (inputPlaylist != null) {
		            final String playlistId = inputPlaylist.id;
		            
					filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIP_RES_ID, 0);
					trackTypesResId   = intent.getIntExtra(EXTRA_TRACKTYPE_RES_ID, 0);
		            // An empty filename disables saving. A missing filename still honours the
		            // flag, and savePlaylist then reports ERROR_SAVING for the null name.
		            boolean saveAfterExpanding = 
		                     "".equals(savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME)) ? 
		                               false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            
		            if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /*filename*/, inputPlaylist.id);
						playlist = null;
						return;
						
					} else if (inputPlaylist != null) {
	
						final Resources resources = this.getResources();
						if (resources != null) {
							// Formally construct a playlist given the extracted play list items
							playlist = null;
		
							builder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
							if (builder != null) {
								// A missing extra leaves an id of 0, which getStringArray rejects
								// with Resources.NotFoundException. Nothing here catches it.
								String items[]             = resources.getStringArray(filesResId);
								String titles[]            = resources.getStringArray(titlesResId);
								String descriptions[]      = resources.getStringArray(descriptionsResId);
								String trackTypes[]        = resources.getStringArray(trackTypesResId);
								
								// Copy the remaining playlist fields
								builder.folder = inputPlaylist.folder;
								builder.expandMode = inputPlaylist.expandMode;
								builder.shuffleMode = inputPlaylist.shuffleMode;
								builder.repeatMode = inputPlaylist.repeatMode;
			
								playlist = builder
										       .addTracks(items, titles, descriptions, trackTypes)
							                   .build();
							}
						}
					}
					
					// Builder cancellation is checked before success, so a cancelled builder
					// reports CANCELLED_EXPANDING even if it returned a playlist.
					if ( (builder != null) && builder.isCancelled() ) {
						// The expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /*filename*/, playlistId);
						return;
					}
					if (playlist != null) {
						// Success
						setStatus(PlaylistStatus.EXPANDED);
	
						// Notify the audio service of the expanded playlist
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							// Broadcast PLAYLIST_EXPANDED to the activity
							Intent broadcastMsg = new Intent();
							broadcastMsg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							
							broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastMsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastMsg);
						}
						
						// The save runs after the EXPANDED broadcast, so the stored status then
						// moves to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save "playlist" and finish
				            savePlaylist(playlist, savePlaylistFilename);
						}
					} else {
						// Expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /*filename*/, playlistId);
					}
					
				} else {
					// Error notification: the current play list was not set
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /*filename*/, null /*playlistId*/);
				}
				return;
			} else if (ACTION_SAVE_LIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist to internal storage
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			// A cancel intent reaches this point only after onStartCommand has already acted on
			// it, so nothing is left to do.
			if (ACTION_CANCEL_OPERATION.equals(action)) {
				// Cancellation is handled in onStartCommand()
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued. Cancelling here takes
			// effect while the worker is still busy, instead of waiting behind the running job.
			if (ACTION_CANCEL_OPERATION.equals(action)) {
				// Cancel the currently running playlist file load request
				cancelled = true;
				if (loader != null) {
		   		    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
		   		}
				// stopSelf() leads to onDestroy, which also cancels any running builder.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
