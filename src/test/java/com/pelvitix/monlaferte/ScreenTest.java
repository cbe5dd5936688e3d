/*
 * Base for the tests of each playlist screen: a subclass passes its activity class, and the
 * helpers act as a user would and assert what the screen and the services show. Each test gets a
 * fresh AppHost and an opened screen in setUp. Every action is followed by host.run(), so queued
 * main-looper work and started services finish before anything is asserted. open and close rebuild
 * controller and activity, while a restart also replaces host, so service instances must be
 * fetched again afterwards. The optional StubServer is started on demand and stopped in tearDown.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import java.io.InputStream;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvitix.monlaferte.Playlist.RepeatMode;
import com.pelvitix.monlaferte.Playlist.ShuffleMode;
import com.pelvitix.monlaferte.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * What a playlist screen's tests do as a user: rows tapped and long-pressed (the context menu the
 * system shows), the control buttons, the dialogs, with AppHost doing the system's part and the
 * stand-in server the remote side.
 */
public abstract class ScreenTest<T extends Activity> {

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity class that open and recreateWhileTrackInfoIsLookedUp build anew each time.
     */
    private final Class<T> screen;
    /**
     * Replaced in assertModesKeptAcrossARestart, so services must be fetched from it again after a
     * restart rather than kept.
     */
    protected AppHost host;
    protected ActivityController<T> controller;
    /**
     * Set by open and by recreateWhileTrackInfoIsLookedUp; after close it points to a destroyed
     * activity until the next open.
     */
    protected T activity;
    /**
     * Stays null until startServer succeeds, which is what lets tearDown skip stopping it.
     */
    protected StubServer server;

    protected ScreenTest(Class<T> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The host is made first because its constructor registers the services' binders, and the
        // screen binds to them while open sets it up.
        host = new AppHost();
        open();
    }

