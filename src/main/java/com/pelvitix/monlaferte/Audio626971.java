/*
 * Shows a fixed set of audio tracks as a list with transport controls, and drives playback through
 * a bound AudioService while a bound AudioCacheService keeps download records. The playlist is
 * either built directly from resource arrays in onCreate or, when expandable, loaded, expanded and
 * saved by the Audio626971_PlaylistManager service, whose results come back as local broadcasts
 * handled by PlaylistManagerReceiver. Playback state returns through AudioServiceReceiver
 * broadcasts and a one-second progress loop that moves the seek bar and time labels. Shuffle and
 * repeat modes are saved in shared preferences and applied to both this screen's playlist and the
 * service's. Context menu entries set tracks as ringtone, notification or alarm sounds after a
 * settings and storage permission flow, share text, fetch track info into dialogs, and control
 * caching; services and receivers are bound and registered in onStart and released in onStop.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
 * The activity is its own click listener for the transport and mode buttons and its own row-tap
 * and context-menu listener for the PlaylistAdapter, so each control path ends in a method of this
 * class. View fields are looked up lazily with findViewById, and some are reset to null in onStop
 * or playTrack so the next use looks them up again. audioService and cacheService stay null until
 * their ServiceConnection callbacks run, so methods that touch them check for null or go through
 * isPlayingThisPlaylist.
 */
