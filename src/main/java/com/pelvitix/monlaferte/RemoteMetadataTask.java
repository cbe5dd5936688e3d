/*
 * Opens a MediaMetadataRetriever on a remote URL with no extra request headers and hands it on; on
 * failure the retriever is released and null is returned.
 */
package com.pelvitix.monlaferte;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file. The listener gets a MediaMetadataRetriever set to the file's
 * URL, which it releases, or null when the file cannot be read.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(AsyncTaskListener listener) {
        super(listener);
    }

    @Override
    protected Object fetch(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource reports an unreadable or unreachable source with a RuntimeException
            // such as IllegalArgumentException.
            retriever.setDataSource(url, new HashMap<String, String>());
            return retriever;
        } catch (RuntimeException e) {
            try {
                // A failure of release itself is ignored, since null is returned either way.
                retriever.release();
            } catch (IOException ignored) {
            }
            return null;
        }
    }
}
