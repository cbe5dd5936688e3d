/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are handled in onStartCommand on the main thread, so they reach a job that is
 * already running. Each step records a PlaylistStatus both in mStatus and in private shared
 * preferences, which the static getStatus helpers read from any context. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. The static sLoadedPlaylist links
 * the requests: a load stores it, an expand reads it and replaces it with the expanded copy, and a
 * save writes it out, so expand and save need an earlier load or setLoadedPlaylist.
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
 * <p>
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio626965_PlaylistManager extends IntentService {
    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
	public Audio626965_PlaylistManager() {
		super("Audio626965_PlaylistManager");
	}

    /** Parameter identifying the file name to be loaded/saved. */
	private static final String EXTRA_FILENAME = "com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME";
    /** Parameter identification the maximum age of the playlist file to be loaded. */
	private static final String EXTRA_MAX_AGE = "com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Parameter identifying the status of the playlist manager. */
	private static final String EXTRA_STATUS = "com.pelvitix.monlaferte.PlaylistManager.extra.STATUS";
	/** Parameter identifying the playlist. */
	private static final String EXTRA_PLAYLIST_ID = "com.pelvitix.monlaferte.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Action names are matched against the incoming intent's action in onHandleIntent and
	 * onStartCommand; broadcast names are set on the outgoing local broadcasts.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static String getActionPrefix() {
		return "com.pelvitix.monlaferte.Audio626965.PlaylistManager.";
	}
	
	/**
	 * The service and the static getStatus helpers open this same preference file, so a status
	 * written by the worker can be read by other components through any context.
	 */
	static final String SHARED_PREFS_NAME = "com.pelvitix.monlaferte.Audio626965.PlaylistManager";
	static final String STATUS_PREF = "STATUS";

    private static final String EXTRA_EXPAND_TRACK_TITLES = "com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_EXPAND_TRACK_FILES = "com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_EXPAND_TRACK_DESCRIPTIONS = "com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_EXPAND_TRACK_TYPES = "com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_EXPAND_TRACK_SAVE = "com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Loaded playlist.
	 */
	private static Playlist sLoadedPlaylist;
	
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread and by broadcastError;
	 * volatile so each thread sees the latest value.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can mark the
	 * running load or save cancelled or cancel the builder.
	 */
	private volatile Playlist.PlaylistFile mPlaylistLoader;
	private volatile Playlist.PlaylistBuilder mPlaylistBuilder;
	/**
	 * Set by a cancel request in onStartCommand and checked by the load and expand branches;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean mCancelled;
	
	/**
	 * Creates an intent that makes this service load a playlist from disk, regardless of its age.
     * @see android.app.IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio626965_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
	
    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns null when the file is stale, missing or unreadable, or when load reports
        // cancelled or failed; a cancelled load leaves the status to the caller.
        Playlist result = null;
		// Assigned before load starts, so a cancel arriving during the load can flag this loader.
		mPlaylistLoader = new Playlist.PlaylistFile();
        if (mPlaylistLoader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from the start
				// of the request.
				final long now = System.currentTimeMillis();
				mPlaylistLoader.load(this, filename);
				if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
					final long lastUpdate = mPlaylistLoader.timestamp;
					final long age = now - lastUpdate;
					// Example: with maxAge 86400000 and timestamp one hour ago, age is 3600000
					// and the file is read; a timestamp in the future gives a negative age and
					// counts as stale.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// Only the fresh branch reads the playlist data; a stale file is left
						// unread and the method returns null.
						result = mPlaylistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (mPlaylistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
	}
	
    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
	private void savePlaylist(final Playlist savePlaylist, final String filename) {
		// A null playlist, null filename or empty filename skips straight to ERROR_SAVING and an
		// error broadcast. A successful save returns early, so it sends only the saved broadcast.
		if (savePlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			mPlaylistLoader = new Playlist.PlaylistFile(savePlaylist);
			if (mPlaylistLoader != null) {
				try {
					mPlaylistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the worker moves on and any
	 * reader using getStatus sees it.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
    	final SharedPreferences prefs = this.getSharedPreferences(Audio626965_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs!= null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	            editor.putString(key, status.name());
	            editor.commit();
        	}
        }

	}

	/**
	 * Every status change goes through here, so the in-memory field and the stored preference stay
	 * equal.
	 */
	private void setStatus(final PlaylistStatus status) {
		mStatus = status;
        saveStatus(STATUS_PREF, status);
	}

	/**
	 * Returns UNKNOWN when no status was ever written. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Audio626965_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs!= null && prefs.contains(STATUS_PREF)) {
    		final String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(statusName);
        }
        return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status ==  PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks use only the stored status, so they work from any context, whether or not the
	 * service is running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status ==  PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status ==  PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
    	super.onCreate();
    	// Get the LocalBroadcastManager instance to send broadcasts to Activities.
    	mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Includes mStatus by name, so callers set the failure status before calling; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but a save in progress with status SAVING is left to
		// finish.
		if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null && (mPlaylistLoader.isLoading() || mPlaylistLoader.isSaving())) {
			mPlaylistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (mPlaylistBuilder != null && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
			mPlaylistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on a single worker thread, one intent at a time in arrival
        // order, so a load queued before an expand finishes first.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            	// A null or empty filename skips loading and reports ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
            		final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
	            	// A cancel is detected from the service flag, the loader's state or the
	            	// builder's state. Any of them turns the outcome into CANCELLED_LOADING with
	            	// an error broadcast, even if a playlist was read.
	            	if (!mCancelled && (mPlaylistLoader == null || !mPlaylistLoader.isCancelled()) && (mPlaylistBuilder == null || !mPlaylistBuilder.isCancelled())) {
		                if (loadedPlaylist != null) {
		                	Playlist result = loadedPlaylist;
		            		if (result != null) {
		                		final Intent broadcastIntent = new Intent();
		                		broadcastIntent.setAction(BROADCAST_LOADED);
		                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                		// Stored before AudioService is notified and the broadcast is
		                		// sent, so a receiver calling getLoadedPlaylist gets this
		                		// playlist.
		                		sLoadedPlaylist = result;
		                		AudioService.onPlaylistLoaded(result);
		                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		                		mLocalBroadcastManager.sendBroadcast(broadcastIntent );
		            		}
			            } else {
	                		final Intent broadcastIntent = new Intent();
	                		broadcastIntent.setAction(BROADCAST_NOT_LOADED);
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
	                		// ERROR_LOADING.
	                		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
	                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                		mLocalBroadcastManager.sendBroadcast(broadcastIntent );
			            }
		            } else {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
					}
            	} else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local, so the expansion works on one playlist even if
            	// setLoadedPlaylist runs meanwhile.
            	final Playlist currentPlaylist = sLoadedPlaylist;
            	String playlistId = null;
            	if (currentPlaylist != null) {
            		playlistId  = currentPlaylist.id;
            		// Each extra is a string-array resource id, and a missing extra gives 0.
            		final int trackTitlesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TITLES, 0);
                	final int trackFilesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_FILES, 0);
                	final int trackDescriptionsResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_DESCRIPTIONS, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving also needs the save flag. A null filename passes the empty-string
                	// test, and savePlaylist then reports ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals(filename ) && intent.getBooleanExtra(EXTRA_EXPAND_TRACK_SAVE, false);
                	Playlist expandedPlaylist = null;
                	// A cancel that arrived before the expansion started ends here, with the
                	// playlist's id in the error broadcast.
                	if (mCancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, currentPlaylist.id);
    					return;
                	} else if (currentPlaylist != null) {
		            	final Resources res = getResources();
		        		if (res != null) {
		        			// The builder keeps the current playlist's id and name; the header
		        			// fields copied below come from the same playlist.
		        			mPlaylistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
		        			if (mPlaylistBuilder != null) {
		        				final String[] files = res.getStringArray(trackFilesResId);
		        				final String[] titles = res.getStringArray(trackTitlesResId);
		        				final String[] descriptions = res.getStringArray(trackDescriptionsResId);
		        				final String [] trackTypes = res.getStringArray(trackTypesResId);
		        				
		        				mPlaylistBuilder.folder = currentPlaylist.folder;
		        				mPlaylistBuilder.expandMode = currentPlaylist.expandMode;
		        				mPlaylistBuilder.shuffleMode = currentPlaylist.shuffleMode;
		        				mPlaylistBuilder.repeatMode = currentPlaylist.repeatMode;
		        				expandedPlaylist = mPlaylistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
		        			}
		        		}
                	}
                	
                	// A cancel during the build wins over any result, so a cancelled expansion is
                	// neither published nor saved.
                	if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
                	} else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
    	            	// AudioService receives the expanded playlist before sLoadedPlaylist is
    	            	// replaced.
    	            	AudioService.onPlaylistExpanded(expandedPlaylist);
				    	if (expandedPlaylist != null) {
			        		final Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(BROADCAST_EXPANDED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		sLoadedPlaylist = expandedPlaylist;
			        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        		mLocalBroadcastManager.sendBroadcast(broadcastIntent );
				    	}
                		// The save runs only after the expanded playlist has replaced
                		// sLoadedPlaylist and been broadcast; a failed save adds its own
                		// ERROR_SAVING broadcast.
                		if (saveAfterExpanding) {
			            	savePlaylist(expandedPlaylist, filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
                	}
                } else {
                	// No playlist has been loaded, so the error broadcast carries no playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves the last playlist stored by a load, an expansion or setLoadedPlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist savePlaylist = sLoadedPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(savePlaylist, filename);
            }
        }
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
        	// Runs on the main thread when the intent arrives, before it is queued, so it can stop
        	// a job the worker is already handling.
        	if (ACTION_CANCEL.equals(action)) {
            	mCancelled = true;
            	if (mPlaylistLoader != null) {
        			mPlaylistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        		}
            	if (mPlaylistBuilder != null) {
            		mPlaylistBuilder.cancel();
            	}
            	stopSelf();
        	}
        }
		// The superclass still queues the cancel intent, and onHandleIntent has no branch for that
		// action, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Gives other components direct access to the shared playlist that expand and save use.
     */
    static Playlist getLoadedPlaylist() {
    	return sLoadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
    	sLoadedPlaylist = playlist;
    }

}
