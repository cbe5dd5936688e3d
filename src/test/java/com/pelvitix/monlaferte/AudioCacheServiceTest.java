/*
 * Tests AudioCacheService through the intents and binder calls the screens use, against a
 * StubServer on its default port. The service hands its work to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater by starting them, and Robolectric only records those
 * starts. runStartedServices therefore pulls each recorded intent and runs the matching
 * IntentService on the test thread, idling the main looper between them so local broadcasts arrive
 * in order. Replies are collected by a receiver registered for the service's five broadcast
 * actions and looked up by action with reply. The in-memory cache kept under CACHE_FILE is static,
 * so tearDown clears it after destroying every service the test built.
 */
package com.pelvitix.monlaferte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvitix.monlaferte.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService through the intents the screens send, running the services it starts
 * as the system would, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Must match the port StubServer is started on, since every track URL is built from it.
     */
    private static final String BASE = "http://localhost:" + StubServer.DEFAULT_PORT;
    private static final String TRACK = BASE + "/media/evening-tone.wav";
    /**
     * Name of the saved cache file in the app's files directory, and the key of the static
     * in-memory cache cleared after each test.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();
    /**
     * Every service built is kept here so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    // The support library's LocalBroadcastManager outlives a test: receivers are taken off again.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    };
    private StubServer server;

    @Before
    public void setUp() throws IOException {
        // A new server is started on the same port for each test and stopped again in tearDown.
        server = new StubServer(StubServer.DEFAULT_PORT, new File("stubs/media"));
        server.start();
        // Makes every AsyncTask run at once on the calling thread, so work the service does in one
        // has finished when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // Every category of a broadcast must be listed in the filter for it to match, so replies
        // carrying CATEGORY_DEFAULT would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Passing null clears the static cache kept under CACHE_FILE, so the next test starts with
        // nothing in memory.
        AudioCacheService.putCache(CACHE_FILE, null);
    }

    @Test
    public void downloadsATrackAndSendsTheAutoplayIntent() {
        AudioCacheService cache = start();
        Intent play = new Intent("com.pelvitix.monlaferte.audio.action.PLAY").setPackage(app.getPackageName());
        // The autoplay PendingIntent targets a service; sending it after the download ends records
        // a start of that intent, which runStartedServices returns among the others.
        cache.onStartCommand(request(AudioCacheService.INTENT_ACTION_DOWNLOAD, TRACK)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getService(app, 1, play, 0)), 0, 1);
        List<Intent> others = runStartedServices();

        File file = new File(reply(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The downloaded file must have the full length of the source file the server sent.
        assertEquals(new File("stubs/media/evening-tone.wav").length(), file.length());
        assertTrue(cache.isFileCached(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(TRACK).state);
        // Only the play intent was started outside the cache's own services.
        assertEquals(1, others.size());
        assertEquals(play.getAction(), others.get(0).getAction());
    }

    @Test
    public void requestsThatStartNoDownloadLeaveTheDownloadsAlone() {
        AudioCacheService cache = start();
        String other = BASE + "/media/morning-tone.wav";
        cache.onStartCommand(request(AudioCacheService.INTENT_ACTION_DOWNLOAD, TRACK), 0, 1);
        cache.onStartCommand(request(AudioCacheService.INTENT_ACTION_DOWNLOAD, other), 0, 2);
        // The downloader is busy with TRACK, so the cancel is queued behind the other download.
        cache.cancelDownload(other);
        runStartedServices();
        // The cancel arrived after the download it named had finished, so that track stays
        // DOWNLOADED.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(other).state);

        // The track is cached: nothing is downloaded, and no download notification stays.
        cache.onStartCommand(request(AudioCacheService.INTENT_ACTION_DOWNLOAD, TRACK), 0, 3);
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deletesADownloadedTrack() {
        AudioCacheService cache = start();
        cache.onStartCommand(request(AudioCacheService.INTENT_ACTION_DOWNLOAD, TRACK), 0, 1);
        runStartedServices();
        String path = cache.getFilePath(TRACK);

        cache.onStartCommand(request(AudioCacheService.INTENT_ACTION_DELETE, TRACK), 0, 2);
        // The delete is completed by idling the main looper alone, which also delivers the
        // BROADCAST_DELETED reply.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(path, reply(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isFileCached(TRACK));
        // After deletion the item is still tracked, back in the READY state.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(TRACK).state);
    }

    @Test
    public void aDownloadOfARefusedTypeEndsInError() {
        AudioCacheService cache = start();
        // The server root answers with an HTML page, a content type the download refuses.
        String page = BASE + "/";
        cache.onStartCommand(request(AudioCacheService.INTENT_ACTION_DOWNLOAD, page), 0, 1);
        runStartedServices();

        Intent error = reply(AudioCacheService.BROADCAST_ERROR);
        assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
        // The failed download leaves no partial file at the path the item was given.
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void savesTheCacheAndLoadsItBack() {
        // Items tracked before a file is chosen go into the first file.
        AudioCacheService first = bind();
        // The item is pinned and marked downloaded with size 7 before any current file is chosen.
        first.setItemFlag(TRACK, true);
        first.setItemSizeAndStatus(TRACK, 7, CacheItem.CacheState.DOWNLOADED);
        first.setCurrentFile(CACHE_FILE);
        runStartedServices();
        first.onStartCommand(request(AudioCacheService.INTENT_ACTION_SAVE_CACHE, null)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        runStartedServices();
        assertEquals(CACHE_FILE, reply(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // A new process: nothing in memory, the saved file is read back.
        AudioCacheService.putCache(CACHE_FILE, null);
        AudioCacheService second = bind();
        // Setting the file while nothing is in memory starts a load from disk, which answers with
        // BROADCAST_LOADED.
        second.setCurrentFile(CACHE_FILE);
        runStartedServices();
        assertEquals(CACHE_FILE, reply(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        CacheItem item = second.getCacheItem(TRACK);
        // setItemFlag with true is what sets pinned, and the flag survives the save and load.
        assertTrue(item.pinned);
        assertEquals(7, item.size);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void aChangeDuringASaveIsWrittenByTheNextSave() throws IOException, InterruptedException {
        AudioCacheService cache = bind();
        cache.setCurrentFile(CACHE_FILE);
        runStartedServices();
        cache.setItemStatus(TRACK, CacheItem.CacheState.DOWNLOADING);
        // This save starts AudioCacheSaver; it is taken and run by hand so that the status change
        // below falls after it.
        cache.onStartCommand(request(AudioCacheService.INTENT_ACTION_SAVE_CACHE, null), 0, 1);
        // The saver has written the map when, a moment later, the download ends.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Waiting a moment puts the next change clearly after the save that was just written.
        Thread.sleep(2);
        cache.setItemStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
        runStartedServices();

        // With EXTRA_ONLY_IF_CHANGED the save goes ahead only if the map changed after the last
        // save, which the DOWNLOADED update did.
        cache.onStartCommand(request(AudioCacheService.INTENT_ACTION_SAVE_CACHE, null)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        runStartedServices();
        try (Reader in = new InputStreamReader(app.openFileInput(CACHE_FILE), StandardCharsets.UTF_8)) {
            // Reading the file directly checks what was written to disk rather than the map in
            // memory.
            assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheMap.read(in).getItemStatus(TRACK));
        }
    }

    @Test
    public void aStoppedDownloadLeavesNoFile() throws IOException {
        File file = new File(app.getFilesDir(), "stopped.wav");
        // Returning true from onProgress stops the download at its first 1024-byte step;
        // downloadFile then returns false and removes the partial file.
        boolean complete = DownloadUtils.downloadFile(TRACK, file, "audio/*", null, new DownloadUtils.ProgressListener() {
            @Override
            public void setTotalBytes(long totalBytes) {
            }

            @Override
            public boolean onProgress(long bytesDownloaded) {
                return true;
            }

            @Override
            public int getProgressStep() {
                return 1024;
            }
        });
        assertFalse(complete);
        assertFalse(file.exists());
    }

    private AudioCacheService start() {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        services.add(service);
        return service.get();
    }

    /** Binds as the screens do and takes the service from the binder. */
    private AudioCacheService bind() {
        AudioCacheService service = start();
        // onBind returns a ServiceBinder whose serviceRef yields the service instance, the way the
        // screens reach it.
        return (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    private Intent request(String action, String fromUri) {
        // The source URI travels in EXTRA_FROM_URI; save requests pass null there.
        return new Intent(action, null, app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    }

    /**
     * Runs each service started so far (and those they lead to) on this thread, delivering the
     * broadcasts in between; returns the started intents that are not the cache's own services.
     */
    private List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<>();
        // Idling first delivers broadcasts queued before the loop starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A started intent with no component gets an empty name and is returned to the caller
            // among the others.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // Each IntentService is built and its onHandleIntent called directly, so the work
                // runs on this thread and may record further starts, which this same loop then
                // picks up.
                Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            } else {
                others.add(intent);
            }
            // Idling after each service delivers its broadcasts before the next one runs, so the
            // cache service reacts to each reply in turn.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    private Intent reply(String action) {
        for (Intent intent : replies) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        // fail throws an AssertionError listing every reply seen, so the return after it is never
        // reached.
        fail("no " + action + " among " + replies);
        return null;
    }
}
