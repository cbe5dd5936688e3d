/*
 * Lists audio tracks in a RecyclerView and controls their playback through a bound AudioService.
 * Each track also has context actions: set it as a ringtone, notification or alarm sound, share
 * it, show its details, or manage its cached download. onStart binds the audio and cache services
 * and registers three local broadcast receivers, and onStop undoes all of that; the receivers
 * carry state, position, title and playlist-manager events back into the seek bar, time labels,
 * title and list rows. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio626967_PlaylistManager, which hands it back through a
 * static slot and a broadcast. A sound-setting request passes through a write-settings check and a
 * storage-permission check, parking its request code and track index in two fields until a result
 * callback resumes it.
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
 * Implements the adapter's click and context-menu callbacks, so taps on list rows reach playTrack
 * and long-presses reach onCreateItemContextMenu, while the control bar's buttons all route to
 * onClick.
 */
public class Audio626967 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;

    /**
     * Shared by every instance of this screen; consulted only by isParentReachable, which asks it
     * about the "material" key.
     */
    private static AndromoActivity.ThemeResolver themeResolver = new AndromoActivity.ThemeResolver();

    /**
     * Last toolbar color reported by onToolbarSwatchReady; a report of -1 leaves the previous
     * value and the control panel background untouched.
     */
    private int toolbarColor;

    /**
     * -1 means not yet read; onCreate fills it from AppStrings, and both share paths pass it to
     * AppStrings.getAppName when they need a fallback share text.
     */
    int appIndex = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Text last put in the track title, kept even when the view is missing. It is saved across
     * recreation and compared with the no-track string to decide whether a new title may overwrite
     * it or must be blanked.
     */
    private String statusText;

    /**
     * The activity's track list. It may be swapped for the service's own instance when both share
     * an id, or for a playlist the manager loaded or expanded; most actions check it for null
     * first.
     */
    private Playlist playlist;

    private PendingTask pendingTask;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed, reset to
     * -1, as soon as refreshList or onServiceConnected acts on it.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, the first track is played once both the playlist and the service are available;
     * each path that acts on it clears it again.
     */
    private boolean autoPlayFirst;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean configChanging;

    /**
     * Refresh menu item whose expanded action view shows expansion progress; null before the menu
     * is built or when the refresh item was removed from it.
     */
    private MenuItem refreshItem;

    /**
     * Set when progress should show but the refresh item does not exist yet; onCreateOptionsMenu
     * then expands the action view. Saved and restored with the instance state.
     */
    private boolean refreshPending;

    /**
     * Whether the options menu keeps the refresh item; it is set true only on the
     * expandable-playlist paths of onCreate.
     */
    private boolean needRefreshAction;

    /**
     * True when Playlist.isExpandable says the track resources must be expanded by the playlist
     * manager instead of being built into a playlist directly.
     */
    private boolean playlistExpandable;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Request code of a sound-setting request that waits on a permission: 1 ringtone, 2
     * notification, 3 alarm, or -1 when nothing is pending. It travels together with
     * pendingTrackIndex.
     */
    private int permissionRequestCode = -1;

    // Argument for pending Set Ringtone task
    private int pendingTrackIndex = -1;

    /**
     * One Toast is reused by showToast, so a quick second message updates the same toast instead
     * of stacking a new one behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, previous and next buttons and the title and time texts;
     * applyThemeColors replaces this default from the toolbar theme or the swatch color.
     */
    private int activeColor = 0xdfffffff;

    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from activeColor through the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Looked up lazily; updatePlayButtons keeps exactly one of the play and pause buttons visible.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Playback actions check
     * it for null, and do nothing or fall back to the playlist while it is missing.
     */
    private AudioService audioService;

    /**
     * Set once onServiceConnected has run. serviceBindRequested covers the gap between bindService
     * and that callback, so onStart does not bind a second time and onStop still unbinds a
     * connection it already asked for.
     */
    private boolean serviceBound = false;

    private boolean serviceBindRequested = false;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and clears the
     * field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when the cache service binds. Download and delete actions call it directly when present
     * and otherwise start the service with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so onStop unbinds only a connection that was actually made.
     */
    private boolean cacheServiceBound;

    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These three flags gate both the context-menu entries and their handlers; the ringtone entry
     * also needs telephony, checked through hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled gates the context-menu share entry; shareActionEnabled decides whether the
     * toolbar share item is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * seekBar and trackTitleView are cleared in onStop and found again on their next use; the two
     * time views are found lazily and kept.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;

    /**
     * Visibility that the next blink tick applies to the current-time label; each tick flips it,
     * so the label alternates while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * their dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when the screen was created, or -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * True while the track-information dialog (id 2) is up. It is saved so that the contents and
     * scroll offset can be restored, and it also turns off use of a day-old playlist file on
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * URL of the last live stream whose status lookup failed; a later request for that same URL
     * shows the dialog without fetching again.
     */
    volatile String lastBadHtml;

    /**
     * Text for the track-information dialog, filled by setTrackInfo and saved and restored with
     * the instance state. onPrepareDialog hides the heading, divider and text of any section whose
     * value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView; onSaveInstanceState captures it, onPrepareDialog
     * reapplies it after layout, and showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;

    /**
     * Track whose information is being fetched. It is set before showDialog(3) and cleared when
     * the lookup finishes, fails or is cancelled. It is parcelled on save, so a recreated activity
     * can resume the lookup.
     */
    AudioItem pendingItem;

    /**
     * Running metadata lookup, kept so that cancelling the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the shared resolver accepts this
        // activity for the "material" key.
        return themeResolver.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens treated as this one's parents, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is set on the toolbar in onCreate.
        return getString(R.string.Audio626967_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Left empty without calling the superclass, so nothing happens when the user leaves for
     * another task.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Yields "audio_event": the fixed word in lower case followed by the "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded, so
     * repeated calls without an onStop in between neither bind nor register twice. Then the
     * controls are painted from whatever service state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a preference changed elsewhere while this screen was
        // stopped is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested is set before binding, so a second onStart before
        // onServiceConnected does not bind again; BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.pelvitix.monlaferte.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound; that leaves
            // cacheServiceBound false, so onStop does not unbind it.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the broadcast receivers
        if (audioServiceReceiver == null) {
            // One receiver handles every playback broadcast from the service and dispatches on the
            // action. LocalBroadcastManager keeps these broadcasts inside the app's own process.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.monlaferte.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Receives the outcome of load, expand and save requests sent to
            // Audio626967_PlaylistManager.
            IntentFilter filter = new IntentFilter("com.pelvitix.monlaferte.Audio626967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.monlaferte.Audio626967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.monlaferte.Audio626967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.monlaferte.Audio626967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.monlaferte.Audio626967.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI
        updateSeekAndControls();
    }

    /**
     * On return from a stop, an expandable playlist is synced again with the status the manager
     * last recorded. An expanded status triggers a fresh expansion and a saved status reloads the
     * file; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            // Check playlist status
            PlaylistStatus playlistStatus = Audio626967_PlaylistManager.readStatus(this);
            // The saved branch passes 24 * 3600 * 1000 = 86,400,000 ms, a one-day maximum age, the
            // same limit onCreate uses.
            if (playlistStatus == PlaylistStatus.EXPANDED) {

                // Expand the playlist automatically
                expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {

                // Load the playlist, without expanding it
                requestPlaylistLoad(24 * 3600 * 1000);
            }
        }
    }

    /**
     * Show a confirmation dialog for permission request
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. Back or a
        // touch outside goes to the separate cancel listener, so every way out of the dialog can
        // clear the pending request.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First stage of a sound-setting request: the pending code and track index are stored, then
     * the user is asked before the system screen that grants the write-settings permission is
     * opened. The answer comes back in onActivityResult under request code 50.
     */
    private void requestWriteSettings(int permissionRequestCodeArg, int indexArg) {

        // Request "Write Settings" special permission
        permissionRequestCode = permissionRequestCodeArg;
        pendingTrackIndex = indexArg;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            // default falls into the negative case, so any button other than OK
                            // drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // 50 is the code onActivityResult checks before resuming the
                                // pending request.
                                final int requestCode = 50;
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly,
                                // not the general list of apps.
                                intent.setData(Uri.parse("package:com.pelvitix.monlaferte"));
                                startActivityForResult(intent, requestCode);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second stage: requires WRITE_EXTERNAL_STORAGE, explaining first when the platform says a
     * rationale should be shown. If the permission is already held, the sound is set right away.
     * Otherwise onRequestPermissionsResult finishes the job, using the stored track index.
     */
    private void checkSoundPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    // The permission request below uses the stored code, which
                                    // equals requestCode unless a cancel has cleared it, so the
                                    // result reaches the matching case of
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Show permission request popup
                                        ActivityCompat.requestPermissions(Audio626967.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission has already been granted
            switch (requestCode) {
                // Request codes map to sound types as 1 to 1 (ringtone), 2 to 2 (notification) and
                // 3 to 4 (alarm), the only values getSoundTypeName accepts. For example, an alarm
                // request with code 3 calls setSoundFromTrack(index, 4).
                case 1:
                    setSoundFromTrack(trackIndex, 1);
                    break;
                case 2:
                    setSoundFromTrack(trackIndex, 2);
                    break;
                case 3:
                    setSoundFromTrack(trackIndex, 4);
                    break;
                default:
                    break;
            }

            // Reset pending data
            permissionRequestCode = -1;
            // Cleared here only on the direct path; the dialog and permission paths clear these
            // fields in their own callbacks.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Resumes a pending sound setting when the first requested permission was granted; an empty
     * grantResults counts as denied. Unknown codes go to the superclass. The pending fields are
     * cleared in every case, so a stale index cannot be reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending data
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the return from the write-settings screen. The result code is ignored and
     * canWriteSettings is checked again. If the permission is now held and a request is still
     * pending, the flow moves on to the storage-permission stage; otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == 50) {

            // Check for the presence of the custom sound setting permission
            if (canWriteSettings()) {

                // Process pending task
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkSoundPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {

                // Reset pending data
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Reached for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the controls and list, restores the saved dialog and refresh state, then either asks
     * the playlist manager for the playlist or builds it from resources. Services are bound only
     * later, in onStart, so any work that needs the service waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626967_activity_title);

        // Install the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in its own layout, which
            // onToolbarSwatchReady later looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control is optional: a missing view is skipped, and each one found sends its
        // clicks to onClick.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Show a list of tracks
        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it need not
        // re-measure itself on each update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read the app index if it hasn't been set
        if (appIndex == -1) {
            appIndex = AppStrings.getAppNameResId(this);
        }

        // If we are resuming a previous activity, restore any status flags
        boolean trackInfoRequested;
        // Reads back the keys onSaveInstanceState wrote: dialog state, title text and the refresh
        // and expandable flags.
        if (savedInstanceState != null) {

            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            // The key must match, character for character, the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A variable that holds data while we're getting track info
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished lookup counts as a track-info request. That makes the playlist load
            // below pass a maximum age of 0 instead of one day.
            if (pendingItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title into the view found in the new layout.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a valid index is played once both the playlist and the
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Check to see if the playlist is being loaded or expanded
        if (!Audio626967_PlaylistManager.isLoadingOrExpanding(this)) {

            // Do we want to manage the playlist ourselves?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626967_track_types, R.array.Audio626967_track_files);
            if (playlistExpandable) {

                // Keeps the refresh item in the menu, then loads the saved playlist: 86,400,000 ms
                // (one day) is the maximum age, or 0 when track info is showing or was requested.
                needRefreshAction = true;

                // Load an existing playlist; allow a one day old playlist unless
                // track info is being shown
                requestPlaylistLoad(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);

            } else {

                // Create a playlist and add it to the recycler view.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same name and the class-name id, so a list built here
                // and one built there carry the same id.
                builder.name = "Audio626967/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio626967_track_files,
                        R.array.Audio626967_track_titles,
                        R.array.Audio626967_track_descriptions,
                        R.array.Audio626967_track_types);
                // Shuffle and repeat come from the saved preferences first, so a new list starts
                // with the user's last choices.
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // audioService is still null this early, so refreshList only installs the adapter
                // and restores the list position; auto-play waits for the service connection.
                refreshList();
            }
        } else {

            // The manager is already loading or expanding, so no new request is sent and the
            // result will come through the playlist receiver. On a fresh start the expandable flag
            // is worked out again; after recreation the restored flags already hold it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio626967_track_types, R.array.Audio626967_track_files);
            }

            // If we're already expanding the playlist, show progress
            if (Audio626967_PlaylistManager.isExpanding(this)) {
                // If the menu has not been built yet, the progress request is held in
                // refreshPending until it is.
                showRefreshAction();
            }
        }

        // The volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Install the content ad
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The same content ad is loaded again by onDelayedAdLoad.
        AdHelper.loadContentAd(this, contentAdLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default control colors
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track information and dialog 3 is an indeterminate progress dialog shown
     * while that information is fetched. Each is created here once, and onPrepareDialog refills or
     * restarts it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                {
                    // The inflated view is kept, so onPrepareDialog can fill its fields and
                    // onSaveInstanceState can read its scroll offset.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    return new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // OK and cancel both clear the flag, so a later save does not
                                    // record the dialog as open.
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
                }
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the running lookup and forgets the item;
                            // removeDialog discards the managed dialog instead of merely hiding
                            // it.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
        }
    }

    /**
     * Runs every time a managed dialog is shown. For dialog 2 it fills the sections from the
     * stored strings. For dialog 3 it starts the lookup for pendingItem, and showTrackInfo later
     * swaps the progress dialog for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case 2:
                // Each section below follows one pattern: its heading, divider line and text are
                // shown when the value is non-empty and all hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = null;
                        // A null or empty title falls back to the "no title" string, so the title
                        // line is never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the dialog
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // Posting waits for the new text to be laid out, so the saved offset
                            // can be reached; scrolling right away would be clamped to the old
                            // content height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                {
                    // Held in a final local, so the task listeners can still use the item after
                    // pendingItem has been cleared.
                    final AudioItem item = pendingItem;
                    if (item != null) {
                        // Live streams query their status with MetadataTask; files and assets go
                        // through a metadata task whose result is released, not displayed.
                        if (item.source.isLiveStream()) {
                            // isNewBadHtml is true for any non-null URL other than the last failed
                            // one. For example, after stream A fails, reopening A shows empty
                            // status at once, while stream B is still fetched.
                            if (isNewBadHtml(item.uri)) {
                                pendingItem = item;
                                MetadataTask task = new MetadataTask(new AsyncTaskListener() {
                                    @Override
                                    public void onTaskFinished(boolean result, AsyncTaskResult data) {
                                        // The stream listener shows a result even when the task
                                        // reports it was cancelled. A stream whose status page could
                                        // not be had becomes lastBadHtml, so it is not fetched again.
                                        if (!result && !data.cancelled) {
                                            lastBadHtml = item.uri;
                                        }
                                        // Also reached on failure, when the value is passed to
                                        // showTrackInfo as it came back from the task.
                                        showTrackInfo(item, (ShoutcastInfo) data.value);
                                    }
                                });
                                // Stored so that cancelling dialog 3 can stop it.
                                trackInfoTask = task;
                                task.execute(new String[]{item.uri});
                            } else {

                                // Show a dialog with no shoutcast data
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        } else {
                            pendingItem = item;
                            AsyncTaskListener listener = new AsyncTaskListener() {
                                @Override
                                public void onTaskFinished(boolean result, AsyncTaskResult data) {
                                    // The task's retriever is released: this screen shows no tags
                                    // of a file. Non-stream lookups drop a cancelled result.
                                    if (data.value != null) {
                                        try {
                                            ((MediaMetadataRetriever) data.value).release();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                    if (!data.cancelled) {
                                        showTrackInfo(item, null);
                                    }
                                }
                            };
                            // Assets are opened through a file descriptor, prefixed with the
                            // playlist's folder when it has one; for example, folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3".
                            if (item.isAsset()) {
                                AssetMetadataTask task = new AssetMetadataTask(listener);
                                trackInfoTask = task;
                                try {
                                    String filename = item.uri;
                                    String audioFolder = playlist != null ? playlist.folder : null;
                                    if (audioFolder != null && !"".equals(audioFolder)) {
                                        filename = audioFolder + "/" + filename;
                                    }
                                    AssetFileDescriptor afd = getAssets().openFd(filename);
                                    task.execute(new AssetFileDescriptor[]{afd});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // If the asset cannot be opened, the lookup is abandoned and
                                    // the dialog shows just the title and description; the switch
                                    // is posted, so it runs after this preparation returns.
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showTrackInfo(item, ShoutcastInfo.empty());
                                            }
                                        });
                                    }
                                }
                            } else {

                                // Get information from the metadata
                                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                                // Stored so that cancelling dialog 3 can stop it.
                                trackInfoTask = task;
                                task.execute(new String[]{item.uri});
                            }
                        }
                    } else {
                        // With no item to look up, for example after a restore with nothing
                        // pending, the progress dialog is removed on the next turn of the main
                        // loop rather than during its own preparation.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position is saved on every pause, so restoreListPosition can scroll back to it when
     * a playlist is bound again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // During a configuration change the platform calls onRetainCustomNonConfigurationInstance
        // after this point, which sets the flag back to true.
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The scroll offset is captured only while the info
     * dialog is up; otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is running; its presence alone makes onCreate treat track info
        // as requested.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewObject = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewObject != null) {
                trackInfoScrollY = scrollViewObject.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers and drops cached views. Clearing each receiver field lets the next
     * onStart register a fresh one.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save an expanded playlist if we have one so it won't have to be
        // expanded again
        if (playlistExpandable && !Audio626967_PlaylistManager.isSavingOrExpanding(this)) {
            // Runs only when the manager is neither saving nor expanding, so no second save is
            // sent while it is busy.
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBindRequested) {
            // Also unbinds when the bind was requested but the connection never arrived, because
            // bindService was already called.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset variables
        trackTitleView = null;
        // These views are found again on next use, since updateSeekAndControls and setTrackTitle
        // look them up when null.
        seekBar = null;
        // Hides progress and clears refreshPending, so it is not shown again after the stop.
        hideRefreshAction();
    }

    /**
     * Cancels any running metadata lookup and stops the pause blink before the base class destroys
     * the activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * An item in the playlist was clicked
     * @param position the index of the clicked item.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position is played.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the context menu for a playlist item.
     * @param menu the menu to populate.
     * @param menuItemId the index of the item the menu is shown for.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuItemId) {
        // Entries use group ids that onContextItemSelected switches on (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share) and carry the track index as their item id. An invalid
        // index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(menuItemId)) {
            AudioItem item = playlist.getItem(menuItemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Show track information
                menu.add(6, menuItemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Offered only when hasTelephony reports a phone type; setSoundFromTrack makes the
            // same check again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, menuItemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, menuItemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, menuItemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, menuItemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, taking the item id as the track
     * index. Groups 11 to 19 cover downloads, cache resets and playback. A handled group returns
     * true; an item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:  // Ringtone
                {
                    if (ringtoneEnabled) {
                        // Sound settings need write-settings access first. When it is held, the
                        // storage-permission stage runs directly; otherwise the user is sent to
                        // grant it and the request resumes in onActivityResult.
                        if (canWriteSettings()) {
                            checkSoundPermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                }
                break;
            case 2:  // Notification sound
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkSoundPermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                }
                break;
            case 3:  // Alarm sound
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkSoundPermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                }
                break;
            case 4:  // Share
                {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackDescription = getTrackDescription(audioItem);
                                // An empty description falls back to the listening-to text with
                                // the app's name.
                                if (trackDescription.length() == 0) {
                                    String appName = AppStrings.getAppName(this, appIndex);
                                    trackDescription = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

            case 6:  // Track information
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // showDialog(3) leads to onPrepareDialog, which starts the lookup for
                            // this item.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

            case 11:  // Download and play
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only cacheable items that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one; PendingIntents with equal intents and codes are
                            // otherwise shared, and the last extras would be lost.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // This PLAY intent goes to the cache service as the action to run for
                            // auto-play, and names the track index, player type, playlist id and
                            // manager prefix.
                            final Intent audioIntent = new Intent("com.pelvitix.monlaferte.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioIntent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", itemId);
                            audioIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                audioIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            audioIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio626967_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.pelvitix.monlaferte.extra.TITLE", title);
                            }

                            // Lets the service load the playlist once the file has been downloaded
                            final Intent playlistLoadIntent = Audio626967_PlaylistManager.createLoadIntent(this,
                                    "Audio626967_playlist.json");
                            // Wrapped in its own PendingIntent, with another fresh code.
                            audioIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            playlistLoadIntent, 0));

                            // Download the file
                            PendingIntent playIntent =
                                    PendingIntent.getService(this, requestCode, audioIntent, 0);
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same URI, auto-play flag and play intent starts it.
                            if (playIntent != null) {
                                if (audioCacheService != null) {

                                    audioCacheService.download(audioItem.uri,
                                            false, true, playIntent);

                                } else {

                                    Intent downloadIntent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:  // Download
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLiveStream()) {

                            // Plain download without playback; the intent fallback sets AUTOPLAY
                            // to false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {

                                // Start the cache service to handle it
                                Intent cacheIntent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            case 13:  // Cancel the download
                {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 18:  // Reset cache item
                {
                    // For the track the service is on, auto-resume is turned off and the position
                    // reset to 0, and the list is refreshed even without the cache service. For
                    // any other track, the cached size is zeroed only when the cache service is
                    // bound.
                    if (audioService != null && playlist != null) {
                        boolean requiresRefresh = false;
                        if (playlist.hasSameId(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;

                            // Stop playing the track, and reset the seek position
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            requiresRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            requiresRefresh = true;
                        }

                        // Refresh
                        if (requiresRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19:  // Delete from cache
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {

                            // Deletes through the bound service, or otherwise starts it with a
                            // DELETE intent for the same URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                // Start the cache service to handle it
                                Intent cacheIntent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            // Both groups play the selected track.
            case 14:
            case 15:

                // Play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:

                // Pause
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    // Reached only when the service holds this playlist and this item is its
                    // current track; auto-resume is turned off before the pause is sent.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:

                // Stop
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    // Same guard as pause: only the service's current track of this playlist can
                    // be stopped from its row.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the menu, then pins or removes the share item and keeps the refresh item only when
     * needRefreshAction holds. A progress request made before the menu existed (refreshPending) is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // Remove the refresh action if we don't need it
        if (needRefreshAction) {

            // Kept so that showRefreshAction can expand its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {

                // Show progress
                showRefreshAction();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for handled items. The shuffle items apply their mode but still fall through to
     * the superclass, as do the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            default:

                // Allow superclass to handle event
                break;
            case R.id.refresh:
                // The position is saved before expanding, so restoreListPosition returns to it
                // when the new playlist is bound.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text and the current item's URL: title "Song"
                // and uri U give the listening-to text for "Song", a space, then U. Without a
                // service track, the playlist's current item is described instead.
                String sharedText = "";

                // Append details of any currently playing track
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    sharedText = getTrackDescription(audioItem);
                }

                // Get a default using the app title
                if (sharedText.length() == 0) {
                    String appName = AppStrings.getAppName(this, appIndex);
                    sharedText = getString(R.string.listening_to, appName);
                }

                // Open the share dialog
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", sharedText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * -1 means no toolbar color: the panel background stays as it is, but the opposing color is
     * still applied, and a -1 opposing color makes applyThemeColors read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int opposingColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Apply it to control panel background
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(opposingColor);
    }

    /**
     * Each time the menu is shown, the submenu entry matching the current shuffle and repeat modes
     * is checked; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Fills the dialog strings from the item and the optional stream status. Artist, album and
     * year are always set empty here, so those sections stay hidden. A null value, or the same
     * reference ShoutcastInfo.empty() returns, counts as no stream data.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {

        // Set fields
        String shoutcastText;
        if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                // With a song title, the track title is followed by two line separators and the
                // song, so "Station" and "Track" show as two lines with a blank line between them.
                trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Status
            int resId = R.string.metadata_status_offline;
            // Any non-zero status counts as online.
            if (trackInfo.status != 0) {
                resId = R.string.metadata_status_online;
            }
            String statusMessage = getString(resId);

            // Current listeners
            resId = R.string.metadata_current_listeners;
            // Current and unique listener counts share one line; the five status lines are joined
            // with the system line separator.
            String currentMessage = getString(resId, trackInfo.currentListeners, trackInfo.uniqueListeners);

            // Peak listeners
            resId = R.string.metadata_peak_listeners;
            String peakMessage = getString(resId, trackInfo.peakListeners);

            // Maximum listeners
            resId = R.string.metadata_max_listeners;
            String maxMessage = getString(resId, trackInfo.maxListeners);

            // Bitrate
            resId = R.string.metadata_bitrate;
            String bitrateMessage = getString(resId, trackInfo.bitrate);

            shoutcastText = statusMessage
                    + lineSep + currentMessage
                    + lineSep + peakMessage
                    + lineSep + maxMessage
                    + lineSep + bitrateMessage;
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Closes the progress dialog and shows the track information dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        // Clears the task and item at once, then posts the dialog switch to the main thread:
        // remove the progress dialog, fill the strings, reset the scroll and show dialog 2.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL always gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Binds the playlist to the list adapter and starts any requested auto-play.
     */
    private void refreshList() {
        // Nothing can be bound before the view exists.
        if (recyclerView == null) {
            return;
        }

        // Set up the adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity three times because it
            // also serves as the click and context-menu listener; later calls swap the playlist
            // into the existing adapter.
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio626967);
            recyclerView.setAdapter(adapter);

        } else {

            // Refresh the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        // Enable auto-playing of the selected track
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on another
            // playlist, so current playback of this list is not interrupted; the request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {

                // Start with the first track
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no request there is nothing more to do.
                return;
            }

            // Disable flag
            autoPlayFirst = false;
        }
    }

    /**
     * Selects the track in the playlist, hands the whole playlist to the service and sends a PLAY
     * intent for that index. Nothing is sent when the adapter has no item there or the service is
     * not connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is found again on next use.
            trackTitleView = null;
            // After a disconnect, binding again with the same intent reconnects, and
            // onServiceConnected then updates the controls instead of this method.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekAndControls();
        }
    }

    /**
     * Applies the active and inactive colors to the music controls.
     *
     * @param color the active color, or -1 to read it from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // -1 reads the active color from the toolbar theme's foreground; if the theme attribute is
        // missing, the previous active color stays. The inactive color comes from the same theme,
        // or equals the active color when there is no theme.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Play, pause, previous, next, the title and both times take the active color; shuffle and
        // repeat start inactive until their own icon methods apply their state.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon and tints it inactive; SHUFFLE keeps the current
     * drawable and tints it active.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist, reshuffling it when shuffle turns on, and on the
     * service's playlist, which is reshuffled only when its order differs from the activity's.
     * Then the icon is updated, the mode stored and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = (playlist != null) ? !serviceList.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    serviceList.shuffle();
                }
            }
        }
        applyShuffleIcon(mode);

        // Save the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is saved before this method
                // returns.
                editor.commit();
            }
        }

        // User feedback
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active, and
     * ALL_TRACKS the repeat icon tinted active.
     */
    private void applyRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon and stores the mode name
     * under REPEAT_MODE, where getSavedRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        applyRepeatIcon(mode);

        // Save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // User feedback
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused toast is given the new text
     * and shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents. Previous and
     * next use the service when it holds this playlist, and otherwise just move the playlist's
     * selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
            case R.id.indicator_repeat:
                {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Below API 23 there is no runtime check for the write-settings permission, so it is treated
     * as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Applies the service's playback broadcasts to the controls. Every broadcast is dropped unless
     * the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore any broadcasts that aren't for the current playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pelvitix.monlaferte.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pelvitix.monlaferte.extra.STATE");
                intent.getIntExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra is missing or is not exactly a PlayState name.
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateString);
                switch (state) {
                    // While preparing, pause shows and the seek bar and time restart at zero.
                    case Preparing:

                        // Playback has not yet started
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked unless it already shows the no-track text.
                    case Stopped:

                        // Playback is not currently in progress
                        resetProgressDisplay();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:

                        // Playback has started
                        updateSeekAndControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // The current time starts blinking until a later state calls stopBlink.
                    case Paused:

                        // Playback has been paused
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing state follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED".equals(action)) {

                // The position has changed
                if (seekBar != null) {
                    // The same position moves the bar and the formatted time label.
                    int position = intent.getIntExtra("com.pelvitix.monlaferte.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelvitix.monlaferte.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and the title is not
                // the no-track text; a missing or empty text becomes the no-track text.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {

                    // Keep the title cleared while stopped
                    if (audioService != null
                            && audioService.getPlayState() == AudioService.PlayState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pelvitix.monlaferte.broadcast.TRACK_CHANGED".equals(action)) {

                // Do nothing
            } else if ("com.pelvitix.monlaferte.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line.
                String errorMessage = intent.getStringExtra("com.pelvitix.monlaferte.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * activity's, keeps the current shuffle and repeat modes and goes to the service; a missing
     * file triggers expansion; an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service counts as using the current playlist when it has none or one with the
            // same id as the old list; this is worked out before the list is replaced.
            if ("com.pelvitix.monlaferte.Audio626967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check to see if the audio service is using the current playlist.
                boolean isPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // Carry over the shuffle and repeat modes from the old
                // to the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The modes were read before the swap, because without saved preferences they fall
                // back to the current playlist's own modes.
                Playlist loadedPlaylist = Audio626967_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());

                    // Save the playlist so it won't have to be expanded again
                    savePlaylistFile();

                    // Apply the new playlist to the player
                    if (isPlayingCurrentPlaylist) {
                        // The service is moved to the new instance only when it was on the old
                        // list or had none.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekAndControls();
                    // Restarts the blink if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayState() == AudioService.PlayState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.pelvitix.monlaferte.Audio626967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // There was no playlist file to load
                expandPlaylist();

            } else if ("com.pelvitix.monlaferte.Audio626967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check to see if the audio service is using the current playlist.
                boolean isPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // Carry over the shuffle and repeat modes from the old
                // to the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio626967_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());

                    // Apply the new playlist to the player
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion is over, so progress stops whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.pelvitix.monlaferte.Audio626967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Do nothing
            } else if ("com.pelvitix.monlaferte.Audio626967.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.pelvitix.monlaferte.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // valueOf throws for a status name not in PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the path the
     * service maps that URL to.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a non-live track and,
     * for ringtones, telephony. SetRingtoneService is then started with the item, the playlist
     * folder and the sound type; each failed check shows a toast instead.
     */
    private void setSoundFromTrack(int trackIndex, int soundType) {

        // Check for external storage being available
        if (isStorageMounted()) {

            // Check for the selected track item being in the audio list
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String unableMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, unableMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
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

            // Notify that we can't set the sound without external storage
            String unableMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, unableMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the sound types 1, 2 and 4 to their names; any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is absent, so a later lookup and the saved state
     * still see the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URL
     * when the item has one, and wraps the result in the listening-to string. For example, title
     * "Song" with only artist "Band" gives "Song (Band)". Without a title, the URL alone is used.
     */
    private String getTrackDescription(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean validAlbum = (album != null && album.length() > 0);
                boolean validArtist = (artist != null && artist.length() > 0);
                boolean validYear = (year != null && year.length() > 0);

                if (validAlbum || validArtist || validYear) {
                    String text = title + " (";
                    if (validAlbum) {
                        text = text + album;
                        if (validArtist) {
                            text = text + ", " + artist;
                        }
                        if (validYear) {
                            text = text + ", " + year;
                        }
                    } else if (validArtist) {
                        text = text + artist;
                        if (validYear) {
                            text = text + ", " + year;
                        }
                    } else if (validYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                trackDescription = title;
                if (item.hasUrl()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Found lazily and kept; both time setters skip quietly when the view is missing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Hands a playlist to the service. When the service already has a list with the same id, its
     * current track and play state are first copied into the new one. If that list differs from
     * the activity's and has another id, the method returns without replacing it.
     */
    private void applyPlaylistToService(Playlist servicePlaylist) {
        if (audioService != null && servicePlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.beginUpdate();
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.hasSameId(servicePlaylist)) {
                        return;
                    }

                    // Synchronize current item
                    int currentTrackIndex = existingPlaylist.getCurrentIndex();
                    // The service's own index is kept while it still names the service's current
                    // item; otherwise the item is found in the new list with indexOf, and failing
                    // that by its URI.
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(existingPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = servicePlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = servicePlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's selection as it was.
                    if (servicePlaylist.isValidIndex(currentTrackIndex)) {
                        servicePlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Synchronize the player state
                servicePlaylist.playState = audioService.getPlayState();
            }

            // Replace the service playlist
            audioService.setPlaylist(servicePlaylist);
            // startIndex is reset to 0 wherever this class hands a playlist to the service.
            audioService.startIndex = 0;
        }
    }

    /**
     * Scrolls to the row saveListPosition stored in this activity's private preferences, or to 0
     * when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int firstItemIndex =
                    sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemIndex);
            }
        }
    }

    /**
     * -1, meaning no row is fully visible, is stored as 0. The play state name and current index
     * are stored alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1) {
                firstItemIndex = 0;
            }

            // Store the current state.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);

                    // Also save the current playing state and current track
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Separate preferences file holding the shuffle and repeat modes, not the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelvitix.monlaferte.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the saved mode. getSavedShuffleMode supplies SEQUENTIAL as a default whenever
     * preferences exist, so the playlist and service fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same order as getShuffleMode, with OFF as both the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * valueOf throws if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return result;
    }

    /**
     * Runs on each BlinkTask tick while paused: it applies blinkVisible and then flips it, so the
     * current time alternates between visible and invisible.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {

        /**
         * Toggles the visibility of the current time while paused
         */
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. A position of -1 shows 0:00. The runnable
     * reposts itself through the seek bar only while playing, so it ends on its own after pause or
     * stop.
     */
    private Runnable progressRunnable = new Runnable() {

        /**
         * This updates the seekbar and tells the seekbar to check again a second later
         */
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                AudioService service = audioService;
                int position = service.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (service.isPlaying()) {

                    // Reschedule the runnable if we're playing
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Puts a playlist built without tracks, carrying the same name, id and current modes, into the
     * manager's shared slot. It then asks the manager to expand the track resources and save the
     * result to the JSON file. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {

        // Start playlist manager
        final Intent intent = new Intent("com.pelvitix.monlaferte.Audio626967.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio626967_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio626967/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio626967_PlaylistManager.setLoadedPlaylist(builder.build());

        // Set up the parameters necessary to expand the playlist
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626967_track_files);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626967_track_titles);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626967_track_descriptions);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626967_track_types);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626967_playlist.json");
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh icon.
        showRefreshAction();
    }

    /**
     * Puts the current playlist in the manager's shared slot, then starts a SAVE to the same file
     * name that loads read from.
     */
    private void savePlaylistFile() {

        // Start playlist manager
        final Intent intent = new Intent("com.pelvitix.monlaferte.Audio626967.PlaylistManager.action.SAVE", null,
                this, Audio626967_PlaylistManager.class);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626967_playlist.json");
        Audio626967_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        // Start the playlist manager
        final Intent intent = new Intent("com.pelvitix.monlaferte.Audio626967.PlaylistManager.action.LOAD", null,
                this, Audio626967_PlaylistManager.class);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626967_playlist.json");
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets refreshPending,
     * so onCreateOptionsMenu shows progress once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is always cleared, so a progress request still waiting for the menu is
     * dropped as well.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Stops the blink and leaves the time visible; does nothing until the time view has been
     * found.
     */
    private void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed and returns it and the time label to zero.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * On connection, the service is taken from the binder, the controls are updated and the
     * playlists reconciled. A service with an empty list gets this playlist; one with the same id
     * gives its instance to the activity and adapter; any other list is left alone. Pending
     * auto-play runs next.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // We've connected to the service, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries only a reference, so the steps below still check audioService for
            // null.
            Audio626967.this.audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekAndControls();

            // Handle starting in paused state
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayState() == AudioService.PlayState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Synchronize the service list with the activity's list
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // Populate the player with the list
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                } else if (playlist.hasSameId(servicePlaylist)) {

                    // Use the same list instance
                    playlist = servicePlaylist;
                    // From here on, the activity and the service share one playlist instance, so a
                    // selection change made by either one is seen by both.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start playing the requested track
                if (autoPlayTrack >= 0) {
                    // Unlike refreshList, this path plays the requested track without checking the
                    // play state.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {

                    // Start with the first track
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Apply the shuffle and repeat modes to the indicators
            applyShuffleIcon(getShuffleMode());
            applyRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its old value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at its current file, merges this screen's saved cache data into it,
     * then starts a background sync that makes the item states match files and playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // We've connected to the service, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio626967_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio626967.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * True when both exist and the service's playlist has the same id as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && (playlist.hasSameId(audioService.getPlaylist()));
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when playing and the service is on this playlist; otherwise Play
        // shows. Exactly one of the two is visible.
        boolean showPause = (playing && (isPlayingThisPlaylist()));
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seekbar, times, title and play buttons from the service state
     */
    private void updateSeekAndControls() {

        // Found again on every call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without the service, or while it holds another playlist, every control goes back to
            // its idle look and the rows are redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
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
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's maximum is the track duration, so progress positions and duration
                // share the same units.
                seekBar.setMax(audioService.getDuration());
                // The now-playing text replaces the title only when the view was not yet found or
                // nothing meaningful is shown.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String currentTimeString = "";
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTimeString = TimeFormatter.format(position);
                } else {
                    position = 0;
                    seekBar.setProgress(position);
                    currentTimeString = "0:00";
                }
                setCurrentTime(currentTimeString);
                int totalTime = audioService.getDuration();
                String totalTimeString =
                        (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                setTotalTime(totalTimeString);
                // Polling starts only while playing; progressRunnable stops rescheduling itself
                // otherwise.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only when the service holds this playlist; setProgress
            // calls from code pass fromUser as false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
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
            });

            // Get playing or paused
            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * Synchronizes the cache status of the playlist items with the cached files
     * and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute: doInBackground runs off the main thread and reads the
         * activity's playlist and services through this reference. It returns whether any cache
         * state changed, and onPostExecute redraws the list only then.
         */
        Audio626967 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Two cache preferences drive the pass: whether downloaded files are kept, and
                // whether queued items download automatically.
                boolean keepCached = CachePrefs.isKeepCached();
                boolean autoDownload = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, so no item counts as playing.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every step, so the cancel sent from onStop ends
                    // the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A downloaded flag is cleared when its file is missing or when
                                // cached files are not kept. A DOWNLOADED status becomes the flag
                                // when the file exists, and is reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(keepCached && activity.isCachedFileAvailable(url))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(url)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when auto-download is on.
                                // A PLAYING or STREAMING mark on any item other than the service's
                                // current one is reset to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current item the cache state follows playback:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state the item is skipped.
                            if (playingThisPlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-file checks run; playback
                    // states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (keepCached && activity.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFileAvailable(url)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or a pass with no change, leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
