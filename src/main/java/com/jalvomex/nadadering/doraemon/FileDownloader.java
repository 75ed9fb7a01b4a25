/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the URL, target path, Accept header,
 * rejected MIME types and overwrite flag from the request. downloadFile then resolves the target,
 * holds a WiFi lock and hands the transfer to Downloader, with a ProgressReporter that broadcasts
 * progress. Cancel requests are matched in onStartCommand, on the main thread, against the current
 * URL and timestamp; they set volatile flags that the worker reads when progress is reported and
 * when the download returns. Each broadcast carries the requester's extras, so receivers can tell
 * requests apart.
 */
package com.jalvomex.nadadering.doraemon;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.jalvomex.nadadering.doraemon.FileDownloader.action.CANCEL";
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_BROADCAST_ERROR = "com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PROGRESS = "com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_BROADCAST_CANCELLED = "com.jalvomex.nadadering.doraemon.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_FROM_URI = "com.jalvomex.nadadering.doraemon.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.jalvomex.nadadering.doraemon.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.jalvomex.nadadering.doraemon.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.jalvomex.nadadering.doraemon.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.jalvomex.nadadering.doraemon.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.jalvomex.nadadering.doraemon.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.jalvomex.nadadering.doraemon.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.jalvomex.nadadering.doraemon.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.jalvomex.nadadering.doraemon.extra.TOTAL_BYTES";

    /**
     * Set from the main thread by a matched cancel or by onDestroy, and read on the worker thread
     * after downloadFile returns, hence volatile. Nothing here resets it, so any later request
     * handled by this same instance is also reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * URL and timestamp of the request now being handled; the worker writes them and
     * onStartCommand compares them to decide whether a cancel applies. A timestamp of 0 means the
     * request carried none.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its cancel flag, which is the
     * value its progress callback returns.
     */
    volatile ProgressReporter progressListener;
    /**
     * Obtained in onCreate, so it is null before then; every broadcast here goes through it and
     * stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download a file to a given path.
     *
     * @param from The URL from which to download the file.
     * @param to The path where the downloaded file should be saved.
     * @param accept The value for the Accept header.
     * @param unacceptable A collection of unacceptable MIME types.
     * @param overwrite Whether to overwrite any existing file with the new download.  If false, and
     * there is already a file at "to" (prior to this method being called), this method simply
     * returns that file.
     * @param orig The intent that requested the download.
     * @return The downloaded file, or null if none was downloaded.
     */
    private File downloadFile(String from, String to, String accept,
                              Collection<String> unacceptable, boolean overwrite, Intent orig) {
        if (from == null || to == null) {
            return null;
        }

        // Prepare file which will be downloaded.
        File toFile = new File(to);
        // A directory target takes its file name from the URL: for a URL ending in
        // /files/report.pdf, the file becomes <dir>/report.pdf.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(from, null, null);

            // If there's still no file name, we have to give up.
            if (filename == null) {
                throw new IllegalArgumentException(
                    getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // Keep an existing file unless it may be overwritten
        if (!overwrite && toFile.exists()) {
            // With overwrite false, an existing file is returned as is, with no download and no
            // downloading broadcast, and onHandleIntent reports it as downloaded.
            return toFile;
        }

        // Acquire a WiFi lock, if possible
        WifiManager.WifiLock wifiLock =
            ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times acquire ran.
                wifiLock.setReferenceCounted(false);
                // If the lock cannot be taken, the download still goes ahead without it.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Announces the start with the final absolute path, which differs from the requested
            // path when a directory was given.
            Intent i = new Intent();
            i.setAction(ACTION_BROADCAST_DOWNLOADING);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (orig != null) {
                i.putExtras(orig.getExtras());
            }
            i.putExtra(EXTRA_FROM_URI, from);
            i.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(i);

            // A fresh reporter for each download, stored in the field before the transfer starts
            // so that a cancel arriving during the transfer can flag it.
            progressListener = new ProgressReporter(from, new Intent(orig));

            // Do the download with progress updates
            Downloader.download(from, toFile, accept, unacceptable, progressListener);
        } catch (IOException e) {
            // Only an IOException becomes an error broadcast and a null result; other exceptions
            // propagate out of this method.
            e.printStackTrace();
            sendError(from, e.getMessage(), orig);
            return null;
        } finally {
            // Runs on every exit path, errors included, but releases the lock only if it was
            // actually acquired.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        // File was downloaded successfully
        return toFile;
    }

    /**
     * Turns Downloader callbacks into progress broadcasts. Its own cancel flag is set from outside
     * and returned from onProgress, so the caller learns of a cancel at the next progress step.
     */
    private final class ProgressReporter implements Downloader.DownloadListener {
        private String url;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String url, Intent originalIntent) {
            this.url = url;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the expected size, but at least 2 MiB. A 100 MiB total gives 5 MiB;
            // a 10 MiB total gives 0.5 MiB, so 2 MiB is used; a total that was never set stays 0
            // and also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop.
            if (!cancelled) {
                sendProgress(url, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * The send helpers all build the same shape of broadcast: the requester's extras first, then
     * the keys set here, so these values win over any same-named extras from the request.
     */
    private void sendCancelled(String from, Intent orig) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (orig != null) {
            intent.putExtras(orig.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, from);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String from, String message, Intent orig) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (orig != null) {
            intent.putExtras(orig.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(
            String from, long downloaded, long total, Intent orig) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (orig != null) {
            intent.putExtras(orig.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_PROGRESS_BYTES, downloaded);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every send helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service mid-download flags both the service and the live reporter, so the
        // next progress callback returns true and the result is reported as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was acted on, if it was for this download, in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable =
            intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the flag is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (downloadUrl == null || to == null) {
            sendError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(downloadUrl, to, accept, unacceptable, overwrite, intent);
        // The cancel flag is checked before the result, so a download that finished or failed
        // after a cancel is still reported as cancelled. A null result without a cancel already
        // had its error broadcast sent in downloadFile.
        if (cancelled) {
            sendCancelled(downloadUrl, intent);
        } else if (downloaded != null) {
            Intent i = new Intent();
            i.setAction(ACTION_BROADCAST_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra(EXTRA_FROM_URI, downloadUrl);
            i.putExtra(EXTRA_TO_PATH, downloaded.getAbsolutePath());
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String from = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    // A request is only stale if both timestamps are set and it is older
                    boolean notStale = cancelTimestamp == 0L || timestamp == 0L  || cancelTimestamp >= timestamp;

                    // && binds tighter than ||, so a cancel with no URL stops whatever is running,
                    // while one with a URL must be non-empty, match the current download and not
                    // be stale.
                    if (from == null || from.length() > 0 && from.equals(downloadUrl) && notStale) {
                        // Request for ourselves.  Cancel this download.
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The broadcast names the current download's URL rather than the
                        // request's, though the two are equal unless the request had none.
                        sendCancelled(downloadUrl, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancel requests included, still goes to super and is queued for
        // onHandleIntent, which passes over cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }
}
