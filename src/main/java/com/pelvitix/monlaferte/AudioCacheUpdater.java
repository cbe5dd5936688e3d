/*
 * Runs in the foreground under the saver's notification and updates one entry in place. A
 * registered map is changed directly, so everyone holding it sees the download at once; otherwise
 * a map is read from the saved file or created empty. The whole map is then rewritten by
 * AudioCacheSaver.save, and any IOException from loading or saving becomes the ERROR answer.
 */
package com.pelvitix.monlaferte;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks EXTRA_KEY downloaded to EXTRA_PATH in the cache file
 * EXTRA_AUDIO_CACHE_FILENAME (its registered map, else the saved file, else a new map) and saves
 * the file, then answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String BROADCAST_SAVED = "com.pelvitix.monlaferte.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.pelvitix.monlaferte.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String action = BROADCAST_SAVED;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = getFileStreamPath(filename).exists() ? AudioCacheLoader.load(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Path and pinned flag are set before the status, since setItemStatus is the step that
            // notifies the map's status listener; each setter creates the item if the key is new.
            cache.setFilePath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        // The request's extras (autoplay among them) go back with the answer.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
