/*
 * Drives one MediaPlayer at a time for the current playlist, answering action intents in
 * onStartCommand and calls from bound screens. A play request for a playlist it does not hold
 * sends the request's load PendingIntent, listens for the manager's local broadcasts, then reads
 * the static fields the manager filled and starts once a list with the awaited id arrives. Every
 * state change goes through setState, which mirrors the state into the playlist, starts or drops
 * the foreground notification, runs the position ticks and broadcasts. A track plays from assets,
 * a downloaded cache file, or the network.
 */
package com.pelvitix.monlaferte;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist. The playlist managers hand it the playlists they load and expand on
 * their worker threads through the static hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state after an
	 * error.
	 */
	public enum PlayState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.pelvitix.monlaferte.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.pelvitix.monlaferte.audio.action.PAUSE";
	static final String ACTION_STOP = "com.pelvitix.monlaferte.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.pelvitix.monlaferte.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.pelvitix.monlaferte.audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = "com.pelvitix.monlaferte.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.pelvitix.monlaferte.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.pelvitix.monlaferte.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.pelvitix.monlaferte.extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = "com.pelvitix.monlaferte.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pelvitix.monlaferte.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.pelvitix.monlaferte.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.pelvitix.monlaferte.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.pelvitix.monlaferte.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.pelvitix.monlaferte.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.pelvitix.monlaferte.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.pelvitix.monlaferte.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.pelvitix.monlaferte.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.pelvitix.monlaferte.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_player";
	/** The cache file the screens keep their downloaded tracks in. */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * While playing, the position is broadcast this often.
	 */
	private static final int POSITION_INTERVAL_MS = 1000;

	/** The playlist a manager last loaded from its file, for the service to take up. */
	static volatile Playlist loadedPlaylist;
	/** The playlist a manager last expanded, for the service to take up. */
	static volatile Playlist expandedPlaylist;

	/**
	 * The hooks only store the list; the service reads it when the manager's broadcast arrives, so
	 * a hook must be called before the broadcast, and a later call replaces a list not yet read.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}

	/** The track a play request waiting for its playlist starts at (see setAutoResume). */
	public int startIndex;
	private boolean autoResume;
	private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
	/**
	 * Created on the thread that constructs the service, the main thread, so position ticks run
	 * there.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer; position, duration and seeking are refused
	 * without it.
	 */
	private boolean prepared;
	private boolean streaming;
	private PlayState state = PlayState.Stopped;
	private int playerType;
	private Playlist playlist;
	/** The id of the playlist played, or waited for. */
	private String playlistId;
	/** The title a play request waiting for its playlist gave. */
	private String pendingTitle;
	private AudioItem currentItem;
	private PendingIntent playlistLoadIntent;
	private BroadcastReceiver managerReceiver;

	/**
	 * Reschedules itself only while playing; setState removes pending runs before starting it, so
	 * at most one chain runs.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlayState.Playing) {
				broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from Android O; earlier versions post without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind intent without the extra keeps the type already held.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action, so it is ignored.
		if (intent == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// previous and next report whether the list moved; only then is the new current track
			// played.
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		handler.removeCallbacks(positionUpdater);
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Plays TRACK_INDEX (or the list's current track) of the playlist. A request naming another
	 * playlist (PLAYLIST_ID) has that list loaded through PLAYLIST_LOAD_INTENT and plays when its
	 * manager has loaded it. A paused track is resumed.
	 */
	private void play(Intent intent) {
		// -1 stands for no index; an invalid one falls back below.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A given id that differs from the held list's, or any id with no list held, takes the
		// waiting path; without an id the held list is played.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			releasePlayer();
			setState(PlayState.Stopped);
			playlistId = id;
			startIndex = index;
			autoResume = true;
			pendingTitle = intent.getStringExtra(EXTRA_TITLE);
			// The receiver is registered before the load intent is sent, so the manager's
			// broadcast cannot arrive unheard.
			listenToManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
			playlistLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			loadPlaylist();
			return;
		}
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// Example: with five tracks and index 7, the list's current track is played if valid,
			// else track 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// The requested track is already loaded: a paused one resumes, a preparing or playing one
		// is left alone.
		if (state != PlayState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			if (state == PlayState.Paused) {
				player.start();
				setState(PlayState.Playing);
			}
			return;
		}
		playTrack(index);
	}

	private void loadPlaylist() {
		if (playlistLoadIntent == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		try {
			// send starts the manager's load; a cancelled PendingIntent is reported as a missing
			// playlist, like a missing one above.
			playlistLoadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	/** Hears the playlist manager's broadcasts, sent after it called the static hooks. */
	private void listenToManager(String prefix) {
		if (prefix == null) {
			return;
		}
		// Only one manager receiver is kept; a new prefix replaces the old one.
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
		}
		final String loaded = prefix + "broadcast.PLAYLIST_LOADED";
		IntentFilter filter = new IntentFilter(loaded);
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		managerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action tells which static field holds the list this broadcast is about.
				if (loaded.equals(intent.getAction())) {
					takePlaylist(loadedPlaylist);
				} else {
					takePlaylist(expandedPlaylist);
				}
			}
		};
		broadcastManager.registerReceiver(managerReceiver, filter);
	}

	/** Takes up a loaded playlist with the id played or waited for, keeping the current track. */
	private void takePlaylist(Playlist loaded) {
		// Lists of another id, such as one another screen's manager loaded, are ignored.
		if (loaded == null || loaded.id == null || !loaded.id.equals(playlistId)) {
			return;
		}
		if (currentItem != null) {
			loaded.setCurrentIndex(loaded.indexOf(currentItem));
		}
		loaded.playState = state;
		playlist = loaded;
		// autoResume is used once: the first matching list plays startIndex, or track 0 when that
		// index is invalid; later lists only replace the held one.
		if (autoResume) {
			autoResume = false;
			playTrack(loaded.isValidIndex(startIndex) ? startIndex : 0);
		}
	}

	private void playTrack(int index) {
		// The old player is released first, so only one exists; the list's current index is set
		// before its item is read.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		streaming = false;
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				// The player gets the asset's offset and length, so the descriptor can be closed
				// right after.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// A non-asset track uses its downloaded file when the cache map is registered and
				// the item is pinned; otherwise the URI is played over the network.
				AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
				if (cache != null && cache.isFileCached(currentItem.uri)) {
					player.setDataSource(cache.getFilePath(currentItem.uri));
				} else {
					streaming = true;
					player.setDataSource(currentItem.uri);
				}
			}
			// prepareAsync returns at once; onPrepared or onError follows through the listeners
			// set above.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			failed(e.getMessage());
			return;
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		setState(PlayState.Preparing);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// prepared is set before setState so the first position tick can read the player.
		prepared = true;
		mp.start();
		setState(PlayState.Playing);
	}

	/** At the end of a track the list advances by its repeat and shuffle modes, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// next with TRACK_ENDED lets the list apply its repeat and shuffle modes; false ends
		// playback and the service.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		failed("MediaPlayer error " + what + "/" + extra);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/**
	 * Unlike stop, the service keeps running, so a later request can try again.
	 */
	private void failed(String detail) {
		releasePlayer();
		setState(PlayState.Stopped);
		broadcastError(getString(R.string.error_playing_track, getNowPlayingText(), detail));
	}

	private void pause() {
		// Only a playing track pauses; a request during Preparing is ignored.
		if (state == PlayState.Playing) {
			player.pause();
			setState(PlayState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayState.Stopped);
		// stopSelf ends the started service; bound clients keep it alive until they unbind.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even with no player, so prepared never outlives the player.
		prepared = false;
	}

	/** Broadcasts the new state; the notification and the position updates follow it. */
	private void setState(PlayState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playState = newState;
		}
		// Pending ticks are dropped on every change, so none continue after leaving Playing.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlayState.Playing) {
			// Each switch to Playing posts a fresh notification; Paused leaves the foreground but
			// keeps it, Stopped removes it.
			startForeground(R.id.audio_player_notification, buildNotification());
			positionUpdater.run();
		} else {
			stopForeground(newState == PlayState.Stopped);
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	/** Opens the playing screen (the playlist id is its class name). */
	private Notification buildNotification() {
		// playlist is non-null here, since Playing is only reached through playTrack.
		Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updating its extras
		// each time.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(R.string.app_name))
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build();
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		// Receivers must list CATEGORY_DEFAULT in their filters to match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist without playing it. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// playlistId follows the list handed in, so a load still awaited for another id is ignored
		// when it arrives.
		playlistId = playlist != null ? playlist.id : null;
	}

	/** Whether a play request waiting for its playlist plays when the playlist arrives. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlayState getPlayState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title (its location when untitled), or the no-track text. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			// While a requested list is awaited, the title the request gave is shown.
			return pendingTitle != null ? pendingTitle : getString(R.string.no_track);
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** In ms; -1 when no track is prepared. */
	public int getPosition() {
		// Also -1 while Preparing.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when no track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
		}
	}

	/** A track is prepared, so its position and duration are known. */
	public boolean hasTrack() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlayState.Playing;
	}

	public boolean isPaused() {
		return state == PlayState.Paused;
	}

	public boolean isStopped() {
		return state == PlayState.Stopped;
	}

	/** The track plays from the network, not from an asset or a downloaded file. */
	public boolean isStreaming() {
		// streaming describes the player last set up; with no player nothing is streaming.
		return player != null && streaming;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
