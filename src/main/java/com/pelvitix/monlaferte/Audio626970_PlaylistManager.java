/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a full playlist from the current one plus string-array resources, and SAVE writes a playlist to
 * a file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static readStatus helpers can report progress from any context. Results go out as local
 * broadcasts, and a loaded or expanded playlist becomes the static currentPlaylist. CANCEL is
 * handled in onStartCommand on the calling thread, which flags the running loader and builder
 * before the queued intents reach onHandleIntent.
 */
package com.pelvitix.monlaferte;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvitix.monlaferte.Playlist.PlaylistBuilder;
import com.pelvitix.monlaferte.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626970_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and read by the static getters, so a playlist loaded or expanded by
	 * one run outlives that service instance.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read or write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile loader = null;
	private volatile PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;

	public Audio626970_PlaylistManager() {
		super("Audio626970_PlaylistManager");
	}

	static Intent createLoadIntent (Context context, String filename)
	{
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio626970_PlaylistManager.class);
		i.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
		// this intent reads the file however old it is.
		i.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	private Playlist loadPlaylist (String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new PlaylistFile();
		if (null != loader)
		{
			try
			{
				final long timeNow;

				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				timeNow = System.currentTimeMillis();
				loader.load (this, filename);
				// On failure the status becomes ERROR_LOADING, on cancel it stays LOADING for
				// onHandleIntent, and null is returned.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// cancelled or error
					if (loader.hasFailed())
						setStatus (PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long ageMillisecs;

					ageMillisecs = timeNow - loader.timestamp;

					// Example: with maxAgeMillis 86,400,000 and a loader.timestamp 90,000,000 ms
					// before timeNow, the age exceeds the limit, the status becomes STALE and
					// nothing is read. A negative age, from a timestamp later than timeNow, also
					// counts as stale.
					if ((maxAgeMillis > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillis)))
					{
						setStatus (PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read (this);
						setStatus (PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix() {
		return "com.pelvitix.monlaferte.Audio626970.PlaylistManager.";
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still loading is marked cancelled so the load can stop early; while the status
		// is SAVING the loader is left alone, so a save in progress is not cut short.
		if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = PlaylistFile.LoadState.CANCELLED;
		}

		if ((null != expander) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals (action))
			{
				// LOADING is stored before any work, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME");
				// An intent without this extra gets 24 * 60 * 60 * 1000 = 86,400,000 ms, one day,
				// as its maximum age.
				final long maxAgeMillisecs = intent.getLongExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if ((null == filename) || ("".equals (filename)))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist (filename, maxAgeMillisecs);
					// The cancel flags are checked after loading because onStartCommand can set
					// them on the main thread while loadPlaylist runs.
					if (!cancelled && ((null == loader) || !loader.isCancelled()) && ((null == expander) || !expander.isCancelled()))
					{
						if (null != playlist)
							broadcastPlaylistLoaded (filename, playlist);
						else
						{
							final Intent i = new Intent();
							i.setAction (getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory (Intent.CATEGORY_DEFAULT);
							// STATUS says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.STATUS", status.name());
							i.putExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast (i);
						}
					}
					else
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);

				// Expansion starts from whatever playlist is current, set by an earlier LOAD,
				// EXPAND or setCurrentPlaylist.
				final Playlist playlistBasic = currentPlaylist;
				final Playlist playlistExpanded;

				if (null != playlistBasic)
				{
					final String id = playlistBasic.id;

					final int filesResId = intent.getIntExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than the empty string; a null
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save =
							!"".equals (saveFilename)
							&& intent.getBooleanExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL that arrived before this point ends the work before any resources
					// are read.
					if (cancelled)
					{
						playlistExpanded = null;
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistBasic.id);
						return;
					}
					else if (null == playlistBasic)
						playlistExpanded = null;
					else
					{
						final Resources resources = getResources();
						if (null == resources)
							playlistExpanded = null;
						else
						{
							expander = new PlaylistBuilder (playlistBasic.id, playlistBasic.name);
							if (null == expander)
								playlistExpanded = null;
							else
							{
								final String[] filenames = resources.getStringArray (filesResId);
								final String[] titles = resources.getStringArray (titlesResId);
								final String[] descriptions = resources.getStringArray (descsResId);
								final String[] trackTypes = resources.getStringArray (trackTypesResId);

								// The builder takes folder and the expand, shuffle and repeat
								// modes from the basic playlist, so only the tracks come from the
								// resource arrays.
								expander.folder = playlistBasic.folder;
								expander.expandMode = playlistBasic.expandMode;
								expander.shuffleMode = playlistBasic.shuffleMode;
								expander.repeatMode = playlistBasic.repeatMode;

								playlistExpanded =
										expander.addTracks (filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build because a CANCEL on the main thread can cancel the
					// builder while addTracks or build runs; a cancelled build is reported as
					// cancelled even if it returned a playlist.
					if ((null != expander) && expander.isCancelled())
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, id);
					}
					else if (null != playlistExpanded)
					{
						setStatus (PlaylistStatus.EXPANDED);
						// This call gets the expanded playlist. currentPlaylist only switches to it
						// in the broadcast call that follows.
						AudioService.onPlaylistExpanded(playlistExpanded);
						broadcastPlaylistExpanded (playlistExpanded);
						// Saving runs after the broadcast, so listeners hear of the expanded
						// playlist before the file is written.
						if (save)
							savePlaylist (playlistExpanded, saveFilename);
					}
					else
					{
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, id);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error carries
					// neither filename nor playlist id.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals (action))
			{
				setStatus (PlaylistStatus.SAVING);
				// SAVE writes the current playlist; when none is set, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME");
				savePlaylist (playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();

			// CANCEL is acted on here, before the intent is queued, because onHandleIntent handles
			// one intent at a time and would only see it after the running work ends.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;

				if (null != loader)
				{
					loader.state = PlaylistFile.LoadState.CANCELLED;
				}

				if (null != expander)
				{
					expander.cancel();
				}

				// stopSelf asks the service to stop; onDestroy then repeats the cancel checks on
				// loader and expander.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand (intent, flags, startId);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding (ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus (context);
	}

	static PlaylistStatus readStatus (ContextWrapper context)
	{
		// The preferences file is named after the action prefix without its trailing dot, the same
		// name saveStatus writes to.
		final SharedPreferences prefs = context.getSharedPreferences (getActionPrefix().substring (0, getActionPrefix().length() -1), Context.MODE_PRIVATE);
		// If no status has ever been saved, UNKNOWN is returned.
		if ((null == prefs) || !prefs.contains ("STATUS"))
			return PlaylistStatus.UNKNOWN;
		else
		{
			final String statusName = prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf (statusName);
		}
	}

	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		final PlaylistStatus status = readStatus (context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		final PlaylistStatus status = readStatus (context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void saveStatus (String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences (getActionPrefix().substring (0, getActionPrefix().length() -1), Context.MODE_PRIVATE);
		if (null != prefs)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString (key, status.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step begins.
				editor.commit();
			}
		}
	}

	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		saveStatus ("STATUS", status);
	}
	
	private void broadcastError (String filename, String playlistId)
	{
		final Intent i = new Intent();
		i.setAction (getActionPrefix() + "broadcast.ERROR");
		i.addCategory (Intent.CATEGORY_DEFAULT);
		// STATUS carries the field's current value, so each caller sets the failing status before
		// calling this.
		i.putExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.STATUS", this.status.name());
		if (null != filename)
			i.putExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistId)
			i.putExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded (Playlist playlist)
	{
		if (null != playlist)
		{
			final Intent i = new Intent();
			i.setAction (getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			i.addCategory (Intent.CATEGORY_DEFAULT);
			// currentPlaylist is switched before the broadcast, so receivers that call
			// getCurrentPlaylist see the new playlist.
			Audio626970_PlaylistManager.currentPlaylist = playlist;
			i.putExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistLoaded (String filename, Playlist playlist)
	{
		if (null != playlist)
		{
			final Intent i = new Intent();
			i.setAction (getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			i.addCategory (Intent.CATEGORY_DEFAULT);
			// Set first, so this playlist is already current when AudioService.onPlaylistLoaded
			// runs and when receivers get the broadcast.
			Audio626970_PlaylistManager.currentPlaylist = playlist;
			AudioService.onPlaylistLoaded(playlist);
			i.putExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", filename);
			i.putExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved (String filename)
	{
		final Intent i = new Intent();
		i.setAction (getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory (Intent.CATEGORY_DEFAULT);
		i.putExtra ("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast (i);
	}

	private void savePlaylist (Playlist playlist, String filename)
	{
		// A missing playlist or a null or empty filename is reported as ERROR_SAVING without
		// touching loader.
		if ((null == playlist) || (null == filename) || ("".equals (filename)))
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
			return;
		}

		// Set here as well because EXPAND also calls this, when the status is EXPANDED.
		setStatus (PlaylistStatus.SAVING);

		// loader now points at the saver, so a CANCEL or onDestroy during the save acts on it,
		// though onDestroy skips it while the status is SAVING.
		loader = new PlaylistFile (playlist);
		if (null == loader)
			return;

		try
		{
			loader.save (this, filename);
			setStatus (PlaylistStatus.SAVED);
			broadcastPlaylistSaved (filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}

}
