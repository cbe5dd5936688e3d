/*
 * Streams one HTTP resource to a file, checking the status and content type before any byte is
 * written, and reports progress to a listener that can stop the transfer. The listener is told the
 * total size first. It then gets onProgress each time at least getProgressStep() new bytes are
 * written, and once more at the end. The target file is deleted unless that last call lets the
 * download stand.
 */
package com.pelvitix.monlaferte;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public class DownloadUtils {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytesDownloaded);

        /** The minimum number of bytes between onProgress calls. */
        int getProgressStep();
    }

    /**
     * Downloads fromUri to toFile with an HTTP GET. A response of an unacceptable MIME type, or
     * any failure, throws IOException; a stop asked by the listener returns false. Either way no
     * partial file is left behind. Returns true once the whole file is written.
     */
    public static boolean downloadFile(String fromUri, File toFile, String acceptHeader,
                                       Collection<String> unacceptableMimeTypes,
                                       ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // Only the MIME type is compared, so "Audio/MPEG; charset=x" becomes "audio/mpeg"; a
            // missing header becomes "", which is also checked against the list.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // With a step of 65536 bytes and full 8192-byte reads, onProgress runs after
                    // every eighth read; a step of 0 or less calls it after every read.
                    if (total - reported >= listener.getProgressStep()) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            // Returning here leaves complete false, so the finally block deletes
                            // the partial file.
                            return false;
                        }
                    }
                }
                // This last call always happens, even below the step, and a stop asked for here
                // also deletes the finished file.
                complete = !listener.onProgress(total);
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
            return complete;
        } finally {
            connection.disconnect();
        }
    }
}
