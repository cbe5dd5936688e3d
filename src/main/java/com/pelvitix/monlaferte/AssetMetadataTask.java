/*
 * Reads the tags of an asset on TrackInfoTask's worker. fetch points a MediaMetadataRetriever at
 * the asset's byte range inside the package file and returns that retriever as the task value, or
 * null on failure.
 */
package com.pelvitix.monlaferte;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The listener gets a MediaMetadataRetriever set to the asset,
 * which it releases, or null when the asset cannot be read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(AsyncTaskListener listener) {
        super(listener);
    }

    @Override
    protected Object fetch(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select the asset's own slice of the descriptor. Several
            // assets share one package file, so both values are needed to read the right bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return retriever;
        } catch (RuntimeException e) {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            return null;
        } finally {
            // The asset descriptor is closed on every path, success or failure, after
            // setDataSource has returned.
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
