/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Each broadcast
 * carries the request's extras plus the source URI. onHandleIntent reads the request, and
 * downloadFile resolves the target file, holds a Wi-Fi lock and passes the transfer to
 * DownloadUtils with a DownloadProgressListener. Cancel requests arrive on the main thread in
 * onStartCommand, which sets the shared cancelled flags that onProgress hands back to
 * DownloadUtils.
 */
package com.pelvitix.monlaferte;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Replaced for each download. onStartCommand and onDestroy set its flag from the main thread
     * while the worker thread uses it.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * fromUri and timestamp describe the running download, so onStartCommand can match cancel
     * requests. They are volatile because the worker writes them and the main thread reads them.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null after broadcasting ERROR on an IOException. Throws
     * IllegalArgumentException if toPath is a directory and no file name can be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;
        File tofile = new File(toPath);
        if (tofile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName != null) {
                tofile = new File(tofile, fileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // An existing file is returned with no network access and no DOWNLOADING broadcast, and
        // the caller then reports it as DOWNLOADED.
        if (!overwrite && tofile.exists()) {
            return tofile;
        }

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Not reference counted, so the single release in finally frees it. A failed acquire is
        // only logged and the download goes ahead.
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String tofilePath = tofile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.pelvitix.monlaferte.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request extras go in first, so the URI and the resolved absolute path written
            // next replace any keys with the same names.
            if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", fromUri);
            intent.putExtra("com.pelvitix.monlaferte.extra.TO_PATH", tofilePath);
            broadcastManager.sendBroadcast(intent);
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            DownloadUtils.downloadFile(fromUri, tofile, acceptHeader, unacceptableMimeTypes, progressListener);
            return tofile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.monlaferte.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.pelvitix.monlaferte.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvitix.monlaferte.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker thread sees these flags at its next progress
        // callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was settled in onStartCommand. It reaches this queue too, but is no download.
        if ("com.pelvitix.monlaferte.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored before the download starts so a CANCEL arriving meanwhile can be compared with
        // them. A missing timestamp reads as 0, which onStartCommand treats as always in order.
        fromUri = intent.getStringExtra("com.pelvitix.monlaferte.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.pelvitix.monlaferte.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.pelvitix.monlaferte.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.pelvitix.monlaferte.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.pelvitix.monlaferte.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.pelvitix.monlaferte.extra.OVERWRITE", true);

        // With no source or target nothing is downloaded, and only ERROR is sent.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File tofile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled run reports CANCELLED whether downloadFile
        // returned a file or null.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null means ERROR was already broadcast by downloadFile, so nothing more is sent.
        if (tofile != null) {
            String tofilePath = tofile.getAbsolutePath();

            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.pelvitix.monlaferte.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.pelvitix.monlaferte.extra.TO_PATH", tofilePath);

            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals("com.pelvitix.monlaferte.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.pelvitix.monlaferte.extra.FROM_URI");

                final long timestamp = intent.getLongExtra("com.pelvitix.monlaferte.extra.TIMESTAMP", 0);
                // Example: running timestamp 1000 and a cancel stamped 900 gives false, so the
                // older cancel is ignored. A 0 on either side skips the check.
                boolean inOrder = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A null URI cancels whatever is running. An empty one cancels nothing, and any
                // other URI must equal the running one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && inOrder)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // CANCELLED is broadcast by onHandleIntent once the running download stops.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends PROGRESS with bytes so far and the total, and its return value tells DownloadUtils
     * whether the download was cancelled.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {

        /**
         * Set from the main thread. Once true, no more PROGRESS is sent and onProgress returns
         * true.
         */
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            // Stays 0 if never called, so PROGRESS then reports a total of 0.
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean onProgress(long bytesDownloaded) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.pelvitix.monlaferte.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) progressIntent.putExtras(originalIntent.getExtras());
                progressIntent.putExtra("com.pelvitix.monlaferte.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.pelvitix.monlaferte.extra.PROGRESS_BYTES", bytesDownloaded);
                progressIntent.putExtra("com.pelvitix.monlaferte.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }

            return cancelled;
        }

        /**
         * The minimum number of bytes between download progress callbacks.
         */
        @Override
        public int getProgressStep() {
            // 5% of the total but at least 2 MiB: 100 MiB gives 5 MiB, while 10 MiB or an unknown
            // total of 0 gives 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2*1024*1024);
        }
    }
}