    @After
    public void tearDown() {
        // The screen is closed before the services are destroyed, so it unbinds from live
        // services.
        close();
        host.stop();
        if (server != null) {
            server.stop();
        }
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /**
     * Shuffle and repeat from the indicators and the menu reach the service, and a new process
     * (a new service) gets the saved modes with the screen's list.
     */
    protected void assertShuffleAndRepeatAreKeptAcrossARestart() {
        AudioService service = host.service(AudioService.class);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The repeat indicator steps on each click: the first click gives ONE_TRACK and the second
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The menu items set a mode directly instead of stepping it, so turning shuffle on after
        // turning it off lands on SHUFFLE again.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());

        assertModesKeptAcrossARestart(ShuffleMode.SHUFFLE, RepeatMode.ONE_TRACK, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        // Only the saved repeat item may be checked after the restart, so the repeat items exclude
        // one another.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    /**
     * Shuffle on and repeat of the current track from the indicators, then shuffle off and repeat of
     * all tracks from the menu, reach the service and are kept across a restart.
     */
    protected void assertShuffleOffAndRepeatAllAreKeptAcrossARestart() {
        AudioService service = host.service(AudioService.class);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

        assertModesKeptAcrossARestart(ShuffleMode.SEQUENTIAL, RepeatMode.ALL_TRACKS, R.id.shuffle_mode_off, R.id.repeat_mode_all);
    }

    /**
     * A new process: a new service, and the screen's list comes with the saved modes, which its
     * menu shows checked.
     */
    private void assertModesKeptAcrossARestart(ShuffleMode shuffle, RepeatMode repeat, int shuffleItem, int repeatItem) {
        // Closing first lets the screen unbind, and host.stop destroys the old services. The new
        // AppHost then makes new service instances that hold only what was saved.
        close();
        host.stop();
        host = new AppHost();
        open();
        Playlist list = host.service(AudioService.class).getPlaylist();
        assertEquals(shuffle, list.shuffleMode);
        assertEquals(repeat, list.repeatMode);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called by hand so that the menu's check marks come from the new service's playlist
        // rather than from the menu as first built.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(shuffleItem).isChecked());
        assertTrue(menu.findItem(repeatItem).isChecked());
    }

    /**
     * Sets the second track as the sound of the given type from its context menu, through the
     * write-settings and storage permission steps, and checks that the system's default is a copy
     * of the track's file in the given asset folder.
     */
    protected void assertSoundSetThroughThePermissionSteps(int menuTitle, int type, String folder) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the write-settings app op refused, the screen has to ask for that permission before
        // anything else.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(1, menuTitle);

        // First the write-settings permission: the screen explains, the user agrees, the system's
        // settings screen grants it.
        ok(ShadowDialog.getLatestDialog());
        // The next activity started for a result must be the system's write-settings screen for
        // this package.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        // The app op is allowed before the result arrives, so the screen, on checking again, finds
        // the permission granted.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then storage: the system asks the user, who allows it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Nothing is set yet, which shows the sound is written only after storage is granted.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Lets the work started by the grant finish, copying the file and setting the default.
        host.run();

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // available() on the copy's stream stands for its length here and must equal the size
            // of the asset chime-2.wav in folder.
            assertEquals(app.getAssets().openFd(folder + "/chime-2.wav").getLength(), copy.available());
        }
    }

    /**
     * Recreates the screen while the track info of the given row is looked up, as the system does:
     * the new screen restores its managed progress dialog, which prepares it again before the screen
     * has its list back (Robolectric keeps no managed dialogs in the saved state). The lookup that
     * starts again ends, and its progress dialog closes.
     */
    protected void recreateWhileTrackInfoIsLookedUp(int position) {
        // A no-op executor never runs the lookup, so the progress dialog stays up while the state
        // is saved.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        contextItem(position, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        close();
        // Later lookups run at once again, as AppHost sets it, so the lookup that starts again
        // finishes during host.run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The steps are driven one by one so the dialog can be shown between restoreInstanceState
        // and postCreate, as the system would do it.
        controller = Robolectric.buildActivity(screen).create(state).start().restoreInstanceState(state);
        activity = controller.get();
        // Dialog id 3 is the one trackInfo expects to be gone, the progress dialog of the lookup.
        activity.showDialog(3);
        controller.postCreate(state).resume().visible();
        host.run();
        // The restarted lookup ended and took its progress dialog down with it.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    protected void open() {
        // setup() creates, starts, resumes and shows the screen; host.run then delivers its binds
        // and any services it started.
        controller = Robolectric.buildActivity(screen).setup();
        host.run();
        activity = controller.get();
    }

    protected void close() {
        controller.pause().stop().destroy();
        host.run();
    }

    /** The stand-in server; other runs may hold its port for a moment. */
    protected void startServer(File media) throws Exception {
        // Up to 50 attempts with 200 ms pauses between them, about ten seconds in all, before the
        // last IOException is thrown.
        for (int attempt = 1; server == null; attempt++) {
            try {
                server = new StubServer(StubServer.DEFAULT_PORT, media);
            } catch (IOException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.start();
    }

    protected void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package in the shadow
        // AppOpsManager.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    protected View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and then
        // this throws NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected void click(int id) {
        // performClick is true only when the view has a click listener, so clicking a view without
        // one fails here.
        assertTrue(activity.findViewById(id).performClick());
        host.run();
    }

    /** Long-presses the row and picks the item from the context menu the system shows. */
    protected void contextItem(int position, int title) {
        assertTrue(row(position).performLongClick());
        // A long press makes the context menu show as an alert dialog, and the latest one is taken
        // as that menu.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are found by their title text, so a title resource must match the menu's text
            // exactly.
            if (app.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                host.run();
                return;
            }
        }
        fail("no " + app.getString(title) + " in the menu of row " + position);
    }

    /** The track-info dialog's view, once the progress dialog is gone. */
    protected View trackInfo() {
        // Dialog id 3 must be gone and dialog id 2, the track info, must be showing.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    /** The track-info dialog of the live stream, with what the stand-in's status page tells. */
    protected void assertLiveStreamInfo(View info) throws IOException {
        assertEquals("Live radio\n\nevening tone", text(info, R.id.title_text));
        assertEquals("The live stream", text(info, R.id.description_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        // The bitrate comes from the header of the file StubServer serves, so the text stays right
        // if that file changes.
        assertEquals("Stream online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: "
                + bitrate(new File("stubs/media/evening-tone.wav")) + " kbps", text(info, R.id.shoutcast_text));
    }

    /**
     * Closes the dialog and comes back to a new screen: Robolectric's showDialog prepares a
     * managed dialog only when it creates it, where Android prepares it on every show.
     */
    protected void reopen() {
        ok(shadowOf(activity).getDialogById(2));
        close();
        open();
    }

    protected void ok(Dialog dialog) {
        // Only the support library's AlertDialog is accepted; a platform dialog fails the cast.
        assertTrue(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        host.run();
    }

    protected SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Title, current time and which of play/pause shows; the total is the host's track length. */
    protected void assertControls(String title, String current, boolean playing) {
        View screen = activity.getWindow().getDecorView();
        assertEquals(title, text(screen, R.id.track_title));
        assertEquals(current, text(screen, R.id.time_current));
        // The total always reads 0:30 because AppHost gives every source AppHost.TRACK_MILLIS,
        // 30000 ms.
        assertEquals("0:30", text(screen, R.id.time_total));
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Download and play from the row's context menu: the file the stand-in serves at url lands whole
     * in the cache and plays from there, not as a stream.
     */
    protected AudioCacheService assertDownloadAndPlay(int position, String url, String title) {
        contextItem(position, R.string.audio_context_menu_download_and_play);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isFileCached(url));
        assertEquals(new File("stubs/media", url.substring(url.lastIndexOf('/') + 1)).length(),
                new File(cache.getFilePath(url)).length());
        assertControls(title, "0:00", true);
        assertFalse(host.service(AudioService.class).isStreaming());
        return cache;
    }

    /**
     * Play, pause (the time blinks), play, next and previous from the controls reach the service
     * and show on the screen.
     */
    protected void assertPlayPausePreviousNext() {
        click(R.id.play);
        assertControls("Chime one", "0:00", true);
        click(R.id.pause);
        assertControls("Chime one", "0:00", false);
        assertTrue(host.service(AudioService.class).isPaused());
        // The time blinks while paused.
        host.runFor(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertControls("Chime one", "0:00", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertControls("Chime two", "0:00", true);
        click(R.id.prev);
        assertControls("Chime one", "0:00", true);
    }

    /** The user drags the seek bar of the playing track, and the service and the time follow. */
    protected void assertSeekBarDragSeeks(String title) {
        seekBar().setProgress(20000);
        // setProgress alone reports fromUser as false, so the listener is called by hand with
        // true, as a drag would. 20000 ms then shows as 0:20.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 20000, true);
        host.run();
        assertEquals(20000, host.service(AudioService.class).getPosition());
        assertControls(title, "0:20", true);
    }

    /** Stop from the menu stops the service and clears the controls. */
    protected void assertStopFromTheMenu() {
        // clickMenuItem is true only if the screen handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.run();
        assertControls("", "0:00", false);
        assertTrue(host.service(AudioService.class).isStopped());
    }

    protected void assertShared(String text) {
        // getNextStartedActivity takes the intent off the queue, so each share can be checked only
        // once.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The WAV's byte rate in kbit/s, as its Shoutcast page gives it. */
    private static int bitrate(File wav) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            // In the standard WAV header the byte rate is a 32-bit little-endian value at offset
            // 28. readInt reads big-endian, so the bytes are reversed. 44100 Hz, 16-bit stereo
            // gives 176400 bytes/s, times 8 and divided by 1000 gives 1411, with the remainder cut
            // off.
            file.seek(28);
            return Integer.reverseBytes(file.readInt()) * 8 / 1000;
        }
    }
}
