/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage as
 * a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads
 * the request extras and calls download, which resolves the target file, holds a Wi-Fi lock and
 * hands the transfer to DownloadEngine with a ProgressCallback. Cancel intents are handled in
 * onStartCommand on the main thread, so they can act while a transfer is running. The two threads
 * share the volatile fields fromUri, timestamp, cancelled and progressCallback. onCreate must set
 * broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev847049.app961748;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Written from the main thread by onStartCommand and onDestroy, and read by the worker once
     * download returns.
     */
    private volatile boolean cancelled;
    /**
     * Describe the download in progress and are set by onHandleIntent, so that onStartCommand can
     * tell whether a cancel request targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Holds the callback of the running transfer, so a cancel can set its flag while
     * DownloadEngine is still reading.
     */
    volatile ProgressCallback progressCallback;

    /**
     * Copies every extra of the request, then overwrites FROM_URI, so receivers get the caller's
     * own extras back.
     */
    private void broadcastCancelled(String fromUri, Intent source) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev847049.app961748.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) broadcastIntent.putExtras(source);

        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The message can be null when an IOException has no message.
     */
    private void broadcastError(String fromUri, String message, Intent source) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev847049.app961748.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) broadcastIntent.putExtras(source);

        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null for null
     * arguments or after an IOException, which is broadcast as ERROR. The IllegalArgumentException
     * thrown below is not caught here.
     */
    private File download(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent source) {
        if (fromUri == null || toUri == null) return null;

        File toFile = new File(toUri);

        if (toFile.isDirectory()) {
            // The file name comes from the source URL when only a directory is given
            String fileName = URLUtil.guessFileName(fromUri, null, null);

            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, fileName);
        }

        // An existing file is returned without a transfer or a DOWNLOADING broadcast, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwriteExisting && toFile.exists()) {
            return toFile;
        }

        // The lock keeps Wi-Fi active during the transfer. It is not reference counted, so the
        // single release below frees it.
        WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Exampleapp-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPath = toFile.getAbsolutePath();

            // Sent before the transfer and carrying the resolved absolute path, so receivers learn
            // the final file name even when only a directory was given.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev847049.app961748.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (source != null) broadcastIntent.putExtras(source.getExtras());

            broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // A new callback is made for each download and stored before the engine runs, so a
            // cancel arriving mid-transfer can reach it.
            progressCallback = new ProgressCallback(fromUri, new Intent(source));
            DownloadEngine.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressCallback);

            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), source);
        } finally {
            // The lock is released on success, on IOException and on unchecked exceptions. isHeld
            // covers the case where acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes onProgress return true from now on, and makes onHandleIntent report CANCELLED if
        // its download is still running.
        cancelled = true;
        if (progressCallback != null)
            progressCallback.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a cancel intent; the copy queued by super has nothing to do.
        if ("com.mivorio.dev847049.app961748.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // These fields are set before download starts, so a cancel that arrives during the
        // transfer compares against this request. A missing TIMESTAMP reads as 0, and OVERWRITE
        // defaults to true.
        fromUri = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev847049.app961748.extra.TIMESTAMP", 0);
        String toUri = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev847049.app961748.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev847049.app961748.extra.OVERWRITE", true);

        if (fromUri == null || toUri == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = download(fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
            // Cancellation is checked first, so a download cut short reports CANCELLED even if a
            // file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev847049.app961748.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcastIntent.putExtras(intent.getExtras());

                broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.TO_PATH", file.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect during a
     * running download instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev847049.app961748.FileDownloader.action.CANCEL")) {
                    String cancelUri = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.mivorio.dev847049.app961748.extra.TIMESTAMP", 0);
                    // A cancel request older than the current download is ignored
                    boolean match = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                    // A null URI cancels whatever is running. An empty URI never matches. Any
                    // other URI must equal the current fromUri and pass the timestamp check.
                    if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && match)) {

                        cancelled = true;
                        if (progressCallback != null)
                            progressCallback.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        // Called without a start id, so it stops the service as a whole rather
                        // than a single request, and onDestroy then sets the flags again.
                        stopSelf();

                    }
                }
            }
        }
        // The cancel intent is still queued here, and onHandleIntent then skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries the source URI and a copy of the request intent, so every progress broadcast repeats
     * the caller's extras. Its cancelled flag is written from the main thread.
     */
    private final class ProgressCallback implements DownloadEngine.DownloadCallback {

        private Intent source;
        private String fromUri;
        /**
         * Stays 0 until DownloadEngine calls setTotal.
         */
        private long total;
        volatile boolean cancelled;

        ProgressCallback(String fromUri, Intent source) {
            this.fromUri = fromUri;
            this.source = source;
        }

        @Override
        public final void setTotal(long total) {
            this.total = total;
        }

        // Progress is reported every 5% of the total, but at least every 2 MiB
        @Override
        public final int getThreshold() {
            // Example: a total of 104857600 gives 5242880 bytes per report, while 10485760 or 0
            // falls back to 2097152.
            return Math.max((int) (total * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // The return value is the cancel flag, so no progress is broadcast after cancellation
            // and DownloadEngine gets true.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, total, source);
            }
            return cancelled;
        }

    }

    /**
     * Adds the byte counts to the caller's extras. TOTAL_BYTES is 0 if setTotal was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent source) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev847049.app961748.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) broadcastIntent.putExtras(source.getExtras());

        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
