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
 * Screen for one audio playlist. It shows the tracks, drives AudioService through intents and
 * mirrors its state through local broadcasts. The playlist comes either straight from the track
 * resource arrays or, when expandable, from Audio626965_PlaylistManager, which loads, expands and
 * saves it as "Audio626965_playlist.json".
 */
public class Audio626965 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    @SuppressWarnings("unused")
    private static boolean sharedFlag = true;

    /** The activity's parent checker. */
    private static AndromoActivity.ThemeResolver parentChecker = new AndromoActivity.ThemeResolver();

    /** The last toolbar swatch color, used as the music controls background. */
    private int toolbarColor;

    /** The current track title status */
    private String statusText;

    /** The audio service that plays the tracks. */
    private AudioService audioService;

    /** Broadcast receiver used for UI actions from the music service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** A flag set while the audio cache service is bound to this activity. */
    private boolean cacheBound;

    /** The audio cache service that keeps the cache up to date. */
    private AudioCacheService cacheService;

    /** Broadcast receiver used to listen for ringtone set intents. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Broadcast receiver that listens for playlist manager changes */
    private PlaylistManagerReceiver playlistReceiver;

    /** Local broadcast manager for communication among service, receiver and activity */
    private LocalBroadcastManager broadcastManager;

    /** The cache synchronization task, if any */
    private CacheSyncTask cacheTask;

    // Track info dialog data

    /** The track info dialog view. */
    private View trackInfoView;

    /** The scroll Y position of the track info dialog view */
    int trackInfoScrollY;

    /** The track info dialog title (may not match the item's title). */
    String trackInfoTitle;

    /** The track info dialog album. */
    String trackInfoAlbum;

    /** The track info dialog artist. */
    String trackInfoArtist;

    /** The track info dialog year. */
    String trackInfoYear;

    /** The track info dialog shoutcast info. */
    String trackInfoShoutcast;

    /** The track info dialog description. */
    String trackInfoDescription;

    /** If we are processing a get track info request, the item that will show the track info. */
    AudioItem pendingItem;

    /** A reference to the task executing the track info request for the current item. */
    TrackInfoTask trackInfoTask;

    /** If we have tried to access the html for this item with no success, the URL of the item. */
    volatile String lastBadHtml;

    /** True if the playlist can be expanded. */
    private boolean playlistExpandable;

    /** If true, the first track is played once the playlist and the service are ready. */
    private boolean autoPlayFirst;

    /** Set while the activity retains its configuration instance. */
    private boolean retainingConfig;

    /** The recycler view. */
    protected RecyclerView recyclerView;

    /** The layout manager for recycler view */
    protected LinearLayoutManager layoutManager;

    /** The refresh action item, if it is available. */
    private MenuItem refreshItem;

    /** If we are updating the playlist, this flag will be set when we try to set up the action bar. */
    private boolean startProgressWhenReady;

    /** If we need to refresh the playlist, this flag will be true. */
    private boolean needRefreshAction;

    /** A flag that indicates that we are showing a track info dialog. */
    boolean showingTrackInfo;

    /** The active playlist of audio items */
    private Playlist playlist;

    /** Cleared when the audio cache service disconnects */
    private PendingTask cacheServiceRef;

    /** The music service's seek bar */
    private SeekBar seekBar;

    /** The music service's current time text box */
    private TextView currentTimeView;

    /** The music service's total time text box */
    private TextView totalTimeView;

    /** The music service's track title text box */
    private TextView trackTitleView;

    /** The music service's play button */
    private ImageButton playButton;

    /** The music service's pause button */
    private ImageButton pauseButton;

    /** The id of the default name used in share text */
    int defaultTitleId = -1;

    /** The permission request code that was most recently sent. */
    private int permissionRequestCode = -1;

    /** The index a user item for which the context menu was most recently selected. */
    private int pendingItemIndex = -1;

    /** The player type this activity is appropriate for */
    private PlayerType playerType = PlayerType.STREAM;

    /** A toast that is used to display messages, as they occur */
    private Toast toast = null;

    /**
     * Default control colors until the theme is applied: alpha 0xDF (223 of 255, about 87% opaque)
     * over white. applyThemeColors replaces both once a toolbar theme resolves. If none resolves,
     * accentColor keeps this value and mutedColor copies it.
     */
    private int accentColor = 0xdfffffff;
    private int mutedColor = 0xdfffffff;

    /** If the audio service is currently bound to this activity */
    private boolean serviceBound = false;

    /** An indicator that the service binding is currently in progress. */
    private boolean serviceBinding = false;

    /** A flag that determines if the ringtone menu item should be available. */
    private boolean ringtoneEnabled = true;

    /** A flag that determines if the notification menu item should be available. */
    private boolean notificationEnabled = true;

    /** A flag that determines if the alarm menu item should be available. */
    private boolean alarmEnabled = true;

    /** A flag that determines if the share menu item should be available. */
    private boolean shareEnabled = true;

    /** A flag that determines if the share menu item should be on the action bar. */
    private boolean shareAsAction = true;

    /** A flag indicating the current blinking status */
    private boolean blinkVisible = false;

    /** A handler used to control the UI in a thread-safe manner */
    private final Handler handler = new Handler();

    /** The last-known display rotation value */
    private int displayRotation = -1;

    /** The index to be auto-played when the playlist is ready */
    private int autoPlayTrack = -1;

    /** Connection used to connect to the service. */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {

            // Get the play service instance; set up UI when playback starts.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            // Marked bound before anything else; playTrackAt checks serviceBound to choose between
            // binding again and just refreshing the UI.
            serviceBound = true;

            // Draws the controls from the service state first. If the service is not playing this
            // playlist, they reset to 0:00 and the no-track title.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    // Determine if we are paused
                    AudioService.PlayState state = audioService.getPlayState();
                    if (state == AudioService.PlayState.Paused) {

                        // Blink the elapsed time while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Prepare the playlist if necessary
            if (playlist != null && audioService != null) {
                // Reconcile the two playlists. If the service holds a non-empty playlist that
                // matches ours, the activity adopts the service's object so both share the current
                // index and flags. If the service holds nothing or an empty list, it gets ours. A
                // non-empty playlist that does not match is left alone, so another playlist keeps
                // playing.
                Playlist other = audioService.getPlaylist();
                if (other != null && other.size() != 0) {
                    if (playlist.hasSameId(other)) {

                        // Playlist exists in both places; use the other copy
                        playlist = other;
                        // The same reset is done wherever the service's playlist is handed over
                        // here: startIndex 0 and autoplay off. Playback starts only through the
                        // play intents.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        // Update the adapter to show the updated flags
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(other);
                        }
                    }
                } else {

                    // Set the playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Check if we have pending play requests
                if (autoPlayTrack >= 0) {
                    // A pending request is consumed once. autoPlayTrack from the launching intent
                    // wins over autoPlayFirst. Both are cleared so a later rebind (onStart after
                    // onStop) does not play the track again. Requests run here only when the
                    // playlist and the service both exist; otherwise refreshPlaylistAdapter
                    // handles them when the playlist arrives.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;

                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Update the shuffle and repeat indicators
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the connection is lost, not on unbindService; onStop clears
            // serviceBound itself. audioService is not touched here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Get the cache service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The order is kept: the current cache file is set before the activity's own cache
            // file is merged in.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio626965_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio626965.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the flag and cacheServiceRef; the cacheService field is not changed here.
            cacheServiceRef = null;
        }
    };

    /** The blinker that controls the current time text box. */
    private BlinkTask blinker = new BlinkTask(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick applies the state from before the flip, so the view alternates between
                // visible and invisible. stopBlinking forces it back to VISIBLE.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** The progress updater Runnable, that keeps the music service seek bar up to date */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Check if we have a reference to the music service
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // Get the current value to set the seek bar
            int seekPos = audioService.getPosition();
            // getPosition returns -1 when no position is known; the label then shows "0:00"
            // instead of a formatted -1.
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));

            } else {
                seekBar.setProgress(seekPos);
                setCurrentTimeText("0:00");
            }

            // The updater re-posts itself every 1000 ms only while playing, so the loop ends on
            // its own at pause or stop. refreshPlaybackUi posts it again when it finds playback
            // running.
            if (audioService.isPlaying()) {

                // Only continue to update seek bar while playing
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Called when the activity first starts.
     *
     * @param bundle The previous activity state.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Create a broadcast manager (for communication among activity, service, and broadcast receiver)
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Audio626965_activity_title);

        // Set up the music service controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
            // layout instead of the stub's id.
            stub.setInflatedId(View.NO_ID);

            // If the view stub could not be inflated, hide it
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Check if we have a reference to the Play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // If we have a Play button, set the click handler
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Check if we have a reference to the pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        // If we have a pause button, set the click handler
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get a reference to the Previous button
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Get a reference to the Next button
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Get a reference to the Shuffle indicator
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // Get a reference to the Repeat indicator
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // Get the recycler view
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is not null-checked here or in most later uses, so the layout set by
        // setContentView must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the default title id
        if (defaultTitleId == -1) {
            defaultTitleId = AppStrings.getAppNameResId(this);
        }

        // Get the initial state
        boolean wantTrackInfo = false;
        // The track info strings, scroll offset and flags are read back under the same keys
        // onSaveInstanceState writes. A key changed on one side yields null or false on the other.
        if (bundle != null) {

            // Restore the track info state
            wantTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wantTrackInfo;
            // "LastBad7Html" must match the key written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            // A restored pendingItem means a track info fetch was in flight. It counts as wanting
            // track info, which makes the playlist load below use a maximum age of 0.
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wantTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the refresh button status
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Get the autoplay track
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request. Any value of 0 or more is a playlist index, played
            // once the service and the playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set up the playlist
        autoPlayFirst = false;
        // While the playlist manager is already loading or expanding, no second load is started;
        // its broadcast delivers the playlist later.
        if (!Audio626965_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio626965_track_types,
                    R.array.Audio626965_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms (one day), the same value
                // onRestart passes as 86400000L. When a track info dialog is showing or about to
                // be restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !wantTrackInfo ? 24L * 60L * 60L * 1000L : 0L);

            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes, and shown right away without the
                // manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio626965/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio626965_track_files,
                        R.array.Audio626965_track_titles,
                        R.array.Audio626965_track_descriptions,
                        R.array.Audio626965_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }

        } else {

            // If the playlist is expanding or saving, update things appropriately
            if (bundle == null) {
                // On a fresh start, the expandable flags are computed here. After recreation they
                // come from the bundle read above.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio626965_track_types,
                        R.array.Audio626965_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio626965_PlaylistManager.isExpanding(this)) {

                // Start the progress indicator
                startRefreshAnimation();
            }
        }

        // Volume adjusts the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout and load an ad
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Save the current orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the control colors based on the theme
        applyThemeColors(-1);
    }

    /**
     * Called when an item in the Recycler View is selected.
     *
     * @param index the index of the item that was selected, which corresponds to the playlist
     */
    @Override
    public void onItemClick(int index) {

        // Play the indicated track
        if (index < 0) {
            // Negative indexes are ignored.
            return;
        }
        playTrackAt(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a context menu needs to be populated for a list item.
     *
     * @param menu the context menu
     * @param index the index of the item for which the context menu should be drawn
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        // If the index is invalid, don't do anything
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // Set the menu header, and a track info menu item
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id selects the action in onContextItemSelected: 6 track info, 1 ringtone,
            // 2 notification, 3 alarm, 4 share. The item id carries the playlist index. Keep these
            // numbers in step with that switch.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add menu items
        if (ringtoneEnabled && hasTelephony()) {
            // Ringtone is offered only on devices with telephony (see hasTelephony).
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626965_activity_title);
    }

    /**
     * Returns the event type used for all analytics events.
     * @return The event type used for all analytics events.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the event name used for all analytics events.
     * @return The event name used for all analytics events.
     */
    private static String analyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A flag that is read by the toolbar class to determine if it should set color of the window.
     * @return True if the activity should set the color of the title bar, status bar, and navigation
     *          bar, false if the activity should not.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the class names of this activity's parents.
     * @return An array containing the class names of the parent activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if this is not a top-level activity, but a child of a main activity, or false otherwise.
     * @return True if this is not a top-level activity, but a child of a main activity, or false otherwise.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Check if the parent activity is reachable.
     * @return True if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns true if this activity has a toolbar, or false otherwise.
     * @return True if this activity has a toolbar, or false otherwise.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Load the playlist.
     * @param maxAge the maximum age of the saved playlist, in milliseconds
     */
    private void loadPlaylist(long maxAge) {

        // Load the playlist
        Intent loadIntent = new Intent("com.pelvitix.monlaferte.Audio626965.PlaylistManager.action.LOAD",
                null, this,
                Audio626965_PlaylistManager.class);
        // Same file name as expandPlaylist and savePlaylist; all three must agree or a load won't
        // find what was saved.
        loadIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626965_playlist.json");
        loadIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Show the track info dialog for a live stream.
     *
     * @param item the item for which info should be shown.
     * @param info the current status of the shoutcast item, if applicable
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Remove any references to a previous task
        trackInfoTask = null;
        pendingItem = null;

        // The fetch is over, so the task and pending item were dropped above. UI work goes through
        // the handler, which was created on the main thread with the activity.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Remove the progress dialog
                    removeDialog(3);

                    // Save the values to show in the track info dialog
                    String metadataText;
                    // A null result and the ShoutcastInfo.empty() value (passed when the URL
                    // failed before) both give the plain title and an empty status block, which
                    // hides that row of the dialog. In the status block, any nonzero online counts
                    // as online. It is followed by current/unique listeners, peak, max and
                    // bitrate, one per line.
                    if (info != null && info != ShoutcastInfo.empty()) {

                        String lineSeparator = System.getProperty("line.separator");

                        // Track the current title, which may differ from the Playlist item title
                        if (info.getSongTitle().length() > 0) {
                            // The stream's own title goes two line breaks under the playlist
                            // title, e.g. "Station" + "\n\n" + "Song".
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Get a formatted status string
                        metadataText = (getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                + lineSeparator
                                + (getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners))
                                + lineSeparator + (getString(R.string.metadata_peak_listeners,
                                info.peakListeners))
                                + lineSeparator + (getString(R.string.metadata_max_listeners,
                                info.maxListeners))
                                + lineSeparator + (getString(R.string.metadata_bitrate,
                                info.bitrate));

                    } else {
                        trackInfoTitle = item.title;
                        metadataText = "";
                    }
                    trackInfoShoutcast = metadataText;

                    // A stream has no artist, album or year; the empty strings hide those rows in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Default scroll position is at the top
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** The key to save the most recent playlist mode */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /** The key to save the most recent repeat mode */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Set the playlist's shuffle mode, and the audio service mode as well.
     * Then, update the indicators.
     *
     * @param shuffleMode the shuffle mode to set
     * @param helpText the text to show in a toast, if any
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String helpText) {

        // Set the mode and shuffle if necessary
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles every time, even if the mode already was SHUFFLE.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get the service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // Set the mode and shuffle if necessary
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service's playlist contains the activity's playlist, it is not
                    // shuffled again here. The activity's copy was shuffled above, and after
                    // onServiceConnected adopts the service's copy both may be the same object.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicators
        updateShuffleIcon(shuffleMode);

        // Save the last-used value
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor preferenceEditor = settings.edit();
            if (preferenceEditor != null) {
                // Stored by enum name and read back with valueOf in loadShuffleMode. Renaming a
                // ShuffleMode constant makes the stored value throw IllegalArgumentException on
                // the next read.
                preferenceEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the value is stored before getShuffleMode next
                // reads it.
                preferenceEditor.commit();
            }
        }

        // Show the help text, if any
        if (helpText != null && helpText.length() > 0) {
            showToast(helpText);
        }
    }

    /**
     * Update the shuffle indicator image.
     *
     * @param shuffleMode the shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        // Get the shuffle indicator
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {

            // Set the shuffle indicator for the current mode
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mutedColor;
                    break;
                // SHUFFLE keeps whatever image the indicator already has and only changes the tint
                // to the accent color. SEQUENTIAL and other modes reset the image and use the
                // muted tint.
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat indicator image.
     *
     * @param repeatMode the repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        // Get the repeat indicator
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {

            // Set the repeat indicator for the current mode
            int color;
            // OFF and ALL_TRACKS use the plain repeat image and ONE_TRACK the "repeat one" image.
            // The tint tells OFF (muted) from ALL_TRACKS (accent).
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mutedColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // This tint replaces any filter set in the cases above.
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the playlist's repeat mode, and the audio service mode as well.
     * Then, update the indicator.
     *
     * @param repeatMode the mode to set
     * @param helpText the text to show in a toast, if any
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String helpText) {

        // Set the repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator
        updateRepeatIcon(repeatMode);

        // Save this as the last-used value
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor preferenceEditor = settings.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString(REPEAT_MODE, repeatMode.name());
                preferenceEditor.commit();
            }
        }

        // Show the toast
        if (helpText != null && helpText.length() > 0) {
            showToast(helpText);
        }
    }

    /**
     * Update the shuffle and repeat indicators from the current modes.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Set up and show a choice dialog using the specified parameters.
     *
     * @param message the message to show on the dialog
     * @param listener the click listener that will handle both buttons
     * @param cancelListener the cancel listener
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons; callers tell them apart by the which argument.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Update which play/pause button is visible, depending on if audio is currently playing.
     *
     * @param playing if true, show the pause button, if false, show the play button
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Set the visibility of the play button
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // showPause is true only when playing is true and the service plays this
            // playlist. Then the pause button shows and play hides; any other case shows the play
            // button.
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Set the visibility of the pause button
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
     * Checks whether the URL differs from the last bad URL.
     * @param url the URL to check
     * @return true if the URL is not null and is not the last bad URL
     */
    private boolean isNewHtml(String url) {
        // A null URL never counts as new. While lastBadHtml is null, every non-null URL does.
        if (url == null) {
            return false;
        }
        return !url.equals(lastBadHtml);
    }

    /**
     * Set the media sound if the external storage permission is granted; otherwise request it,
     * showing a rationale first if needed.
     *
     * @param type the type of request (1 ringtone, 2 notification sound, 3 alarm sound)
     * @param itemIndex the index of the user item to operate on
     */
    private void checkStoragePermission(int type, int itemIndex) {

        // Save the requested operation
        this.permissionRequestCode = type;
        // Saved so that the dialog callbacks, onRequestPermissionsResult and onActivityResult can
        // resume the operation. The type (1 ringtone, 2 notification, 3 alarm) doubles as the
        // permission request code, which onRequestPermissionsResult maps back to the sound type.
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied once without choosing "don't ask again". The
            // rationale dialog then asks before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // Show a rationale; user will approve or deny the request
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the saved field, which equals type unless the
                                        // pending request was cleared in the meantime.
                                        ActivityCompat.requestPermissions(Audio626965.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which performs the operation. The
            // pending fields stay set until then.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // The permission is granted
        switch (type) {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
            // type does nothing, and the pending request is cleared either way.
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Show a <b>Yes/No</b> dialog asking for the "write settings" permission. If the user
     * chooses <b>Yes</b>, launches the system settings screen that grants it.
     * If the user chooses <b>No</b>, or cancels, the pending request is cleared.
     *
     * @param type the type of permission being requested, used when a response is received
     * @param itemIndex the index of the user item to operate on, used when a response is received
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {

        // Save the requested operation
        this.permissionRequestCode = type;
        this.pendingItemIndex = itemIndex;

        // Show a rationale; user will approve or deny the request
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:

                                // Launch the "write settings" granting intent
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's package so the settings
                                // screen opens this app's toggle. It has to change together with
                                // the package name.
                                intent.setData(Uri.parse("package:com.pelvitix.monlaferte"));
                                // Request code 50 is matched in onActivityResult, which continues
                                // the pending operation.
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Show or update the toast help text.
     *
     * @param text the text to show in the toast
     */
    private void showToast(String text) {

        // Create a toast
        if (text != null && text.length() > 0) {
            // One Toast is kept and its text replaced, so quick toggles update the message instead
            // of queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Set the new text, and show the toast
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Set all UI items on this activity that use the accent color.
     *
     * @param color the color to use, or -1 to use the theme's color
     */
    private void applyThemeColors(int color) {

        // -1 is also opaque white (0xFFFFFFFF), so that exact color can't be passed explicitly; it
        // always selects the theme color. If the theme attribute is missing, accentColor keeps its
        // previous value.
        if (color == -1) {

            // Use the theme's default accent color
            int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resid));
                accentColor = color;
            }

        } else {
            accentColor = color;
        }
        // mutedColor starts equal to accentColor and is blended with the toolbar theme only when
        // that theme resolves.
        mutedColor = accentColor;

        // Blend the theme color with the accent color
        int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            mutedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resid), accentColor);
        }

        // Set the icon color
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the text color
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        // Set the icon color
        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of the indicator icons.
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the text color for the total time
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Sets the specified system media sound (ringtone, alarm, or notification sound) from the playlist item.
     *
     * @param index the index of the item to set as a ringtone
     * @param type the type of ringtone to set
     */
    private void setRingtoneFromItem(int index, int type) {

        // Verify that the external storage is mounted
        if (!isExternalStorageMounted()) {

            // Unable to obtain the desired operation
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // If no playlist, we cannot continue
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // If the index is out of bounds, we cannot continue
        AudioItem item;
        // A disabled or invalid index gives a null item and the "could not get selected item"
        // toast.
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            item = null;
        }
        if (item != null) {

            // Live streams cannot be set as the device ringtone, etc.
            if (item.source.isLiveStream()) {

                String message = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            } else if (!(hasTelephony()) && type == RingtoneManager.TYPE_RINGTONE) {

                // Show an Unable to set item as ringtone
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            } else {

                // Start the set Android ringtone process
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                // The item, the playlist folder and the RingtoneManager type go to
                // SetRingtoneService. Its result comes back as a local broadcast to
                // SetRingtoneReceiver.
                ringtoneIntent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            }

        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show the total time of the current track.
     */
    private void setTotalTimeText(String totalTime) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Play the specified track.
     *
     * @param index the index of the track that should start playing
     */
    private void playTrackAt(int index) {

        // Update the playlist
        if (playlist != null) {
            // The playlist's current index moves even if nothing is played below (no adapter item
            // or no service).
            playlist.setCurrentIndex(index);
        }

        // Get the Adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // If the index is out of bounds, we cannot continue
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        // Without a service no play intent is sent; the index change above still shows in the
        // list.
        if (item == null || audioService == null) {
            return;
        }

        // Update the service startup parameters
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);

        // Start the music service
        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this,
                audioService.getClass());
        // The track index travels in the intent; startIndex on the service was reset to 0 just
        // above.
        playIntent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Dropping the cached title view makes refreshPlaybackUi take the title from the service
        // again.
        trackTitleView = null;

        // If the service hasn't been bound yet, bind it
        if (!serviceBound) {
            // When not yet bound, the play intent itself is used to bind. serviceBinding keeps
            // onStart from binding a second time in the meantime.
            serviceBinding = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);

        } else {

            // Reset the UI to reflect the currently-playing item
            refreshPlaybackUi();
        }
    }

    /**
     * Show the current time of the current track.
     */
    private void setCurrentTimeText(String currentTime) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns the display name of a media sound type.
     *
     * @param type the ringtone type
     * @return The display name of the type.
     */
    private String getRingtoneTypeName(int type) {

        int titleId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * Set the track title in the status bar.
     *
     * @param text the text to set
     */
    private void setTrackTitle(String text) {

        // Save the text and show it
        statusText = text;
        // statusText is kept even when the view is missing; onSaveInstanceState stores it and
        // onCreate shows it again.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Start the playlist manager to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {

        // Start the playlist expander
        Intent intent = new Intent("com.pelvitix.monlaferte.Audio626965.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio626965_PlaylistManager.class);

        // Set the builder parameters for this playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio626965/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The base playlist is handed over through the manager's static slot before the intent is
        // sent. The intent carries only resource ids and the file name.
        Audio626965_PlaylistManager.setLoadedPlaylist(builder.build());

        // Set the items to show in the playlist
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio626965_track_files);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio626965_track_titles);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626965_track_descriptions);
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626965_track_types);

        // Save the playlist when done
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626965_playlist.json");
        // Saved after expanding, under the same file name loadPlaylist reads.
        intent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start and set in progress
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Refresh the playlist adapter. Sets the adapter if necessary.
     */
    private void refreshPlaylistAdapter() {

        // If no recycler view, we cannot update it
        if (recyclerView == null) {
            return;
        }

        // Check if we already have an Adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio626965));

        } else {

            // Update the current adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the position saved by saveListPosition every time the playlist changes.
        restoreListPosition();

        // Handle pending auto-play requests once we have a playlist and the audio service.
        if (playlist != null && audioService != null) {

            // A pending request starts playback only while the service is still starting, or when
            // it is paused on a different playlist; otherwise current playback is left as is.
            // autoPlayTrack is dropped either way. With neither request pending, the method
            // returns before clearing anything.
            if (autoPlayTrack >= 0) {

                boolean matches = playlist.hasSameId(audioService.getPlaylist());

                // Start the requested track
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayFirst) {

                boolean matches = playlist.hasSameId(audioService.getPlaylist());

                // Start the first track
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Returns a handle to the player preferences for this activity.
     *
     * @return A handle to the player preferences for this activity.
     */
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, unlike the per-activity getPreferences used for the list
        // position. The shuffle and repeat modes live here under PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.pelvitix.monlaferte.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Return the current repeat mode: the saved one, else the playlist's or the service's.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {

        // loadRepeatMode returns null only when there is no preferences object; otherwise it
        // already defaults to OFF. The playlist and service fallbacks apply only in that case.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Return the current shuffle mode: the saved one, else the playlist's or the service's.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // As in getRepeatMode, the stored value, defaulting to SEQUENTIAL, wins whenever
        // preferences exist.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * Return the last saved repeat mode, if any.
     *
     * @return the saved repeat mode, or null if the preferences are unavailable
     */
    private Playlist.RepeatMode loadRepeatMode() {

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            return Playlist.RepeatMode.valueOf(settings.getString(
                    REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Return the last saved shuffle mode, if any.
     *
     * @return the saved shuffle mode, or null if the preferences are unavailable
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            return Playlist.ShuffleMode.valueOf(settings.getString(
                    PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scroll the Recycler View to the saved position.
     */
    private void restoreListPosition() {

        // getPreferences is keyed by the activity class, so each activity keeps its own list
        // position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    /**
     * Save the list position, the playback state and the current track.
     */
    private void saveListPosition() {

        // If there is no layout manager, there is nothing to save
        if (layoutManager == null) {
            return;
        }

        // Get the first completely-visible item and save its position
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no item is fully visible, e.g. an empty list or an item taller than the list;
        // it is saved as 0.
        if (firstPosition == RecyclerView.NO_POSITION) {
            firstPosition = 0;
        }

        // Save the current state and index
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                if (playlist != null) {
                    // The playback state and current index are saved alongside the scroll
                    // position.
                    editor.putString("playerState", playlist.playState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Hand the newly loaded playlist to the audio service, keeping the current track
     * and playback state if the service was playing a matching playlist.
     *
     * @param newPlaylist the loaded playlist
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                // If the service's playlist isEqualTo the activity's current one, the new
                // playlist is passed on without index mapping. Otherwise the service's playlist
                // must match the new one. If it doesn't, the service keeps its own playlist and
                // the method returns.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // This carries the playing track across. If the service playlist's current
                    // item is the one the service plays, its index is kept. Otherwise the
                    // service's current item is looked up in the new playlist, first as an item
                    // and then by URL. The index is -1 when nothing is found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // A -1 or disabled index leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied whenever the service had a playlist, identical or not.
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns true if the playback service exists and is playing the currently loaded playlist.
     *
     * @return True if the playback service is playing the loaded playlist, false otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {

        // Check the object dependencies
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Return true if we have the permission to modify settings, or false otherwise.
     * The permission to modify settings is always true for devices below Android M (23).
     *
     * @return true if we have the WRITE_SETTINGS permission, or false otherwise
     */
    private boolean canWriteSettings() {

        // Check for the appropriate permission
        boolean granted = true;
        // WRITE_SETTINGS became a special permission in Android 6.0 (API 23); earlier versions
        // grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Return true unless the device phone type is {@link TelephonyManager#PHONE_TYPE_NONE}.
     *
     * @return true if the device has a phone, or the telephony manager is unavailable
     */
    private boolean hasTelephony() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Return true if the external storage is mounted, and false otherwise.
     *
     * @return true if the external storage is mounted, and false otherwise
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState());
    }

    /**
     * Set up the refresh action so it shows progress. If the refresh item is
     * not ready, set the flag to show the progress later.
     */
    private void startRefreshAnimation() {

        // Check if the refresh item is ready
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // The deferred start is done, so the flag is cleared. Without a refresh item, the flag
            // below makes onCreateOptionsMenu start the progress once the item exists.
            startProgressWhenReady = false;

        } else {

            // Otherwise, postpone the startup
            startProgressWhenReady = true;
        }
    }

    /**
     * Show the refresh button in its normal state.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refresh the seek bar, times, title and buttons from the audio service state.
     */
    private void refreshPlaybackUi() {

        // Get the music seek bar
        seekBar = findViewById(R.id.seekbar);
        // Looked up again on every refresh because onStop clears the field.
        if (seekBar != null) {

            // If the music service is not playing this playlist, clear the seek bar and timers
            if (audioService == null || !isPlayingCurrentPlaylist()) {

                // When this playlist isn't playing, everything returns to the empty state and the
                // list is redrawn so no row shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Force the list to show the item states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {

                // Enable the music seek bar
                seekBar.setEnabled(true);

                // Set up the seek bar if we have information about the item
                if (audioService.hasTrack()) {

                    // Initialize the seek bar
                    seekBar.setMax(audioService.getDuration());

                    // Set the current time and total time
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // The title is taken from the service only when no title view is cached,
                        // no status text is set, or the placeholder shows. A now-playing text from
                        // a broadcast is not overwritten.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int seekPos = audioService.getPosition();
                    // -1 from the service means unknown and is shown as 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        currentTime = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    seekPos = audioService.getDuration();
                    String totalTime;
                    if (seekPos != -1) {
                        totalTime = TimeFormatter.format(seekPos);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    // If we are already playing, schedule the progress updater.
                    if (audioService.isPlaying()) {
                        // Restarts the once-per-second updater only while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Set up the seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek. The service moves only when it plays this
                        // playlist; the label follows the drag either way.
                        if (fromUser && audioService != null) {

                            // Seek the service to the current seek bar location
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Set the current time
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Save the playlist JSON-formatted data to the defined file.
     */
    private void savePlaylist() {

        // Save the playlist to local storage
        Intent saveIntent = new Intent("com.pelvitix.monlaferte.Audio626965.PlaylistManager.action.SAVE",
                null, this,
                Audio626965_PlaylistManager.class);
        saveIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626965_playlist.json");
        // As in expandPlaylist, the playlist goes through the manager's static slot; the intent
        // carries only the file name.
        Audio626965_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stop blinking the current time text box.
     */
    private void stopBlinking() {
        // Forces the time back to visible, since the blinker may have left it hidden. Does nothing
        // until the view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the layout of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Continue the pending request once the "write settings" permission is granted
        if (requestCode == 50) {
            // resultCode is not read; the permission is re-checked directly. If granted, the
            // pending operation continues to the storage check; if denied, it is dropped.
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled dialog has cleared them.
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    checkStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the music controls.
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service each time. It starts at the
                // playlist's current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                analyticsEventName();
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
            // If the service plays this playlist, it moves to the previous track itself. Otherwise
            // only the local current index moves and the list is redrawn, without playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.next) {
            // Same split as Previous: either the service advances, or only the local index moves
            // with a MANUAL advance.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycle through the repeat modes
            switch (getRepeatMode()) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a toast.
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
    }

    /**
     * Handles a selected context menu item; the group id identifies the action and the
     * item id is the playlist index.
     *
     * @param item the selected menu item
     * @return true if the item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is not a playlist index from onCreateItemContextMenu; such items go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            // Group 6 only records the item and shows the progress dialog; onPrepareDialog for
            // dialog 3 starts the fetch.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // WRITE_SETTINGS is checked first. Once it is granted, here or later via
                    // onActivityResult, the storage permission is checked next.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String messageText = buildListeningText(audioItem);
                            // Falls back to "listening to" with the app name when the built text
                            // is empty.
                            String shareText = messageText.length() == 0
                                    ? getString(R.string.listening_to, AppStrings.getAppName(this, defaultTitleId))
                                    : messageText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Download the item and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each download gets its own request code from IdGenerator.next().
                        // PendingIntent equality ignores extras. With flags 0, reusing a code
                        // would return an earlier PendingIntent that still carries an earlier
                        // track's index and title.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.pelvitix.monlaferte.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio626965_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pelvitix.monlaferte.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio626965_PlaylistManager.createLoadIntent(this,
                                "Audio626965_playlist.json");
                        // The manager's load intent for the same playlist file travels inside the
                        // play intent as a PendingIntent with its own request code.
                        playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0: an existing PendingIntent that matches keeps its original
                        // extras, hence the separate codes above.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as an intent, with AUTOPLAY true and the play PendingIntent
                            // to fire when done.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", audioItem.uri);
                            // Download only: AUTOPLAY is false and no play intent is attached.
                            downloadIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // A download can be cancelled only through a bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the item.
                playTrackAt(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only when the service plays this playlist and the chosen
                // item is its current one.
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Restart the item from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Restarting the current track seeks the service to 0 and resets its cached
                    // size to 0. For any other track only the cached size is reset, which needs
                    // the cache service. The list is redrawn only if something changed.
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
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

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Delete goes through the bound cache service, or through an intent when
                        // it isn't bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog shows.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Any button or cancel clears the flag, so the dialog is not shown
                                // again after the next recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                // The progress dialog shown while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling drops the running fetch and removes the dialog so the next request
                // builds a new one. Without a running task, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu.
     *
     * @param menu The menu to populate.
     * @return True to allow the activity to display the menu, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Use the appropriate icon if the share action is requested
        if (shareAsAction) {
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

        // If we need the refresh action, keep it and start any pending progress indicator;
        // otherwise remove it.
        if (needRefreshAction) {
            // The refresh item is kept only while a refresh action is needed. A progress start
            // requested before the menu existed runs now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            // Without a refresh action, refreshItem stays null, so startRefreshAnimation defers
            // instead.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Called when the delayed ad load is ready; loads the content ad.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad if present
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // Stop the track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Clear the audio service reference
        audioService = null;
        blinker.stop();

        // Perform parent method
        super.onDestroy();
    }

    /**
     * This method is called whenever an options item is selected.
     *
     * @param item The menu item that was selected.
     * @return True if the item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        /* Handle item selection */
        boolean handled;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved first so restoreListPosition returns to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Repeat choices need a playlist; without one, the item falls through to the
                    // superclass.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String messageText = "";
                // The service's now-playing title is preferred, but the placeholder title is never
                // shared. The item URL is appended after a space when the item allows showing it.
                if (audioService != null && audioService.hasTrack()) {

                    // Get the current item title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }

                    // If the URL should be shown, add it as part of the message
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the playlist's current item is used.
                    messageText = buildListeningText(playlist.getCurrentItem());
                }

                String shareText = messageText.length() == 0
                        ? getString(R.string.listening_to, AppStrings.getAppName(this, defaultTitleId))
                        : messageText;

                // Create and start the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returns false after acting, so the superclass also receives the item.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Save the list position when the activity goes into the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the current list position
        saveListPosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingConfig = false;
    }

    /**
     * Called when a dialog is about to be shown.
     *
     * @param dialogId The identifier of the dialog.
     * @param dialog The dialog itself.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        // Perform parent method
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {

            case 2:
                // Managed dialogs are created once and reused, so the fields are filled here on
                // every show. A null or empty value hides that row's heading, divider and text.
                if (showingTrackInfo && trackInfoView != null) {

                    // Set the title text view
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // If the artist is not defined, hide the field view
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    // If the album is not defined, hide the field view
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    // If the year is not defined, hide the field view
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    // If the shoutcast info is not defined, hide the field view
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    // If the description is not defined, hide the field view
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text.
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
                break;

            case 3: {
                // Snapshot of the item; the callbacks below use it even after pendingItem is
                // cleared.
                final AudioItem infoItem = pendingItem;
                if (infoItem != null) {

                    if (infoItem.source.isLiveStream()) {

                        // Fetch the Shoutcast information unless this URL failed before
                        if (isNewHtml(infoItem.uri)) {
                            // A URL that failed before skips the network fetch and shows empty
                            // data at once (below).
                            pendingItem = infoItem;
                            AsyncTaskListener shoutcastListener = new AsyncTaskListener() {
                                @Override
                                public void onTaskFinished(boolean result, AsyncTaskResult data) {
                                    if (data.cancelled) {
                                        return;
                                    }
                                    ShoutcastInfo info = (ShoutcastInfo) data.value;
                                    if (info == null) {
                                        // A null result marks this URL as failed, so the next
                                        // request for it skips the fetch.
                                        lastBadHtml = infoItem.uri;
                                    }
                                    showTrackInfo(infoItem, info);
                                }
                            };
                            MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{infoItem.uri});
                            // The progress dialog stays up; showTrackInfo removes it.
                            return;
                        }

                        // Use empty data
                        showTrackInfo(infoItem, ShoutcastInfo.empty());
                        return;
                    }

                    // Fetch the metadata for local and remote files
                    pendingItem = infoItem;
                    AsyncTaskListener metadataListener = new AsyncTaskListener() {
                        @Override
                        public void onTaskFinished(boolean result, AsyncTaskResult data) {
                            MediaMetadataRetriever retriever = (MediaMetadataRetriever) data.value;
                            final String title = retriever != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) : null;
                            final String album = retriever != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) : null;
                            final String artist = retriever != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : null;
                            final String year = retriever != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) : null;
                            if (retriever != null) {
                                try {
                                    retriever.release();
                                } catch (IOException | RuntimeException ignored) {
                                }
                            }
                            if (data.cancelled) {
                                return;
                            }
                            // The task and item are cleared first. The UI work goes through the
                            // main-thread handler.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty or null title from the metadata falls back to
                                        // the playlist title.
                                        trackInfoTitle = title != null && title.length() > 0
                                                ? title : infoItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = infoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (infoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = infoItem.uri;
                            // The asset path is folder + "/" + url; folder "music" and url "a.mp3"
                            // give "music/a.mp3". A null or empty folder uses the url as is.
                            String baseFolder = playlist != null ? playlist.folder : null;
                            String path = baseFolder != null && !"".equals(baseFolder)
                                    ? baseFolder + "/" + url : url;
                            // openFd throws an IOException for a missing asset, and also for one
                            // stored compressed in the APK.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio626965.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // The metadata will be retrieved remotely
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{infoItem.uri});
                    return;
                }

                // With no pending item, the progress dialog is closed and an error shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio626965.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat menu items that match the current modes.
     *
     * @param menu The options menu instance.
     * @return The result of the parent method.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Get the shuffle mode item in the menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                // Set the checked shuffle mode
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Get the repeat mode item in the menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                // Set the checked repeat mode
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // An unknown mode checks the OFF item.
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the result from the permissions request.
     *
     * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int).
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        boolean result;
        switch (requestCode) {
            case 1:
                // Request codes 1–3 are the sound types sent by checkStoragePermission. The index
                // comes from pendingItemIndex saved there. A denied or empty result does nothing.
                result = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (result) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                result = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (result) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                result = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (result) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to the superclass.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {

        // Perform parent method
        super.onRestart();

        // Only expandable playlists are refreshed on restart. EXPANDED expands again; SAVED loads
        // with a maximum age of 86,400,000 ms (24 h), as in onCreate. Other states do nothing.
        if (playlistExpandable) {

            // Restart the ad stuff
            AdHelper.refresh();

            // Get the playlist manager status
            PlaylistStatus status = Audio626965_PlaylistManager.getStatus(this);

            // If expanded, expand again; if saved, load it
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Restore activity state.
     * @param bundle The previous activity state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {

        // Perform super method
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Call to save the non-configuration instance.
     * @return Non-configuration instance data.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // We will retain the instance for rotation
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save activity state.
     * @param bundle The activity state.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        // Perform super method
        super.onSaveInstanceState(bundle);

        // Save the item whose track info is being fetched
        if (pendingItem != null) {
            // Restored in onCreate under "GettingTrackInfo", where it also makes the playlist load
            // use a maximum age of 0.
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        // If the track info dialog is showing, save its scroll position
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view and stored only while the dialog
                // shows.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info data
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh button status
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the service status
        bundle.putString("StatusText", statusText);
    }

    /**
     * Called when the activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Pick up the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the music service
        if (!serviceBound && !serviceBinding) {
            // Binds once; serviceBinding stays set until onStop unbinds, so repeated starts don't
            // bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.pelvitix.monlaferte.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a receiver to handle state changes
        if (audioServiceReceiver == null) {
            // The three receivers registered here are unregistered in onStop, so broadcasts are
            // handled only while the activity is visible.
            IntentFilter filter = new IntentFilter(
                    "com.pelvitix.monlaferte.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create a receiver to handle set ringtone results
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.monlaferte.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelvitix.monlaferte.Audio626965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.monlaferte.Audio626965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.monlaferte.Audio626965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.monlaferte.Audio626965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.monlaferte.Audio626965.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it
        boolean saving = Audio626965_PlaylistManager.isSavingOrExpanding(this);
        // Only expandable playlists are saved, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && (!saving)) {
            savePlaylist();
        }

        // Stop the cache sync task, if any
        if (cacheTask != null) {
            // The sync task reads activity fields on a background thread; it is cancelled when the
            // activity stops.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service
        if (serviceBound || serviceBinding) {
            // A connection made or still pending is unbound; both flags are reset so the next
            // onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references
        trackTitleView = null;
        // Views are looked up lazily; clearing them forces a new lookup after a restart. The
        // refresh animation stop below also clears startProgressWhenReady.
        seekBar = null;

        // Clear the refresh action animation
        stopRefreshAnimation();
    }

    /**
     * Apply the toolbar swatch colors to the music controls.
     *
     * @param backgroundColor the background color, or -1 to keep the current background
     * @param color the color for the controls, or -1 to use the theme's color
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {

        LinearLayout layout;
        // -1 keeps the current background; the control colors are applied either way.
        if (backgroundColor != -1) {

            this.toolbarColor = backgroundColor;

            // Set the music controls color
            layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * Intentionally does nothing.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /** Receives broadcasts from the audio service */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so another
            // playlist's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pelvitix.monlaferte.broadcast.STATE_CHANGED".equals(action)) {

                // Get the new play state
                String stateText = intent.getStringExtra("com.pelvitix.monlaferte.extra.STATE");
                intent.getIntExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayState constant name; valueOf throws on null or an
                // unknown name.
                switch (AudioService.PlayState.valueOf(stateText)) {

                    case Preparing:

                        // Show the title as the current item
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and resets the time to 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        // Reset the seek bar and swap to the play button
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clears the title unless it already is the no-track placeholder.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the elapsed time until Playing
                        // or Stopped stops the blinking.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Force the list to show the item states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawn after every state change so the rows show the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            // Update the seek bar during a progress change
            } else if ("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED".equals(action)) {

                // Set the seek position
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.pelvitix.monlaferte.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            // Update the now-playing text
            } else if ("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText =
                        intent.getStringExtra("com.pelvitix.monlaferte.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder. While stopped, a non-placeholder text is
                // replaced by "" so the title stays empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);

                } else if (audioService != null &&
                        audioService.getPlayState() == AudioService.PlayState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {

                    // Don't show the text while stopped
                    nowPlayingText = "";
                }

                // Update the current item text
                setTrackTitle(nowPlayingText);

            } else if ("com.pelvitix.monlaferte.broadcast.TRACK_CHANGED".equals(action)) {

            // Show the error message from the audio service
            } else if ("com.pelvitix.monlaferte.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.pelvitix.monlaferte.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Build the share text for the specified item.
     *
     * @param item the item to describe
     * @return the "listening to" text for the item
     */
    private String buildListeningText(AudioItem item) {

        String itemText = "";

        // Share text: the title, then album, artist and year in parentheses, comma-separated,
        // skipping empty parts; title "T", album "A" and year "Y" give "T (A, Y)". The URL follows
        // after a space when hasUrl() allows. Without a title the URL is used alone, and without
        // either an empty string. The result always goes through R.string.listening_to.
        if (item != null && item.title != null && item.title.length() > 0) {

            // Determine if we have additional info available
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            // If we have additional info, construct it
            String text = item.title;
            if (haveAlbum || haveArtist || haveYear) {

                // Append the additional info text in parentheses
                text += " (";

                if (haveAlbum) {
                    text += album;

                    if (haveArtist) {
                        text += ", " + artist;
                    }

                    if (haveYear) {
                        text += ", " + year;
                    }

                } else if (haveArtist) {

                    text += artist;
                    if (haveYear) {
                        text += ", " + year;
                    }

                } else if (haveYear) {
                    text += year;
                }

                text += ")";
            }

            if (item.hasUrl()) {
                // text is never empty here because the title is not, so the first branch is the one
                // taken.
                itemText = text.length() > 0 ? text + " " + item.uri : item.uri;
            } else {
                itemText = text;
            }

        } else if (item != null && item.uri != null && item.uri.length() > 0) {

            // No title
            itemText = item.uri;
        }

        return getString(R.string.listening_to, itemText);
    }

    /** Receives broadcasts from the cache service */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache service
     * and the audio service in the background.
     */
    final class CacheSyncTask extends AsyncTask {

        /** The activity whose playlist and services are synchronized. */
        Audio626965 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            // Needs the activity field set before execute. Runs on a background thread and reads
            // the activity's playlist and services. It returns true when any cache flag or state
            // was changed. With an audio service present, one loop also syncs play states. Without
            // one, only the file checks below run.
            boolean syncNeeded = false;
            boolean isPlayingActivePlaylist = false;
            if (activity.playlist != null && activity.cacheService != null) {

                // With keepCached off, no cached file counts as present: stream items lose their
                // flag and downloaded items go back to NONE.
                boolean keepCached = CachePrefs.isKeepCached();
                boolean autoDownload = CachePrefs.isAutoDownload();

                // Get the current item, if the currently-playing playlist matches the active playlist
                AudioItem currentItem = null;
                if (activity.audioService != null) {

                    isPlayingActivePlaylist = activity.playlist.hasSameId(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, isSameAs below is given
                    // AudioItem.empty() rather than null.
                    currentItem = isPlayingActivePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Sync the cache flags
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && (!isCancelled()); ++i) {

                        // Skip null items
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // If the audio cache service is tracking this file, set or clear the
                        // corresponding flag
                        if (activity.cacheService.isTracked(fromUri)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.pinned) {

                                // A stream is valid if the cached file still exists
                                boolean validStream = false;
                                if (keepCached && activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {

                                    File file = new File(activity.cacheService.getFilePath(
                                            cacheItem.fileName));
                                    if (file.exists()) {
                                        validStream = true;
                                    }
                                }

                                // Clear the flag if the stream is not valid
                                if (!validStream) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    syncNeeded = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // A downloaded file is valid if the cached file still exists
                                boolean existingFile = false;
                                if (keepCached && activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {

                                    File file = new File(activity.cacheService.getFilePath(
                                            cacheItem.fileName));
                                    if (file.exists()) {
                                        existingFile = true;
                                    }
                                }

                                // Set the flag if the file exists, else reset the state
                                if (existingFile) {
                                    activity.cacheService.setItemFlag(fromUri, true);

                                } else {
                                    activity.cacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                                // Set for every downloaded item, whether or not its flag changed,
                                // so any downloaded item leads to a redraw.
                                syncNeeded = true;
                            }

                            // Queued downloads resume only when autoDownload is on and the item is
                            // a remote non-stream. An item marked PLAYING or STREAMING is set to
                            // STOPPED when this playlist isn't playing or the item isn't the
                            // current one.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Resume queued downloads, or stop items that are no longer playing
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isCacheable() && (!item.source.isLiveStream())) {
                                    activity.cacheService.downloadFile(item.uri);
                                }

                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    ((!isPlayingActivePlaylist) || (!isCurrentItem))) {

                                activity.cacheService.setItemStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);
                                syncNeeded = true;
                            }
                        }

                        // If we are playing the current item, synchronize its status as well
                        if (isPlayingActivePlaylist && isCurrentItem) {
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // state as it is.
                            if (activity.audioService.isPlaying()) {

                                // File vs. stream
                                CacheItem.CacheState status = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemStatus(fromUri, status);
                                syncNeeded = true;

                            } else if (activity.audioService.isPaused()) {

                                activity.cacheService.setItemStatus(fromUri,
                                        CacheItem.CacheState.PAUSED);
                                syncNeeded = true;
                            }
                        }
                    }

                } else {

                    // Sync the cache flags
                    int size = activity.playlist.size();
                    // Without an audio service only the cached-file checks run; no play states
                    // change here.
                    for (int i = 0; i < size && (!isCancelled()); ++i) {

                        // Skip null items
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;

                        // If the audio cache service is tracking this file, set or clear the
                        // corresponding flag
                        if (activity.cacheService.isTracked(fromUri)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                            if (cacheItem.pinned) {

                                // A stream is valid if the cached file still exists
                                boolean validStream = false;
                                if (keepCached && activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {

                                    File file = new File(activity.cacheService.getFilePath(
                                            cacheItem.fileName));
                                    if (file.exists()) {
                                        validStream = true;
                                    }
                                }

                                // Clear the flag if the stream is not valid
                                if (!validStream) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                    syncNeeded = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // A downloaded file is valid if the cached file still exists
                                boolean existingFile = false;
                                if (keepCached && activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {

                                    File file = new File(activity.cacheService.getFilePath(
                                            cacheItem.fileName));
                                    if (file.exists()) {
                                        existingFile = true;
                                    }
                                }

                                // Set the flag if the file exists, else reset the state
                                if (existingFile) {
                                    activity.cacheService.setItemFlag(fromUri, true);

                                } else {
                                    activity.cacheService.setItemStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                                syncNeeded = true;
                            }
                        }
                    }
                }

            }

            // Return an indication of any data that needs to be invalidated
            return syncNeeded;
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean syncNeeded = (Boolean) result;
            // Runs on the main thread. The list is redrawn only if the task wasn't cancelled and
            // reported a change.
            if (!isCancelled() && syncNeeded && activity.recyclerView != null) {

                // Update the adapter to show the updated flags
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /** The broadcast receiver for the playlist manager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action
            String action = intent.getAction();

            // Use the loaded playlist
            if ("com.pelvitix.monlaferte.Audio626965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Update the audio service if it has no playlist or is playing this playlist
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // Get the modes before the new playlist is set
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // sync and the modes above are read before playlist is replaced. sync compares the
                // service against the old playlist. getRepeatMode and getShuffleMode fall back to
                // the playlist when no preferences exist.
                Playlist other = Audio626965_PlaylistManager.getLoadedPlaylist();
                if (other != null) {

                    playlist = other;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyLoadedPlaylist maps the current track and play state first. The sync
                    // step below then sets the service playlist again when it had none or matched
                    // the old one.
                    applyLoadedPlaylist(playlist);

                    // Update the items shown in the list
                    refreshPlaylistAdapter();

                    updateModeIndicators();
                    // The loaded playlist is written back right away with the current modes.
                    savePlaylist();

                    // Update the audio service playlist
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the playback parameters
                    refreshPlaybackUi();

                    // If paused on this playlist, blink the elapsed time
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlayState state = audioService.getPlayState();
                            if (state == AudioService.PlayState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
                return;
            }

            // If no saved playlist is available, expand a new one
            if ("com.pelvitix.monlaferte.Audio626965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Without a saved playlist, the playlist is expanded from the resources; the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();

            // Use the expanded playlist
            } else if ("com.pelvitix.monlaferte.Audio626965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Update the audio service if it has no playlist or is playing this playlist
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // Get the modes before the new playlist is set
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist other = Audio626965_PlaylistManager.getLoadedPlaylist();
                if (other != null) {

                    playlist = other;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);

                    // Update the items shown in the list
                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // Update the audio service playlist
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh animation
                stopRefreshAnimation();

            } else if ("com.pelvitix.monlaferte.Audio626965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pelvitix.monlaferte.Audio626965.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Check for an error status
                String statusExtra = intent.getStringExtra("com.pelvitix.monlaferte.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {

                        // Stop the refresh animation if expanding failed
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

    /** Receives the results of the set ringtone service. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action
            String action = intent.getAction();

            if ("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelvitix.monlaferte.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
