/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a bottom bar of play, pause, previous, next, shuffle and repeat controls, a
 * seek bar and time labels. The playlist is either built at once from resource arrays or loaded
 * and expanded by a playlist manager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new list, synced with the service and pushed to the
 * adapter. Playback state reaches the screen through AudioServiceReceiver broadcasts and a
 * one-second progressUpdater loop, both gated on the service holding a list with this activity's
 * playlist id. Bindings and receivers are made in onStart and released in onStop. A per-track
 * context menu offers a track-info lookup run by async tasks behind dialogs 2 and 3, setting the
 * track as a ringtone, notification or alarm sound after a two-step permission flow, sharing, and
 * cache download, play and delete actions.
 */
package com.pelvitix.monlaferte;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio626969
 * The audio player activity.
 */
public class Audio626969 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	private static boolean featureEnabled = true;
	/**
	 * Static, so one resolver is shared by every instance; isParentReachable asks it about the
	 * "material" theme.
	 */
	private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();
	/**
	 * Primary color from onToolbarSwatchReady, painted on the music controls bar; it keeps its
	 * default until a color other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; it survives
	 * recreation under "StatusText", and several paths compare it with the no_track string to
	 * decide whether the title may be overwritten or blanked.
	 */
	private String statusText;
	/**
	 * Set from the binder in playbackConnection.onServiceConnected and cleared in onDestroy;
	 * onServiceDisconnected and onStop leave it set, so each use checks it for null rather than
	 * relying on serviceBound.
	 */
	private AudioService audioService;
	/**
	 * The receivers are created and registered in onStart only while null, then unregistered and
	 * nulled in onStop, so each start registers each one once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the return value of bindService for the cache service; onStop unbinds only when it is
	 * true.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service, null until cacheConnection connects; while null, the download and
	 * delete actions fall back to start intents.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Reconciles cache records after the cache service connects; onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the content of dialog 2; the lookup callbacks write them, they are
	 * saved across recreation, and a null or empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3), cleared when a lookup finishes,
	 * fails or is cancelled, and saved under "GettingTrackInfo" so onCreate can tell a lookup was
	 * under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata lookup; onDestroy and cancelling the progress dialog cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Value a live-stream uri is compared against to skip asking again; volatile, so a write made
	 * on another thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays must be expanded by the playlist manager; then the list
	 * is loaded, expanded and saved through that service, and onRestart and onStop act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are present; refreshAdapter
	 * or onServiceConnected clears it when acting on it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item while the menu keeps it, else null; startRefreshing and stopRefreshing
	 * expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
	 * start it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be on screen; onPrepareDialog fills the dialog only then,
	 * and onCreate loads the playlist without the age limit while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * List shown by the adapter; onServiceConnected may swap it for the service's own instance
	 * when both have the same id, so edits made here then reach the service directly.
	 */
	private Playlist playlist;
	private PendingTask pendingCacheRequests;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * String resource of the app name, resolved once in onCreate; share actions fall back to it
	 * when there is no track text.
	 */
	int appNameResId = -1;
	/**
	 * Pending sound request (1 ringtone, 2 notification, 3 alarm) and its track, held across the
	 * permission dialogs and the system settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * Tints for the control bar; these initial values last until applyThemeColors sets them, and
	 * inactiveColor is always derived from normalColor there.
	 */
	private int normalColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Gates for the context menu entries and for the actions they trigger.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Whether the share item is shown as an always-visible action or removed from the options
	 * menu.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility flipped by each timeBlinker tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Rotation of the default display, read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track to start, from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
	 * goes back to -1 once refreshAdapter or onServiceConnected has considered it.
	 */
	private int autoPlayTrackIndex = -1;

	//******************************************************************************
	// PRIVATE STUFF
	//******************************************************************************

	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds the share text for one item: the title, then its non-empty artist, album and year
		// in parentheses, then the uri when hasUrl reports one. For title "Song", empty artist,
		// album "LP", year "1999" and no url, the inner text is "Song (LP, 1999)". The result is
		// always wrapped in the listening_to string.
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String detailOne = audioItem.artist;
				String detailTwo = audioItem.album;
				String detailThree = audioItem.year;
				boolean hasOne = (detailOne != null && detailOne.length() > 0);
				boolean hasTwo = (detailTwo != null && detailTwo.length() > 0);
				boolean hasThree = (detailThree != null && detailThree.length() > 0);
				// Parentheses are added only when at least one detail exists, and commas only
				// separate details that are present.
				if (hasOne || hasTwo || hasThree) {
					title += " (";
					if (hasOne) {
						title += detailOne;
						if (hasTwo) {
							title += ", " + detailTwo;
						}
						if (hasThree) {
							title += ", " + detailThree;
						}
					} else if (hasTwo) {
						title += detailTwo;
						if (hasThree) {
							title += ", " + detailThree;
						}
					} else if (hasThree) {
						title += detailThree;
					}
					title += ")";
				}
				if (audioItem.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				nowPlaying = title;
			} else {
				// Without a title the uri alone is used; a null or empty uri leaves the inner text
				// empty.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the playlist manager service to load the saved JSON playlist, passing the maximum
		// age through unchanged; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast to PlaylistManagerReceiver. onCreate passes 0 or 86400000 ms (24 hours), and
		// onRestart passes 24 hours.
		Intent intent = new Intent("com.pelvitix.monlaferte.Audio626969.PlaylistManager.action.LOAD", null, this, Audio626969_PlaylistManager.class);
		intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626969_playlist.json");
		intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Save Playlist to file.
	 */
	private void savePlaylist() {
		// The intent carries only the file name, so the list itself is handed over through the
		// static setCurrentPlaylist before the service is started.
		Intent intent = new Intent("com.pelvitix.monlaferte.Audio626969.PlaylistManager.action.SAVE", null, this, Audio626969_PlaylistManager.class);
		intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626969_playlist.json");
		Audio626969_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private String getSoundTypeLabel(int ringtoneType) {
		// Maps the three RingtoneManager types used here to label strings; any other type throws
		// IllegalArgumentException, so callers pass only those three.
		int labelRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(labelRes);
	}

	private void setAsSound(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, index valid with an
		// item, item not a live stream, and, for ringtones only, a phone service. Each failure
		// shows its own toast; when all pass, SetRingtoneService receives the item, the playlist
		// folder and the type.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (!audioItem.source.isLiveStream()) {
						// Notification and alarm sounds skip the phone check; only ringtones need
						// hasPhoneService.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio626969.this, SetRingtoneService.class);
							intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Audio626969.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio626969.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio626969.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio626969.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio626969.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set up track playback
	 */
	private void playTrack(int trackIndex) {
		// The playlist's current index moves first, so it changes even when the adapter has no
		// item there or the service is not connected, in which case nothing else happens.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
		// The service gets this playlist and a play intent naming the track; startIndex is reset
		// to 0 and auto-resume turned off before it is sent.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio626969.this, audioService.getClass());
			intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes setTrackTitle look it up again and makes
			// refreshPlaybackUi rewrite the now-playing text.
			titleView = null;
			// When the binding is gone, binding again with the play intent marks serviceStarting
			// and leaves the UI refresh to onServiceConnected; otherwise the UI is refreshed now.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void expandPlaylist() {
		// Expands the track resource arrays into a full playlist in the manager service. A fresh
		// empty list with the name, id, expand mode and effective modes is handed over through the
		// static setter before the intent is sent; its id is the class name, as in onCreate, so
		// hasSameId matches both lists. The manager is asked to save after expanding, and
		// PlaylistManagerReceiver installs the result on PLAYLIST_EXPANDED and stops the refresh
		// animation started here.
		Intent intent = new Intent("com.pelvitix.monlaferte.Audio626969.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626969_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio626969/playlist_5";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.id = getClass().getName();
		Audio626969_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626969_track_files);
		intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626969_track_titles);
		intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626969_track_descriptions);
		intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626969_track_types);
		intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626969_playlist.json");
		intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	private void refreshAdapter() {
		// Does nothing without the recycler view. The first call creates the adapter with this
		// activity as both item-click and context-menu listener; later calls only swap its
		// playlist. The saved scroll position is then reapplied.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626969));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Auto-play is decided only when both the playlist and the service are present; otherwise
		// both requests stay pending for onServiceConnected. A track starts only if the service is
		// stopped, or is paused on a different playlist. A paused session on this same
		// list is left alone.
		if (playlist != null && audioService != null) {
			// An explicit track index takes precedence over autoPlayPending.
			if (autoPlayTrackIndex >= 0) {
				boolean sameAsService = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(autoPlayTrackIndex);
				}
				// The index is dropped even when no track was started, so a service paused on this
				// same list is not restarted later by onServiceConnected either.
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean sameAsService = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(0);
				}
			} else {
				// With no request pending, return before the flag reset below.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * @return the SharedPreferences holding the playlist and repeat modes
	 */
	private SharedPreferences getPrefs() {
		// A fixed preference file holds the shuffle and repeat modes, separate from the
		// per-activity getPreferences file that holds the list position.
		return getSharedPreferences("com.pelvitix.monlaferte.AudioActivity", MODE_PRIVATE);
	}

	private void restoreListPosition() {
		// Scrolls to the index stored by saveListPosition; with nothing stored the list goes to
		// position 0.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first completely visible row, or 0 when no row is fully visible, so
			// restoreListPosition gets a usable index. The play state name and current track index
			// go into the same file when a playlist exists; commit writes synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// Compares playlist ids only, not play state: it is true whenever the service holds a list
		// with this one's id, paused or stopped included. The playback controls and the service
		// broadcasts are gated on it.
		return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
	}

	/**
	 * Check if the app has permission to write to device settings
	 *
	 * @return true if android version is prior to Marshmallow or app can write
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions grant write access at
		// install, so true is returned.
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? Settings.System.canWrite(Audio626969.this) : true);
	}

	/**
	 * Check if the device has a phone service
	 *
	 * @return true if the phone type is unknown or the device has a phone service
	 */
	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isNewBadHtml(String url) {
		// False for a null uri; true only when the uri differs from lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		// An absent preference gives SEQUENTIAL; a stored string that is not a ShuffleMode name
		// makes valueOf throw IllegalArgumentException. Null comes back only when getPrefs returns
		// null.
		SharedPreferences prefs = getPrefs();
		return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		// The playlist, service and SEQUENTIAL fallbacks apply only when getSavedShuffleMode
		// returned null; otherwise the stored preference, defaulting to SEQUENTIAL, decides.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// Same pattern as the shuffle mode, under the "REPEAT_MODE" key with OFF as the default.
		SharedPreferences prefs = getPrefs();
		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	private Playlist.RepeatMode getEffectiveRepeatMode() {
		// Falls back to the playlist, then the service, then OFF only when the saved mode is null.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing happens. When the service has no list, it simply
		// receives the new one below.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.beginUpdate();
				// When the service's list equals this activity's playlist field, the index search
				// is skipped and only the play state is copied.
				if (!serviceList.isEqualTo(playlist)) {
					// A service holding a playlist with another id is left untouched: the method
					// returns before setPlaylist.
					if (!serviceList.hasSameId(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the item the service
					// reports as current; otherwise that item is searched for in the new list by
					// identity, then by uri. If the current item was at 3 in the old list and sits
					// at 5 in the new one, index becomes 5.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index
					// alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The play state is copied so the new list and the service agree on whether
				// playback is running.
				newPlaylist.playState = audioService.getPlayState();
			}
			// startIndex is reset to 0 here, as at every other place this activity hands a list to
			// the service.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	//******************************************************************************
	// HOOKS
	//******************************************************************************

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title and type below are the values reported for analytics.
		return getString(R.string.Audio626969_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reachability of the parent is decided by the shared resolver for the "material" theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means no primary color was found, so the bar background changes only for a real color.
	 * The accent color is passed on either way, and -1 there makes applyThemeColors resolve one
	 * from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorAccent);
	}

	@Override
	protected void onUserLeaveHint() {    // called when the activity is headed to the background as a result of user interaction...
	}

	/**
	 * The blinker may have left the time label INVISIBLE mid-blink, so it is forced visible after
	 * stopping; nothing happens before the label has been looked up.
	 */
	private void stopBlinking() {
		if (timeBlinker != null) {
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	//******************************************************************************
	// EVENT HANDLERS
	//******************************************************************************

	@Override
	public void onBackPressed() {
		// Currently we just pass through to super
		// (which makes it functionally equivalent to the default implementation)
		super.onBackPressed();
	}

	/**
	 * Wires the screen in order: toolbar, the music controls stub, button listeners, the recycler
	 * view, state restored from the bundle, the auto-play extra, and then the playlist source,
	 * which is either built here from resources or requested from the playlist manager and
	 * delivered later by broadcast. Playback state is left to the service connection made in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio626969_activity_title);

		// The controls are inflated from a stub; with NO_ID the inflated root keeps the id from
		// its own layout, and the stub is hidden if inflation yields nothing.
		ViewStub bottomBar = findViewById(R.id.music_controls);
		if (bottomBar != null) {
			bottomBar.setLayoutResource(R.layout.music_controls);
			bottomBar.setInflatedId(View.NO_ID);
			if ((bottomBar.inflate()) == null) {
				bottomBar.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields; updatePlayPauseButtons repeats the lookup while they are
		// still null.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton ib = findViewById(R.id.prev);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		ib = findViewById(R.id.indicator_repeat);
		if (ib != null) {
			ib.setOnClickListener(this);
		}

		// The layout must contain the recycler, as there is no null check here; refreshAdapter
		// later uses layoutManager to restore the scroll position.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			// Get the app name, used when there is nothing to share
			appNameResId = AppStrings.getAppNameResId(this);
		}

		// Becomes true when a track-info lookup was under way at save time.
		boolean restoringTrackInfo = false;
		// Keys mirror onSaveInstanceState, including the spelling "LastBad7Html"; missing booleans
		// read as false.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = restoringTrackInfo || (pendingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before the service connects and refreshPlaybackUi
			// can replace it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle the source is chosen now: expandable arrays are loaded from the
		// saved file with a 24-hour limit, or with 0 while the track-info dialog is shown or being
		// restored; other arrays are built into a playlist here and shown immediately.
		if (!Audio626969_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio626969_track_types, R.array.Audio626969_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean checkAge = (!showingTrackInfo && !restoringTrackInfo);
				loadPlaylist(checkAge ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio626969/playlist_5";
				builder = builder.addTracks(this, R.array.Audio626969_track_files, R.array.Audio626969_track_titles, R.array.Audio626969_track_descriptions, R.array.Audio626969_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// When the manager is already loading or expanding, the playlist arrives by broadcast.
			// A fresh start recomputes the flags, a recreation keeps the restored ones, and an
			// expansion in progress restarts the refresh animation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio626969_track_types, R.array.Audio626969_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio626969_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// The rotation is read once from the default display.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tints the controls with the toolbar theme's foreground color.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int color) {
		// -1 means "take the color from the toolbar theme". If that theme cannot be resolved,
		// normalColor keeps its previous value. The inactive color is always derived from normalColor.
		if (color == -1) {
			int controlsTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (controlsTheme != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, controlsTheme));
				normalColor = color;
			}
		} else {
			normalColor = color;
		}

		// The inactive color starts equal to normalColor and becomes the theme's inactive variant
		// when a toolbar theme exists; the shuffle and repeat indicators start in this tint until
		// updateShuffleIcon and updateRepeatIcon set their state.
		inactiveColor = normalColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
		}
		// Views are looked up here rather than through the cached fields, so this works before
		// those fields are filled.
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(normalColor);
		}
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(normalColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(normalColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is promoted to an always-shown action with its icon, or removed when disabled. The
		// refresh item is kept only while needRefreshAction is set, and a refresh requested before
		// the menu existed starts now; otherwise refreshMenuItem is cleared, so startRefreshing
		// only records its request.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Hook for when ads finish loading
	@Override
	public void onDelayedAdLoad() {
		// The content ad is loaded again into the same layout once the base class reports a
		// delayed ad load.
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running lookup, forgets the pending item, drops the service reference and
		// stops the blinker, which is assigned when the activity is constructed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		timeBlinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		// Refresh stores the list position, then rebuilds the list from resources through the
		// manager. Share text prefers the service's now-playing text plus the current item's uri,
		// then this playlist's current item, then the app name. Shuffle choices leave handled
		// false, so the superclass supplies the result; repeat choices count as handled only when
		// a playlist exists.
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share: {
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// A title equal to the no_track string is not shared.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}
			// Stop is sent only when the service is connected; the item counts as handled either
			// way.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio626969.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		// List position and current track are saved on every pause, so they persist even if the
		// process is later killed.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
		// fetched; the lookup itself starts in onPrepareDialog.
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Dismissing by the button or by cancel clears showingTrackInfo, so a
							// recreation does not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the lookup and removes the dialog so the next
						// showDialog(3) builds and prepares it afresh; with no task running
						// nothing is cleared.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is refilled from the trackInfo fields each time it is shown, and preparing
		// dialog 3 starts a lookup for pendingTrackInfoItem each time.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Nothing is filled unless the dialog is meant to be shown and its view exists.
				if (this.showingTrackInfo && trackInfoView != null) {

					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A null or empty title shows the track_has_no_title string instead.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
					View sectionLine = trackInfoView.findViewById(R.id.artist_line);
					TextView infoText = trackInfoView.findViewById(R.id.artist_text);
					// Each section here follows one pattern: heading, divider and text are shown
					// together when the field has text and all three are hidden otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoArtist);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

					sectionHeading = trackInfoView.findViewById(R.id.album_heading);
					sectionLine = trackInfoView.findViewById(R.id.album_line);
					infoText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoAlbum);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

					sectionHeading = trackInfoView.findViewById(R.id.year_heading);
					sectionLine = trackInfoView.findViewById(R.id.year_line);
					infoText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoYear);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

					sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
					infoText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoShoutcast);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

					sectionHeading = trackInfoView.findViewById(R.id.description_heading);
					sectionLine = trackInfoView.findViewById(R.id.description_line);
					infoText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (infoText != null) {
							infoText.setText(trackInfoDescription);
							infoText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has laid out the
							// description; scrolling before layout would have no content height to
							// move within.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}

				}
				break;
			case 3:
				// Three lookup paths: live streams run a MetadataTask on the uri unless
				// isNewBadHtml matches it to lastBadHtml, assets read tags through an asset file
				// descriptor, and other items read tags from the remote uri.
				AudioItem pendingItem = pendingTrackInfoItem;
				if (pendingItem != null) {
					if (pendingItem.source.isLiveStream()) {
						if (isNewBadHtml(pendingItem.uri)) {
							pendingTrackInfoItem = pendingItem;		// Save it in case of rotation
							final AudioItem fItem = pendingItem;
							AsyncTaskListener listener = new AsyncTaskListener() {
								@Override
								public void onTaskFinished(boolean result, AsyncTaskResult data) {
									// A cancelled lookup shows nothing. A stream whose status page
									// could not be had becomes lastBadHtml, so it is not asked again.
									if (!data.cancelled) {
										if (!result) {
											lastBadHtml = fItem.uri;
										}
										showTrackInfo(fItem, (ShoutcastInfo)data.value);
									}
								}
							};
							// Now create an AsyncTask and run it with the URL as argument.
							MetadataTask task = new MetadataTask(listener);
							trackInfoTask = task;
							task.execute(pendingItem.uri);
						} else {
							// A repeated bad uri skips the lookup and shows the item with
							// ShoutcastInfo.empty(), which leaves only its title and description.
							showTrackInfo(pendingItem, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackInfoItem = pendingItem;  // Save it in case of rotation
						final AudioItem fItem = pendingItem;
						AsyncTaskListener listener = new AsyncTaskListener() {
							@Override
							public void onTaskFinished(boolean result, AsyncTaskResult data) {
								// The task hands over the file's retriever, or null when the file
								// cannot be read; its tags are taken and it is released here. A
								// cancelled lookup shows nothing.
								MediaMetadataRetriever tags = (MediaMetadataRetriever)data.value;
								String title = null, artist = null, album = null, year = null;
								if (tags != null) {
									title = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
									artist = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
									album = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
									year = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
									try {
										tags.release();
									} catch (IOException | RuntimeException ignored) {
									}
								}
								if (data.cancelled) {
									return;
								}
								// On completion the progress dialog is removed and the lookup
								// state cleared, then the fields are filled and dialog 2 shown,
								// where onPrepareDialog reads them.
								removeDialog(3);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								// A null or empty title tag falls back to the playlist title, and
								// the stream section is blanked so it stays hidden.
								trackInfoTitle = (title != null && title.length() > 0 ? title : fItem.title);
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = fItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (pendingItem.isAsset()) {
							// Now create an AssetMetadataTask and run it with the asset file descriptor as argument.
							AssetFileDescriptor afd = null;
							// The asset path joins the playlist folder and the uri: folder "music"
							// with uri "a.mp3" gives "music/a.mp3"; a null or empty folder uses
							// the uri as is.
							String assetName = pendingItem.uri;
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								assetName = folderName + "/" + assetName;
							}
							// The task is stored before openFd so the failure path can clear it;
							// openFd throws IOException for a missing asset.
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try {
								afd = getAssets().openFd(assetName);
								task.execute(afd);
							} catch (IOException exception) {
								// On failure the lookup state is cleared, and the progress dialog
								// is closed and the toast shown through the UI handler.
								exception.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										public void run() {
											removeDialog(3);
											Toast.makeText(Audio626969.this, getString(R.string.track_has_no_info, fItem.title), Toast.LENGTH_LONG).show();
											pendingTrackInfoItem = null;
										}
									});
								}
							}
						} else {
							// Now create a RemoteMetadataTask and run it with the URL as argument.
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							trackInfoTask = task;
							task.execute(pendingItem.uri);
						}
					}
				} else {
					// Preparing dialog 3 without a pending item shows a toast and starts no
					// lookup.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(Audio626969.this, R.string.no_track_selected, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the effective modes: any shuffle mode other than
		// SEQUENTIAL checks shuffle_mode_on, and the repeat choice defaults to repeat_mode_off.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
				}
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded on restart: an EXPANDED status expands again,
		// SAVED reloads from the file with a 24-hour limit, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio626969_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending lookup item is saved only when present, so onCreate reads null otherwise.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is shown; otherwise no offset is
		// written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Reads the player type, binds the playback and cache services unless already bound,
		// registers the three local receivers and redraws the controls; on a first start
		// audioService is still null, so the controls show the no-track state until the connection
		// callback redraws them.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			// The START action binds with player type 0; serviceStarting stays set until onStop,
			// so later starts do not bind twice.
			Intent intent = new Intent("com.pelvitix.monlaferte.audio.action.START", null, Audio626969.this, AudioService.class);
			intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's result is kept, so a failed bind leaves cacheBound false and the next
			// onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set filters for various local broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvitix.monlaferte.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvitix.monlaferte.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvitix.monlaferte.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvitix.monlaferte.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvitix.monlaferte.Audio626969.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvitix.monlaferte.Audio626969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvitix.monlaferte.Audio626969.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvitix.monlaferte.Audio626969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvitix.monlaferte.Audio626969.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		// Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the
		// cache sync, unbinds both services, unregisters the receivers and stops the refresh
		// animation. Both binding flags are checked because bindService has already been called
		// once serviceStarting is set.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio626969_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes the next refresh look them up again; a null seekBar also
		// ends the progressUpdater loop.
		titleView = null;
		seekBar = null;
		stopRefreshing();
	}

	/**
	 * Content view of dialog 2, created in onCreateDialog.
	 */
	private View trackInfoView;

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// The lookup state is cleared at once, while the dialog work is posted to uiHandler so it
		// runs on the UI thread whichever thread calls this.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String description;
					// A null info, or the ShoutcastInfo.empty() instance itself, compared by
					// reference, shows only the item title with an empty status text.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						description = "";
					} else {
						String lineSep = System.getProperty("line.separator");
						// A known song title follows the item title after a blank line: "Radio"
						// and "Tune" give "Radio", an empty line, then "Tune".
						trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + shoutcastInfo.getSongTitle() : item.title;
						// The status block lists online or offline (a non-zero status reads as
						// online), current and unique listeners, peak, maximum and bitrate, one
						// per line.
						description = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
							getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					trackInfoShoutcast = description;
					// Artist, album and year are blanked so their sections stay hidden for
					// streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setCurrentTime(String timeText) {
		// The label is looked up once and cached; a missing view makes this a no-op.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Start the 'refresh' animation and update global state variables accordingly.
	 */
	private void startRefreshing() {
		// Expands the refresh item's action view when the menu exists; otherwise the request is
		// kept in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = (refreshMenuItem == null);
	}

	/**
	 * Stop the 'refresh' animation and update global state variables accordingly.
	 */
	private void stopRefreshing() {
		// Collapses the action view and clears any remembered request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// Draws the control bar from the service. When the service holds this list, the seek bar
		// is enabled and sized to the duration, position and times are shown with -1 read as 0:00,
		// the title is rewritten only when unset or reading no_track, and the one-second progress
		// loop starts if playing. Otherwise every control returns to the no-track state and the
		// blink stops.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// Set the now playing text
						setTrackTitle(audioService.getNowPlayingText());
					}
					String text;
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						text = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					// Show the current duration pointer
					setCurrentTime(text);
					// Set the total time field
					int duration = audioService.getDuration();
					text = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
					setTotalTime(text);
					// Launch the progress updater task
					if (audioService.isPlaying()) {
						// First tick of the progress loop; progressUpdater reschedules itself
						// while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the updater and the
						// broadcasts arrive with fromUser false and are ignored here.
						if (fromUser) {
							if (audioService != null) {
								// The service seeks only when it holds this list, but the time
								// label follows the drag either way.
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();		// To clear checked item
				}
			}
		}
	}

	private void setTrackTitle(String titleText) {
		// statusText is recorded even when the view cannot be found, so the text still reaches the
		// saved instance state.
		statusText = titleText;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Runs every second while the service is playing and stops by itself once playback pauses
		// or stops, the service reference is gone, or onStop has cleared seekBar.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying) {
		// One of the two buttons is visible at a time: pause only when playing on this activity's
		// list, play in every other case.
		boolean current = (isPlaying && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (current) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (current) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int color;
			// SEQUENTIAL is tinted with the inactive color and SHUFFLE with the normal color;
			// SHUFFLE keeps the drawable already set.
			switch (shuffleMode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = normalColor;
					break;
				// Any other mode falls back to the plain drawable in the inactive tint.
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF shows the repeat drawable in the inactive tint; ONE_TRACK shows the repeat-one
		// drawable and ALL_TRACKS the repeat drawable, both ending in the normal tint from the
		// final setColorFilter.
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = normalColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = normalColor;
					break;
				// Any other mode shows the plain drawable, inactive.
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Applies the mode to this playlist, reshuffling it for SHUFFLE, and to the service's
		// list, which is reshuffled only when there is no local playlist or hasSameTracks reports
		// a difference. The icon, the stored preference and, for a non-empty message, a toast
		// follow; the options menu passes null, so it shows no toast.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffleService = (playlist != null ? !serviceList.hasSameTracks(playlist) : true);
				if (reshuffleService) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Sets the mode on the service, the playlist, the icon and the stored preference; as with
		// shuffle, a toast appears only for a non-empty message.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Reuses a single toast so a new message replaces the previous one
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Created on first use with empty text and reused afterwards.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the control bar from the service's local broadcasts; every broadcast is ignored
	 * unless the service holds this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.pelvitix.monlaferte.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.pelvitix.monlaferte.extra.STATE");
				intent.getIntExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayState constant; valueOf throws for any other
				// string.
				AudioService.PlayState playState = AudioService.PlayState.valueOf(stateName);

				switch (playState) {
					// Playing does a full redraw and ends the blink; Preparing shows the service's
					// now-playing text with the pause button and resets the time; Paused shows
					// play and starts the time blink; Stopped resets position, buttons and blink
					// and blanks the title.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clear the track text unless it already shows no track
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();		// To update selection
				}
			} else if ("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek bar and label jump to the broadcast position, 0 when the extra is missing.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pelvitix.monlaferte.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string. Non-empty text arriving while the
				// service is stopped is replaced by a blank, unless the title is null or already
				// reads no_track, in which case the new text is shown.
				String nowPlayingText = intent.getStringExtra("com.pelvitix.monlaferte.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// The player is stopped, so don't show the text
					if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.pelvitix.monlaferte.broadcast.ERROR".equals(action)) {
				// A service error message takes the title's place; a missing message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.pelvitix.monlaferte.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Installs playlists produced by the manager service and reacts to its status broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusName;
			if ("com.pelvitix.monlaferte.Audio626969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// Whether to hand the new list to the service is decided before playlist is
				// replaced: only when the service is connected and holds either no list or one
				// with the old list's id.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist))) {
					updateService = false;
				}
				// The stored modes override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio626969_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first carries the service's current track into the new list; then
					// the adapter is redrawn, the list saved back through the manager and the
					// controls refreshed.
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					savePlaylist();
					// Update the service with the current playlist
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// A paused session on this list starts the time blink.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayState() == AudioService.PlayState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.pelvitix.monlaferte.Audio626969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list: rebuild it from the resource arrays.
				expandPlaylist();
			} else if ("com.pelvitix.monlaferte.Audio626969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as for a loaded list, without the save and the control redraw,
				// since the expand request already asked the manager to save. The refresh
				// animation stops even when no list arrived.
				boolean updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio626969_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					// Update the service with the current playlist
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshing();
			} else if ("com.pelvitix.monlaferte.Audio626969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.pelvitix.monlaferte.Audio626969.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING is acted
				// on, by stopping the refresh animation.
				statusName = intent.getStringExtra("com.pelvitix.monlaferte.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {

						case ERROR_EXPANDING:
							stopRefreshing();
							break;
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio626969.this, audioService.getClass());
					intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio626969.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio626969.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio626969.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();		// To update selection
					}
				} else {
					Toast.makeText(Audio626969.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio626969.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();		// To update selection
					}
				} else {
					Toast.makeText(Audio626969.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	// True if the cached file exists in the audio cache
	private boolean cacheFileExists(String fileName) {
		// False without a bound cache service or a non-empty name; otherwise the file at the cache
		// service's path for that name must exist.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk
	 * and, while the service is connected, with the player's state. activity must be set before
	 * execute, as cacheConnection does. It returns true when any record changed, and onPostExecute
	 * then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio626969 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean result = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean keepCached = CachePrefs.isKeepCached();
				boolean autoDownload = CachePrefs.isAutoDownload();
				if (activity.audioService != null) {
					// When the service holds another list, currItem is AudioItem.empty() and
					// isServiceList is false, so no item below is handled as the one being played.
					boolean isServiceList = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					AudioItem currItem = (isServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// The loop ends early once the task is cancelled, as onStop does.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									// Pinned (persistent) item - make sure it exists
									boolean exists = keepCached && activity.cacheFileExists(cacheItem.fileName);
									// The flag is cleared when keepCached is off or the file is
									// gone.
									if (!exists) {
										activity.audioCacheService.setItemFlag(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = keepCached && activity.cacheFileExists(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items that are cacheable and not
								// live streams start downloading.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServiceList || !isCurrent)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							if (isServiceList && isCurrent) {
								// Reflect what the player is doing with the current track
								if (activity.audioService.isPlaying()) {
									// Streaming or local play picks STREAMING or PLAYING; a paused
									// player gives PAUSED, and a stopped one leaves the record as
									// it is.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the service only the pinned and downloaded checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									boolean exists = keepCached && activity.cacheFileExists(cacheItem.fileName);
									if (!exists) {
										activity.audioCacheService.setItemFlag(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = keepCached && activity.cacheFileExists(cacheItem.fileName);
									if (exists) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object res) {
			Boolean result = (Boolean)res;
			// Redraws only for an uncancelled pass that changed something, and only while the
			// recycler exists.
			if (!isCancelled() && result && activity.recyclerView != null) {
				// Update to reflect new states
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();	// To update flags
				}
			}
		}
	}

	/**
	 * Displays a custom context menu.
	 *
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int selectedIndex) {
		// The menu item id carries the track index and the group id the action, which
		// onContextItemSelected decodes. An invalid index gets no menu, and an index with no item
		// gets a generic header and no track-info entry.
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem audioItem = playlist.getItem(selectedIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone service, matching the check in setAsSound.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For the entries built in onCreateItemContextMenu, the item id is the track index and the group
		// id picks the action. NO_POSITION (-1) goes to the superclass.
		int selectedItemPosition = item.getItemId();
		if (selectedItemPosition == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		switch (item.getGroupId()) {

			// Track info: the item becomes pendingTrackInfoItem, and showing dialog 3 starts its
			// lookup in onPrepareDialog.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedItemPosition);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Sound entries check the system write-settings permission first; without it the user
			// is asked to grant it on the settings screen, and the result comes back through
			// onActivityResult.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, selectedItemPosition);
					} else {
						requestWriteSettingsPermission(1, selectedItemPosition);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, selectedItemPosition);
					} else {
						requestWriteSettingsPermission(2, selectedItemPosition);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, selectedItemPosition);
					} else {
						requestWriteSettingsPermission(3, selectedItemPosition);
					}
				}
				break;
			// Share builds the same text as buildNowPlayingText, or shows an error toast when
			// there is no playlist or no item.
			case 4:
				if (shareAllowed) {
					int messageRes = R.string.error_no_playlist;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItemPosition);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							messageRes = R.string.error_could_not_get_selected_item;
						}
					}
					if (intent != null) {
						startActivity(intent);
					} else {
						Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Download then play: a PLAY PendingIntent for the audio service carries the track
			// index, playlist id, manager action prefix, title and a nested PendingIntent that
			// reloads the playlist file, and goes to the cache service with the download request.
			// Each PendingIntent takes a fresh IdGenerator request code, so a new one is created
			// instead of an earlier matching one being returned with its old extras.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedItemPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.pelvitix.monlaferte.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", selectedItemPosition);
						playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_MANAGER_PREFIX", Audio626969_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pelvitix.monlaferte.extra.TITLE", title);
						}
						Intent loadIntent = Audio626969_PlaylistManager.createLoadIntent(this, "Audio626969_playlist.json");
						playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent with the autoplay extras starts the cache service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download without playback, through the bound service or a start intent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedItemPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; otherwise the selection has no
			// effect.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(selectedItemPosition);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups play the selected track.
			case 14:
			case 15:
				playTrack(selectedItemPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only when the service holds this list and the selected row is
			// its current track.
			case 16:
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemPosition)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemPosition)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// For the playing track the service also seeks to 0; in either case the cache record's
			// size is reset to 0 when the cache service is bound, and the list is redrawn if
			// anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(selectedItemPosition), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(selectedItemPosition), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service or a DELETE start intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedItemPosition);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above consumes the selection, whether or not it acted.
		return true;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int selectedTrackIndex) {
		// Remembers the request, then asks for confirmation. OK opens the system write-settings
		// screen for this app with request code 50, answered in onActivityResult; the negative
		// button, any other button or a cancel clears the pending request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedTrackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelvitix.monlaferte"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed by setSoundWithPermission; a grant calls
		// setAsSound with the stored track index. The pending state is cleared afterwards whatever
		// the outcome, other codes included.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Reset request code and track index...
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(Audio626969.this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void setSoundWithPermission(final int requestCode, final int trackIndex) {
		// Second step after the write-settings check: storage permission. When it is already
		// granted the sound is set at once; otherwise a rationale dialog or a direct request
		// follows, and the answer arrives in onRequestPermissionsResult under the same request
		// code.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		boolean hasPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(Audio626969.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio626969.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is passed so onRequestPermissionsResult
								// can map it back to the sound type.
								ActivityCompat.requestPermissions(Audio626969.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio626969.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
			// nothing but still clears the pending state.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Reset request code and track index...
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened earlier; returning with permission continues
		// into the storage step for the still-pending request, and without it the request is
		// dropped. The superclass is called for every code.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when an item in the recycler view is clicked.
	 *
	 * @param checkedItemPosition  the position of the item that was clicked
	 */
	@Override
	public final void onItemClick(int checkedItemPosition) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (checkedItemPosition < 0) {
			return;
		}

		playTrack(checkedItemPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Connection to the AudioService.
	 * <p>
	 * The ServiceConnection callbacks are run in the UI thread
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Runs on the UI thread once the bind completes. The service is taken from the binder and
		// the controls are redrawn, blinking if paused on this list. An empty service list
		// receives this playlist; a list with the same id is adopted by the activity and the
		// adapter so both work on one object; a list with another id is left as it is. Pending
		// auto-play requests are then consumed and the mode icons drawn.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Update the user interface
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlayState() == AudioService.PlayState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}
			// See if we need to update the playlist
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.hasSameId(serviceList)) {
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(serviceList);
					}
				}
				// Here the requested track is started whatever the service's current state, and
				// both auto-play requests are cleared.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Sets "audio_cache.dat" as the cache service's current file, calls loadAndMerge with
			// this activity's cache file, then starts the reconciliation pass, giving the task its
			// activity before execute.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio626969_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio626969.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and drops pendingCacheRequests; audioCacheService itself stays
			// set.
			cacheBound = false;
			pendingCacheRequests = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; it is started on
	 * Paused and stopped through stopBlinking or onDestroy.
	 */
	private BlinkTask timeBlinker = new BlinkTask(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Static, so it reaches the activity and the item through explicit fields rather than an
	 * outer-instance reference. Loaded stream info goes to showTrackInfo, which posts the dialog
	 * work to the UI thread.
	 */
	static final class MetadataLoadListener implements MetadataTask.StreamInfoCallback {
		final AudioItem item; final Audio626969 audio;
		MetadataLoadListener(Audio626969 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void onMetadataLoaded(ShoutcastInfo info) {
			audio.showTrackInfo(this.item, info);
		}
		@Override
		public final void onError(String html, int errorCode) {
			// Keep the response text for these two codes
			if(errorCode == -3 ||
					errorCode == -1) {
				audio.lastBadHtml = html;
			}
		}
	}

	/**
	 * Fills the track-info fields like the tag lookup in onPrepareDialog, except that the title
	 * always comes from the item; a null result blanks artist, album and year. It then clears the
	 * lookup state and shows dialog 2.
	 */
	static final class TrackInfoLoadCallback implements TrackInfoCallback {
		final AudioItem item; final Audio626969 audio;
		TrackInfoLoadCallback(Audio626969 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void onTrackInfoLoaded(TrackInfo result) {
			this.audio.removeDialog(3);
			this.audio.trackInfoTask = null;
			this.audio.trackInfoTitle = this.item.title;
			if(result != null) {
				this.audio.trackInfoArtist = result.artist;
				this.audio.trackInfoAlbum = result.album;
				this.audio.trackInfoYear = result.year;
			}
			else {
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.trackInfoScrollY = 0;
			this.audio.showingTrackInfo = true;
			this.audio.pendingTrackInfoItem = null;
			this.audio.showDialog(2);
		}
	}
}
