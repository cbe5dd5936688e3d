/*
 * Plays one fixed playlist through a bound AudioService and keeps a list, a seek bar and the
 * transport buttons in step with it. The playlist is either built directly from resource arrays or
 * comes from Audio626966_PlaylistManager, which hands it over in a static slot and announces it by
 * local broadcast. Each new list is offered to the service without disturbing a service that is
 * playing other tracks. Service broadcasts and a once-a-second updater move the controls only
 * while the service holds these same tracks. Context-menu picks set sounds after a
 * write-settings-then-storage permission chain, share a track, drive the cache service, or fetch
 * track info into two managed dialogs.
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
import android.graphics.PorterDuff;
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

import com.pelvitix.monlaferte.AudioService.PlayState;
import com.pelvitix.monlaferte.CacheItem.CacheState;
import com.pelvitix.monlaferte.Playlist.RepeatMode;
import com.pelvitix.monlaferte.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row context-menu listener, so the adapter and every
 * control button report here. The service bindings and the three receivers are set up in onStart
 * and undone in onStop, while onCreate only builds views and makes the first playlist request.
 */
public class Audio626966 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1, and onCreate replaces it with the app-name resource id. Share text falls back
     * to the app name when no track text can be built.
     */
    int appStringsId = -1;
    /**
     * A copy of the title last set through setTrackTitle. Several paths compare it with the
     * no_track placeholder to decide whether the title may be overwritten, and it is saved across
     * recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * -1 in both means no ringtone, notification or alarm request is pending. Every exit from the
     * permission flows resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Cached transport buttons. updatePlayButtons looks them up again whenever they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Starting colours that stay in effect until applyTheme runs. applyTheme keeps the previous
     * themeColor when the toolbar theme attribute does not resolve.
     */
    private int themeColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;
    /**
     * Set from the result of bindService in onStart and again in onServiceConnected. onStop
     * unbinds the cache connection only when this is true.
     */
    private boolean cacheBound;
    private PendingTask cacheListener;

    // Current playlist.
    private Playlist currentPlaylist;

    /**
     * Null until the binder hands over the service, and set to null again in onDestroy. Binding is
     * asynchronous, so nearly every control path checks it first and falls back to local-only
     * behaviour without it.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or disconnect. serviceBinding
     * marks a bindService call still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * One reconcile task is started per cache connection. onStop cancels it so the task no longer
     * reads this activity's fields.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The local broadcast manager used to register the three receivers in onStart and to drop them
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches. The first four are checked both when the row context menu is built and
     * when its pick is handled. shareOptionEnabled decides whether the options menu keeps its
     * share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the blink. The next blink run shows the current time when this is true and hides it
     * when false, then flips the value.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so Runnables that task listeners post here run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Set true when the instance is retained over a configuration change, and cleared again on
     * every pause.
     */
    private boolean activityRetained;
    /**
     * A one-shot track index from the launching intent, -1 for none. It is cleared by whichever of
     * refreshList and onServiceConnected consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * A one-shot request to start playing at track 0. onCreate sets it false, and refreshList or
     * onServiceConnected clear it once they have acted on it.
     */
    private boolean playFromStart;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical layout for the track list. It also supplies the first fully visible row that
     * saveListPosition stores.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays need expanding by the manager. It chooses between a load request
     * and a direct build in onCreate, and it gates the refresh on restart and the save on stop.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, or null before the menu exists and when the menu has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress is requested before the options menu exists.
     */
    private boolean startProgressWhenReady;

    // Track showing info.
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible. It is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is non-null from the menu pick until the fetch ends
     * or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Non-null once the cache connection has come up. While it is null, the context-menu cache
     * actions fall back to start intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Text for each section of the track-info dialog. onPrepareDialog hides any section whose
     * value is null or empty, and every value is saved in instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog text. onPrepareDialog restores it with a posted scroll, and
     * onSaveInstanceState reads it from the live view.
     */
    int trackInfoScrollY;
    /**
     * The running fetch, kept so that cancelling the progress dialog, or onDestroy, can stop it.
     */
    TrackInfoTask trackInfoTask;

    // Static
    private static boolean enabled = true;
    /**
     * One resolver shared by every instance, used only by isParentReachable.
     */
    private static ThemeResolver themeResolver = new ThemeResolver();

    /**
     * Handles the playlist manager's results. A load or an expand replaces the local list, offers
     * it to the service and redraws. A failed load starts an expand, whose own result then ends
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvitix.monlaferte.Audio626966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compute this before currentPlaylist is replaced. It asks whether the service is
                // still on the old local tracks, or has none. Only then is the service switched to
                // the new playlist below.
                boolean syncService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().hasSameId(currentPlaylist));

                // Update local playlist information.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the result through its static current-playlist slot, not
                // in the broadcast intent. A null slot leaves the screen as it was.
                Playlist tmpPlaylist = Audio626966_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    currentPlaylist = tmpPlaylist;
                    // The modes read before the swap are copied onto the new list. A loaded file
                    // therefore never changes the user's shuffle or repeat choice, which
                    // getShuffleMode and getRepeatMode read from preferences first anyway.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // This must run after currentPlaylist is reassigned, because
                    // applyPlaylistToService compares the service's list against currentPlaylist.
                    applyPlaylistToService(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the new playlist right away.
                    savePlaylistFile();

                    // A service that held the old local tracks, or none, follows the new list
                    // here. This covers the case where applyPlaylistToService left it alone
                    // because the new list's id differs from the service's.
                    if (syncService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the controls for the new list. A service that is playing other
                    // tracks makes this show the idle state with the no-track title.
                    updatePlayerUi();

                    // A paused service on these tracks resumes the blinking time display that a
                    // fresh list would otherwise not show.
                    if ((audioService != null) && isServicePlaylistCurrent()) {
                        if (audioService.getPlayState() == PlayState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.pelvitix.monlaferte.Audio626966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so rebuild it from the track resource arrays.
                // Its result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.pelvitix.monlaferte.Audio626966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().hasSameId(currentPlaylist));

                // Update local playlist information.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist tmpPlaylist = Audio626966_PlaylistManager.getCurrentPlaylist();
                if (tmpPlaylist != null) {
                    currentPlaylist = tmpPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    applyPlaylistToService(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Same hand-over as after a load. The expanded list reaches a service that had
                    // no list, or had the old local tracks, even when the ids differ.
                    if (syncService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress started by expandPlaylist ends here even when the slot held
                // no playlist.
                hideRefreshItem();
            } else if ("com.pelvitix.monlaferte.Audio626966.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelvitix.monlaferte.Audio626966.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus constant name. An unknown name makes valueOf
                // throw IllegalArgumentException. Only ERROR_EXPANDING ends the refresh progress.
                String statusText = intent.getStringExtra("com.pelvitix.monlaferte.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls. It is registered in onStart and
     * unregistered in onStop, so nothing arrives while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different set of tracks, so another
            // playlist's playback never changes this screen's controls.
            if (!isServicePlaylistCurrent()) {
                return;
            }
            if ("com.pelvitix.monlaferte.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelvitix.monlaferte.extra.STATE");
                intent.getIntExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException. The service must always send a
                // valid state name.
                PlayState state = PlayState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button at once, with the
                            // time reset to 0:00, before any position broadcast arrives.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing redraws the whole player, which sets the seek bar range and
                        // starts the once-a-second progress loop.
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused swaps in the play button and starts blinking the current time
                        // until the next state change.
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so look it up again before resetting
                        // it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // On stop the title is blanked, except when it already shows the no-track
                        // placeholder, which stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Update the list highlight and play button state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelvitix.monlaferte.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlayerUi sets from getDuration.
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelvitix.monlaferte.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track placeholder. A real text that
                // arrives while the service is stopped blanks the title instead, unless the
                // placeholder is showing.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlayState() == PlayState.Stopped)
                        && ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.pelvitix.monlaferte.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelvitix.monlaferte.broadcast.ERROR".equals(action)) {
                // An error text replaces the title. statusText then no longer equals the
                // placeholder, so a later updatePlayerUi keeps the error on screen.
                String errorMessage = intent.getStringExtra("com.pelvitix.monlaferte.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each run flips the current-time view's visibility. stopBlink makes it visible again.
     */
    private BlinkTask blinkTask = new BlinkTask(
        new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    // Visibility is toggled rather than the text, so the time value stays correct
                    // while it blinks.
                    timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        }
    );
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
     * One connection is shared by the binds from onStart and from playTrack. onStop unbinds it
     * whenever either serviceBound or serviceBinding is set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // get() on the binder's reference can yield null. serviceBound is still set, so later
            // code tests audioService itself.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Try to update the UI.
            updatePlayerUi();

            // A service that is already paused on these tracks gets its blinking time back after a
            // reconnect.
            if ((audioService != null) && isServicePlaylistCurrent()) {
                if (audioService.getPlayState() == PlayState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Keep the service's playlist if it exists.
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // If the service doesn't have a playlist, set the current playlist and go.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else {
                    // A service busy with unrelated tracks is left alone here, and only the
                    // autoplay below can replace its list. When the ids match, the local and
                    // service lists become one object, so later changes to either are the same
                    // change.
                    if (currentPlaylist.hasSameId(servicePlaylist)) {
                        // If the service's current playlist has the same tracks, use it.
                        currentPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending autoplay from the launching intent is consumed here if refreshList ran
                // before the service was bound. Unlike refreshList, this plays whatever state the
                // service is in.
                if (autoPlayTrack >= 0) {
                    // Start autoplaying a track by index.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    // Start playing from the beginning.
                    playTrack(0);
                    playFromStart = false;
                }
            }

            // The icons are redrawn from the saved modes, which outrank the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The shared cache file is selected before this screen's own cache file is merged into
            // it.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio626966_cache.dat");

            // A fresh task is made for each connection because an AsyncTask runs only once. It
            // reads this activity's fields from its worker thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio626966.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The listener belongs to the connection, so it is dropped when the connection ends.
            cacheListener = null;
        }
    };

    // Hands a newly loaded playlist to the service, keeping the service's position
    // when the playlist has the same tracks.
    private void applyPlaylistToService(Playlist playlist) {
        // The incoming playlist goes to the service only when the service has no playlist, already
        // holds this very playlist, or holds one with the same tracks. A service playing unrelated
        // tracks is left untouched, so loading this screen never interrupts it.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                // At both call sites currentPlaylist has already been replaced by the incoming
                // playlist, so this compares the service's playlist with the new one. When they
                // are the same object there is no position to carry over.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    // The service is on different tracks: return before setPlaylist, so the
                    // service keeps its own list and position.
                    if (!servicePlaylist.hasSameId(playlist)) {
                        return;
                    }
                    // Try to keep the playlist position by finding the current
                    // playlist item in the new playlist.
                    int oldTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise that item is looked up in the new
                    // list, first as the same item and then by uri. For example, if the service
                    // plays item X at index 4 of its old list and X sits at index 2 of the new
                    // list, the new list's current index becomes 2.
                    if ((oldTrackIndex == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            oldTrackIndex = playlist.indexOf(serviceItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            // With no playing item the index is -1. isValidIndex rejects it, so
                            // the new list keeps the index it was loaded with.
                            oldTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(oldTrackIndex)) {
                        playlist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // Copying the service state lets the rows show playing or paused correctly before
                // any state broadcast arrives.
                playlist.playState = audioService.getPlayState();
            }

            // Set the new playlist without playing it.
            audioService.setPlaylist(playlist);
            // Every handover of a playlist in this class resets startIndex right after
            // setPlaylist.
            audioService.startIndex = 0;
        }
    }

    /**
     * The pause button shows while playing and the play button otherwise. Playback of another list
     * always shows play.
     */
    private void updatePlayButtons(boolean enabled) {
        enabled = enabled && isServicePlaylistCurrent();
        // The buttons are found again when the cached references are null. A layout without them
        // is left as it is.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only while a service is bound and its playlist has the same tracks as the local one.
     */
    private boolean isServicePlaylistCurrent() {
        // Service is bound and its playlist has the current tracks.
        return (audioService != null) && (currentPlaylist != null)
                && currentPlaylist.hasSameId(audioService.getPlaylist());
    }

    /**
     * The local list is reshuffled every time SHUFFLE is chosen. SEQUENTIAL only changes the mode
     * and leaves the order as it is.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        // The local list is changed first. When the service holds this same object, its mode and
        // order are already the new ones by the time it is checked below.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    // A service list already in the local order keeps it, so the two stay in step.
                    // Otherwise it gets its own shuffle.
                    if (servicePlaylist.hasSameOrder(currentPlaylist)) {
                        // Keep the current service playlist shuffle order.
                    } else {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon, the saved preference and the optional toast follow the in-memory change, so a
        // null playlist or service still records the choice.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously. getShuffleMode reads this value first, so it
                // outranks the playlist's own field.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable. The other modes restore the
     * shuffle drawable.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service is updated through its setter and the local list through its field, so both
     * follow the new mode even when they are different objects.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored name is written synchronously and outranks the playlist field
                // whenever getRepeatMode is called later.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ALL_TRACKS and ONE_TRACK use the active theme colour, and OFF uses the dimmer icon
            // colour, so the icon shows at a glance whether repeat is on.
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The later themed SRC_IN filter is the one left on the view.
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The file name is not tied to this activity, so anything opening the same name shares the
     * repeat and shuffle settings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelvitix.monlaferte.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. With nothing saved it defaults to SEQUENTIAL. The playlist and
     * service values are used only when no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            mode = (currentPlaylist != null) ? currentPlaylist.shuffleMode
                    : ((audioService != null) ? audioService.getShuffleMode()
                            : ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    /**
     * Returns null only when getPrefs does. A missing key reads as SEQUENTIAL, so a fresh install
     * starts unshuffled.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Uses the same order as getShuffleMode: the saved name first, then the local playlist, then
     * the service, and OFF last.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            mode = (currentPlaylist != null) ? currentPlaylist.repeatMode
                    : ((audioService != null) ? audioService.getRepeatMode()
                            : RepeatMode.OFF);
        }
        return mode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException. The default is OFF.
            mode = RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * The adapter is created once. Later calls swap the playlist into it so the list keeps its
     * adapter, and then the saved scroll row is restored.
     */
    private void refreshList() {
        // Without the list view there is nothing to bind. Returning here also leaves any autoplay
        // request pending.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // This activity is passed as both the row-click and the context-menu listener,
            // together with this screen's own row layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio626966);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // The saved row is restored on every refresh, so a reload or expand lands where the user
        // last was.
        restoreListPosition();
        // Without a service the autoplay request stays pending for onServiceConnected.
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameTracks = currentPlaylist.hasSameId(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on different tracks.
                // A service already playing or paused on these tracks is not interrupted. The
                // request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    // Start autoplay by index.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFromStart = false;
            } else if (playFromStart) {
                boolean sameTracks = currentPlaylist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    // Play from the beginning.
                    playTrack(0);
                }
                playFromStart = false;
            }
        }
    }

    /**
     * Run on start, on bind and when tracks change. It re-finds the seek bar each time because
     * onStop drops the cached one.
     */
    private void updatePlayerUi() {
        // Puts the player UI in the proper state when the service is bound or tracks are added.
        seekBar = findViewById(R.id.seekbar);
        // When the layout has no seek bar, this method changes nothing at all, not even the
        // buttons or the title.
        if (seekBar != null) {
            if ((audioService != null) && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                // When hasTrack is false, the enabled bar is reset to zero and the times and title
                // are left untouched.
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so progress values from the
                    // service map one to one.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when it is empty or shows the
                    // placeholder, so an error or blanked title set by a broadcast stays.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String curTimeText = "0:00";
                    // A position of -1 means unknown and shows as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        curTimeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(curTimeText);
                    String totalTimeText = "0:00";
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTimeText);
                    // Starts the once-a-second progress loop. progressUpdater keeps reposting
                    // itself only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. When it fires, it checks the service and
                // the playlist as they are at that moment.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
                                // Only drags by the user seek. The service is told only when it
                                // plays this list, but the time label follows the drag either way.
                                if (fromUser && (audioService != null)) {
                                    if (isServicePlaylistCurrent()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                // The buttons follow isPlaying. updatePlayButtons also requires this list to be
                // the service's, which was just checked above.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // With no service, or with a service on other tracks, the bar is disabled and
                // reset, the title shows the placeholder, and the rows are redrawn to drop any
                // playing highlight.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called from a task listener that may run off the main thread, so the dialog work is posted
     * to handler, which was created with the activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
        // Both fields are cleared first, so a later cancel of the progress dialog finds no task
        // and saved state holds no pending fetch.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    public void run() {
                        // The progress dialog is removed rather than dismissed, so the next fetch
                        // builds a new one.
                        removeDialog(GET_TRACK_INFO_PROGRESS);

                        String extraSiText = "";
                        // ShoutcastInfo.empty() is compared by reference. It marks a stream with
                        // no fetched info, which gets only the item title.
                        if ((si != null) && (si != ShoutcastInfo.empty())) {
                            // For example, item title "Radio" with song title "Song" gives
                            // "Radio", two line separators, then "Song".
                            String lineSeparator = System.getProperty("line.separator");
                            trackInfoTitle = item.title;
                            if (si.getSongTitle().length() > 0) {
                                // The song title goes below the station title after a blank line.
                                trackInfoTitle += lineSeparator + lineSeparator + si.getSongTitle();
                            }
                            // A status of 0 shows offline. Any other value shows online.
                            extraSiText = getString(si.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                        si.currentListeners, si.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        si.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        si.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, si.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = extraSiText;
                        // Streams have no artist, album or year, so those sections stay hidden.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        // showingTrackInfo must be true before showDialog, because onPrepareDialog
                        // fills the dialog's views only while it is set.
                        showingTrackInfo = true;
                        showDialog(GET_TRACK_INFO_ALL);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. A stream whose uri is null or
     * equal to lastBadHtml is shown without fetching.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null) && !newHtml.equals(lastBadHtml);
    }

    /** The fetch is over, so cancelling the progress dialog no longer reaches its task. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** No fetch is pending any more, so none is saved or restarted with the screen. */
    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    /** The track-info dialog shows its text from the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * These keys live in the activity's own preferences, a different file from getPrefs. With
     * nothing saved the list starts at the top.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listPosition = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * NO_POSITION, for example when no row is fully visible, is saved as row 0. Without a layout
     * manager nothing is saved.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is used, so a top row that is partly scrolled off is not
            // the one restored.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor stateEditor = state.edit();
                if (stateEditor != null) {
                    stateEditor.putInt("listIndex", listPosition);
                    if (currentPlaylist != null) {
                        // The play state and the current index are written too.
                        // restoreListPosition reads back only listIndex.
                        stateEditor.putString("playerState", currentPlaylist.playState.name());
                        stateEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // commit blocks until the values are written, so the position is stored before
                    // onPause returns.
                    stateEditor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * The local index is set first so the service receives the list already pointing at this
     * track. Without an adapter item or a service, only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter. A row the adapter returns null for plays nothing,
        // although the local index has already moved.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            // Start by setting the service's playlist.
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // The service's own play action and class are used, so the intent reaches the same
            // service class that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio626966.this,
                    audioService.getClass());
            // The service starts from this index rather than from the list's own current index.
            intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", trackIndex);

            // Start the service telling it what track to begin with.
            startService(intent);

            // Dropping the cached title view forces a fresh lookup on the next setTrackTitle.
            trackTitleView = null;

            // If the service is not bound yet, bind to it now. The connection callback then sets
            // up the UI.
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent. BIND_AUTO_CREATE keeps the service
                // alive for the binding.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

                // The audioConnection callback will take care of UI setup from here.
            } else { // service is bound.
                updatePlayerUi();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones. Each failure shows a toast. An index the playlist
     * rejects, including the cleared -1, gives the "could not get selected item" message.
     */
    private void setAsSound(int positionInList, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(positionInList)) {
                    item = currentPlaylist.getItem(positionInList);
                }
                if (item != null) {
                    // Live streams are refused before the telephony check, with a message that
                    // names the requested sound type.
                    if (item.source.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The actual work is done by SetRingtoneService. Its result comes back to
                    // SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    ringtoneIntent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // Plays the tapped row the same way as the play-track context picks, binding the service
        // first if needed.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id carries the list position. Menu.FIRST is 1,
     * so the groups are 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info, matching
     * the cases in onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing, so the menu stays empty. A row whose item is null gets
        // the generic header and no track-info entry.
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, the same test
            // setAsSound repeats.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu. -1 falls through to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // For ringtone, notification and alarm the write-settings grant is obtained first
                // and storage second. The request codes 1, 2 and 3 equal the group ids, so the
                // permission callbacks map back to the sound type.
                case 1:
                    // For example, choosing ringtone on row 5 with write access already granted
                    // calls requestStoragePermission(1, 5), which may set the sound at once.
                    // Without that access, requestWriteSettingsPermission stores 1 and 5 and
                    // resumes the same chain after the settings screen.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        AudioItem trackItem = null;
                        if (currentPlaylist != null) {
                            trackItem = currentPlaylist.getItem(position);
                            if (trackItem != null) {
                                // The row's item is turned into share text. That text only falls
                                // back to the app name when the built text is empty.
                                String text = buildNowPlayingText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppStrings.getAppName(this, appStringsId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            // ACTION_SEND is started directly, without a chooser, so the system
                            // decides how the share targets are offered.
                            startActivity(intent);
                        }
                    }
                    break;
                // Showing the progress dialog triggers onPrepareDialog, which starts the metadata
                // fetch for pendingTrackItem.
                case 6: {
                    AudioItem trackItem = null;
                    if (currentPlaylist != null) {
                        trackItem = currentPlaylist.getItem(position);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(GET_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }

                // Download and play. The service's play intent is wrapped in a PendingIntent, so
                // the cache can fire it once the file is ready. Only cacheable items that are not
                // live streams qualify.
                case 11: {
                    if (currentPlaylist != null) {
                        // Play the file if it's already cached, otherwise download it and
                        // play it on completion.
                        AudioItem trackItem = currentPlaylist.getItem(position);
                        if ((trackItem != null) && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent separate from earlier
                            // ones. With flags 0, a PendingIntent matching an existing one by
                            // action, component and request code returns the existing one with its
                            // old extras, because extras do not count in that match.
                            int requestCode = IdGenerator.next();
                            Intent intent;
                            intent = new Intent("com.pelvitix.monlaferte.audio.action.PLAY", null,
                                    Audio626966.this, AudioService.class);
                            intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", position);
                            intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                            Playlist playlist = currentPlaylist;
                            if (playlist != null) {
                                // The playlist id, manager prefix and a load PendingIntent let the
                                // service reload this playlist itself when the download finishes.
                                intent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            intent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio626966_PlaylistManager.getActionPrefix());
                            String title = trackItem.title;
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.pelvitix.monlaferte.extra.TITLE", title);
                            }
                            // Pass an intent for (re)loading the playlist.
                            Intent loadPlaylistIntent = Audio626966_PlaylistManager
                                    .createLoadIntent(Audio626966.this, "Audio626966_playlist.json");
                            // The load PendingIntent gets its own fresh request code for the same
                            // reason as the play one, so the two never collapse into one.
                            intent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio626966.this,
                                            IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent playPendingIntent
                                    = PendingIntent.getService(Audio626966.this,
                                            requestCode, intent, 0);
                            if (playPendingIntent != null) {
                                // Use the bound cache service when available. Otherwise the same
                                // download is requested through a start intent that carries the
                                // autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri,
                                            false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio626966.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download without playing. This uses the bound service's downloadFile, or a
                // DOWNLOAD start intent with AUTOPLAY false when the service is not bound.
                case 12: {
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(position);
                        if ((trackItem != null) && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                            // Download the file if it's not already cached.
                            Intent intent;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri);
                            } else {
                                intent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
               }

               case 13: {
                    // Cancelling needs the bound cache service. Without it nothing happens.
                    if ((currentPlaylist != null) && (audioCacheService != null)) {
                        AudioItem trackItem = currentPlaylist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }

                // Both groups start the row the same way a tap does, including binding the service
                // when needed.
                case 14:
                case 15:
                    // Start playing the selected track.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: {
                    // Pause, stop and restart act only when the row is the track the service
                    // currently holds on this same list.
                    if ((audioService != null) && (currentPlaylist != null)) {
                        // Only the row that isCurrentIndex accepts on the service's own list
                        // reacts. Any other row does nothing but still counts as handled.
                        boolean isCurrentTrack = currentPlaylist.hasSameId(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio626966.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Stop uses the same guard as pause: the row must be the current one on the list
                // the service holds.
                case 17: {
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean isCurrentTrack = currentPlaylist.hasSameId(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio626966.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18: {
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean needRefresh = false;
                        boolean isCurrentTrack = currentPlaylist.hasSameId(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            // Restarting the current track seeks to the start and resets its
                            // cached size to 0. Other rows get only the size reset, and only when
                            // the cache service is bound.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(currentPlaylist.getUri(position), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUri(position), 0);
                            needRefresh = true;
                        }
                        // The rows are redrawn so the reset size shows at once.
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete works with or without the bound cache service, falling back to a DELETE
                // start intent that carries the uri.
                case 19: {
                    if (currentPlaylist != null) {
                        AudioItem trackItem = currentPlaylist.getItem(position);
                        // Delete the file if it's cached.
                        if (trackItem != null) {
                            Intent intent;
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(trackItem.uri);
                            } else {
                                intent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unrecognised groups go to the superclass, which reports whether it handled them.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the item as handled, even when its guard skipped the
            // action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Before the options menu exists there is no item to use, so the request is remembered and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view is how progress shows. hideRefreshItem
            // collapses it again.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared unconditionally so a menu created later does not show progress that has already
        // ended.
        startProgressWhenReady = false;
    }

    /**
     * The manager reads its input from the static playlist slot. The builder's playlist, with
     * name, id and modes but no tracks added here, is placed there before the EXPAND request. Its
     * id matches the one onCreate uses for directly built lists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvitix.monlaferte.Audio626966.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio626966_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio626966/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = Audio626966.this.getClass().getName();
        Audio626966_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio626966_track_files);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio626966_track_titles);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626966_track_descriptions);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626966_track_types);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626966_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylistFile.
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress starts once the request has been sent. It ends when EXPANDED or ERROR_EXPANDING
        // arrives, or in onStop.
        showRefreshItem();
    }

    /**
     * The static slot must hold currentPlaylist before the SAVE request, because the manager reads
     * it from there.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.pelvitix.monlaferte.Audio626966.PlaylistManager.action.SAVE", null,
                Audio626966.this, Audio626966_PlaylistManager.class);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626966_playlist.json");
        Audio626966_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * One Toast is reused so rapid mode changes replace the text instead of queuing messages.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Opens the system write-settings screen for this app after the user agrees. onActivityResult
     * then re-checks the grant and continues into requestStoragePermission with the stored values.
     * Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int positionInList) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = positionInList;
        String alertMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(alertMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The uri must name this app's own package for the settings screen
                                // to show its toggle.
                                intent.setData(Uri.parse("package:com.pelvitix.monlaferte"));
                                // The result returns to onActivityResult under this request code,
                                // with both pending values still set from above.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RESULT);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The pending values are stored before any dialog or request, because
     * onRequestPermissionsResult reads the track from pendingTrackIndex rather than from the
     * callback.
     */
    private void requestStoragePermission(final int requestCode, final int positionInList) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = positionInList;

        // With storage already granted, the flow goes straight to setAsSound. Otherwise a
        // rationale dialog or the system request comes first, and the answer lands in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String alertMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(alertMessage,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is used as the request
                                        // code so the callback can map it back to the sound type.
                                        ActivityCompat.requestPermissions(Audio626966.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio626966.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // For example, requestCode 2 with the permission already held sets the
                // notification sound for positionInList immediately.
                case 1:
                    setAsSound(positionInList, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(positionInList, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(positionInList, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            // The pending pair is cleared only on this direct path. The request paths leave it set
            // for the callbacks to use.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String alertMessage,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The callers' listeners tell the buttons apart by the which argument, and clear the
        // pending request on anything but BUTTON_POSITIVE.
        new AlertDialog.Builder(this)
            .setMessage(alertMessage)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs when the menu is first built and after each invalidation. The share and refresh
        // items are kept or removed according to their flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item exists only for expandable playlists. Its reference is kept for
        // showRefreshItem and hideRefreshItem, and progress requested before the menu existed
        // starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class, which returns AppCompatActivity's result for the
        // inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries are set from the saved modes each time the menu opens.
        // Repeat falls back to the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int id = (mode == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Mode picks only record a mode inside the switch and are applied after it, so every path
        // shares the same save, icon and sync code.
        boolean handled = false;
        RepeatMode repeatMode = null;
        ShuffleMode shuffleMode = null;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                // Repeat changes apply only with a playlist present. Shuffle changes apply
                // regardless.
                if (currentPlaylist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = RepeatMode.OFF;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                repeatMode = RepeatMode.ONE_TRACK;
                }
                break;
            // A shuffle pick leaves handled false, so after the mode is set the result comes from
            // the superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                break;
            // goto_current_track only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save the list position that will be restored in the new list.
                saveListPosition();
                // Expand the playlist, replacing the current one.
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio626966.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service supplies the share text: its now-playing text, unless it is
                // the placeholder, plus the uri when the item is a link. Otherwise the local
                // current item is used. An empty result falls back to "listening to" with the app
                // name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if ((serviceItem != null) && serviceItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += serviceItem.uri;
                    }
                } else if ((currentPlaylist != null)
                        && (currentPlaylist.getCurrentIndex() != -1)) {
                    // The local list's current item is used only when the service has no track and
                    // a valid index exists.
                    shareText = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppStrings.getAppName(this, appStringsId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        if (shuffleMode != null) {
            setShuffleMode(shuffleMode, null);
        }
        if (repeatMode != null) {
            setRepeatMode(repeatMode, null);
            handled = true;
        }
        // For example, repeat_mode_all with no playlist sets nothing and falls through to the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request codes mirror the context-menu groups: 1 ringtone, 2 notification, 3 alarm. An
     * empty grantResults array means the request was interrupted and is treated like a denial. The
     * pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The settings screen's result code is not used. The grant is re-checked with
     * canWriteSettings, and the flow continues only when both pending values survived.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RESULT:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super is called for every request code, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected boolean isParentReachable() {
        // Up is offered only when this activity's declared theme resource is named "material".
        return themeResolver.isReachable(this, "material");
    }

    /**
     * Checked before a sound is set. Any state other than mounted, including read-only, fails.
     */
    static private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The music controls are inflated from the stub before the play, pause and other buttons are
     * looked up. Those lookups would find nothing otherwise.
     */
    @Override
    public void onCreate(Bundle state) {
        // The base sets the content view and the action bar, so the stub and views below already
        // exist.
        super.onCreate(state);

        // Only the manager is fetched here. The receivers themselves are registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626966_activity_title);

        // Initialize the music controls.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button found here sends clicks to onClick, which tells them apart by view id.
        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // onCreate assumes the layout has the recycler. Many methods use recyclerView without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        // A fixed size tells the list that adapter changes never alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appStringsId starts at -1 in every new instance, so this lookup runs on each creation.
        if (appStringsId == -1) {
            appStringsId = AppStrings.getAppNameResId(this);
        }

        // Saved state restores the track-info dialog data, the title text and the refresh flags. A
        // pending fetch counts as track info being shown for loadPlaylist below.
        boolean haveSavedTrackInfo = false;
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackItem = state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                haveSavedTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                // A saved title is shown at once, before the service reconnects and can supply
                // one.
                setTrackTitle(statusText);
            }
            // The refresh flags bring back the menu's refresh item and any progress that was
            // running.
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. The request is consumed by refreshList or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;
        // While the manager is already loading or expanding, no new request is sent, since its
        // broadcast will deliver the playlist. Expandability is computed only on a fresh start
        // because saved state already holds it.
        if (Audio626966_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist is being loaded or expanded.
            // The broadcast receiver will update it.
            // Check whether it is being expanded for purposes
            // of making sure the refresh item is shown.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio626966_track_types,
                        R.array.Audio626966_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio626966_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626966_track_types,
                    R.array.Audio626966_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the new playlist, replacing the current one.
                loadPlaylist(showingTrackInfo || haveSavedTrackInfo ? 0L : 86400000L);
            } else {
                // Lists that cannot expand are built directly from the four resource arrays, with
                // no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio626966/playlist_2";
                builder = builder.addTracks(this, R.array.Audio626966_track_files,
                        R.array.Audio626966_track_titles, R.array.Audio626966_track_descriptions,
                        R.array.Audio626966_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = Audio626966.this.getClass().getName();
                currentPlaylist = builder.build();
                // This runs before any service is bound, because audioService is still null in a
                // new instance. An autoplay index from the intent therefore waits for
                // onServiceConnected.
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Audio626966.this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours the controls from the toolbar theme now. The base's onPostCreate later calls
        // onToolbarSwatchReady, which applies colours again.
        applyTheme(-1);
    }

    /**
     * initialColor -1 means derive the color from the toolbar theme's foreground. If that theme
     * attribute does not resolve, themeColor keeps its previous value. iconColor is the theme's
     * inactive variant of themeColor.
     */
    private void applyTheme(int initialColor) {
        int color = initialColor;
        if (color == -1) {
            int typeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (typeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, typeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // iconColor starts equal to themeColor and stays that way when the toolbar theme does not
        // resolve.
        iconColor = themeColor;
        int typeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (typeId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, typeId), themeColor);
        }

        // Active controls and text use themeColor, while the shuffle and repeat indicators use
        // iconColor. updateShuffleIcon and updateRepeatIcon recolour the indicators by mode
        // afterwards.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its listener does not post dialogs for a destroyed activity.
        // The audio connection itself is released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The service reference is dropped so callbacks that arrive late see no service.
        audioService = null;
        // The blink is stopped so it no longer touches the time view.
        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad a second time, after layout. onCreate has already called the same
        // hook once.
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list row is saved on every pause, so it can be restored after a refresh or reload.
        saveListPosition();
        // Cleared on every pause. It is set again only when the instance is retained over a
        // configuration change.
        activityRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status is expanded
        // again, and a SAVED status is loaded, accepting a file up to 24 hours old.
        if (playlistExpandable) {
            // Determine if the playlist needs to be reloaded or refreshed.
            AdHelper.refresh();
            PlaylistStatus status = Audio626966_PlaylistManager.readStatus(Audio626966.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is not saved while the manager is busy, because that would overlap its
            // own save or expand.
            if (!Audio626966_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        // Cancelling stops the row loop, which tests isCancelled on each step, and keeps
        // onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // onStart rebinds, so unbinding and clearing both flags here keeps the two methods paired.
        if (serviceBound || serviceBinding) {
            // Both flags count, so a bind that is still pending is undone as well.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The cached views are dropped and looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        // Progress is ended on stop, so a restart does not show a stale spinner. A restart that
        // expands again starts it anew.
        hideRefreshItem();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService while the first is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action. onServiceConnected then syncs the
            // playlists and controls.
            Intent intent = new Intent("com.pelvitix.monlaferte.audio.action.START", null,
                    Audio626966.this, AudioService.class);
            intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when it is null, mirroring the unregister and clear in
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelvitix.monlaferte.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvitix.monlaferte.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvitix.monlaferte.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelvitix.monlaferte.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelvitix.monlaferte.Audio626966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelvitix.monlaferte.Audio626966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelvitix.monlaferte.Audio626966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelvitix.monlaferte.Audio626966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelvitix.monlaferte.Audio626966.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The service may not be connected yet, so this usually shows the idle state until
        // onServiceConnected runs.
        updatePlayerUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so that onCreate can restore it and load the playlist with a
        // maximum age of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while the dialog shows.
        // Otherwise the stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText is saved so the title can be restored before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Up resolves to the first class name in this array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackRgb, int textTitleRgb) {
        // -1 means no toolbar background color, so the controls keep their own background. A
        // textTitleRgb of -1 makes applyTheme derive the color from the theme.
        if (toolbarBackRgb != -1) {
            toolbarColor = toolbarBackRgb;
            // The controls bar takes the toolbar colour, so it matches the action bar.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textTitleRgb);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626966_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // The base's onCreate calls this before any lookup in this class's onCreate.
        setContentView(R.layout.audio_main);
    }

    // Handle progress update messages from the the player.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service plays, and stops once the seek
            // bar is dropped in onStop. A position of -1 is clamped by the seek bar to its
            // minimum.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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
            }
        }
    };

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved file
     * within maxAgeMillis can be used.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the new playlist, replacing the current one.
        Intent intent = new Intent("com.pelvitix.monlaferte.Audio626966.PlaylistManager.action.LOAD", null,
                Audio626966.this, Audio626966_PlaylistManager.class);
        // The same file name is used by save, expand and the reload intent passed on downloads, so
        // all of them work on one file.
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626966_playlist.json");
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void setCurrentTime(String text) {
        // Views are looked up lazily and then cached. onStop does not clear this one.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, because other code compares it with the
     * placeholder and it is saved in state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * For example, title "T" with artist "A" and album "B" gives "T (A, B)". With no artist, album
     * "B" and year "Y" give "T (B, Y)". Links get their uri appended. An item without a title
     * yields just its uri. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                text = item.title;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";

                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                }

                // For example, title "T" with no tags and a link uri "u" gives "T u".
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String streamUrl = item.uri;
                if ((streamUrl != null) && (streamUrl.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play always hands this screen's playlist to the service first, so it plays these tracks from
     * the local current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio626966.this, audioService.getClass());
                    // Pass the position of the current track.
                    intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service whatever list it is playing.
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio626966.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio626966.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays these tracks. Otherwise
                // only the local selection moves and the rows are redrawn.
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio626966.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio626966.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                // The shuffle button toggles: any mode other than SEQUENTIAL turns shuffle off.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Blinking may have left the time hidden, so it is made visible again. Until the time view has
     * been looked up this does nothing.
     */
    private void stopBlink() {
        if ((blinkTask != null) && (timeCurrentView != null)) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Every section hides its heading, divider and text when its value is empty, so only
            // filled sections show.
            case GET_TRACK_INFO_ALL: {
                // The dialog is filled only while showingTrackInfo is set. Otherwise it keeps the
                // text it last showed.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        textView.setText((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    // Artist heading banner.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    // Artist divider line.
                    View lineView = trackInfoView.findViewById(R.id.artist_line);

                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album heading banner.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    // Album divider line.
                    lineView = trackInfoView.findViewById(R.id.album_line);

                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year heading banner.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    // Year divider line.
                    lineView = trackInfoView.findViewById(R.id.year_line);

                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast heading banner.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    // Shoutcast divider line.
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description heading banner.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    // Description divider line.
                    lineView = trackInfoView.findViewById(R.id.description_line);

                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied only when the description section shows,
                            // since the scroll is set up inside this branch.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // The fetch starts each time the progress dialog is shown. Listeners may run off the
            // main thread, so dialog changes are posted to handler.
            case GET_TRACK_INFO_PROGRESS: {
                // The item is captured once, so clearing pendingTrackItem later does not change
                // which item the listener reports.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String sourceUrl = item.uri;
                        // A live stream fetches station info only when its uri differs from
                        // lastBadHtml. Otherwise empty info is shown.
                        if (isNewHtml(sourceUrl)) {
                            final MetadataTask.StreamInfoCallback callback = new TrackMetadataCallback(this, item);
                            AsyncTaskListener listener = new AsyncTaskListener() {
                                @Override
                                public void onTaskFinished(boolean result, AsyncTaskResult data) {
                                    boolean cancelled = (data != null) && data.cancelled;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(GET_TRACK_INFO_PROGRESS);
                                            }
                                        });
                                    }
                                    ShoutcastInfo si = (data != null)
                                            ? (ShoutcastInfo)data.value : null;
                                    // A cancelled fetch shows nothing, but the pending state is
                                    // still cleared. A stream whose status page could not be had
                                    // becomes lastBadHtml, so it is not fetched again, and shows
                                    // no info.
                                    if (!cancelled) {
                                        if (!result) {
                                            callback.onError(sourceUrl, -1);
                                            // On failure, the item's own title and description are
                                            // shown through ShowTrackInfoRunnable.
                                            handler.post(new ShowTrackInfoRunnable(Audio626966.this, item));
                                        } else {
                                            callback.onMetadataLoaded(si);
                                        }
                                    }
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                }
                            };
                            // pendingTrackItem is set again so it is saved in instance state while
                            // the fetch runs.
                            pendingTrackItem = item;
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            // The uri is the task's input, and the listener casts the returned
                            // value to ShoutcastInfo.
                            task.execute(item.uri);
                        } else if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    } else {
                        // Files and remote tracks read their tags through a MediaMetadataRetriever
                        // instead of station info.
                        final TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
                        AsyncTaskListener listener = new AsyncTaskListener() {
                            @Override
                            public void onTaskFinished(boolean result, AsyncTaskResult data) {
                                boolean cancelled = (data != null) && data.cancelled;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }

                                MediaMetadataRetriever mmr = (data != null)
                                        ? (MediaMetadataRetriever)data.value : null;
                                // A null retriever, meaning no data or a failed read, shows no
                                // dialog and only clears the pending state.
                                if (mmr != null) {
                                    // The tags go to the track-info callback, which shows them
                                    // under the playlist title.
                                    final TrackInfo info = new TrackInfo();
                                    // Each tag may come back null when the file lacks it.
                                    // onPrepareDialog hides the empty sections.
                                    info.album = mmr.extractMetadata(
                                            MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                    info.artist = mmr.extractMetadata(
                                            MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                    info.year = mmr.extractMetadata(
                                            MediaMetadataRetriever.METADATA_KEY_YEAR);
                                    if (!cancelled) {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onTrackInfoLoaded(info);
                                                }
                                            });
                                        }
                                    }
                                    // The retriever is released here because the listener owns it.
                                    // Errors from release are ignored.
                                    try {
                                        mmr.release();
                                        // The value is cleared once the retriever is released, so
                                        // nothing else reaches the released retriever through
                                        // data.
                                        data.value = null;
                                    } catch (IOException | RuntimeException ignored) {
                                    }
                                }
                                trackInfoTask = null;
                                pendingTrackItem = null;
                            }
                        };
                        pendingTrackItem = item;
                        // Assets are opened as descriptors from the package. Other uris go to
                        // RemoteMetadataTask as plain strings.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                // Assets inside a playlist folder are opened as "folder/uri", for
                                // example "music" and "a.mp3" give "music/a.mp3". openFd throws an
                                // IOException for a missing or compressed asset, which closes the
                                // progress dialog and ends in a toast.
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // The task closes the descriptor itself once it has read the tags.
                                task.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The task never ran, so its listener will not clear these fields.
                                // They are cleared here instead.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ToastErrorRunnable(Audio626966.this));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item means nothing to fetch, so the user is told there is no
                    // track.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                showToast(getString(R.string.no_track));
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case GET_TRACK_INFO_ALL:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Built once per id and reused by showDialog until removeDialog. onPrepareDialog
                // refreshes its text on every show.
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both the button and cancel end the showing state, so a recreated
                            // activity does not reopen the dialog.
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

            case GET_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // removeDialog discards the progress dialog, so the next request
                                // builds a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(GET_TRACK_INFO_PROGRESS);
                                }
                            }
                        });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Brings the cache service's records into line with the files on disk and with what the audio
     * service is playing, off the main thread. The result tells onPostExecute whether the list
     * needs a redraw. audio must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * The activity whose fields the worker reads. cacheConnection sets it before execute.
         */
        Audio626966 audio;

        @Override
        protected Object doInBackground(Object... unused) {
            boolean modified = false;
            if ((audio.currentPlaylist != null) && (audio.audioCacheService != null)) {
                // Both preferences are read once per run and apply to every row.
                boolean keepFiles = CachePrefs.isKeepCached();
                boolean autoDownload = CachePrefs.isAutoDownload();

                if (audio.audioService != null) {
                    boolean sameTracks = audio.currentPlaylist.hasSameId(audio.audioService.getPlaylist());
                    // When the lists differ, each row is compared with AudioItem.empty(), so no
                    // row counts as the playing track.
                    AudioItem serviceItem = sameTracks ? audio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = audio.currentPlaylist.size();
                    // The loop tests isCancelled on each step, so the cancel in onStop stops it
                    // between rows.
                    for (int trackIndex = 0;
                            (trackIndex < trackCount) && !isCancelled();
                            ++trackIndex) {
                        AudioItem playlistItem =
                                audio.currentPlaylist.getItem(trackIndex);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        boolean sameTrack = playlistItem.isSameAs(serviceItem);

                        // An untracked uri skips the cache checks but can still receive the
                        // playing state below.
                        if (audio.audioCacheService.isTracked(uri)) {
                            CacheItem item = audio.audioCacheService.getCacheItem(uri);

                            // A cached flag is kept only when keepFiles is on and the file still
                            // exists. Otherwise the flag is cleared.
                            if (item.pinned) {
                                // Clear item flag unless the file exists and keepFiles is true.
                                File file = null;
                                if ((keepFiles) && (audio.audioCacheService != null)
                                        && (item.fileName != null) && (item.fileName.length() > 0)) {
                                    String filePath = audio.audioCacheService.getFilePath(item.fileName);
                                    file = new File(filePath);
                                }
                                boolean fileExists = (file != null) && file.exists();
                                // For example, a pinned item whose file was deleted loses its
                                // flag, and so does every pinned item when keepFiles is off.
                                if (!fileExists) {
                                    audio.audioCacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else {
                                // Set item flag if the file still exists and keepFiles is true,
                                // otherwise clear item status.
                                if (item.state == CacheState.DOWNLOADED) {
                                    // For example, a DOWNLOADED item with its file present and
                                    // keepFiles on becomes pinned. With keepFiles off it drops to
                                    // NONE even if the file exists.
                                    File file = null;
                                    if ((keepFiles) && (audio.audioCacheService != null)
                                            && (item.fileName != null) && (item.fileName.length() > 0)) {
                                        String filePath = audio.audioCacheService.getFilePath(item.fileName);
                                        file = new File(filePath);
                                    }
                                    boolean fileExists = (file != null) && file.exists();
                                    if (fileExists) {
                                        audio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(uri,
                                                CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                            CacheState status = item.state;
                            boolean queued = (status == CacheState.QUEUED);
                            // With auto download on, a queued cacheable non-stream item is started
                            // right away.
                            if (autoDownload && queued) {
                                if (playlistItem.isCacheable()
                                        && !playlistItem.source.isLiveStream()) {
                                    audio.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            } else {
                                boolean streaming = status == CacheState.STREAMING;
                                boolean playing = status == CacheState.PLAYING;
                                // STREAMING or PLAYING marks left on rows the service is not
                                // playing are turned into STOPPED.
                                if ((streaming || playing) && (!sameTracks || !sameTrack)) {
                                    audio.audioCacheService.setItemStatus(uri,
                                            CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The playing row takes its state from the service. A stopped service
                        // leaves the row as it is.
                        if (sameTracks && sameTrack) {
                            CacheState status;
                            // STREAMING is chosen over PLAYING when the service reports that it is
                            // streaming.
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    status = CacheState.STREAMING;
                                } else {
                                    status = CacheState.PLAYING;
                                }
                            } else if (audio.audioService.isPaused()) {
                                status = CacheState.PAUSED;
                            } else {
                                // continue skips the modified flag, so a stopped service causes no
                                // redraw on its own.
                                continue;
                            }
                            audio.audioCacheService.setItemStatus(uri, status);
                            modified = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file flags are reconciled. Play
                    // states are not touched.
                    int trackCount = audio.currentPlaylist.size();
                    for (int trackIndex = 0;
                            (trackIndex < trackCount) && !isCancelled();
                            ++trackIndex) {
                        AudioItem playlistItem = audio.currentPlaylist.getItem(trackIndex);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;

                        if (!audio.audioCacheService.isTracked(uri)) {
                            continue;
                        }
                        CacheItem item = audio.audioCacheService.getCacheItem(uri);

                        // Clear item flag unless the file exists and keepFiles is true.
                        if (item.pinned) {
                            File file = null;
                            if ((keepFiles) && (audio.audioCacheService != null) && (item.fileName != null)
                                    && (item.fileName.length() > 0)) {
                                String filePath = audio.audioCacheService.getFilePath(item.fileName);
                                file = new File(filePath);
                            }
                            boolean fileExists = (file != null) && file.exists();
                            if (fileExists) {
                                // A pinned item whose file is intact needs no change.
                                continue;
                            }
                            audio.audioCacheService.setItemFlag(uri, false);
                            modified = true;
                        } else {
                            // Set item flag if the file still exists and keepFiles is true,
                            // otherwise clear item status.
                            if (item.state == CacheState.DOWNLOADED) {
                                File file = null;
                                if ((keepFiles) && (audio.audioCacheService != null) && (item.fileName != null)
                                        && (item.fileName.length() > 0)) {
                                    String filePath = audio.audioCacheService.getFilePath(item.fileName);
                                    file = new File(filePath);
                                }
                                boolean fileExists = (file != null) && file.exists();
                                if (fileExists) {
                                    audio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audio.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean, which onPostExecute unboxes.
            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object modified) {
            // doInBackground always returns a Boolean. A cancelled run never redraws.
            if (!isCancelled() && ((Boolean)modified).booleanValue()) {
                // onPostExecute runs on the main thread, so the adapter can be told directly.
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Preference keys in the getPrefs file. They hold ShuffleMode and RepeatMode constant names.
     */
    static final private String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final private String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Dialog ids for showDialog. The request code is the one onActivityResult checks for the
     * write-settings screen.
     */
    static final private int GET_TRACK_INFO_ALL = 0x2;
    static final private int GET_TRACK_INFO_PROGRESS = 0x3;
    static final private int REQUEST_WRITE_SETTINGS_RESULT = 0x32;

    /**
     * Posted to the handler by the track-info paths. It keeps the activity and the item until it
     * runs, then shows only the item's own text.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        ShowTrackInfoRunnable(final Audio626966 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows only the item's title and description and clears every other field before
            // resetTrackInfoScroll and showDialog(GET_TRACK_INFO_ALL).
            outer.removeDialog(GET_TRACK_INFO_PROGRESS);
            outer.clearTrackInfoTask();
            outer.clearPendingTrackItem();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.showDialog(GET_TRACK_INFO_ALL);
        }
        final Audio626966 outer;
        final AudioItem item;
    }
}
