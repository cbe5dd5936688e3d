/*
 * Handles load requests one at a time on the IntentService worker thread. The named private file
 * is parsed by AudioCacheMap.read, the map is registered with AudioCacheService, and the outcome
 * goes back as a local broadcast. The static load is shared with AudioCacheUpdater, which reads a
 * saved file when no map is registered.
 */
package com.pelvitix.monlaferte;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the private cache file EXTRA_FILENAME and registers its map with AudioCacheService.putCache,
 * then answers LOADED, FILE_NOT_FOUND or ERROR with the file name and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.pelvitix.monlaferte.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.pelvitix.monlaferte.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.pelvitix.monlaferte.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays LOADED unless a catch below replaces it; the map is registered only when load
        // returns.
        String action = BROADCAST_LOADED;
        try {
            AudioCacheService.putCache(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The request's flag is passed back unchanged, false when it was not given.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Try-with-resources closes the file even when a malformed line makes read throw.
        try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
            return AudioCacheMap.read(in);
        }
    }
}