public class Audio626971 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One resolver shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ThemeResolver parentChecker = new AndromoActivity.ThemeResolver();
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
     * view while the dialog is showing, onCreate restores it, and onPrepareDialog posts a scrollTo
     * with it; every new info result resets it to 0 so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog (id 2) should be on screen. The dialog's OK button and
     * cancel clear it; onPrepareDialog fills the views only when it is true, and onCreate uses it
     * to load the saved playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * trackTitle through trackDescription are what dialog 2 shows. showTrackInfo or the audio
     * metadata callback fill them on the main thread, onSaveInstanceState and onCreate carry them
     * across recreation, and onPrepareDialog hides the row of any field that is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is up. It is set before
     * showDialog(3), cleared as soon as a fetch succeeds or fails, and saved as "GettingTrackInfo"
     * so a recreated activity treats the fetch as still pending and onPrepareDialog starts it
     * again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or onDestroy can
     * cancel it; null when no fetch is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last item whose info fetch failed. isNewTrackInfo compares live stream uris
     * against it, so a stream that failed is not fetched again but shown with empty info. Being
     * volatile, a write on one thread is seen by reads on another; it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * String resource id of the app name, -1 until onCreate looks it up; share text falls back to
     * that name when no track text is available.
     */
    int appNameResId;
    /**
     * Primary swatch colour from onToolbarSwatchReady, painted behind the music_controls layout.
     */
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Whether the cache service binding is held. onStart sets it from the return value of
     * bindService and onServiceConnected sets it again, so onStop unbinds only while this flag is
     * true.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache records with files on disk and with playback; started
     * on each cache service connection and cancelled in onStop.
     */
    private Audio626971.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Set when bindService is called for the audio service and cleared in onStop. It stops onStart
     * from binding a second time in the gap before onServiceConnected sets serviceBound, and lets
     * onStop unbind a connection that was requested but has not connected yet.
     */
    private boolean serviceBindRequested;
    /**
     * Remembers a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * starts the animation once refreshMenuItem is found, and onSaveInstanceState carries the flag
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreate sets it true only for expandable playlists,
     * otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrack and onStop reset it to null, and refreshPlaybackUi treats null
     * as a reason to rewrite the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private PendingTask pendingTask;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several checks
     * compare it with the no_track string to tell a real title from the placeholder, and it is
     * saved as "StatusText".
     */
    private String statusText;
    /**
     * pendingPermissionCode and pendingTrackIndex remember which type (1 ringtone, 2 notification,
     * 3 alarm) and which row are waiting on a permission step; -1 in either means nothing is
     * pending. They outlive the confirmation dialog, the settings screen and the system prompt,
     * and each end of that flow resets them to -1.
     */
    private int pendingPermissionCode;
    private int pendingTrackIndex;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * activeColor and inactiveColor start at a fixed value set in the constructor and are replaced
     * by applyThemeColors; active tints the play controls and text, inactive tints the shuffle and
     * repeat indicators when their mode is off.
     */
    private int activeColor;
    private boolean serviceBound;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotationValue;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when none. refreshAdapter or
     * onServiceConnected, whichever runs with both a playlist and a service, acts on it and resets
     * it to -1.
     */
    private int autoPlayTrack;
    private AudioCacheService cacheService;
    /**
     * True when the resource arrays describe a playlist the PlaylistManager must load or expand
     * rather than one built directly; it decides whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once a playlist and a service are both available; autoPlayTrack
     * takes precedence over it, and both are cleared once acted on.
     */
    private boolean playFirstPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh action from the options menu; null until onCreateOptionsMenu runs or when the
     * item was removed, in which case startRefreshAnimation falls back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private int inactiveColor;
    /**
     * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled gate both the context
     * menu entries and the handling of their selection.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Whether the share item stays in the options menu, shown as an always-visible action.
     */
    private boolean showShareAction;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; metadata
     * callbacks post their dialog and toast work through it.
     */
    private final Handler handler;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkState;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Repeats the blink runnable while this playlist's playback is paused, making the current time
     * label flash; started on the Paused state and stopped by stopBlinking and onDestroy.
     */
    private BlinkTask blinkRepeater;
    /**
     * Updates the seek bar and current time once, then reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself at pause or stop.
     */
    private Runnable progressRunnable;

    /**
     * The -1 values set here mean "none" or "not yet known" for their fields; the anonymous
     * callbacks and runnables built below close over this instance and read its fields when they
     * run, not when they are built.
     */
    public Audio626971() {
        this.appNameResId = -1;
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.displayRotationValue = -1;
        this.autoPlayTrack = -1;
        // Runs when the audio service binds. It stores the service, refreshes the controls, then
        // reconciles playlists: an empty service receives this screen's playlist, a service
        // already on a playlist with the same id is adopted, and a service on another playlist is
        // left alone. Pending autoplay requests run last.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is this package's ServiceBinder and the service is read from its
                // serviceRef; the code below still checks audioService for null.
                Audio626971.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio626971.this.serviceBound = true;
                Audio626971.this.refreshPlaybackUi();
                // Reconnecting to a paused service on this playlist restarts the blinking time
                // label, as a Paused broadcast would.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
                    if (blinkRepeater != null) {
                        blinkRepeater.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service gets this playlist with startIndex 0 and auto-resume off;
                    // nothing in this branch sends a play action.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.hasSameId(servicePlaylist)) {
                        // This screen and the service then share one playlist object, and the
                        // adapter is switched to it too.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit AutoPlayTrack index wins over playFirstPending, and both are
                    // cleared so the start happens once; for example, AutoPlayTrack 3 plays row 3
                    // and resets autoPlayTrack to -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }

                // The indicators are redrawn from resolveShuffleMode and resolveRepeatMode, which
                // read the saved preferences before the playlist or service values.
                updateShuffleIndicator(resolveShuffleMode());
                updateRepeatIndicator(resolveRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag changes; audioService keeps its reference until onDestroy.
                Audio626971.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // Stores the cache service and marks the binding held.
                Audio626971.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio626971.this.cacheServiceBound = true;
                // The working file is set before the per-screen file is merged in, and the sync
                // task starts only after both calls.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio626971_cache.dat");
                // A new sync task is started on every connection and replaces the stored
                // reference; onStop cancels the latest one.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio626971.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio626971.this.cacheServiceBound = false;
                // Clears pendingTask when the cache service goes away.
                Audio626971.this.pendingTask = null;
            }
        };
        // Each tick hides the label if blinkState is false and shows it if true, then flips the
        // flag: starting from false, the first tick hides it and the second shows it again.
        this.blinkRepeater = new BlinkTask(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkState = !blinkState;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        // getPosition returns -1 when there is no position; the seek bar then gets
                        // -1, which ProgressBar clamps to its minimum, and the label shows "0:00".
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }

                        // The loop continues only while playing, so pausing ends it;
                        // refreshPlaybackUi posts it again when playback is running.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. For example, title "Song", album "Live", no artist and
     * year "1999" give "Song (Live, 1999)"; a URL item then gets a space and its uri
     * appended. Without a title the uri alone is used; with neither, the listening_to string is
     * filled with "".
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                description = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return this.getString(com.pelvitix.monlaferte.R.string.listening_to, new Object[]{description});
    }

    /**
     * Final step of setting a sound, reached after the write-settings check. It stores the type
     * and row first, because the rationale dialog and the system prompt return later through
     * callbacks that read them. With storage write permission already granted it acts at once,
     * mapping type 3 to sound type 4, and clears the pending values; otherwise it asks for the
     * permission with the type as request code, so onRequestPermissionsResult can switch on 1 to
     * 3.
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        this.pendingPermissionCode = type;
        this.pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial; the
            // explanation dialog then leads to the same system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.pelvitix.monlaferte.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system prompt; every other
                        // outcome clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, matching the direct request
                                // in the else branch.
                                ActivityCompat.requestPermissions(Audio626971.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio626971.this.pendingPermissionCode = -1;
                        Audio626971.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Types map to setTrackAsSound's sound types as 1 to 1, 2 to 2 and 3 to 4;
            // getSoundTypeName rejects 3, so the mapping is required.
            switch (type) {
                case 1:
                    this.setTrackAsSound(position, 1);
                    break;
                case 2:
                    this.setTrackAsSound(position, 2);
                    break;
                case 3:
                    this.setTrackAsSound(position, 4);
            }

            this.pendingPermissionCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the PlaylistManager service to load the playlist saved in "Audio626971_playlist.json",
     * passing maxAgeMillis through; onCreate passes one day (86400000 ms) or 0 while track info is
     * being shown, onRestart one day. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelvitix.monlaferte.Audio626971.PlaylistManager.action.LOAD", null, this, Audio626971_PlaylistManager.class);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626971_playlist.json");
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the info dialog for a live stream item. The task and item fields are cleared first, so
     * no fetch counts as pending any more; the UI work is posted to handler because callers may
     * not be on the main thread. Inside, progress dialog 3 is removed, the fields for dialog 2 are
     * filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio626971.this.removeDialog(3);
                    String shoutcastText;
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as no data; with data, a non-empty song title goes under the item
                    // title after a blank line, e.g. "Radio" and "Tune" give "Radio", two line
                    // breaks, then "Tune".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        Audio626971.this.trackTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // The status line picks the online string for any non-zero status; current
                        // and unique listeners, peak, maximum and bitrate follow, one per line.
                        shoutcastText = Audio626971.this.getString(info.status != 0 ? com.pelvitix.monlaferte.R.string.metadata_status_online : com.pelvitix.monlaferte.R.string.metadata_status_offline) + nl + Audio626971.this.getString(com.pelvitix.monlaferte.R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + nl + Audio626971.this.getString(com.pelvitix.monlaferte.R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + nl + Audio626971.this.getString(com.pelvitix.monlaferte.R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + nl + Audio626971.this.getString(com.pelvitix.monlaferte.R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Audio626971.this.trackTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio626971.this.trackShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // streams.
                    Audio626971.this.trackArtist = "";
                    Audio626971.this.trackAlbum = "";
                    Audio626971.this.trackYear = "";
                    Audio626971.this.trackDescription = item.description;
                    Audio626971.this.trackInfoScrollY = 0;
                    Audio626971.this.showingTrackInfo = true;
                    Audio626971.this.showDialog(2);
                    Audio626971.this.isNewTrackInfo(item.uri);
                }
            });
        }

    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
     * the shuffle drawable and tint it inactive. Nothing happens when the indicator is not in the
     * layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = this.findViewById(com.pelvitix.monlaferte.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(com.pelvitix.monlaferte.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(com.pelvitix.monlaferte.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, redraws the
     * indicator, saves the mode under "PLAYLIST_MODE", which resolveShuffleMode reads first, and
     * shows the toast text when given; menu callers pass null so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders this playlist now; turning it off only changes the mode
            // field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist bgPlaylist = null;
        if (this.audioService != null) {
            bgPlaylist = this.audioService.getPlaylist();
        }

        if (bgPlaylist != null) {
            bgPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylists;
                // When the service playlist holds the same tracks as this one it is not shuffled a
                // second time; with no local playlist it counts as different and is shuffled.
                if (this.playlist != null) {
                    differentPlaylists = !bgPlaylist.hasSameTracks(this.playlist);
                } else {
                    differentPlaylists = true;
                }

                if (differentPlaylists) {
                    bgPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences appPrefs = this.getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
            if (appPrefsEditor != null) {
                appPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a resolveShuffleMode call right after sees the
                // new value.
                appPrefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and ONE_TRACK end tinted with
     * activeColor, while OFF and any other value get inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = this.findViewById(com.pelvitix.monlaferte.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.pelvitix.monlaferte.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.pelvitix.monlaferte.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.pelvitix.monlaferte.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.pelvitix.monlaferte.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(com.pelvitix.monlaferte.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the repeat mode on the service and on this playlist, redraws the indicator and saves
     * the enum name under "REPEAT_MODE" for resolveRepeatMode; the toast shows only for non-empty
     * text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences appPrefs = this.getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
            if (appPrefsEditor != null) {
                appPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                appPrefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
    }

    /**
     * When both buttons exist, one is shown and the other gone. A playing event counts only when
     * the service is on this playlist, so playback started from another playlist leaves the play
     * button showing here.
     */
    private void updatePlayPauseButtons(boolean playingEvent) {
        boolean playing = playingEvent && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(com.pelvitix.monlaferte.R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(com.pelvitix.monlaferte.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one; onPrepareDialog uses it to
     * skip a repeat fetch for a live stream that failed.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step on API 23 and above when the app may not write system settings. It stores the
     * type and row, asks for confirmation and on OK opens the system write-settings screen for
     * this package with request code 50, where onActivityResult picks the flow up again. Cancel or
     * dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingPermissionCode = type;
        this.pendingTrackIndex = position;
        this.showConfirmDialog(this.getString(com.pelvitix.monlaferte.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelvitix.monlaferte"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.beginUpdate();
                // When the service already holds a playlist equal to this screen's, the index work
                // is skipped and only the play state is copied onto the new one.
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    // A service on a playlist with another id keeps it: the method returns without
                    // handing anything over.
                    if (!currentPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is reused when it still points at the service's
                    // current item; otherwise the new playlist is searched by item, then by uri.
                    // For example, with the index at -1 and the service on an item with uri
                    // "b.mp3", indexOfUri finds that uri's row in the new list.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's play state, so list rows can show playing
                // or paused.
                newPlaylist.playState = this.audioService.getPlayState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // startIndex is reset whenever the service gets a playlist from this screen, as at
            // every other setPlaylist call here.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast object is reused, so a new message replaces the shown text instead of queueing
     * another toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Sets activeColor and inactiveColor and tints the controls with them. A primaryColor of -1
     * derives the active colour from the toolbar theme's foreground; if that theme attribute is
     * missing too, activeColor keeps its earlier value. The inactive colour is derived from the
     * active one through the same theme, or equals it without a toolbar theme. Play, pause,
     * previous, next, the title and both time labels get the active colour; the shuffle and repeat
     * indicators get the inactive one.
     */
    private void applyThemeColors(int primaryColor) {
        int toolbarTheme;
        if (primaryColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, com.pelvitix.monlaferte.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = primaryColor;
        }

        this.inactiveColor = this.activeColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, com.pelvitix.monlaferte.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        ImageView icon = this.findViewById(com.pelvitix.monlaferte.R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = this.findViewById(com.pelvitix.monlaferte.R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(com.pelvitix.monlaferte.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = this.findViewById(com.pelvitix.monlaferte.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        icon = this.findViewById(com.pelvitix.monlaferte.R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = this.findViewById(com.pelvitix.monlaferte.R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = this.findViewById(com.pelvitix.monlaferte.R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = this.findViewById(com.pelvitix.monlaferte.R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(com.pelvitix.monlaferte.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for a ringtone (type 1), that the device has phone hardware;
     * each failure shows a long toast. When all pass it hands the item, the playlist folder and
     * the type to SetRingtoneService. The type here is a sound type: 1, 2 or 4.
     */
    private void setTrackAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem trackItem = null;
                if (this.playlist.isValidIndex(position)) {
                    trackItem = this.playlist.getItem(position);
                }

                if (trackItem != null) {
                    if (trackItem.source.isLiveStream()) {
                        (Toast.makeText(this, this.getString(com.pelvitix.monlaferte.R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG)).show();
                    } else if (!this.hasPhoneHardware() && type == 1) {
                        (Toast.makeText(this, com.pelvitix.monlaferte.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    (Toast.makeText(this, com.pelvitix.monlaferte.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)).show();
                }
            } else {
                (Toast.makeText(this, com.pelvitix.monlaferte.R.string.error_no_playlist, Toast.LENGTH_LONG)).show();
            }
        } else {
            (Toast.makeText(this, this.getString(com.pelvitix.monlaferte.R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG)).show();
        }

    }

    /**
     * The view is looked up once and cached; nothing is shown when it is missing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(com.pelvitix.monlaferte.R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Starts a row on the service. This playlist's index moves first, so it changes even when
     * playback cannot start. With an item and a service, the service receives this playlist with
     * startIndex 0 and auto-resume off, then a play action carrying TRACK_INDEX. If the service is
     * not bound yet the same intent is also used to bind; otherwise the controls refresh at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, which shows this.playlist; recyclerView is set in
        // onCreate, before any tap can arrive.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedTrack = null;
        if (adapter != null) {
            selectedTrack = adapter.getItem(index);
        }

        if (selectedTrack != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi write the new track's
            // now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(com.pelvitix.monlaferte.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    @Override
    protected void setContentView() {
        setContentView(com.pelvitix.monlaferte.R.layout.audio_main);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts sound types 1, 2 and 4; 3 and every other value throw IllegalArgumentException, so
     * callers map permission code 3 to 4 first.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return this.getString(com.pelvitix.monlaferte.R.string.ringtone);
            case 2:
                return this.getString(com.pelvitix.monlaferte.R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                return this.getString(com.pelvitix.monlaferte.R.string.alarm_sound);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(com.pelvitix.monlaferte.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Rebuilds the playlist from the resource arrays through the PlaylistManager service. A
     * builder playlist with no tracks added here, the current modes and the class name as id is
     * published through setLoadedPlaylist before the EXPAND intent, carrying the four array ids,
     * the file name and SAVE_AFTER_EXPANDING, is sent. The PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvitix.monlaferte.Audio626971.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio626971_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This is the same name onCreate gives the playlist it builds directly.
        builder.name = "Audio626971/playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.resolveShuffleMode();
        builder.repeatMode = this.resolveRepeatMode();
        // The id is the class name in both playlist paths, so hasSameId matches the service's copy
        // whichever path built it.
        builder.id = this.getClass().getName();
        Audio626971_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID", com.pelvitix.monlaferte.R.array.Audio626971_track_files);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID", com.pelvitix.monlaferte.R.array.Audio626971_track_titles);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.pelvitix.monlaferte.R.array.Audio626971_track_descriptions);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.pelvitix.monlaferte.R.array.Audio626971_track_types);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626971_playlist.json");
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Puts this.playlist into the list, creating the adapter on first use, restores the saved
     * scroll row and then runs a pending autoplay. A track starts only when the service is
     * stopped, or paused on another playlist, so ongoing playback is never interrupted. With no
     * playlist or no service the requests stay pending for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.pelvitix.monlaferte.R.layout.audio_list_row_audio626971));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                // autoPlayTrack is cleared whether or not it played, and control falls through to
                // clear playFirstPending too. For example, with the service playing another
                // playlist, neither stopped nor paused is true, so nothing plays, yet the index is
                // still reset to -1.
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.playFirstPending) {
                        return;
                    }

                    samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.playFirstPending = false;
            }

        }
    }

    /**
     * Modes live in the private preferences file "com.pelvitix.monlaferte.AudioActivity"; the list
     * position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.pelvitix.monlaferte.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; because the read defaults to OFF, the playlist and service
     * fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // Same order as resolveRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPrefs = this.getAppPreferences();
        if (appPrefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
            // setRepeatMode writes enum names, so its values read back.
            repeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPrefs = this.getAppPreferences();
        if (appPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences activityPrefs = this.getPreferences(Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            int index = activityPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's play state name and current index. commit writes synchronously; onPause and the
     * refresh action call it.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences activityPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor activityPrefsEditor = activityPrefs.edit();
                if (activityPrefsEditor != null) {
                    activityPrefsEditor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        activityPrefsEditor.putString("playerState", this.playlist.playState.name());
                        activityPrefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    activityPrefsEditor.commit();
                }
            }
        }

    }

    /**
     * Compares playlist ids, not instances, so a loaded copy of this screen's playlist still
     * counts; false when either side is null.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps need no runtime grant to write settings, so it returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the "mounted" state string that Environment.MEDIA_MOUNTED holds.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startOnResume = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startOnResume = false;
        }

        this.startProgressWhenReady = startOnResume;
    }

    /**
     * Collapses the refresh action view if there is one and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and play and pause buttons in line with the service.
     * When the service is on this playlist, the bar is enabled, its maximum is the track duration
     * and progress and labels come from the service, with a position or duration of -1 shown as
     * "0:00"; the progress loop is posted only while playing. Otherwise everything resets: bar
     * disabled at 0, both labels "0:00", title no_track, blinking stopped and the list redrawn.
     */
    private void refreshPlaybackUi() {
        // The bar is looked up on each call, since onStop drops the reference.
        this.seekBar = this.findViewById(com.pelvitix.monlaferte.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, none was set, or
                    // the placeholder is showing, so a title set by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.pelvitix.monlaferte.R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getPosition();
                    String text;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTimeText(text);
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }

                    this.setTotalTimeText(text);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek; the service seeks only when it is on this playlist,
                    // but the label follows the thumb either way.
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(com.pelvitix.monlaferte.R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The playlist is published with setLoadedPlaylist before the SAVE intent starts, so the
     * service has it to write to "Audio626971_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvitix.monlaferte.Audio626971.PlaylistManager.action.SAVE", null, this, Audio626971_PlaylistManager.class);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626971_playlist.json");
        Audio626971_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stopping leaves the label visible, so blinking never ends with the time hidden; nothing
     * happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkRepeater != null && this.currentTimeView != null) {
            this.blinkRepeater.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tapped row starts playing.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row position as its item id; onContextItemSelected reads both back. The
     * ringtone entry also needs phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, com.pelvitix.monlaferte.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.pelvitix.monlaferte.R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneHardware()) {
                menu.add(1, position, 0, com.pelvitix.monlaferte.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, com.pelvitix.monlaferte.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, com.pelvitix.monlaferte.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, com.pelvitix.monlaferte.R.string.audio_context_menu_share);
            }
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(com.pelvitix.monlaferte.R.string.Audio626971_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from a resource array.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.pelvitix.monlaferte.R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending, the flow goes on to the storage permission step; if not, the pending
     * request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index (0 without a playlist); pause and stop only send actions. Previous
     * and next drive the service when it is on this playlist and otherwise just move this
     * playlist's index and redraw the list. Shuffle toggles between its two modes; repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == com.pelvitix.monlaferte.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == com.pelvitix.monlaferte.R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == com.pelvitix.monlaferte.R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else {
                if (id == com.pelvitix.monlaferte.R.id.prev) {
                    // isPlayingThisPlaylist also checks audioService for null, which the
                    // getPreviousAction call relies on.
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        (Toast.makeText(this, com.pelvitix.monlaferte.R.string.error_no_playlist, Toast.LENGTH_LONG)).show();
                    }
                } else if (id == com.pelvitix.monlaferte.R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        (Toast.makeText(this, com.pelvitix.monlaferte.R.string.error_no_playlist, Toast.LENGTH_LONG)).show();
                    }
                } else if (id == com.pelvitix.monlaferte.R.id.indicator_shuffle) {
                    if (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.pelvitix.monlaferte.R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.pelvitix.monlaferte.R.string.audio_shuffle_is_off));
                    }
                } else if (id == com.pelvitix.monlaferte.R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.pelvitix.monlaferte.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.pelvitix.monlaferte.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.pelvitix.monlaferte.R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * Acts on a context menu entry: the group id picks the action and the item id is the row.
     * Items with id -1 and unknown groups go to the superclass. Handled groups return true even
     * when a disabled flag made them do nothing.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            Intent intent = null;
            AudioItem trackItem;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Setting a sound first needs permission to write system settings, then,
                        // inside setRingtoneWithPermission, storage write permission.
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            trackItem = this.playlist.getItem(id);
                            if (trackItem != null) {
                                String shareText = this.describeTrack(trackItem);
                                // describeTrack wraps its text in listening_to, so this fallback
                                // to the app name applies only when that formatted string is
                                // empty.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(com.pelvitix.monlaferte.R.string.listening_to, new Object[]{AppStrings.getAppName(this, this.appNameResId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, com.pelvitix.monlaferte.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.pelvitix.monlaferte.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(id);
                        if (trackItem != null) {
                            // The item is stored before showDialog(3), whose onPrepareDialog reads
                            // it and starts the fetch.
                            this.trackInfoItem = trackItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(id);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                            // Downloads the row and plays it when done. A play intent for
                            // AudioService carries the row, player type 0, playlist id, manager
                            // prefix and a non-empty title, plus a PendingIntent wrapping the
                            // manager's load intent for the saved playlist file; the play intent
                            // is then wrapped itself and passed with the download. With no bound
                            // cache service, a DOWNLOAD intent with AUTOPLAY true starts the
                            // service instead.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.pelvitix.monlaferte.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_MANAGER_PREFIX", Audio626971_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pelvitix.monlaferte.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio626971_PlaylistManager.createLoadIntent(this, "Audio626971_playlist.json");
                            // Fresh request codes from IdGenerator keep these PendingIntents from
                            // matching earlier ones, since Android reuses a PendingIntent whose
                            // request code and intent match.
                            playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.pelvitix.monlaferte.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(id);
                        // Downloads without autoplay; only cacheable items that are not live
                        // streams qualify.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(trackItem.uri);
                            } else {
                                intent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        trackItem = this.playlist.getItem(id);
                        if (trackItem != null) {
                            this.cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(id);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only on the row the service is currently on
                    // from this playlist.
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(id)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(id)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 18:
                    // For the service's current row this seeks to 0 and zeroes the cached size
                    // when the cache service is bound; for any other row it zeroes the size only
                    // with a bound cache service. The list is redrawn when either branch acted.
                    if (this.audioService != null && this.playlist != null) {
                        boolean stopped = false;
                        if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(id), 0);
                            }

                            stopped = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(id), 0);
                            stopped = true;
                        }

                        if (stopped) {
                            RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(id);
                        if (trackItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteFile(trackItem.uri);
                            } else {
                                intent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", trackItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen in order: inflates the music controls, wires the buttons, sets up the
     * list, restores saved state, reads the AutoPlayTrack extra and then gets a playlist. While
     * the PlaylistManager is loading or expanding, no new request is made and the result arrives
     * by broadcast; an expandable playlist is loaded from its saved file; any other is built from
     * resource arrays and shown at once. Colours are applied last from the theme.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean wasShowingInfo = false;
        this.setToolbarTitle(com.pelvitix.monlaferte.R.string.Audio626971_activity_title);
        ViewStub stub = this.findViewById(com.pelvitix.monlaferte.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.pelvitix.monlaferte.R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(com.pelvitix.monlaferte.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(com.pelvitix.monlaferte.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = this.findViewById(com.pelvitix.monlaferte.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(com.pelvitix.monlaferte.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(com.pelvitix.monlaferte.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(com.pelvitix.monlaferte.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(com.pelvitix.monlaferte.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppStrings.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending fetch also counts as showing info, so the playlist load below uses a
            // max age of 0.
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                wasShowingInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstPending = false;
        // A second request is not started while the manager is busy; its broadcast will deliver
        // the playlist.
        if (!Audio626971_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.pelvitix.monlaferte.R.array.Audio626971_track_types, com.pelvitix.monlaferte.R.array.Audio626971_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
                long defaultTime = 86400000L;
                if (this.showingTrackInfo || wasShowingInfo) {
                    defaultTime = 0L;
                }

                this.loadPlaylist(defaultTime);
            } else {
                // Builds the playlist directly from the four resource arrays with the saved modes
                // and the class name as id, then shows it; refreshAdapter may start autoplay.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio626971/playlist_7";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, com.pelvitix.monlaferte.R.array.Audio626971_track_files, com.pelvitix.monlaferte.R.array.Audio626971_track_titles, com.pelvitix.monlaferte.R.array.Audio626971_track_descriptions, com.pelvitix.monlaferte.R.array.Audio626971_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.resolveShuffleMode();
                trackBuilder.repeatMode = this.resolveRepeatMode();
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // After recreation these two flags came from the bundle; on a fresh start they are
            // computed here.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.pelvitix.monlaferte.R.array.Audio626971_track_types, com.pelvitix.monlaferte.R.array.Audio626971_track_files);
            }

            if (Audio626971_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, this.findViewById(com.pelvitix.monlaferte.R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotationValue = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows the filled track info and clears showingTrackInfo when closed, 3 is
     * the indeterminate progress shown while a fetch runs. Cancelling 3 cancels the task and
     * removes the dialog so it is built anew next time.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.pelvitix.monlaferte.R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio626971.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio626971.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(com.pelvitix.monlaferte.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Builds the options menu: share is shown as an always-visible action or removed, and refresh
     * is kept only when needRefreshAction is set, starting its animation if one was asked for
     * earlier.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.pelvitix.monlaferte.R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (this.showShareAction) {
            shareMenuItem = menu.findItem(com.pelvitix.monlaferte.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.pelvitix.monlaferte.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.pelvitix.monlaferte.R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.pelvitix.monlaferte.R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.pelvitix.monlaferte.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, this.findViewById(com.pelvitix.monlaferte.R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, drops the service reference and stops blinking before the superclass
     * tears down.
     */
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        this.blinkRepeater.stop();
        super.onDestroy();
    }

    /**
     * Refresh saves the list position first, so restoreScrollPosition returns to the same row when
     * the expanded playlist arrives. Share prefers the service's now-playing text with the item's
     * uri appended for URL items, e.g. "Song" gives listening_to with "Song", a space, then the
     * uri; without a service track it describes this playlist's current item, and with no text it
     * names the app. The shuffle entries leave handled false, so the superclass result is returned
     * for them.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.pelvitix.monlaferte.R.id.goto_current_track:
                Toast.makeText(this, com.pelvitix.monlaferte.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.pelvitix.monlaferte.R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.pelvitix.monlaferte.R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(com.pelvitix.monlaferte.R.string.no_track))) {
                        shareText = this.getString(com.pelvitix.monlaferte.R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = this.playlist.getCurrentItem();
                    shareText = this.describeTrack(currentTrack);
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(com.pelvitix.monlaferte.R.string.listening_to, new Object[]{AppStrings.getAppName(this, this.appNameResId)});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case com.pelvitix.monlaferte.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.pelvitix.monlaferte.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.pelvitix.monlaferte.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.pelvitix.monlaferte.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.pelvitix.monlaferte.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.pelvitix.monlaferte.R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so restoreScrollPosition can return to it.
     */
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Runs on each showDialog. For dialog 2 it fills the title, or track_has_no_title, and shows
     * heading, divider and text for artist, album, year, stream info and description only when
     * that field is non-empty, then restores the scroll after layout. For dialog 3 it starts the
     * metadata fetch for trackInfoItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                View view;
                TextView textView;
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    textView = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.title_text);
                    if (textView != null) {
                        textView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(com.pelvitix.monlaferte.R.string.track_has_no_title));
                    }

                    view = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.artist_line);
                    textView = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.artist_text);
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackArtist);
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

                    view = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.album_heading);
                    line = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.album_line);
                    textView = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.album_text);
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackAlbum);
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

                    view = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.year_heading);
                    line = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.year_line);
                    textView = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.year_text);
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackYear);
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

                    view = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.shoutcast_line);
                    textView = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.shoutcast_text);
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackShoutcast);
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

                    view = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.description_heading);
                    line = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.description_line);
                    textView = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.description_text);
                    // An empty description hides its row and leaves the switch at once, so no
                    // scroll restore is posted.
                    if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                        break;
                    }

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted because the view has not been laid out yet when
                            // the dialog is prepared.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3:
                // A restored trackInfoItem means the fetch restarts here after recreation.
                final AudioItem pendingItem = this.trackInfoItem;
                if (pendingItem != null) {
                    // Live streams read stream data with MetadataTask unless this uri failed last
                    // time, in which case info is shown at once without stream data.
                    if (pendingItem.source.isLiveStream()) {
                        if (this.isNewTrackInfo(pendingItem.uri)) {
                            this.trackInfoItem = pendingItem;
                            AsyncTaskListener onShoutcastMetadataAvailable = new AsyncTaskListener() {
                                // These callbacks may arrive off the main thread, so all UI work
                                // is posted to handler. A cancelled fetch reports nothing.
                                public final void onTaskFinished(boolean result, AsyncTaskResult data) {
                                    if (result) {
                                        onShoutcastMetadataAvailable(pendingItem, (ShoutcastInfo) data.value);
                                    } else if (!data.cancelled) {
                                        onMetadataTaskError(pendingItem, null);
                                    }
                                }

                                public final void onShoutcastMetadataAvailable(AudioItem item, ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                public final void onMetadataTaskError(final AudioItem item, Exception ex) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public final void run() {
                                                removeDialog(3);
                                                lastBadHtml = item.uri;
                                                (Toast.makeText(Audio626971.this, com.pelvitix.monlaferte.R.string.error_getting_track_info, Toast.LENGTH_LONG)).show();
                                            }
                                        });
                                    }
                                }
                            };
                            // The task is stored before execute so cancelling the progress dialog
                            // can reach it.
                            MetadataTask task = new MetadataTask(onShoutcastMetadataAvailable);
                            this.trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Other items are read with a MediaMetadataRetriever: assets through an
                        // asset file descriptor, everything else by uri; lastBadHtml is not
                        // consulted for them.
                        this.trackInfoItem = pendingItem;
                        AsyncTaskListener onAudioMetadataAvailable = new AsyncTaskListener() {
                            public final void onTaskFinished(boolean result, AsyncTaskResult data) {
                                if (result) {
                                    onAudioMetadataAvailable(pendingItem, (MediaMetadataRetriever) data.value);
                                } else if (!data.cancelled) {
                                    onMetadataTaskError(pendingItem, null);
                                }
                            }

                            public final void onAudioMetadataAvailable(final AudioItem item, final MediaMetadataRetriever metadata) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            // extractMetadata returns null for missing keys, and
                                            // onPrepareDialog then hides those rows.
                                            trackTitle = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                            trackAlbum = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                            trackArtist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                            trackYear = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                                            // The retriever is the listener's to release.
                                            try {
                                                metadata.release();
                                            } catch (IOException | RuntimeException ignored) {
                                            }
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }

                            }

                            public final void onMetadataTaskError(final AudioItem item, Exception ex) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            lastBadHtml = item.uri;
                                            (Toast.makeText(Audio626971.this, com.pelvitix.monlaferte.R.string.error_getting_track_info, Toast.LENGTH_LONG)).show();
                                        }
                                    });
                                }

                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(onAudioMetadataAvailable);
                            this.trackInfoTask = task;

                            try {
                                String uri = pendingItem.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // set: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            lastBadHtml = pendingItem.uri;
                                            (Toast.makeText(Audio626971.this, com.pelvitix.monlaferte.R.string.error_getting_track_info, Toast.LENGTH_LONG)).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(onAudioMetadataAvailable);
                            this.trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to describe, only a toast is posted.
                    handler.post(new Runnable() {
                        public final void run() {
                            (Toast.makeText(Audio626971.this, com.pelvitix.monlaferte.R.string.error_no_current_track, Toast.LENGTH_LONG)).show();
                        }
                    });
                }
        }

    }

    /**
     * Checks the shuffle and repeat radio entries that match the resolved modes; repeat starts
     * from the off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(com.pelvitix.monlaferte.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.resolveShuffleMode();
                menuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.pelvitix.monlaferte.R.id.shuffle_mode_off : com.pelvitix.monlaferte.R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(com.pelvitix.monlaferte.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
                int itemId = com.pelvitix.monlaferte.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = com.pelvitix.monlaferte.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = com.pelvitix.monlaferte.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.pelvitix.monlaferte.R.id.repeat_mode_all;
                }

                menuItem = repeatMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the types from setRingtoneWithPermission; a grant runs
     * setTrackAsSound with sound type 1, 2 or 4. The pending values are cleared after every
     * result, including denials and codes passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning from the background with an expandable playlist, AdHelper.refresh runs and the
     * manager status picks the next step: EXPANDED expands again from the resources, SAVED reloads
     * the saved file with a one-day max age, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio626971_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that the activity is being kept for a configuration change; onPause clears it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state, scroll offset, refresh flags and title under the keys onCreate
     * reads; the scroll offset is taken from the view only while the dialog is showing.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(com.pelvitix.monlaferte.R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Each start binds the audio service (START action, player type 0) unless bound or already
     * requested, binds the cache service, registers the audio, ringtone and playlist manager
     * receivers with LocalBroadcastManager, and refreshes the controls. Receivers are created only
     * when null and onStop nulls them, so each is registered once per start. The refresh runs
     * before any connection, so it may show the reset state until onServiceConnected refreshes
     * again.
     */
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.pelvitix.monlaferte.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            // bindService returns false when the bind is refused, leaving the flag false so onStop
            // skips unbinding.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.monlaferte.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.monlaferte.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all three receivers and drops the cached
     * title and seek bar views. A bind that was requested but never connected is unbound too,
     * since bindService already registered the connection.
     */
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio626971_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A primary of -1 means no colour and leaves the controls background alone; the accent colour
     * goes to applyThemeColors, where -1 falls back to the theme.
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout linearLayout = this.findViewById(com.pelvitix.monlaferte.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the cache service's records for this playlist's tracks with the files on disk and
     * with what the service is playing, off the main thread. It returns whether any record
     * changed, and onPostExecute then redraws the list. It reads the activity's fields directly,
     * so it sees whatever playlist and services they hold at that moment.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626971 activity;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepCached = CachePrefs.isKeepCached();
                boolean autoDownload = CachePrefs.isAutoDownload();
                int i;
                String uri;
                CacheItem cacheItem;
                // With a service, cache states are also matched to playback; without one, only the
                // file checks in the else branch run.
                if (this.activity.audioService != null) {
                    boolean match = this.activity.playlist.hasSameId(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item stands in for the
                    // current track so no row matches it.
                    AudioItem currentTrack = match ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    // isCancelled is checked on each pass, so onStop's cancel ends the loop early.
                    for (i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem queuedTrack = this.activity.playlist.getItem(i);
                        if (queuedTrack != null) {
                            uri = queuedTrack.uri;
                            boolean isCurrentTrack = queuedTrack.isSameAs(currentTrack);
                            if (this.activity.cacheService.isTracked(uri)) {
                                cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned record stays pinned only if keepCached is on and
                                    // its file exists; with keepCached off, fileExists is false
                                    // and every pinned record is unpinned.
                                    boolean fileExists = keepCached && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCached && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are downloaded when auto download is on; records
                                // marked playing or streaming that are not the service's current
                                // track on this playlist are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (queuedTrack.isCacheable() && !queuedTrack.source.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(queuedTrack.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!match || !isCurrentTrack) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service state; a service neither playing nor paused leaves the
                            // record as is.
                            if (match && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();

                    for (i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem queuedTrack = this.activity.playlist.getItem(i);
                        if (queuedTrack != null) {
                            uri = queuedTrack.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // Pinned records whose file is still kept are skipped; the rest
                                // are unpinned.
                                if (cacheItem.pinned) {
                                    boolean fileExists = keepCached && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Only downloaded records are touched: pinned when their file
                                    // is kept, reset to NONE otherwise.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = keepCached && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * The list is redrawn only when the pass changed a record and was not cancelled.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled()) {
                if (changed && this.activity.recyclerView != null) {
                    RecyclerView.Adapter<?> adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    /**
     * Its onReceive body is empty, so broadcasts delivered to it have no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for the audio service's state, position, now-playing, track and error broadcasts and
     * ignores every one of them unless the service is on this playlist. State changes update
     * buttons, labels and blinking and then redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.pelvitix.monlaferte.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.pelvitix.monlaferte.extra.STATE");
                    intent.getIntExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is not a PlayState name.
                    AudioService.PlayState state = AudioService.PlayState.valueOf(stateText);
                    switch (state) {
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // A stop resets the bar and time, shows play and blanks the title unless
                        // it already shows the placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(com.pelvitix.monlaferte.R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(com.pelvitix.monlaferte.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new title and the pause button and zeroes the time
                        // before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Paused starts the blinking time label; Playing, Stopped and Preparing
                        // stop it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkRepeater != null) {
                                blinkRepeater.start();
                            }
                    }

                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text;
                    if ("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int progress = intent.getIntExtra("com.pelvitix.monlaferte.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    } else if ("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        text = intent.getStringExtra("com.pelvitix.monlaferte.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the placeholder; text arriving while the service is
                        // stopped and a real title shows becomes empty.
                        if (text == null || text.length() == 0) {
                            text = getString(com.pelvitix.monlaferte.R.string.no_track);
                        } else if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped && statusText != null && !statusText.equals(getString(com.pelvitix.monlaferte.R.string.no_track))) {
                            text = "";
                        }

                        setTrackTitle(text);
                    } else if (!"com.pelvitix.monlaferte.broadcast.TRACK_CHANGED".equals(action) && "com.pelvitix.monlaferte.broadcast.ERROR".equals(action)) {
                        text = intent.getStringExtra("com.pelvitix.monlaferte.extra.ERROR_MESSAGE");
                        if (text != null) {
                            setTrackTitle(text);
                        }
                    }
                }
            }

        }
    }

    /**
     * Receives PlaylistManager results. LOADED and EXPANDED adopt the published playlist with the
     * resolved modes, pass it through syncServicePlaylist and show it; LOADED also saves it and
     * refreshes the controls, and EXPANDED stops the refresh animation. NOT_LOADED falls back to
     * expanding from the resources; an ERROR with status ERROR_EXPANDING stops the animation;
     * SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean doAutoPlayback;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, so it compares the service's playlist
                // with the old one: true when the service has none or one with the same id.
                doAutoPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio626971_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // Saving the newly loaded playlist writes back the modes just applied to it.
                    savePlaylist();
                    // doAutoPlayback can only be true with a non-null audioService, so this call
                    // has its guard.
                    if (doAutoPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
                        if (blinkRepeater != null) {
                            blinkRepeater.start();
                        }
                    }
                }
            } else if ("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else {
                if ("com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    doAutoPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                    repeatMode = resolveRepeatMode();
                    shuffleMode = resolveShuffleMode();
                    Playlist loadedPlaylist = Audio626971_PlaylistManager.getLoadedPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshAdapter();
                        updateShuffleIndicator(resolveShuffleMode());
                        updateRepeatIndicator(resolveRepeatMode());
                        if (doAutoPlayback) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    stopRefreshAnimation();
                } else if (!"com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pelvitix.monlaferte.Audio626971.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.pelvitix.monlaferte.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither a successful result nor an error is reported to the user.
            if (!"com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvitix.monlaferte.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Callback for a stream info fetch, bound to one activity and one item. Success shows the info
     * dialog for that item; error codes -3 and -1 record the file name as lastBadHtml so later
     * requests for it skip the fetch, and other codes record nothing.
     */
    static final class TrackMetadataCallback implements MetadataTask.StreamInfoCallback {
        final Audio626971 owner;
        final AudioItem item;

        TrackMetadataCallback(Audio626971 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(ShoutcastInfo info) {
            this.owner.showTrackInfo(this.item, info);
        }

        @Override
        public final void onError(String filename, int errorCode) {
            if (errorCode == -3 || errorCode == -1) {
                this.owner.lastBadHtml = filename;
            }
        }
    }

    /**
     * Closes progress dialog 3 and shows a long toast about the failed fetch; since it touches
     * dialogs and toasts it has to run on the main thread, for example posted through handler.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio626971 owner;

        TrackInfoErrorRunnable(Audio626971 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
