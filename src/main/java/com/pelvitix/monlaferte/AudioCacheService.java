/*
 * Keeps a map from remote audio URIs to locally cached files for one named cache file at a time,
 * and coordinates the background services that download, load, save and update those maps. Callers
 * reach it through start intents dispatched in onStartCommand or through the public methods of the
 * bound service. Work is handed to other services by intent, and results come back as local
 * broadcasts to four inner receivers, which update the current map and re-broadcast this service's
 * own BROADCAST_* events. Shared state includes the current file name and map, a static registry
 * of maps by file name, the set of URIs with downloads in flight, a counter of downloads holding
 * the foreground notification, and change and save timestamps that decide whether a save is
 * needed. onCreate must run first because it sets up the broadcast manager and registers the
 * receivers; onDestroy unregisters them and saves if the map changed.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingTask {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates;
     * getDefaultCacheSize exposes the same value to the rest of the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * The shared preferences key is this prefix followed by the audio file name, so each cache
     * file gets its own boolean flag in the preferences file named after this class.
     */
    private static final String PREF_NOTFOUND = "notfound_";

    /**
     * onStartCommand dispatches on these actions; START and SET_ITEM reach empty branches, so
     * sending them only makes sure the service is created.
     */
    public static final String INTENT_ACTION_START = "com.pelvitix.monlaferte.AudioCache.action.START";
    public static final String INTENT_ACTION_SAVE_CACHE = "com.pelvitix.monlaferte.AudioCache.action.SAVE_CACHE";
    public static final String INTENT_ACTION_LOAD_CACHE = "com.pelvitix.monlaferte.AudioCache.action.LOAD_CACHE";
    public static final String INTENT_ACTION_SET_ITEM = "com.pelvitix.monlaferte.AudioCache.action.SET_ITEM";
    public static final String INTENT_ACTION_DOWNLOAD = "com.pelvitix.monlaferte.AudioCache.action.DOWNLOAD";
    public static final String INTENT_ACTION_DELETE = "com.pelvitix.monlaferte.AudioCache.action.DELETE";

    /**
     * Every one of these is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process with a matching filter see them.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.pelvitix.monlaferte.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.pelvitix.monlaferte.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.pelvitix.monlaferte.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.pelvitix.monlaferte.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.pelvitix.monlaferte.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.pelvitix.monlaferte.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.pelvitix.monlaferte.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.pelvitix.monlaferte.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.pelvitix.monlaferte.AudioCache.broadcast.ERROR";

    /**
     * Extra keys shared by the intents this service sends to its worker services, the replies it
     * receives from them and the broadcasts it emits to listeners.
     */
    public static final String EXTRA_STATUS = "com.pelvitix.monlaferte.extra.STATUS";
    public static final String EXTRA_FILE = "com.pelvitix.monlaferte.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.pelvitix.monlaferte.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.pelvitix.monlaferte.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.pelvitix.monlaferte.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.pelvitix.monlaferte.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.pelvitix.monlaferte.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.pelvitix.monlaferte.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.pelvitix.monlaferte.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.pelvitix.monlaferte.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE = "com.pelvitix.monlaferte.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ACCEPT_HEADER = "com.pelvitix.monlaferte.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.pelvitix.monlaferte.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.pelvitix.monlaferte.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelvitix.monlaferte.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_KEY = "com.pelvitix.monlaferte.extra.KEY";
    public static final String EXTRA_PATH = "com.pelvitix.monlaferte.extra.PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.pelvitix.monlaferte.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.pelvitix.monlaferte.extra.TOTAL_BYTES";

    /**
     * FileDownloaderReceiver is registered for exactly these five actions, so a reply from the
     * downloader is delivered only if its action string matches one of them character for
     * character.
     */
    public static final String BROADCAST_FILEDOWNLOADER_DOWNLOADED = "com.pelvitix.monlaferte.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_FILEDOWNLOADER_DOWNLOADING = "com.pelvitix.monlaferte.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_FILEDOWNLOADER_PROGRESS = "com.pelvitix.monlaferte.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_FILEDOWNLOADER_CANCELLED = "com.pelvitix.monlaferte.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_FILEDOWNLOADER_ERROR = "com.pelvitix.monlaferte.FileDownloader.broadcast.ERROR";

    /**
     * Private reply actions for the saver, loader and updater services; onCreate registers one
     * receiver per group, and each receiver branches on the exact action string.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.pelvitix.monlaferte.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.pelvitix.monlaferte.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.pelvitix.monlaferte.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_BROADCAST_LOADED = "com.pelvitix.monlaferte.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.pelvitix.monlaferte.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.pelvitix.monlaferte.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.pelvitix.monlaferte.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_BROADCAST_SAVED = "com.pelvitix.monlaferte.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.pelvitix.monlaferte.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.pelvitix.monlaferte.AudioCacheUpdater.broadcast.ERROR";

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Static, so the registry outlives any one service instance and is shared by all of them. It
     * is created lazily by the first putCache and stays null until then, in which case getCache
     * returns null.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;
    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver field is created and registered once in onCreate and unregistered and set back
     * to null in onDestroy; the null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Name of the file whose map is held in cache. It is empty until setCurrentFile picks a file.
     * Download and cancel intents are stamped with it, and replies compare the stamp against it to
     * decide whether they belong to the current file.
     */
    private String currentFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * This counts downloads holding the foreground notification. Every download() call that
     * starts a download adds one. Each DOWNLOADED, CANCELLED or ERROR event for a counted download
     * subtracts one. At zero, the cache is saved and foreground is stopped.
     */
    private int foregroundCount;
    /**
     * The cache counts as dirty while lastChangeTime > lastSaveTime. lastSaveTime moves only when
     * the saver confirms the file named in savingFilename, and then to savingStartTime, so changes
     * made while that save ran still count as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the file whose save is in flight, or empty when none is. startSaving refuses to
     * start a second save for the same name while it is set. Starting a save for a different name
     * replaces both this and savingStartTime, so only the newest save's confirmation moves
     * lastSaveTime.
     */
    private String savingFilename;
    private long savingStartTime;
    /**
     * Name of the file being loaded, or empty; loadFile will not start a second load of this name.
     * It is cleared when the load for the current file completes, is cancelled, is not found or
     * fails.
     */
    private String loadingFilename;
    /**
     * When non-empty, the saver receiver loads this file once the running save succeeds, is
     * cancelled or fails, then clears it; loadFile and the loader receiver also clear it when that
     * name is loaded.
     */
    private String nextFilename = "";
    /**
     * Optional extra listener that cacheStatusListener forwards every status change to after
     * broadcasting; null means no forwarding.
     */
    private PendingTask.StatusListener statusListener;
    /**
     * URIs with a download in flight. The set is set back to null whenever its last entry is
     * removed, so every check tests for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Attached to every map this service creates or adopts; a successful delete becomes
     * BROADCAST_DELETED and a failed one becomes BROADCAST_ERROR with a formatted message keyed by
     * the source URI.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(final String fromUri, final String filePath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, filePath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * A map exists before onCreate runs, so cache is never null while the service is alive;
     * onCreate replaces it only when it is null or the shared EMPTY map. It is not in the static
     * registry until putCache is called for it.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    private PendingTask.StatusListener cacheStatusListener =
            new PendingTask.StatusListener() {
                @Override
                public void onStatusChanged(final String filename, final CacheItem.CacheState status) {
                    // Every status change stamps lastChangeTime, which makes hasChangesSinceSave
                    // true until a later save confirmation moves lastSaveTime past it.
                    lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_STATUS_CHANGE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Listeners receive the state as its enum name string, together with the key
                    // the map reported.
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILE, filename);
                    localBroadcastManager.sendBroadcast(intent);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(filename, status);
                    }
                }
            };

    /**
     * The counter is raised before startForeground. Each call reuses the same notification id, so
     * a second download replaces the visible notification instead of adding one.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A non-null map is stored under the name, replacing any
     * earlier map; a null map removes the entry.
     */
    public static void putCache(String audioFilename, final AudioCacheMap cache) {
        if (audioFilename != null && audioFilename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }

            if (audioCacheMaps != null) {
                if (cache != null) {
                    audioCacheMaps.put(audioFilename, cache);
                }
                else {
                    audioCacheMaps.remove(audioFilename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is stored
     * under that name.
     */
    public static AudioCacheMap getCache(String audioFilename) {
        AudioCacheMap retval = null;
        if (audioFilename != null && audioFilename.length() > 0 && audioCacheMaps != null) {
            retval = audioCacheMaps.get(audioFilename);
        }
        return retval;
    }

    /**
     * Writes the flag with apply, which stores it asynchronously; isNotFound reads the same key,
     * and loadAndMerge uses that to skip files already merged or missing.
     */
    private static void markNotFound(final Context context, final String audioFilename) {
        if (audioFilename != null && audioFilename.length() > 0) {
            SharedPreferences settings =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                            Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND + audioFilename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Does nothing for an empty name, a null map, or a name whose save is already in flight.
     */
    private void startSaving(String audioFilename, final AudioCacheMap cache) {
        if (audioFilename != null && audioFilename.length() > 0 && cache != null) {
            if (!audioFilename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name; the map is registered under that name
                // first, so getCache(name) returns it to anything that looks it up once the intent
                // is sent.
                AudioCacheService.putCache(audioFilename, cache);
                saverIntent.putExtra(EXTRA_FILENAME, audioFilename);
                savingFilename = audioFilename;
                // For example, with a change stamped at 100, a save starting at 200 and another
                // change at 250, the SAVED reply sets lastSaveTime to 200, which is still below
                // 250, so the cache stays dirty.
                savingStartTime = System.currentTimeMillis();
                // Started as a foreground service, which on Android O and later obliges the
                // started service to call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Skips empty names and a name that is already loading; the result arrives later in
     * AudioCacheLoaderReceiver, where only a name equal to currentFilename is adopted.
     */
    private void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
            !fileName.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFilename = fileName;
            startService(loaderIntent);
            // Loading the queued file here means the saver receiver will not load it a second
            // time.
            if (fileName.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * With no map registered for the file, a new empty map (when merging, the current one) becomes
     * the file's map at once, and the file is loaded from disk. The loaded entries arrive later through AudioCacheLoaderReceiver.
     */
    private void switchToFile(final String audioFilename, boolean merge) {
        AudioCacheMap cache = getCache(audioFilename);
        if (cache == null) {
            // Merging keeps the entries already in the current map and files them under the new
            // name; without merging, the new file starts from an empty map.
            if (!merge || this.cache == null) {
                this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            }
            this.cache.statusListener = cacheStatusListener;
            putCache(audioFilename, this.cache);
            // When the loader reply arrives, switchToFile runs again for this name; if the
            // registry then holds a different map than this.cache, the current entries are merged
            // into it and it becomes current.
            loadFile(audioFilename);
        }
        else {
            // A stored map may have had its listeners removed by onDestroy, so both are attached
            // again before it becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (merge) {
                // Fusionar y establecer como actual
                if (this.cache != null && cache != this.cache) {
                    // mergeFrom is called on the registered map, which receives the current map's
                    // entries; the old current map is then dropped as the current one.
                    cache.mergeFrom(this.cache);
                }
            }
            this.cache = cache;
        }
        currentFilename = audioFilename;
    }

    /**
     * Returns false for a null or empty name, when the preferences are unavailable, or when the
     * flag was never written.
     */
    private static boolean isNotFound(final Context context, final String audioFilename) {
        boolean retval = false;
        if (audioFilename != null && audioFilename.length() > 0) {
            SharedPreferences settings =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                            Context.MODE_PRIVATE);
            if (settings != null) {
                retval = settings.getBoolean(PREF_NOTFOUND + audioFilename, false);
            }
        }

        return retval;
    }

    /**
     * Uses currentFilename, so while no file is current startSaving receives an empty name and
     * nothing is saved.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaving(currentFilename, cache);
        }
    }

    void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map under the current name and starts its save. setCurrentFile calls
     * this before switching so the outgoing file is written out.
     */
    private void saveCurrentCache() {
        AudioCacheService.putCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * Always saves the current map, even under a name other than currentFilename, as happens when
     * SAVE_CACHE carries an explicit file name; startSaving then registers the current map under
     * that name too.
     */
    private void saveCache(String audioFilename) {
        startSaving(audioFilename, cache);
    }

    /**
     * Both timestamps start at 0, so this is false until the first status change or load stamps
     * lastChangeTime.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused; download resets the content text and progress events set text and
     * progress on this same builder before every build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * This returns true once deletion has been accepted, before the file is actually removed. The
     * outcome arrives later as BROADCAST_DELETED or BROADCAST_ERROR. It returns false if the URI
     * is not cached or CachePrefs.isKeepCached() is false.
     */
    public boolean deleteFile(final String fromUri) {
        boolean retval = false;

        if (cache != null &&
            fromUri != null &&
            fromUri.length() > 0 &&
            CachePrefs.isKeepCached() &&
            cache.isFileCached(fromUri)) {
            retval = true;
            // The cached path is looked up before the asynchronous delete, so the callback reports
            // the path that was actually removed.
            final String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                // With the file on disk, the delete runs asynchronously and the callback resets
                // the entry and broadcasts; with no file, the entry is reset at once and no
                // DELETED broadcast is sent.
                if (file.exists()) {
                    AsyncFileDeleter deleter =
                            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean fileDeleted) {
                                    if (fileDeleted) {
                                        // The flag is cleared before the status is set to READY;
                                        // the status change reaches cacheStatusListener, which
                                        // broadcasts STATUS_CHANGE and marks the cache dirty.
                                        cache.setItemFlag(fromUri, false);
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file,
                                                filePath)
                                        );

                                    }
                                }
                            });
                    deleter.execute(filePath);
                } else {
                    cache.setItemFlag(fromUri, false);
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
        }

        return retval;
    }

    public @Override IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance, so clients call the
        // public methods directly on the service.
        return new ServiceBinder<>(this);
    }

    private void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created lazily; adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    public @Override void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the cache directory for maps before any map here computes a path; the directory is
        // under the app's private files area.
        AudioCacheMap.setCachePath(new File(getFilesDir(), "audio_cache").getPath());
        notificationManager =
                (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, and a notification posted there needs one;
        // the channel is low importance, hidden on the lock screen, and uses no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // Replaces a null map or the shared EMPTY map with a private one, so the listener below is
        // never attached to the shared instance.
        if (cache == null ||
                cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter(BROADCAST_FILEDOWNLOADER_DOWNLOADED);
            downloaderFilter.addAction(BROADCAST_FILEDOWNLOADER_DOWNLOADING);
            downloaderFilter.addAction(BROADCAST_FILEDOWNLOADER_PROGRESS);
            downloaderFilter.addAction(BROADCAST_FILEDOWNLOADER_CANCELLED);
            downloaderFilter.addAction(BROADCAST_FILEDOWNLOADER_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter(SAVER_BROADCAST_SAVED);
            saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(SAVER_BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver receiver starts the save guard empty, so the first
                // startSaving for any name goes ahead.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise the load guard starts empty, so the first loadFile for any name goes
                // ahead.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter(UPDATER_BROADCAST_SAVED);
            updaterFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            updaterFilter.addAction(UPDATER_BROADCAST_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    public @Override void onLowMemory() {
        super.onLowMemory();
    }

    public @Override int onStartCommand(Intent intent, int flags, int startId) {
        // Returns START_NOT_STICKY below, so if the process is killed the service is not restarted
        // until another start command arrives.
        String action = intent.getAction();

        if (action.equals(INTENT_ACTION_START)) {

        } else if (action.equals(INTENT_ACTION_SAVE_CACHE)) {
            // An empty or missing file name falls back to currentFilename; if both are empty,
            // startSaving ignores the request.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null &&
                currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean fOnlyIfChanged =
                    intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, a cache whose lastChangeTime is 500 and lastSaveTime is
            // 500 is not saved; at 600 against 500 it is.
            if (!fOnlyIfChanged ||
                hasChangesSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(INTENT_ACTION_LOAD_CACHE)) {
            // The same fallback to currentFilename as for saving; loadFile ignores an empty result
            // or a name already loading.
            String audioFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((audioFilename == null || audioFilename.length() == 0) &&
                currentFilename != null &&
                currentFilename.length() > 0) {
                audioFilename = currentFilename;
            }
            loadFile(audioFilename);
        } else if (action.equals(INTENT_ACTION_SET_ITEM)) {

        } else if (action.equals(INTENT_ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean fOverwrite =
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean fAutoplay =
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The result of download is discarded; outcomes reach callers only through the
            // broadcasts.
            download(fromUri, fOverwrite, fAutoplay, autoplayIntent);
        } else if (action.equals(INTENT_ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    public @Override void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public @Override boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    public @Override void onDestroy() {
        // Receivers are unregistered first, so replies from saves, loads or downloads that finish
        // later are no longer handled by this instance.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A dirty map starts one last save; its confirmation is not received because the saver
        // receiver is already gone.
        saveIfChanged();
        // The map stays in the static registry after destruction, so its listeners are removed to
        // stop it calling into this dead service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this the public getters return their fallbacks: an empty item, false, or an empty
        // string.
        cache = null;
        super.onDestroy();
    }
    /**
     * Returns CacheItem.empty() rather than null once the service has released its map.
     */
    public CacheItem getCacheItem(@NonNull String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    public boolean isTracked(@NonNull String fromUri) {
        if (cache != null) {
            return cache.isTracked(fromUri);
        }
        return false;
    }
    public boolean isFileCached(@NonNull String fromUri) {
        if (cache != null) {
            return cache.isFileCached(fromUri);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public String getFilePath(@NonNull String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public String getSavedName(@NonNull String fromUri) {
        if (cache != null) {
            return cache.getSavedName(fromUri);
        }
        return "";
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    public String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }

        return "";
    }

    /**
     * Sends an error with an empty EXTRA_FILE and no message, for failures that carry neither a
     * key nor text.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE carries the first argument as given; the callers in this class pass the source
     * URI there.
     */
    void broadcastErrorMessage(String filePath, String msg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(EXTRA_FILE, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Starts a load flagged MERGE_AND_DELETE for another file; the loader receiver merges that
     * file's entries into the current map, deletes the file and marks it not found, so later calls
     * skip it.
     */
    public void loadAndMerge(String filePath) {
        if (filePath.length() > 0 &&
            !isNotFound(this, filePath) &&
            !filePath.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filePath);
            loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loaderIntent);
        }
    }


    /**
     * Returns false when no downloads are pending, because the set is null then.
     */
    boolean isPendingDownload(@NonNull String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    /**
     * These setters forward to the current map and do nothing after onDestroy has released it.
     */
    public void setItemStatus(@NonNull String filename, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatus(filename, status);
        }
    }

    public void setItemSize(@NonNull String filename, int fileSize) {
        if (cache != null) {
            cache.setItemSize(filename, fileSize);
        }
    }

    public void setItemSizeAndStatus(@NonNull String filename, int fileSize, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemSizeAndStatus(filename, fileSize, status);
        }
    }

    public void setItemFlag(@NonNull String filename, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(filename, flag);
        }
    }

    /**
     * This returns true when a download is already pending, has been queued, or the file is
     * already cached. It returns false when the cache is gone, the URI is null or empty, or
     * CachePrefs.isKeepCached() is false.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean retval = false;

        // A pending URI returns true at once, even when overwrite is requested, so no second
        // download starts for it.
        if (isPendingDownload(fromUri)) {
            retval = true;
        }
        else {
            if (cache != null &&
                fromUri != null &&
                fromUri.length() > 0) {
                // A download starts when overwrite is set, the URI is not marked cached, or the
                // recorded file no longer exists on disk.
                if (overwrite ||
                    !cache.isFileCached(fromUri) ||
                    !new File(cache.getFilePath(fromUri)).exists()) {
                    // With keep-cached off, nothing is queued and the method returns false.
                    if (CachePrefs.isKeepCached()) {
                        retval = true;
                        // Only a download started here raises foregroundCount, so each raise is
                        // matched by the download's DOWNLOADED, CANCELLED or ERROR event.
                        final Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        startForegroundNotification(notification);
                        // The entry is set to QUEUED and given a generated file path before the
                        // downloader starts, so that path is the one passed as EXTRA_TO_PATH.
                        cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                        // Creates the cache directory if needed so the downloader can write into
                        // it.
                        new File(cache.getCachePath()).mkdirs();
                        String filePath =
                                cache.generateFilePath(fromUri);
                        cache.setFilePath(fromUri, filePath);

                        Intent intent =
                                new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // Stamps the current file name so the replies can be matched against
                        // currentFilename as isCurrent in FileDownloaderReceiver.
                        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        // The downloader is always told not to overwrite, whatever the caller
                        // passed as overwrite.
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        // Besides the audio Accept header, the downloader receives text/html as a
                        // type it must not accept.
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                        startService(intent);
                        // Recorded as pending only after the downloader has been started, so the
                        // next call for the same URI returns through the early check.
                        addPendingDownload(fromUri);
                    }
                } else {
                    // The file is already on disk: the entry goes to READY and ALREADY_IN_CACHE is
                    // sent, without touching the foreground notification or counter.
                    String filePath = cache.getFilePath(fromUri);
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    retval = true;
                }
            }
        }

        return retval;
    }

    public boolean downloadFile(String filePath) {
        // The argument is passed through as the source URI, with no overwrite, no autoplay and no
        // autoplay intent.
        return download(filePath, false, false, null);
    }

    /**
     * Sends a cancel request only when the entry is QUEUED or DOWNLOADING; nothing changes locally
     * here, and the outcome arrives as a downloader CANCELLED broadcast.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null &&
            fromUri != null &&
            fromUri.length() > 0) {
            final CacheItem.CacheState status =
                    cache.getItemStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent =
                        new Intent("com.pelvitix.monlaferte.FileDownloader.action.CANCEL", null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Ignores an empty name and a name that is already current. If no file was current yet, the
     * current map is kept and merged under the new name. Otherwise the outgoing map is saved first
     * and the new file starts from its own map. With the map already released, it switches without
     * saving.
     */
    public void setCurrentFile(String audioFilename) {
        if (audioFilename.length() > 0) {
            if (cache != null) {
                if (audioFilename.equals(currentFilename)) {
                    return;
                }
                else if (currentFilename == null ||
                        currentFilename.length() <= 0) {
                    switchToFile(audioFilename, true);
                    return;
                }
                saveCurrentCache();
            }
            switchToFile(audioFilename, false);
        }
    }

    /**
     * Handles replies from the download service. A reply counts as current when its stamped cache
     * file name equals currentFilename; replies for other files still update the current map if it
     * tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public @Override void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;

            final String audioFilename =
                    intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (audioFilename != null && audioFilename.equals(currentFilename)) {
                isCurrent = true;
            }

            if (BROADCAST_FILEDOWNLOADER_DOWNLOADING.equals(action)) {
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);

                // The URI is recorded as pending here even when this instance did not queue it, so
                // a later download call for it returns true without starting a second download.
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrent || cache.isTracked(fromUri))) {
                    String filePath =
                            intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, filePath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if (BROADCAST_FILEDOWNLOADER_DOWNLOADED.equals(action)) {
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        String filePath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set before the status turns DOWNLOADED, so a listener that
                        // reacts to the status change sees the file as cached.
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean fAutoplay =
                                intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (fAutoplay) {
                            final PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored: the autoplay target is no longer available
                                }
                            }
                        }

                        // Read before the URI is removed below, since removing it would make
                        // isPendingDownload return false.
                        boolean signal = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);

                        // For example, two downloads started give a counter of 2; the first
                        // DOWNLOADED lowers it to 1 and keeps the notification; the second lowers
                        // it to 0, saves a dirty map, and stopForeground(true) removes the
                        // notification.
                        if (signal) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped for another file is handed to the updater service with
                    // all original extras plus key and path; this happens whether or not the
                    // current map tracks the URI.
                    if (!isCurrent) {
                        final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioFilename != null && !audioFilename.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.pelvitix.monlaferte.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioFilename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, filePath);
                            // Started as a foreground service; its SAVED, CANCELLED or ERROR reply
                            // is handled by AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if (BROADCAST_FILEDOWNLOADER_PROGRESS.equals(action)) {
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        long bytesRead =
                                intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes =
                                intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String displayName = "";
                        String filePath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // The notification shows the last path segment, using '/' and falling back
                        // to '\\'; for "a/b/song.mp3" the text becomes "song.mp3", and a null path
                        // leaves it empty.
                        if (filePath != null) {
                            displayName = filePath;
                            int pos = displayName.lastIndexOf('/');
                            if (pos < 0) {
                                pos = displayName.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayName = displayName.substring(pos + 1);
                            }
                        }
                        // The byte counts are cast to int, so values above 2147483647 wrap;
                        // missing extras give 0 for both.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(displayName)
                                        .setProgress((int) totalBytes, (int) bytesRead, false)
                                        .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of posting a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (BROADCAST_FILEDOWNLOADER_CANCELLED.equals(action)) {
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        // Every tracked or current entry is marked CANCELLED, but the counter only
                        // drops for current or pending downloads, following the same rule as
                        // DOWNLOADED.
                        cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (BROADCAST_FILEDOWNLOADER_ERROR.equals(action)) {
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isTracked(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message is broadcast with the source URI in EXTRA_FILE;
                        // otherwise a bare error with an empty EXTRA_FILE is sent.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Releases the pending slot and one unit of the foreground counter, with
                        // the same save-and-stop at zero as the other outcomes.
                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater service for downloads stamped with a file that was not
     * current. SAVED is treated as a finished download: autoplay, pending removal, a DOWNLOADED
     * broadcast and a counter drop. CANCELLED and ERROR only release the pending slot and the
     * counter, without any broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public @Override void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                final String key =
                        intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String filePath = intent.getStringExtra(EXTRA_PATH);

                    boolean fAutoplay =
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (fAutoplay) {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored: the autoplay target is no longer available
                            }
                        }
                    }
                    // Read before the key is removed, as in FileDownloaderReceiver, so the counter
                    // drops only for a key that was still pending.
                    boolean signal = isPendingDownload(key);
                    if (pendingDownloads != null) {
                        // Borramos la completada
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, filePath);

                    if (signal) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                final String key =
                        intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    // A key that is no longer pending is ignored, so the counter is not lowered
                    // twice for one download.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the save service. A reply whose name differs from savingFilename, for
     * example one for a save replaced by a newer one, is ignored. Every matching outcome clears
     * the guard and then loads a queued nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public @Override void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String audioFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (audioFilename != null && audioFilename.equals(savingFilename)) {
                    // Moves lastSaveTime to when the save started, not to now, so changes made
                    // while it ran still count as unsaved.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, audioFilename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    // Verificar si está pendiene cargarlo
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                if (filePath != null && filePath.equals(savingFilename)) {
                    broadcastCancelled(filePath);
                    savingFilename = "";
                    // Verificar si está pendiene cargarlo
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                if (filePath != null && filePath.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // Verificar si está pendiene cargarlo
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the load service, for both a normal load of the current file and a
     * merge-and-delete load started by loadAndMerge, which the MERGE_AND_DELETE extra
     * distinguishes.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public @Override void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String filePath =
                        intent.getStringExtra(EXTRA_FILENAME);
                if (filePath != null && filePath.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean result = false;
                        // Verificar si ya no es actual
                        if (filePath != null && filePath.length() > 0 &&
                            !filePath.equals(currentFilename)) {
                            // The merge happens only if a map is registered under the loaded
                            // file's name; otherwise nothing changes and no LOADED broadcast is
                            // sent.
                            AudioCacheMap targetCache =
                                    AudioCacheService.getCache(filePath);
                            if (targetCache != null) {
                                if (targetCache != null) {
                                    targetCache.deleteListener = deleteListener;
                                    targetCache.statusListener = cacheStatusListener;
                                    // The current entries are merged into the loaded file's map,
                                    // which then becomes current and is registered under
                                    // currentFilename instead of its own name.
                                    if (targetCache != cache && cache != null) {
                                        targetCache.mergeFrom(cache);
                                    }
                                    cache = targetCache;
                                    putCache(currentFilename, cache);
                                }
                                // The source file is resolved in the app's private files directory
                                // and deleted asynchronously; the delete result is ignored.
                                File file = getFileStreamPath(filePath);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    AsyncFileDeleter deleter =
                                            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                                @Override
                                                public void onDeleteResult(boolean fileDeleted) {
                                                }
                                            });
                                    deleter.execute(path);
                                }
                                // Marcar para no volver a cargarlo
                                AudioCacheService.markNotFound(AudioCacheService.this, filePath);
                                // Removing the registry entry under the merged file's name leaves
                                // the map reachable only as the current file's map.
                                if (filePath != null && filePath.length() > 0 && audioCacheMaps != null) {
                                    audioCacheMaps.remove(filePath);
                                }
                                result = true;
                            }
                        }
                        if (result) {
                            // Marks the cache dirty so the merged entries are written by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filePath);
                        }
                    }
                    else {
                        // A load that finishes after the user switched to another file is ignored
                        // here.
                        if (filePath.equals(currentFilename)) {
                            switchToFile(filePath, true);
                            if (filePath.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            // The newly adopted map counts as changed, so the next saveIfChanged
                            // writes it back under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filePath);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filePath =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Only the load that is in flight may clear the guard; a cancel reply for any
                // other name is ignored.
                if (filePath != null && filePath.equals(loadingFilename)) {
                    broadcastCancelled(filePath);
                    loadingFilename = "";
                }
            }
            else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String filePath =
                        intent.getStringExtra(EXTRA_FILENAME);
                // For a merge-and-delete load, a missing file is flagged so loadAndMerge never
                // asks for it again; no error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Si no existe el archivo, marcar para no volver a cargarlo
                    markNotFound(AudioCacheService.this, filePath);
                }
                else if (filePath != null && filePath.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String filePath =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Failures of merge-and-delete loads are dropped silently; only a failure of the
                // load in flight is broadcast and clears the guard.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) &&
                    filePath != null && filePath.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

}
