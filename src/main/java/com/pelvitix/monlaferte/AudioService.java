package com.pelvitix.monlaferte;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist. The playlist managers hand it the playlists they load and expand on
 * their worker threads through the static hooks.
 */
public class AudioService extends Service {

	public enum PlayState { Preparing, Playing, Paused, Stopped }

	/** The playlist a manager last loaded from its file, for the service to take up. */
	static volatile Playlist loadedPlaylist;
	/** A playlist a manager last expanded, as it was before: the service's copy of it is out of date. */
	static volatile Playlist expandedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
