/*
 * Runs an audio playlist screen: it builds the list from resource arrays or has a playlist manager
 * service load or expand it, shows it in a RecyclerView, and drives playback by sending action
 * intents to a bound AudioService. Playback state comes back as local broadcasts, which inner
 * receivers turn into title, seek bar, time label and play/pause button updates. The service
 * connection may swap in the service's own copy of a list with the same id. A background task
 * reconciles a bound cache service's records with the list. Binding and receiver registration
 * happen in onStart and are undone in onStop.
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
import android.media.MediaMetadataRetriever;
import android.media.AudioManager;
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
 * Acts as the click target for the transport buttons and as the row-click and context-menu
 * listener given to PlaylistAdapter, so the positions arriving in its callbacks are used directly
 * as playlist indexes.
 */
public class Audio626968 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstLaunch = true;
    /**
     * Static, so one resolver is shared by every instance of the activity; it is consulted only
     * for parent reachability.
     */
    private static AndromoActivity.ThemeResolver activityHelper = new AndromoActivity.ThemeResolver();

    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy, so it is null
     * before the first connection and after teardown; code that touches the service checks it
     * first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; while it is null, download and delete requests go to
     * AudioCacheService as start intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;

    /**
     * The list shown by the adapter. It is replaced by a manager-loaded or expanded list, or by
     * the service's own list object when onServiceConnected finds both share an id.
     */
    private Playlist playlist;

    private PlayerType playerMode = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created anew each time the cache service connects and cancelled in onStop, so at most the
     * latest run is referenced here.
     */
    private Audio626968.CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;

    private PendingTask cacheHelper;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;
    /**
     * Both colors start as white with alpha 0xdf (223 of 255, about 87% opaque) and are replaced
     * by applyThemeColors; shuffle and repeat indicators show inactiveColor when their mode is
     * off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    int appNameResId = -1;
    /**
     * Together with pendingTrackIndex, records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which row wait for a permission or write-settings answer; -1 in either means
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text handed to setTrackTitle. It is compared with the no-track string to tell a real
     * title from the placeholder, and saved in instance state so onCreate can put it back.
     */
    private String statusText;

    /**
     * True while the track info dialog (id 2) should be open; its OK and cancel handlers clear it,
     * and onCreate reads the saved value to choose the playlist max age.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and carried through instance state.
     */
    private boolean needRefreshAction;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * Parcelable, and on restore its presence makes onCreate treat the list as already expanded.
     */
    AudioItem pendingItem;
    /**
     * Requests playback of the first track once both the list and the service are ready;
     * refreshPlaylistAdapter and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it takes
     * precedence over autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBound becomes true only when the connection arrives, while serviceStarted is set as
     * soon as a bind is requested; onStop unbinds when either is set, and onStart binds only when
     * both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Holds bindService's return value, so it is true from the bind request on rather than from
     * the connection callback.
     */
    private boolean cacheServiceBound;

    /**
     * The running info lookup, if any; it is cancelled by the progress dialog's cancel handler and
     * in onDestroy.
     */
    TrackInfoTask metadataTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog: filled by a metadata lookup or showTrackInfo, read by
     * onPrepareDialog, and written to instance state so a rebuilt activity can show the same
     * dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * URI of the last live stream whose info lookup returned nothing; hasNewBadHtml compares
     * against it so that same stream is not queried again. It is saved in instance state under its
     * own key.
     */
    volatile String lastBadHtml;

    /**
     * Switches for the context menu actions and the share menu item; all start true and no code in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Created on the first showToast call and reused afterwards, with only its text changing
     * between shows.
     */
    private Toast toast = null;

    /**
     * Phase of the blink cycle; read and inverted by the blink runnable.
     */
    private boolean blinkVisible = false;

    // toggles the current time label while playback is paused
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current phase and then inverts it. blinkVisible starts false,
            // so the first tick hides the label, the second shows it, and so on.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, so posted runnables run on the thread that built
     * it; onPrepareDialog and showTrackInfo use it to defer dialog changes.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays. A position of -1 moves the bar to 0 and
     * shows 0:00; the runnable reposts itself only while isPlaying stays true, so pausing or
     * stopping ends the loop without an explicit removal.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    private int displayRotation = -1;

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isCacheLoggingEnabled() {
        return false;
    }

    private static boolean isStateLoggingEnabled() {
        return true;
    }

    private static boolean isTextLoggingEnabled() {
        return true;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index goes straight to playTrackAt, which checks
        // it against the adapter.
        if (index < 0) return;
        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every item stores the row index as its item id and
     * the action as its group id, which onContextItemSelected reads back: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. A row with no item gets a generic header and no
     * info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        int group;
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            group = 6;
            menu.add(group, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when the feature switch is on and isTelephonyAvailable
        // reports a phone radio.
        if (ringtoneEnabled && isTelephonyAvailable()) {
            group = 1;  // Ringtone
            menu.add(group, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            group = 2;  // Notification
            menu.add(group, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            group = 3;  // Alarm
            menu.add(group, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            group = 4;  // Share
            menu.add(group, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The type and row are stored first so the rationale dialog, onRequestPermissionsResult and
     * onActivityResult can finish the request later. The type also serves as the permission
     * request code, which is why onRequestPermissionsResult switches on 1, 2 and 3. With the
     * permission already granted, the sound is set at once and the pending state is cleared.
     */
    private void checkPermissionThenSetSound(int type, final int pos) {
        permissionRequestCode = type;
        pendingTrackIndex = pos;

        // See if the permission has already been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // See if we should show rationale why this permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show rationale, and if the user accepts it, then request permission
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionRequestCode still equals the type stored on entry,
                                    // so the result arrives under the same request code the direct
                                    // path below uses.
                                    ActivityCompat.requestPermissions(Audio626968.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Any non-positive answer abandons the request, so a later
                                    // permission result cannot act on a stale row.
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission already granted
            switch (type) {
                // Maps the request type to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION, 3 to TYPE_ALARM; other values set nothing but still clear the
                // pending state below.
                case 1:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // And clear the pending request
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Looks up the view lazily on first use and does nothing if the layout has no such view.
     */
    void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds share text from an item's tags. For title "Song", album "A" and year "1999" with no
     * artist, the text is "Song (A, 1999)"; if the item has a URL, a space and its URI follow. A
     * missing title falls back to the URI, or to empty. The result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String album;
                String artist;
                String year;
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only non-empty tags appear, in the fixed order album, artist, year, separated by
                // ", " and enclosed in one pair of parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }

                if (item.hasUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }

            } else {
                s = item.uri;
                if (s == null || s.length() <= 0)
                    s = "";
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * track is not a live stream, and for ringtones that the device has telephony. Each failure
     * shows a toast and returns; otherwise the item, the list folder and the sound type go to
     * SetRingtoneService, and the outcome is reported by broadcast.
     */
    private void setRingtoneFromItem(final int pos, final int type) {

        // make sure the external storage is available
        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws IllegalArgumentException for any value other than the three
            // RingtoneManager types, so only those may reach this method.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(pos)) {
                item = playlist.getItem(pos);
            }

            if (item != null) {

                // live streams don't support this
                if (item.source.isLiveStream()) {
                    String message = getString(
                            R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                // The extras carry the Parcelable item plus the list folder, which the service
                // needs to locate asset-backed tracks.
                intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_TYPE", type);

                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Moves the list's current index first, then asks the adapter for that row; only a non-null
     * item and a connected service lead to a play request. The list is handed to the service
     * before the intent so the index in TRACK_INDEX refers to this list.
     */
    private void playTrackAt(int pos) {
        AudioService service;
        AudioItem nextItem;
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        nextItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            nextItem = adapter.getItem(pos);

        if (nextItem != null) {
            service = audioService;
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setAutoResume(false);
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", pos);
                startService(intent);

                // Clearing the cached view makes refreshPlaybackUi treat the title as unset and
                // replace it with the service's now-playing text.
                trackTitleView = null;

                // When the connection has not arrived yet, the same intent is used to bind;
                // onServiceConnected then refreshes the controls, so refreshPlaybackUi is needed
                // here only for an already bound service.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True only when a service is connected and its list has the same id as this screen's list;
     * receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * Shows exactly one of the two buttons: pause when show is true and the service plays this
     * list, play in every other case. Views are looked up lazily and missing ones are skipped.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playing = false;
        if (show && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blink cycle may stop on its hidden phase, so the label is forced visible afterwards.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio626968_activity_title); }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager sound type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony available; otherwise PHONE_TYPE_NONE,
     * reported by devices without a phone radio, means unavailable.
     */
    private boolean isTelephonyAvailable() {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            available = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return available;
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant, checked with
     * Settings.System.canWrite; older versions grant it with the manifest, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the type and row like checkPermissionThenSetSound, then offers the system
     * write-settings screen. The screen is started with request code 50, which onActivityResult
     * uses to resume the pending request.
     */
    private void showWriteSettingsDialog(final int type, final int pos) {
        permissionRequestCode = type;
        pendingTrackIndex = pos;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen directly on this app's
                                // toggle.
                                intent.setData(Uri.parse("package:com.pelvitix.monlaferte"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onclick,
                                      DialogInterface.OnCancelListener oncancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclick)
                .setNegativeButton(android.R.string.cancel, onclick).setOnCancelListener(oncancel).create().show();
    }

    private void showToast(String text) {
        // Null or empty text is ignored, so callers can pass a missing message without a check.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // takes over the current track and play state of the service's playlist when it is the same list
    private void syncWithServicePlaylist(Playlist loaded) {
        // With no service or no loaded list nothing happens. If the service holds a list that is
        // neither isEqualTo this screen's list nor has the loaded list's id, the method returns
        // early and the service keeps its list. Otherwise the loaded list receives a current track
        // and the service's play state, and is handed to the service.
        if (audioService != null && loaded != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {

                Playlist.beginUpdate();

                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.hasSameId(loaded)) {
                        return;
                    }
                    // The service's current index is kept when that row still holds the item the
                    // service is playing; otherwise the playing item is searched in the loaded
                    // list, first as an item and then by URI, and -1 results when nothing matches.
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = loaded.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An unmatched track leaves the loaded list's own current index untouched.
                    if (loaded.isValidIndex(currentTrack)) {
                        loaded.setCurrentIndex(currentTrack);
                    }
                }
                loaded.playState = audioService.getPlayState();
            }
            // Reached also when the service had no list, which then takes the loaded one.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Custom subclass of {@link android.content.BroadcastReceiver}. This implementation listens for
     * notifications from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's load and expand results to the screen; the manager keeps the new
         * list in static state, read through getCurrentPlaylist.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.pelvitix.monlaferte.Audio626968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Both rebind flags are computed before `playlist` is replaced, so `hasSameId`
                // compares against the list shown until now. The flag is true when a service
                // exists and either holds no playlist or holds one that is the same as the
                // previous list. In that case the service is switched to the new list further
                // down.
                boolean rebindService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)));

                // Modes are read before the swap, so their fallback to the list's own modes uses
                // the list shown until now rather than the freshly loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null list means there is nothing to apply and the broadcast is ignored.
                Playlist p = Audio626968_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the adapter refresh so the rows are drawn with the
                    // current track already set.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager, which also records it
                    // as its current list.
                    savePlaylist();

                    if (rebindService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isStateLoggingEnabled();
                    refreshPlaybackUi();
                    isProgressLoggingEnabled();

                    // A paused service playing this list restarts the blinking time label, which a
                    // new list would otherwise not show.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                    isCacheLoggingEnabled();
                }
            }
            else if ("com.pelvitix.monlaferte.Audio626968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.pelvitix.monlaferte.Audio626968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Computed before the swap, by the same rule as in the loaded case.
                boolean rebindService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio626968_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (rebindService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheLoggingEnabled();
                }
                // The refresh animation ends whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if (!"com.pelvitix.monlaferte.Audio626968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvitix.monlaferte.Audio626968.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only the ERROR action reaches this branch. The status extra names a
                // PlaylistStatus constant; valueOf throws IllegalArgumentException for any other
                // name.
                String statusString = intent.getStringExtra("com.pelvitix.monlaferte.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Reconciles cache records with the playlist off the UI thread. doInBackground reads the
     * activity's fields directly and returns whether any record changed; onPostExecute, on the UI
     * thread, redraws the rows when it did.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, as doInBackground reads it at once.
         */
        Audio626968 activity;

        @Override
        protected Object doInBackground(final Object[] params) {

            boolean changed = false;
            Playlist p = activity.playlist;
            // Without a list or a bound cache service the task does nothing and reports no change.
            if (p != null && activity.audioCacheService != null) {

                changed = false;

                // Both preferences are read once per run, so a change made during the run takes
                // effect only on the next one.
                boolean keepCached = CachePrefs.isKeepCached();
                boolean autoDownload = CachePrefs.isAutoDownload();

                int count = p.size();
                int offset;
                // With a service, the loop also reconciles play states against the service;
                // without one, only pinned and downloaded records are checked.
                if (activity.audioService != null) {

                    offset = 0;
                    boolean isPlayingThisPlaylist = p.hasSameId(activity.audioService.getPlaylist());
                    // When another list is playing, rows are compared against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String fileName;
                    AudioItem track;
                    boolean isCurrentTrack;

                    CacheItem cacheItem;
                    for (; offset < count; ++offset) {

                        // Checked on every row so the cancel from onStop ends the loop between
                        // rows.
                        if (isCancelled()) break;

                        track = p.getItem(offset);
                        if (track == null) continue;

                        fileName = track.uri;
                        isCurrentTrack = track.isSameAs(currentTrack);

                        // Untracked files have no record to reconcile, but the current-track
                        // update below still runs for them.
                        if (activity.audioCacheService.isTracked(fileName)) {
                            cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            boolean haveFile = false;

                            // A pinned record stays pinned only when keeping cached files is on
                            // and its cached file name is non-empty and exists on disk. In every
                            // other case it is unpinned and counted as a change.
                            if (cacheItem.pinned) {
                                // keepCached false leaves haveFile false, so every pinned record
                                // is unpinned.
                                if (keepCached) {
                                    haveFile = activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                }
                                if (!haveFile) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached) {
                                    haveFile = activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                }
                                if (haveFile) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                } else {
                                    // reset status
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued downloads are restarted, but only for
                            // cacheable tracks that are not live streams.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                // resume queue
                                if (track.isCacheable() && !track.source.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(track.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // for the current track, keep checking status
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            // Mirrors the service state onto the current track: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. Any other state skips
                            // the row through continue, so no change is recorded for it.
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(fileName, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Same pin and download rules as above, without play-state handling.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = p.getItem(i);
                        if (item == null) continue;

                        String fileName = item.uri;

                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.pinned) {
                                boolean haveFile = false;
                                if (keepCached) {
                                    haveFile = activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                }
                                if (!haveFile) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean haveFile = false;
                                if (keepCached) {
                                    haveFile = activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                }
                                if (haveFile) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The result is the Boolean returned by doInBackground; a cancelled run or an
            // unchanged cache leaves the rows alone.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Custom subclass of {@link android.content.BroadcastReceiver}. This implementation listens for
     * notifications from {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheLoggingEnabled();
        }
    }

    /**
     * Custom subclass of {@link android.content.BroadcastReceiver}. This implementation listens for
     * notifications from {@link com.pelvitix.monlaferte.SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!"com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvitix.monlaferte.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Custom subclass of {@link android.content.BroadcastReceiver}. This implementation listens for
     * notifications from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are dropped unless the service is playing this screen's list, so other lists
         * cannot change these controls.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // it's not for us
                return;
            }

            String msg;

            if ("com.pelvitix.monlaferte.broadcast.STATE_CHANGED".equals(action)) {

                String s = intent.getStringExtra("com.pelvitix.monlaferte.extra.STATE");

                intent.getIntExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a null or unknown name, so a STATE_CHANGED broadcast must
                // carry a valid state extra.
                AudioService.PlayState playerState = AudioService.PlayState.valueOf(s);

                switch (playerState) {
                    // Preparing shows the new title, puts the pause button up, stops blinking and
                    // resets the bar and timer to zero.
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
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // statusText is null before any title was set, and then the title is left
                        // as it is.
                        if (statusText != null) {
                            // clear the playing info unless nothing was playing
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing refreshes the whole control strip, which also restarts the
                    // one-second progress poll.
                    case Playing:
                        isStateLoggingEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state broadcast so their per-track state stays
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED".equals(action)) {

                int msec;
                // The SEEK_POSITION extra is in milliseconds and defaults to 0; with no seek bar
                // the broadcast changes nothing.
                if (seekBar != null) {
                    msec = intent.getIntExtra("com.pelvitix.monlaferte.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                    return;
                }
                isProgressLoggingEnabled();
            }
            else if ("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                isTextLoggingEnabled();
                String playingMessage = intent.getStringExtra("com.pelvitix.monlaferte.extra.NOW_PLAYING_TEXT");
                // an empty text means there is no track
                if (playingMessage == null || playingMessage.length() == 0) {
                    playingMessage = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped) {
                    if (statusText != null) {
                        // we have a real title so just reset to empty if we're stopped
                        if (!statusText.equals(getString(R.string.no_track))) {
                            playingMessage = "";
                        }
                    }
                }
                setTrackTitle(playingMessage);
            }
            else if (!"com.pelvitix.monlaferte.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelvitix.monlaferte.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message leaves it
                // unchanged.
                msg = intent.getStringExtra("com.pelvitix.monlaferte.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service is read from the binder's serviceRef, and the null checks below cover a
            // reference that yields null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first, so the seek bar, title and buttons reflect the service
            // before any list change.
            refreshPlaybackUi();
            isProgressLoggingEnabled();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's list, without
                // auto-resume.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // use the service's playlist if it is the same list
                    if (playlist.hasSameId(oldPlaylist)) {
                        // Adopting the service's list object lets screen and service share one
                        // current index and state; the adapter is switched to it so rows follow
                        // the same object.
                        playlist = oldPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        isCacheLoggingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                isCacheLoggingEnabled();

                // The intent's track index wins over the generic pending flag, and both are
                // cleared. Auto-play runs here because playTrackAt does nothing until audioService
                // is set.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are updated last, as the mode lookups can fall back to the list or
            // service settled above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Sets the working cache file, then merges this screen's cache file before the sync
            // task starts, so the task sees the merged records.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio626968_cache.dat");
            isCacheLoggingEnabled();

            // A new task object is needed per connection, since an AsyncTask can be executed only
            // once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio626968.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            cacheHelper = null;
            isCacheLoggingEnabled();
        }
    };

    /**
     * Returns null only when getPrefs returns null. With no stored value OFF is used; an unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatPreference() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode readShufflePreference() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            // The shuffle mode is stored under the PLAYLIST_MODE key; SEQUENTIAL is the default.
            mode = Playlist.ShuffleMode.valueOf(pref.getString(
            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // One private preferences file holds both the repeat and shuffle modes.
        return getSharedPreferences("com.pelvitix.monlaferte.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored preference first; only if none can be read, the list's mode, then the service's, and
     * OFF when neither exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPreference();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the list, updates the indicator, stores it, and shows
     * the optional toast; a null or empty message shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the stored mode is in
                // place before the method returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat icon and differ by tint: OFF uses inactiveColor, while
     * ONE_TRACK and ALL_TRACKS end with activeColor from the final filter. An unexpected mode gets
     * the plain icon in inactiveColor and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = activeColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same fallback chain as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePreference();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The screen's list is reshuffled on every switch to SHUFFLE. The service's list is reshuffled
     * only when this screen has no list or the two lists are not in the same order; switching to
     * SEQUENTIAL changes the flag only.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in inactiveColor; SHUFFLE keeps the current drawable and
     * is tinted with activeColor. Any other mode gets the inactive icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = activeColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626968_activity_title);

        // The stub is replaced by the music controls layout. With NO_ID as inflated id, the
        // inflated root keeps the id from its own layout instead of taking the stub's.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The view lookups work only after the stub is inflated, as the buttons live in the music
        // controls layout.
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

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's size, so it can skip relayout of the list
        // itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent;

        boolean alreadyExpanded;

        // `appNameResId` stays -1 until set here. Its value is passed later to
        // `AppStrings.getAppName` for share texts.
        if (appNameResId == -1)
            appNameResId = AppStrings.getAppNameResId(this);

        // On a rebuild, dialog contents, title, refresh-animation flags and the expandable flag
        // come back from the saved state.
        if (savedInstanceState != null) {
            alreadyExpanded = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = alreadyExpanded;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as already expanded, so the max age below stays 0.
            if (pendingItem != null) {
                alreadyExpanded = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            alreadyExpanded = false;
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the list is either loaded from its saved file or built
        // directly from resource arrays.
        if (!Audio626968_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626968_track_types, R.array.Audio626968_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // A fresh start accepts a saved list up to 86400000 ms old (24 * 60 * 60 * 1000,
                // one day); a rebuild with the info dialog or an expanded list passes 0.
                long maxAge = 0;
                if (!showingTrackInfo && !alreadyExpanded) {
                    maxAge = 86400000L;
                }
                loadPlaylistFile(maxAge);
            }
            else {
                // Non-expandable lists are built in place from the four resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio626968/playlist_4";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio626968_track_files,
                        R.array.Audio626968_track_titles,
                        R.array.Audio626968_track_descriptions,
                        R.array.Audio626968_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name serves as the list id; expandPlaylist assigns the same id.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy, the flags are recomputed only on a fresh start; a rebuild
            // keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio626968_track_types, R.array.Audio626968_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The animation stays pending until the refresh menu item exists.
            if (Audio626968_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no accent color is known yet, so colors are derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on first use and later hands it the current list, then restores the
     * saved scroll row. With both list and service present, a pending auto-play starts only when
     * the service is stopped, or paused on another list.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio626968));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrackAt(autoPlayTrack);
                }
                // The track request is dropped even when playback was not started, so it runs at
                // most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSameList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
            } else {
                // Without any auto-play request the pending flag is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {
        // getPreferences uses this activity's own private file, separate from the mode
        // preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or row 0 when none is fully visible (-1), together with
     * the list's play state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // put our playlist's current track and state if we have a playlist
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
     * Managed dialogs: id 2 shows track info, id 3 is the indeterminate progress shown while info
     * is fetched. The framework creates each once and calls onPrepareDialog before every show, so
     * removeDialog forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                AlertDialog.Builder infoBuilder;
                ProgressDialog progressDialog;

                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                infoBuilder = new AlertDialog.Builder(this);
                infoBuilder.setCancelable(true);
                infoBuilder.setView(trackInfoView);
                infoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                });
                infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = infoBuilder.create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String titleText;
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section is shown only when its text is non-empty, hiding heading, divider
                // and text together; an empty title falls back to the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    View heading;
                    View line;
                    TextView textView;
                    TextView descView;
                    ScrollView scrollView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() <= 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    descView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            // restore the scroll position after the text is shown
                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descView != null) descView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the lookup for the pending item: live streams query stream info unless that
            // URI failed last time, assets are read through a file descriptor, and other tracks
            // through a remote metadata task. Without an item, the dialog is removed.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // hasNewBadHtml is true when the URI differs from the last failed stream.
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask shoutcastTask = new MetadataTask(new AsyncTaskListener() {
                                @Override
                                public void onTaskFinished(boolean result, AsyncTaskResult data) {
                                    // A cancelled lookup is reported too, and shows nothing.
                                    if (data.cancelled) return;
                                    ShoutcastInfo info = (ShoutcastInfo) data.value;
                                    if (info == null) {
                                        // A null result marks this stream as failed and shows
                                        // empty info, so reopening the dialog skips the query.
                                        lastBadHtml = item.uri;
                                        info = ShoutcastInfo.empty();
                                    }
                                    showTrackInfo(item, info);
                                }
                            });
                            metadataTask = shoutcastTask;
                            // The progress dialog stays up until showTrackInfo removes it.
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream that failed last time goes straight to empty info.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    AsyncTaskListener metadataTaskListener = new AsyncTaskListener() {
                        @Override
                        public void onTaskFinished(boolean result, AsyncTaskResult data) {
                            // The task hands over a retriever set to the file, or null when the
                            // file cannot be read. Its tags are taken into an item and it is
                            // released here; a file without a title tag keeps the item's title.
                            MediaMetadataRetriever retriever = (MediaMetadataRetriever) data.value;
                            // The retriever is released even for a cancelled lookup; only
                            // afterwards does cancellation stop the dialog update.
                            AudioItem metadata = null;
                            if (retriever != null) {
                                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                metadata = new AudioItem(item.uri, title != null && title.length() > 0 ? title : item.title,
                                        item.description, item.source);
                                metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                                try {
                                    retriever.release();
                                } catch (IOException | RuntimeException ignored) {
                                }
                            }
                            if (data.cancelled) return;
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            // A failed read falls back to the playlist item's own title and tags.
                            AudioItem source = metadata != null ? metadata : item;
                            trackInfoTitle = source.title;
                            trackInfoAlbum = source.album;
                            trackInfoArtist = source.artist;
                            trackInfoYear = source.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset paths are relative to the list folder when one is set: folder "music"
                    // and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataTaskListener);
                        metadataTask = assetTask;
                        try {
                            String path = item.uri;
                            String folderName = null;
                            if (playlist != null) {
                                folderName = playlist.folder;
                            }
                            if (folderName != null && !"".equals(folderName)) {
                                path = folderName + "/" + path;
                            }
                            // openFd needs an uncompressed asset; a compressed or missing one
                            // throws an IOException, handled below.
                            AssetFileDescriptor assets = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{assets});
                            return;
                        } catch (IOException e) {
                            // On failure, basic item info is shown instead; showTrackInfo is
                            // posted because this runs inside onPrepareDialog.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataTaskListener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
                else {
                    // Without a pending item there is nothing to fetch; the removal is posted so
                    // it runs after the dialog preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Null is reported as not new, so no lookup starts without a URI.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then on the handler's thread closes the progress dialog and
     * opens the info dialog with the stream data.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String eol;
                    String infoText;

                    removeDialog(3);
                    // The shared empty instance is recognised by identity and treated as no data.
                    // Otherwise a song title is appended after a blank line, for example
                    // "Station", a blank line, then "Song".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the status block: online when status is non-zero, then current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        infoText =
                                getString(info.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + eol +
                                    getString(R.string.metadata_current_listeners,
                                            info.currentListeners,
                                            info.uniqueListeners) + eol +
                                    getString(R.string.metadata_peak_listeners,
                                            info.peakListeners) + eol +
                                    getString(R.string.metadata_max_listeners,
                                            info.maxListeners) + eol +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        infoText = "";
                    }
                    trackInfoShoutcast = infoText;
                    // Streams carry no album, artist or year tags here, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu. You
     * should place your menu items in to <var>menu</var>.  This is only called
     * once, the first time the options menu is displayed.  To update the menu
     * every time it is displayed, see
     * {@link #onPrepareOptionsMenu}.
     *
     * @param menu The options menu in which you place your items.
     * @return boolean You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareAsAction pins the share item to the toolbar with its icon; when off, the item is
        // removed.
        if (shareAsAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; an animation requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved before the list is rebuilt by expansion.
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.stop:
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            // The shuffle items leave success false, so the selection also goes to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a list; without one success stays false and the superclass
                // handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.share:
                String linkToShare = "";

                // Share text prefers the service's track: its now-playing text unless it is the
                // placeholder, plus its URL. Otherwise it uses the list's current item, and if
                // still empty the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        linkToShare = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (linkToShare.length() > 0) {
                            linkToShare += " ";
                        }
                        linkToShare += currentItem.uri;
                    }
                }
                else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    linkToShare = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (linkToShare.length() == 0) {
                    linkToShare = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, linkToShare);
                startActivity(intent);
                success = true;
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Context items carry the row index as item id and the action as group id; an item id of -1
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound actions first need the write-settings grant; when it is missing, the settings
            // dialog is shown and resumes the request from onActivityResult.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        checkPermissionThenSetSound(1, position);
                    } else {
                        showWriteSettingsDialog(1, position);
                    }
                }
                break;
            case 2: // Notification
                if (notificationSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        checkPermissionThenSetSound(2, position);
                    } else {
                        showWriteSettingsDialog(2, position);
                    }
                }
                break;
            case 3: // Alarm
                if (alarmSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        checkPermissionThenSetSound(3, position);
                    } else {
                        showWriteSettingsDialog(3, position);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String linkToShare = buildNowPlayingText(shareItem);
                            if (linkToShare.length() == 0) {
                                linkToShare = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, linkToShare);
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
                break;
            // Starts the info lookup through the progress dialog, whose onPrepareDialog reads
            // pendingItem.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            // Only cacheable, non-live tracks qualify. A play PendingIntent is built for the cache
            // service to fire when the download completes, including a second PendingIntent that
            // reloads the saved playlist.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem itemToPlay = playlist.getItem(position);
                    if (itemToPlay != null &&
                            itemToPlay.isCacheable() && !itemToPlay.source.isLiveStream()) {

                        // Separate request codes keep the play and load PendingIntents distinct,
                        // since PendingIntents that differ only in extras would otherwise match.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = itemToPlay.title;

                        Intent playIntent = new Intent("com.pelvitix.monlaferte.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio626968_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pelvitix.monlaferte.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio626968_PlaylistManager.createLoadIntent(this, "Audio626968_playlist.json");
                        playIntent.putExtra("com.pelvitix.monlaferte.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request goes as a DOWNLOAD start intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(itemToPlay.uri, false, true, autoPlayIntent);
                            } else {
                                Intent startIntent = new Intent(
                                        "com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", itemToPlay.uri);
                                startIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(startIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLiveStream()) {
                        // Falls back to a DOWNLOAD start intent with autoplay off while the cache
                        // service is not bound.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.pelvitix.monlaferte.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(downloadItem.uri);
                        }
                    }
                }
                break;
            case 13: // Stop download
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem stopItem = playlist.getItem(position);
                    if (stopItem != null) {
                        audioCacheService.cancelDownload(stopItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when this list is playing and the row is its current
            // track.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // Reset cached size
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of this list, playback first seeks to 0; in both cases
                    // the cached size is set to 0 and the rows are redrawn.
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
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
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.pelvitix.monlaferte.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", deleteItem.uri);

                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event.
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void loadPlaylistFile(long maxAge) {
        // maxAge is in milliseconds and tells the manager how old a saved file may be to count as
        // loaded.
        Intent loadIntent = new Intent("com.pelvitix.monlaferte.Audio626968.PlaylistManager.action.LOAD", null, this, Audio626968_PlaylistManager.class);
        loadIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626968_playlist.json");
        loadIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pelvitix.monlaferte.Audio626968.PlaylistManager.action.SAVE", null, this, Audio626968_PlaylistManager.class);
        saveIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626968_playlist.json");
        // The manager reads the list from static state, so it is set before the SAVE request
        // starts.
        Audio626968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a trackless list carrying the name, modes and id, then asks it to
     * fill the list from the resource arrays and save the result. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent(
                "com.pelvitix.monlaferte.Audio626968.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626968_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio626968/playlist_4";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio626968_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626968_track_files);
        expandIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626968_track_titles);
        expandIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626968_track_descriptions);
        expandIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626968_track_types);
        expandIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.FILENAME", "Audio626968_playlist.json");
        expandIntent.putExtra("com.pelvitix.monlaferte.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Implement {@link Activity#onSaveInstanceState(Bundle)} to save Activity's state of the UI.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The track info scroll position is read from the live view only while the info dialog is
        // showing; otherwise the last stored value is not written.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks a configuration change in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // -1 means no background color was found, and the music controls keep their color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * -1 derives the active color from the toolbar theme's foreground, leaving the old value when
     * the theme has none; any other value is used as is. The inactive color is derived from the
     * active one, and the indicators start inactive until their update methods run.
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // Back from the write-settings screen: with the grant, the stored sound request
            // continues with the storage check; without it, the request is dropped.
            if (canWriteSystemSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSetSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes equal the sound types from checkPermissionThenSetSound; a denial sets
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, so a later result cannot act on the old row.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks the submenu item that matches the current shuffle and repeat modes before each menu
     * display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup prevents its callback from opening dialogs on a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinkTask.stop();

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists depend on the manager; an expanded status triggers a new
        // expansion, a saved one reloads the file.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio626968_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // The age is 86,400,000 ms, the same limit onCreate passes for a fresh start.
            if (status == PlaylistStatus.SAVED) {
                // load the saved list with a max age of one day
                loadPlaylistFile(24*60*60*1000);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read from preferences on every start; play requests below still send player type 0.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.pelvitix.monlaferte.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns whether the bind was started; the connection callback fills in
            // the service later.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters them and sets them back to
        // null, so every start registers each exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.monlaferte.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.monlaferte.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.monlaferte.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.monlaferte.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.monlaferte.Audio626968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.monlaferte.Audio626968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.monlaferte.Audio626968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.monlaferte.Audio626968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.monlaferte.Audio626968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter);
            }
        }

        // Refreshes the controls with whatever service reference is current; the connection
        // callback repeats it once binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onStop() {

        super.onStop();

        // Saves only when the manager is not already saving or expanding, avoiding a second
        // request for the same file.
        if (playlistExpandable) {
            if (!Audio626968_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind requested but not yet connected still needs unbinding, hence serviceStarted also
        // counts.
        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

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

        // Dropped views are looked up again on next use; clearing trackTitleView also lets
        // refreshPlaybackUi take the service's title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Without a service playing this list, the controls are reset to a disabled bar, 0:00 times
     * and the no-track title. Otherwise the bar is sized to the track's duration, the times and
     * title are filled in, polling starts while playing, and a seek listener is attached.
     */
    private void refreshPlaybackUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                AudioService service;
                String label;
                int msec;
                service = audioService;
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The title is replaced only when none is shown yet, or the placeholder is,
                    // keeping a title set by a broadcast.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    msec = service.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        label = TimeFormatter.format(msec);
                    } else {
                        seekBar.setProgress(0);
                        label = "0:00";
                    }
                    setCurrentTimeText(label);

                    msec = service.getDuration();
                    if (msec != -1) {
                        label = TimeFormatter.format(msec);
                    } else {
                        label = "0:00";
                    }
                    setTotalTimeText(label);

                    // Starts the one-second poll; progressRunnable keeps reposting while the
                    // service plays.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromuser) {
                        // Only user drags seek, and only when this list is playing; the time label
                        // follows the drag either way.
                        if (fromuser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and title comparisons
     * still see the latest text.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                AudioService service = audioService;
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    // Plays the list's current index, or 0 when there is no list; the list is
                    // handed to the service first so the index refers to it.
                    intent.putExtra("com.pelvitix.monlaferte.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvitix.monlaferte.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                AudioService service = audioService;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When this list is playing, the service moves to the previous track; otherwise
                // only the list's cursor moves and the rows are redrawn, with no playback.
                if (isPlayingThisPlaylist()) {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
        }
    }
}
