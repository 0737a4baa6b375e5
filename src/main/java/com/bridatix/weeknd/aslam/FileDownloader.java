/*
 * Downloads one URL per queued intent to a local file on the IntentService worker thread,
 * reporting each stage to local broadcast receivers. onHandleIntent reads the extras, downloadFile
 * resolves the target and holds a Wi-Fi lock, and FileTransfer is handed a ProgressReporter that
 * broadcasts progress. Cancel intents are handled in onStartCommand on the main thread, which sets
 * the volatile cancel flags on the service and on the current reporter; onDestroy does the same.
 * Each broadcast copies the request's extras so receivers can match it to their request.
 */
package com.bridatix.weeknd.aslam;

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

/**
 * An IntentService that downloads a file.
 */
public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel or by onDestroy and read by the worker thread after downloadFile
     * returns; volatile because onStartCommand and onHandleIntent run on different threads.
     */
    private volatile boolean cancelled;
    /**
     * URI and start timestamp of the download in progress, written by the worker thread and read
     * by onStartCommand to decide whether a cancel applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Reporter for the current transfer, replaced for each download; cancel paths set its flag so
     * its onProgress stops broadcasting and returns true.
     */
    volatile ProgressReporter progressListener;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every send method can
     * use it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the worker thread, one intent at a time. A missing URI or path sends ERROR, a cancel
     * seen after the transfer sends CANCELLED, and a non-null file sends DOWNLOADED; a failed
     * download has already sent ERROR from downloadFile and sends nothing more here.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand.
        if ("com.bridatix.weeknd.aslam.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancel intents still enter the queue through super.onStartCommand, so they must be
            // skipped here.
            return;
        }
        fromUri = intent.getStringExtra("com.bridatix.weeknd.aslam.extra.FROM_URI");
        // Defaults to 0 when absent; 0 makes any cancel with the same URI match regardless of its
        // time.
        timestamp = intent.getLongExtra("com.bridatix.weeknd.aslam.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.bridatix.weeknd.aslam.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.bridatix.weeknd.aslam.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.bridatix.weeknd.aslam.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.bridatix.weeknd.aslam.extra.OVERWRITE", true);

        // Quick and dirty pre-validation
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file result because a cancelled transfer may still return a File.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }
        if (file != null) {
            sendDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Resolves the target file, holds a Wi-Fi lock for the transfer and returns the file, or null
     * after sending ERROR for an IOException.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);
        // Example: a URI ending in /files/report.pdf with toPath /sdcard/Download gives
        // /sdcard/Download/report.pdf.
        if (toFile.isDirectory()) {
            // Try to guess the filename from the URI.
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Unlike an IOException, this is not caught here and escapes onHandleIntent
                // without any broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        if (!overwrite && toFile.exists()) {
            // Existing file kept: no DOWNLOADING or progress broadcasts are sent, and
            // onHandleIntent reports it as DOWNLOADED.
            return toFile;
        }
        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failure to acquire is only logged; the download proceeds without the lock.
                    wifiLock.acquire();
                } catch (final UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // Carries the resolved absolute path, so receivers learn the final file name when
            // toPath was a directory.
            sendDownloading(fromUri, toFile.getAbsolutePath(), intent);
            // The reporter gets a copy of the request so its progress broadcasts carry the
            // original extras.
            progressListener = new ProgressReporter(fromUri, new Intent(intent));
            FileTransfer.downloadToFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        } finally {
            // isHeld covers the case where acquire threw; this release also runs when the transfer
            // throws.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.bridatix.weeknd.aslam.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Original extras are copied first so the FROM_URI and TO_PATH put after them override
            // the requested values.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.bridatix.weeknd.aslam.extra.FROM_URI", fromUri);
        intent.putExtra("com.bridatix.weeknd.aslam.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.bridatix.weeknd.aslam.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copies every extra of the request; the URI and message added afterwards win over any
            // extras with the same names.
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.bridatix.weeknd.aslam.extra.FROM_URI", fromUri);
        intent.putExtra("com.bridatix.weeknd.aslam.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);

    }

    private void sendDownloaded(String fromUri, String toUri, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.bridatix.weeknd.aslam.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.bridatix.weeknd.aslam.extra.FROM_URI", fromUri);
        intent.putExtra("com.bridatix.weeknd.aslam.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Sent from onStartCommand when a cancel matches, and again from onHandleIntent if the worker
     * sees the flag after the transfer, so receivers may get it twice for one download.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.bridatix.weeknd.aslam.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.bridatix.weeknd.aslam.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any running download cancelled so a transfer still reporting progress stops
        // broadcasting when the service is torn down.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.bridatix.weeknd.aslam.FileDownloader.action.CANCEL")) {
                // Ensure the timestamp is valid
                final String cancelFromUri = intent.getStringExtra("com.bridatix.weeknd.aslam.extra.FROM_URI");
                final long cancelTime = intent.getLongExtra("com.bridatix.weeknd.aslam.extra.TIMESTAMP", 0);
                // A cancel older than the current download is ignored: with download timestamp
                // 1000, cancel time 900 fails while 1000 or 1200 matches; 0 on either side always
                // matches.
                final boolean sameFile = cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp;
                // A cancel with no FROM_URI stops whatever is running; an empty URI matches
                // nothing; otherwise the URI must equal the current one and the time check must
                // pass.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && sameFile)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel or not, is passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges FileTransfer callbacks to PROGRESS broadcasts and carries the cancel flag into the
     * transfer.
     */
    final class ProgressReporter implements FileTransfer.ProgressCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never under 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives
            // 2 MiB, and an unknown total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no more progress is broadcast and true is returned to the caller.
            if (!cancelled) {
                final Intent intent = new Intent();
                intent.setAction("com.bridatix.weeknd.aslam.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.bridatix.weeknd.aslam.extra.FROM_URI", fromUri);
                intent.putExtra("com.bridatix.weeknd.aslam.extra.PROGRESS_BYTES", bytes);
                // Whatever setTotalBytes last stored, or 0 if it was never called.
                intent.putExtra("com.bridatix.weeknd.aslam.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled; // Check if we've cancelled
        }

    }
}
