/*
 * Each request runs in the foreground on the IntentService worker thread: it looks up the map
 * AudioCacheService holds for the file name, writes it through the static save, and reports the
 * result as a local broadcast. save and savingNotification are shared with AudioCacheUpdater,
 * which saves and shows the same notification.
 */
package com.pelvitix.monlaferte;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that private file, then answers SAVED,
 * CANCELLED (no map registered) or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.pelvitix.monlaferte.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.pelvitix.monlaferte.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.pelvitix.monlaferte.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // No registered map means nothing to save; the file on disk is left as it is.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = BROADCAST_SAVED;
        if (cache == null) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                save(this, filename, cache);
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file; write holds the map's lock while
        // it writes, so the file is one consistent snapshot.
        try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                StandardCharsets.UTF_8)) {
            cache.write(out);
        }
    }

    /** The notification of the cache services' short foreground runs, on AudioCacheService's channel. */
    static Notification savingNotification(Context context) {
        // Built fresh for every run; both services show it under the same id,
        // R.id.audio_cache_notification, so a later run replaces it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }
}
