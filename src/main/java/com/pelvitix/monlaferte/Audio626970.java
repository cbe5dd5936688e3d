/*
 * Drives a screen that lists one playlist of audio tracks above a bar of playback controls, and it
 * plays nothing itself. Playback requests go to AudioService and cache work goes to
 * AudioCacheService, both of which it binds in onStart and unbinds in onStop. The playlist is
 * loaded, expanded from resource arrays, or saved by Audio626970_PlaylistManager, which hands the
 * result back through a static current-playlist slot and a local broadcast. Three receivers
 * registered in onStart keep the controls, the list and the refresh animation in step with those
 * services. Context-menu actions cover setting a track as a system sound, sharing it, cache
 * downloads and a track-info dialog fed by background metadata tasks.
 */
package com.pelvitix.monlaferte;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as its own click listener for the control buttons, list rows and row context menus. Most
 * fields are read and written both by the lifecycle callbacks and by the inner receivers and
 * service connections, so they are plain instance fields shared by all of them.
 */
public class Audio626970 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private PendingTask cacheObserver;

    /**
     * trackTitle through trackDescription hold the text of the track-info dialog (dialog id 2).
     * They are filled by fillTrackInfo, by the metadata listener in onPrepareDialog, or by the two
     * nested helper classes, and they survive recreation through onSaveInstanceState and onCreate.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Holds the uri of the last live stream whose metadata fetch returned null, so that
     * isNewBadHtml can skip fetching it again. Being volatile, a write made on one thread is seen
     * by reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track-info ScrollView. It is captured in onSaveInstanceState, reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched behind progress dialog 3. It is set by context
     * group 6, read by onPrepareDialog, cleared when the fetch ends or is cancelled, and parcelled
     * across recreation.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Stays -1 until onCreate resolves it, and it is then passed to AppStrings.getAppName when
     * share text needs the app name.
     */
    int appNameResId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts at -1 and is set from the default display's rotation in onCreate.
     */
    private int displayRotation;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * activeColor tints the play, pause, prev and next controls and the time texts. inactiveColor
     * tints the mode indicators while a mode is off. Both start equal and are recomputed by
     * applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;
    private Playlist playlist;
    private PlayerType playerType;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceStarting is set as soon as bindService is called, and serviceBound is set once the
     * connection reports in. onStart binds only when both are false, which prevents a second bind
     * while the first is pending. onStop unbinds when either is set.
     */
    private boolean serviceBound, serviceStarting;
    /**
     * Holds the boolean returned by bindService for the cache service. It is also set true on
     * connect and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * These flags start true. They gate which rows onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Whether the track arrays describe a playlist that must be expanded by the manager service
     * rather than built in place. It is saved in the instance state and drives the load and save
     * calls in onCreate, onRestart and onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, refreshPlaylistView or the playback connection starts track 0 once the playlist
     * and the service are both available. Either path then clears it.
     */
    private boolean playlistRefreshPending;
    /**
     * Records a refresh-animation request made before the options menu existed.
     * onCreateOptionsMenu replays it once the refresh item is known, and the flag is kept across
     * recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Track index taken from the launching intent, -1 when none. It is consumed, then reset to -1,
     * by the first of refreshPlaylistView or onServiceConnected that can act on it.
     */
    private int autoPlayTrack;
    private boolean retainingInstance;
    /**
     * The request type, from 1 to 3, and the list position waiting on a permission result. Both
     * use -1 for none. They are set before any dialog or permission request and cleared on every
     * outcome.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * Toggled by the blink runnable, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn;
    private BlinkTask blinkTimer;
    /**
     * Created in the constructor with no Looper argument, so it posts to the looper of the thread
     * that constructs the activity. The track-info results are posted through it.
     */
    private final Handler handler;
    /**
     * The text last passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether to overwrite or clear the title.
     */
    private String statusText;
    private Runnable progressUpdater;

    /**
     * These codes double as the type argument of setSoundWithPermission and as the Android
     * permission request codes, so onRequestPermissionsResult can map a result back to a sound
     * type.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;

    private static boolean firstLaunch = true;
    /**
     * Static, so one resolver is shared by every instance of this activity.
     */
    private static AndromoActivity.ThemeResolver themeHelper = new AndromoActivity.ThemeResolver();

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Each -1 marks "none yet" for a later check: auto-play track, rotation, pending request and
     * pending index. The player type defaults to STREAM until onStart reads the preference.
     */
    public Audio626970() {
        autoPlayTrack = -1;
        displayRotation = -1;
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        blinkOn = false;
        // Each run flips the current-time view's visibility and then inverts blinkOn. It does
        // nothing until the view has been looked up, and resetTimeDisplay forces the view back to
        // visible.
        blinkTimer = new BlinkTask(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
                    blinkOn = !blinkOn;
                }
            }
        });
        handler = new Handler();
        // A position of -1 means the service has no position, so the bar and text fall back to
        // 0:00. The runnable reposts itself on the seek bar 1000 ms later only while the service
        // reports playing, so the loop ends by itself on pause or stop. onStop nulls seekBar,
        // which also ends it.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                int position;

                if (audioService == null) return;
                if (seekBar == null) return;
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * Receives the playback broadcasts registered in onStart for STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR, and maps each onto the control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service's playlist has this screen's playlist
            // id, so a different playlist playing in the service never moves these controls.
            if (!isPlayingThisPlaylist()) return;
            if ("com.pelvitix.monlaferte.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelvitix.monlaferte.extra.STATE");
                intent.getIntExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException when the extra is missing and
                // IllegalArgumentException for an unknown name, so the service must always send a
                // valid PlayState name.
                switch (AudioService.PlayState.valueOf(stateName)) {
                    default:
                        break;

                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        break;

                    // Paused keeps the current position on screen and starts the blink timer so
                    // the time display flashes. The Playing and Preparing cases undo this through
                    // resetTimeDisplay.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // After onStop the seekBar field is null, so it is looked up again before
                    // reset. The title is blanked unless it already reads no_track, so a "no
                    // track" notice stays visible after stopping.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeDisplay();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                // Rows are redrawn on every state change so each row's play-state marking follows
                // the service. recyclerView must already be set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;

                    position = intent.getIntExtra("com.pelvitix.monlaferte.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.pelvitix.monlaferte.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayState playState = audioService.getPlayState();
                    if (playState == AudioService.PlayState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.pelvitix.monlaferte.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelvitix.monlaferte.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pelvitix.monlaferte.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelvitix.monlaferte.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager service's results. A load or expand swaps in the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and an expand error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvitix.monlaferte.Audio626970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameId;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist playlist;

                // sameId is computed before the field is replaced, so it compares the service's
                // playlist with the old one. It is also true when the service has no playlist, and
                // it is false whenever the service is unbound, so the later setPlaylist call
                // always has a service.
                sameId = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(Audio626970.this.playlist)));
                // The modes are read before the swap. The stored preferences, or failing that the
                // old playlist's or service's modes, carry over onto the playlist just loaded.
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                if ((playlist = Audio626970_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio626970.this.playlist = playlist;
                    Audio626970.this.playlist.repeatMode = repeatMode;
                    Audio626970.this.playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(Audio626970.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // After a load, the playlist with its updated modes is handed back to the
                    // manager and written to the json file.
                    savePlaylist();
                    if (sameId) {
                        audioService.setPlaylist(Audio626970.this.playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // If the service is paused on this playlist, the time display resumes
                    // blinking, as in the Paused state broadcast.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlayState state = audioService.getPlayState();

                            if (state == AudioService.PlayState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pelvitix.monlaferte.Audio626970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was cached, so the playlist is rebuilt from the resource arrays.
                // The result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.pelvitix.monlaferte.Audio626970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded case, except that no save is started here because
                // expandPlaylist asks the manager to save after expanding. The animation stops
                // whether or not a playlist came back.
                boolean sameId;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist playlist;

                sameId = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(Audio626970.this.playlist)));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                if ((playlist = Audio626970_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio626970.this.playlist = playlist;
                    Audio626970.this.playlist.repeatMode = repeatMode;
                    Audio626970.this.playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(Audio626970.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (sameId) {
                        audioService.setPlaylist(Audio626970.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pelvitix.monlaferte.Audio626970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelvitix.monlaferte.Audio626970.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, which valueOf parses. Only
                // ERROR_EXPANDING changes the screen, by stopping the refresh animation.
                String statusValue = intent.getStringExtra("com.pelvitix.monlaferte.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache records of each playlist item in line with the
     * keep-cached setting, the files on disk and the service's current track. It returns whether
     * any record changed, and onPostExecute redraws the list only in that case. The activity field
     * must be set before execute, which cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626970 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged;

            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                anyChanged = false;
            } else {
                boolean keepCached;
                boolean autoDownload;

                keepCached = CachePrefs.isKeepCached();
                autoDownload = CachePrefs.isAutoDownload();
                anyChanged = false;
                // Without a playback service no item can be playing. A flagged item keeps its flag
                // only while keepCached is on and its file exists. An unflagged DOWNLOADED item is
                // flagged when that holds and reset to NONE otherwise. For example, with
                // keepCached off, a downloaded item becomes NONE.
                if (activity.audioService == null) {
                    // The isCancelled check lets onStop's cancel(true) end the loop between items.
                    for (int count = activity.playlist.size(), i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item;

                        if ((item = activity.playlist.getItem(i)) == null) continue;
                        String key = item.uri;
                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.pinned) {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    // continue skips the anyChanged assignment below, so untouched
                                    // items do not cause a redraw.
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            anyChanged = true;
                        }
                    }
                } else {
                    // With the service bound, the same flag rules apply, and the pass also queues
                    // automatic downloads and corrects play-state markings against the service's
                    // current item.
                    boolean isCurrentPl = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so isSameAs
                    // never matches an item of this list.
                    AudioItem currentItem = isCurrentPl ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int count = activity.playlist.size(), i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        boolean isSame = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.pinned) {
                                if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    anyChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                anyChanged = true;
                            }
                            CacheItem.CacheState st = cacheItem.state;
                            // st comes from the cacheItem fetched at the top of this iteration. A
                            // QUEUED, cacheable, non-live item is downloaded when auto-download is
                            // on.
                            if (autoDownload && st == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((st == CacheItem.CacheState.PLAYING || st == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPl || !isSame)) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }
                        // The current track of this playlist is marked STREAMING or PLAYING while
                        // playing, or PAUSED while paused. This runs even when the cache does not
                        // track the item yet.
                        if (isCurrentPl && isSame) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    anyChanged = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    anyChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                anyChanged = true;
                            }
                        }
                    }
                }
            }

            return anyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // result is the Boolean from doInBackground. A cancelled task, or one that changed
            // nothing, leaves the list as it is.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns false for a missing cache service or a null or empty name, and otherwise checks the
     * path the cache service builds for that name.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Returns "audio_event", the lower-cased type name with "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void setSoundWithPermission(int type, int trackIndex) {
        // The request code is the SET_* type (1 to 3), and it must match the cases in
        // onRequestPermissionsResult. The track index is kept in pendingTrackIndex until the
        // result arrives.
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        // Without storage permission, either a rationale dialog whose OK requests it or a direct
        // request follows, and the result arrives in onRequestPermissionsResult. With permission,
        // the sound is set at once and the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingPermissionRequest at click time, which
                                        // still holds the type stored above unless another request
                                        // has replaced it.
                                        ActivityCompat.requestPermissions(Audio626970.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case SET_RINGTONE_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or
     * outside taps reach the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626970_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    { return false; }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver with the key "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the manager service to load the saved json playlist if it is no older than maxLoadAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long maxLoadAge) {
        Intent intent;

        intent = new Intent("com.pelvitix.monlaferte.Audio626970.PlaylistManager.action.LOAD", null, this, Audio626970_PlaylistManager.class);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626970_playlist.json");
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(intent);
    }

    /**
     * statusText is updated even when the view cannot be found. The view is looked up lazily
     * because onStop and playTrack null the cached reference.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stops the blink and forces the current-time view visible. It does nothing until that view
     * has been looked up, since no blink can have hidden it yet.
     */
    private void resetTimeDisplay() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stores the pending type and index, then offers the system write-settings screen. OK opens it
     * for this package, and any other outcome clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelvitix.monlaferte"));
                                // result arrives in onActivityResult with request code 50
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before the options menu exists there is no refresh item, so the request is recorded in
     * startProgressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The playlist travels to the service through the manager's static current-playlist slot, so
     * it is set before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.pelvitix.monlaferte.Audio626970.PlaylistManager.action.SAVE", null, this, Audio626970_PlaylistManager.class);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626970_playlist.json");
        Audio626970_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelvitix.monlaferte.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because loadRepeatMode supplies OFF when the key is absent, the fallbacks apply only when
     * getPrefs yields null. They then try the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode;

        repeatMode = loadRepeatMode();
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

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = loadShuffleMode();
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

    /**
     * The saved string is parsed with valueOf, so a stored name that is not a RepeatMode constant
     * throws IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode;

        prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * Same rule as loadRepeatMode, reading the PLAYLIST_MODE key with SEQUENTIAL as its default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode;

        prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Uses getPreferences, the activity's own preference file, which is separate from the named
     * file behind getPrefs. An index past the list end is passed to the layout manager as it is.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        int listIndex;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION mapped to 0, plus the playlist's play
     * state and current index. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void saveListPosition() {
        int scrollPosition = 0;

        if (layoutManager != null) {
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist has the
     * same id, so other screens' playback is kept out of this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone, and only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm;

        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int name;

        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
        }
        return getString(name);
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean show;

        // Shows pause only while playing this playlist, otherwise play. Exactly one of the two
        // buttons is visible, for example play while the service plays another playlist.
        show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The pending flag is cleared even when the menu item does not exist yet, so a later
     * onCreateOptionsMenu will not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton button;

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            // SEQUENTIAL resets the icon and tints it inactive. SHUFFLE keeps the current drawable
            // and tints it active.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView icon;

        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;

            // OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the
            // repeat-one icon, and ALL_TRACKS the plain icon, both tinted active.
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and a
     * phone radio for ringtones, each failure ending in a toast. On success, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        AudioItem item;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int trackIndex) {
        Intent intent;

        if (playlist != null) {
            // The index is set on the activity's playlist first, so the service receives it with
            // the new current index.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item;
        // The item comes from the adapter, and only its presence is checked. Nothing plays without
        // both a bound service and an item.
        item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the binding has not completed, binding with the play intent lets
                // onServiceConnected refresh the controls. Otherwise they refresh at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's track position. A
     * service playlist with a different id returns early, leaving the service's playlist
     * unchanged. With a matching id, a current item at service index 3 that sits at index 5 in the
     * new list makes 5 current. The uri lookup covers an item that indexOf does not match.
     */
    private void applyServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's play state so that row markings stay right.
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop nulls it. It is enabled only
     * while the service plays this playlist. Otherwise everything resets to 0:00 with the no_track
     * title.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            int position;
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title has been set or
                    // it reads no_track, so other text set through setTrackTitle is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop, which stops by itself once
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each refresh. Only user drags seek,
                // and the time text follows the thumb even when the service plays another
                // playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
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
                resetTimeDisplay();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // The radio items in the shuffle and repeat submenus are checked from the effective modes
        // each time the menu opens, so they match the indicator buttons.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem((getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int subMenuItem;

                switch (getEffectiveRepeatMode()) {
                    case ALL_TRACKS:
                        subMenuItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        subMenuItem = R.id.repeat_mode_single;
                        break;

                    default:
                        subMenuItem = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(subMenuItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One Toast is reused, so a new message replaces the previous text instead of queueing. Null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shuffling the activity playlist and the service playlist are separate steps. The service
     * copy is reshuffled only when its tracks differ from the activity playlist's, or when no
     * activity playlist exists. The mode is stored under PLAYLIST_MODE, and a toast shows only for
     * a non-empty description.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String description) {
        Playlist current;
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        current = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!current.hasSameTracks(playlist)) {
                        current.shuffle();
                    }
                } else {
                    current.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        prefs = getPrefs();
        if (prefs != null) {
            edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (description != null) {
            if (description.length() > 0) {
                showToast(description);
            }
        }
    }

    /**
     * Sets the mode on the service and the playlist, repaints the indicator and persists it under
     * REPEAT_MODE, which getEffectiveRepeatMode reads first.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String description) {
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        prefs = getPrefs();
        if (prefs != null) {
            edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (description != null) {
            if (description.length() > 0) {
                showToast(description);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True when url is non-null and differs from the last live stream whose info came back null.
     */
    private boolean isNewBadHtml(final String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Creates the adapter on first use, or swaps its playlist, then restores the scroll position.
     * It plays an auto-play track or track 0 only once the service is bound.
     */
    private void refreshPlaylistView() {
        PlaylistAdapter adapter;

        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626970));
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null) return;
        if (audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean samePlaylist;

            // With the service stopped, the track plays. With it paused, it plays only if the
            // service's playlist has a different id. While playing, it does not. For example,
            // autoPlayTrack 2 with the service paused on another playlist starts track 2.
            samePlaylist = playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped()) {
                samePlaylist = true;
            } else if (audioService.isPaused()) {
                samePlaylist = !samePlaylist;
            } else {
                samePlaylist = false;
            }
            if (samePlaylist) {
                playTrack(autoPlayTrack);
            }
            // The auto-play index is consumed whether or not it played, so it never fires twice.
            autoPlayTrack = -1;
        } else if (playlistRefreshPending) {
            boolean samePlaylist;

            samePlaylist = playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped()) {
                samePlaylist = true;
            } else if (audioService.isPaused()) {
                samePlaylist = !samePlaylist;
            } else {
                samePlaylist = false;
            }
            if (samePlaylist) {
                playTrack(0);
            }
        } else return;
        playlistRefreshPending = false;
    }

    /**
     * Places an empty shell playlist carrying the name, modes and id in the manager's slot. The
     * manager fills it from the four track arrays, saves it, and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistBuilder builder;

        intent = new Intent("com.pelvitix.monlaferte.Audio626970.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626970_PlaylistManager.class);
        builder = new Playlist.PlaylistBuilder(this);
        // This name must equal the one used in onCreate, so that the expanded playlist keeps the
        // asset folder named after it.
        builder.name = "Audio626970/playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();
        Audio626970_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626970_track_files);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626970_track_titles);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626970_track_descriptions);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626970_track_types);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626970_playlist.json");
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;

        // The base class sets up the layout, so views can be looked up only after this call.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626970_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks the controls up by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The control buttons exist only after the stub is inflated above, and each routes taps to
        // onClick.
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

        ImageButton prevBt = findViewById(R.id.prev);
        if (prevBt != null) {
            prevBt.setOnClickListener(this);
        }
        ImageButton nextBt = findViewById(R.id.next);
        if (nextBt != null) {
            nextBt.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // recyclerView is assumed to exist in the layout, and many later paths use it without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppStrings.getAppNameResId(this);
        }

        // The key names must match those written in onSaveInstanceState. A pending metadata item
        // also counts as restoring track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An auto-play track from the launching intent is remembered for refreshPlaylistView
            // or onServiceConnected.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        playlistRefreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved json, and any
        // other playlist is built from the resource arrays and shown at once. When the manager is
        // already busy, its broadcast will deliver the playlist, so only the flags and the
        // animation are set here.
        if (!Audio626970_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio626970_track_types, R.array.Audio626970_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // a cached playlist may be up to one day old unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder;

                builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio626970/playlist_6";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio626970_track_files,
                        R.array.Audio626970_track_titles,
                        R.array.Audio626970_track_descriptions,
                        R.array.Audio626970_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed directly. After recreation, the
            // saved values read above are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio626970_track_types, R.array.Audio626970_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio626970_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        WindowManager wm;
        Display display;
        wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * A color of -1 means deriving the active color from the toolbar theme's foreground, so the
     * constructor's value stays if no toolbar theme is set. The inactive color is derived from the
     * active one. Controls get the active color and both mode indicators start inactive until
     * updateModeIndicators repaints them.
     */
    private void applyThemeColors(int color) {
        int id;
        ImageView view;

        if (color == -1) {
            id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, id));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }

        view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tView = findViewById(R.id.track_title);
        if (tView != null) {
            tView.setTextColor(activeColor);
        }
        tView = findViewById(R.id.time_current);
        if (tView != null) {
            tView.setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tView = findViewById(R.id.time_total);
        if (tView != null) {
            tView.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;
        MenuItem item;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is forced into the toolbar with the share icon.
        // Otherwise it is removed.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping a reference to the refresh item lets the animation be started and stopped later,
        // and a request recorded before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            default:
                consumed = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.share: {
                // Share text prefers the service's now-playing text formatted with listening_to,
                // followed by the current item's uri. It falls back to a label of the playlist's
                // current item, and then to listening_to with the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                String shareText = (text.length() == 0
                        ? getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId)) : text);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                consumed = true;
                break;
            }

            case R.id.refresh:
                // Saves the scroll position before re-expanding, so restoreListPosition can return
                // to it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            // The repeat items act only when a playlist exists. Otherwise the item passes to the
            // base class.
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode mode;

                mode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                Playlist.RepeatMode mode;

                mode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                Playlist.RepeatMode mode;

                mode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
            }
            break;

            // consumed stays false after the mode change, so the item is also offered to the base
            // class.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode;

                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                consumed = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode;

                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                consumed = false;
            }
            break;
        }

        return (consumed || super.onOptionsItemSelected(item));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. If the grant now holds, the stored request
        // resumes through setSoundWithPermission, which goes on to check storage permission.
        // Otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        int id;
        Intent intent;

        if (view == null) return;
        // Play hands the activity playlist to the service and starts the play action at the
        // playlist's current index, or 0 when there is no playlist.
        if ((id = view.getId()) == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // only the local current index moves and the list redraws.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode, with a
            // toast naming the new state.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode effectiveMode;

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            effectiveMode = getEffectiveRepeatMode();
            switch (effectiveMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean logEvent;
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        logEvent = false;
        switch (item.getGroupId()) {
            // Groups 1 to 3 need the write-settings grant first, and
            // requestWriteSettingsPermission handles the case where it is missing.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM_SOUND_REQUEST_CODE, itemId);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, itemId);
                    }
                }
                break;

            case 4:
                // The label is always non-empty after buildTrackLabel, because listening_to wraps
                // it, so the app-name fallback here rarely applies.
                if (shareMenuEnabled) {
                    AudioItem audioItem;
                    String trackTitle;
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            trackTitle = buildTrackLabel(audioItem);
                            if (trackTitle.length() == 0) {
                                String appName = AppStrings.getAppName(this, appNameResId);
                                trackTitle = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group 11 downloads the track and plays it once downloaded. The play intent carries
            // index, playlist id, manager prefix, title and a pending reload of the json playlist.
            // Each PendingIntent gets a fresh request code, so equal intents do not replace one
            // another.
            case 11: {
                AudioItem audioItem;
                if (this.playlist != null && (audioItem = this.playlist.getItem(itemId)) != null) {
                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playItem = new Intent("com.pelvitix.monlaferte.audio.action.PLAY", null, this, AudioService.class);
                        playItem.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", itemId);
                        playItem.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playItem.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_ID", pl.id);
                        }
                        playItem.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_MANAGER_PREFIX", Audio626970_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playItem.putExtra("com.pelvitix.monlaferte.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio626970_PlaylistManager.createLoadIntent(this, "Audio626970_playlist.json");
                        playItem.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playItem, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound the download is requested directly.
                            // Otherwise a DOWNLOAD intent carries the uri, the autoplay flag and
                            // the pending play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent intent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", true);
                                intent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Group 12 downloads a cacheable, non-live track without playing it, through the bound
            // service or a DOWNLOAD intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Group 13 cancels a download only while the cache service is bound.
            case 13: {
                AudioItem audioItem;
                if (this.playlist != null && this.audioCacheService != null && (audioItem = this.playlist.getItem(itemId)) != null) {
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;

            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && this.playlist != null && this.playlist.hasSameId(audioService.getPlaylist())) {
                    if (this.playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && this.playlist != null && this.playlist.hasSameId(audioService.getPlaylist())) {
                    if (this.playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Group 18 rewinds the current track and zeroes its cached size. For any other track
            // it only zeroes the size, and that needs the cache service. The list redraws only if
            // something changed.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean doClear = false;
                    if (this.playlist.hasSameId(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        doClear = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        doClear = true;
                    }
                    if (doClear) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file directly, or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                AudioItem audioItem;
                if (this.playlist != null && (audioItem = this.playlist.getItem(itemId)) != null) {
                    if (this.audioCacheService == null) {
                        Intent intent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        this.audioCacheService.deleteFile(audioItem.uri);
                    }
                }
                break;
            }

            // Group 6 remembers the item and shows progress dialog 3, and onPrepareDialog then
            // starts the metadata fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the share label. For title "Song", album "A", no artist and year "1999", with a url,
     * it gives "Song (A, 1999)" followed by a space and the uri, all wrapped in listening_to.
     * Without a title it uses the uri alone, and a null item gives an empty label inside the
     * wrapper.
     */
    private String buildTrackLabel(AudioItem item) {
        String itemLabel;

        itemLabel = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                StringBuilder nameParts = new StringBuilder();
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nameParts.append(itemTitle);
                    nameParts.append(" (");
                    if (hasAlbum) {
                        nameParts.append(item.album);
                        if (hasArtist) {
                            nameParts.append(", ").append(item.artist);
                        }
                        if (hasYear) {
                            nameParts.append(", ").append(item.year);
                        }
                    } else if (hasArtist) {
                        nameParts.append(item.artist);
                        if (hasYear) {
                            nameParts.append(", ").append(item.year);
                        }
                    } else if (hasYear) {
                        nameParts.append(item.year);
                    }
                    nameParts.append(")");
                    itemTitle = nameParts.toString();
                }
                if (item.hasUrl()) {
                    nameParts.setLength(0);
                    if (itemTitle.length() > 0) {
                        nameParts.append(itemTitle).append(" ");
                    } else {
                        nameParts.append(itemTitle);
                    }
                    nameParts.append(item.uri);
                    itemTitle = nameParts.toString();
                }
                itemLabel = itemTitle;
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    itemLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemLabel);
    }

    @Override
    protected void onToolbarSwatchReady(final int primary, final int dark) {
        // A primary color of -1 leaves the controls bar background as it is. The dark color always
        // passes on, where -1 means deriving colors from the theme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout view = findViewById(R.id.music_controls);

            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(dark);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog pd;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                Context context = Audio626970.this;
                LayoutInflater inflater;

                inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(context)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task and clears its
                // state. removeDialog makes the next showing build a fresh dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and play state are saved on every pause, so a return after the
        // process ends can restore them.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String titleText;
        View view;
        TextView textView;

        super.onPrepareDialog(id, dialog);
        // Each section, from artist through description, is shown only when its text is non-empty,
        // and heading, divider and text are hidden together otherwise. The title falls back to
        // track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    titleText = (trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    textView.setText(titleText);
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track;

            track = gettingTrackInfo;
            if (track != null) {
                // Live streams fetch stream info unless this uri failed last time, in which case
                // the dialog opens with empty info. A null result records the uri as failed.
                if (track.source.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        gettingTrackInfo = track;

                        AsyncTaskListener listener = new AsyncTaskListener() {
                            @Override
                            public void onTaskFinished(boolean result, AsyncTaskResult data) {
                                if (data.cancelled) return;
                                ShoutcastInfo shoutcastInfo = (ShoutcastInfo) data.value;
                                if (shoutcastInfo == null) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, shoutcastInfo);
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {
                                track.uri
                        });
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfo = track;
                    // For files, the task returns a retriever. The four tags are read and the
                    // retriever is released before the cancel check, so it is freed even when the
                    // result is dropped. The dialog swap is posted through the handler.
                    AsyncTaskListener listener = new AsyncTaskListener() {
                        @Override
                        public void onTaskFinished(boolean result, AsyncTaskResult data) {
                            // The task hands over the file's retriever, null when the file cannot
                            // be read, and the tags are read from it before it is released.
                            MediaMetadataRetriever mmr = (MediaMetadataRetriever) data.value;
                            final String title = (mmr != null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) : null);
                            final String album = (mmr != null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) : null);
                            final String artist = (mmr != null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : null);
                            final String year = (mmr != null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) : null);
                            if (mmr != null) {
                                try {
                                    mmr.release();
                                } catch (IOException ignored) {
                                }
                            }
                            if (data.cancelled) return;
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty or missing title tag falls back to the playlist
                                        // item's title. The stream field is blanked because files
                                        // have no stream info.
                                        trackTitle = (title != null && title.length() > 0 ? title : track.title);
                                        trackAlbum = album;
                                        trackArtist = artist;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder, so folder "music" and uri
                    // "a.mp3" open "music/a.mp3". If opening fails, the dialog shows the item's
                    // own fields without tags.
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String filename = track.uri;
                            String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                filename = playlistFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live tracks fetch their tags from the uri in the
                        // background.
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { track.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio626970.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * With real stream info, the title becomes the item title, two line separators and the song
     * title, and a status block lists the listener counts and the bitrate. Otherwise only the item
     * title shows. Artist, album and year are always blanked here.
     */
    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        String shoutcast;

        // ShoutcastInfo.empty() is compared by reference, so only that exact shared object counts
        // as no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = (info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title);
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
        // The task state is cleared at once, while the dialog swap is posted so it runs on the
        // handler's thread.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, si);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // The track index comes from pendingTrackIndex, which setSoundWithPermission stored.
        switch (requestCode) {
        case SET_RINGTONE_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case SET_NOTIFICATION_SOUND_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case SET_ALARM_SOUND_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared after every result, whether granted, denied or unrelated.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View view;

        super.onSaveInstanceState(outState);
        // A pending metadata item is parcelled so onCreate can reopen the lookup after recreation.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the dialog is showing.
        // Otherwise the last value stays in the field.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();
        // When the screen comes back to the front, an expandable playlist is resynced from the
        // manager's status. EXPANDED triggers a new expand and SAVED a load of the saved copy.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            status = Audio626970_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress, and onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        IntentFilter appFilter;
        Intent intent;

        super.onStart();
        // The bind uses the START action, and serviceStarting blocks a second bind until onStop
        // clears both flags.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            intent = new Intent("com.pelvitix.monlaferte.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so a repeated
        // onStart does not register twice. onStop nulls the fields after unregistering.
        if (audioServiceReceiver == null) {
            appFilter = new IntentFilter("com.pelvitix.monlaferte.broadcast.STATE_CHANGED");
            appFilter.addAction("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED");
            appFilter.addAction("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED");
            appFilter.addAction("com.pelvitix.monlaferte.broadcast.TRACK_CHANGED");
            appFilter.addAction("com.pelvitix.monlaferte.broadcast.ERROR");
            appFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, appFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            appFilter = new IntentFilter("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET");
            appFilter.addAction("com.pelvitix.monlaferte.SetRingtoneService.ERROR");
            appFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, appFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            appFilter = new IntentFilter("com.pelvitix.monlaferte.Audio626970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            appFilter.addAction("com.pelvitix.monlaferte.Audio626970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            appFilter.addAction("com.pelvitix.monlaferte.Audio626970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            appFilter.addAction("com.pelvitix.monlaferte.Audio626970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            appFilter.addAction("com.pelvitix.monlaferte.Audio626970.PlaylistManager.broadcast.ERROR");
            appFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, appFilter);
            }
        }
        // Controls are synced right away so they look sensible before the service connects.
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only while the manager is neither saving nor expanding, so this
        // save does not race a save already running.
        if (playlistIsExpandable) {
            if (!Audio626970_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling the cache task stops its loop, and onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so later lookups find fresh ones, which also ends the
        // progress loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On connect, the service is read from the binder's serviceRef and the controls refresh. If
     * the service has no playlist or an empty one, it receives the activity's playlist. If the
     * service holds a playlist with the same id, the activity adopts that instance, keeping the
     * service's position and state. A pending auto-play or refresh track then starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            Playlist pl;
            PlaylistAdapter adapter;

            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlayState() == AudioService.PlayState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(pl)) {
                    playlist = pl;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only serviceBound is cleared, and audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Points the cache at its shared data file and merges this screen's own cache file
            // into it, then starts a reconcile pass over the playlist.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio626970_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio626970.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Fills the track-info fields on the given activity from a loaded TrackInfo, or blanks them
     * when it is null, then swaps the progress dialog for dialog 2. The title always comes from
     * the playlist item, not the tags.
     */
    static final class TrackInfoResultCallback implements TrackInfoCallback {

        final Audio626970 audio;
        final AudioItem   item;

        TrackInfoResultCallback(Audio626970 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo ti) {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.gettingTrackInfo = null;

            audio.trackTitle = item.title;

            if (null != ti) {
                audio.trackArtist = ti.artist;
                audio.trackAlbum = ti.album;
                audio.trackYear = ti.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;

            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;

            // The dialog is shown only after the fields are set, so it reflects the fields just
            // set.
            audio.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
     * stream info after closing the progress dialog and clearing the fetch state.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Audio626970 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio626970 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.trackInfoTask = null;
            audio.gettingTrackInfo = null;

            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;

            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;

            audio.showDialog(2);
        }
    }
}
