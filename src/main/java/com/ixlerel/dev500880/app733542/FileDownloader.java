/*
 * Downloads files one request at a time and reports each stage as a local broadcast.
 * onStartCommand runs on the main thread for every request: it handles a CANCEL at once, then
 * passes every intent to the IntentService queue. The worker thread takes each queued intent in
 * onHandleIntent, stores the current URI and timestamp in volatile fields and calls downloadFile.
 * downloadFile sends DOWNLOADING and hands a fresh ProgressListener to FileDownloadEngine. The
 * shared cancelled flag, copied into the listener, is how the main thread stops the worker's
 * transfer, and the result goes out as DOWNLOADED, CANCELLED or ERROR.
 */
package com.ixlerel.dev500880.app733542;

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
     * Replaced at the start of each download. onStartCommand and onDestroy reach the running
     * transfer through it, so between downloads it may still hold the last finished listener.
     */
    ProgressListener progressListener;
    /**
     * Set in onCreate, which runs before onStartCommand, so every broadcast below can rely on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by a cancel or onDestroy and read on the worker, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Identify the download now being handled so onStartCommand can match cancel requests against
     * it; a missing TIMESTAMP extra is stored as 0.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the written file; or the existing file when overwriting is off and it exists; or
     * null when an argument is null or the engine throws IOException, after an ERROR broadcast.
     */
    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptMimeTypes,
                              Collection<String> unacceptableMimeTypes,
                              boolean allowOverwrite,
                              Intent intent) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // just in case we try to download to a folder instead of a specific file name
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    toFile = new File(toFile, fileName);
                } else {
                    // Not caught here or in onHandleIntent, so no ERROR broadcast is sent for this
                    // case.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off and the file already present, no lock, DOWNLOADING broadcast or
            // transfer happens, yet onHandleIntent still reports DOWNLOADED.
            if (allowOverwrite || !toFile.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in finally frees the lock
                        // however the acquire went.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged; the download goes on without the
                            // lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toFileAbsolutePath = toFile.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The request's extras are echoed back so receivers can match broadcasts to
                    // their own request; the two extras put after them override any values of the
                    // same key.
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }

                    broadcastIntent.putExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI", fromUri);
                    // Carries the resolved path, which includes the guessed name when toPath was a
                    // directory.
                    broadcastIntent.putExtra("com.ixlerel.dev500880.app733542.extra.TO_PATH", toFileAbsolutePath);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Stored in the field before the transfer starts so a cancel arriving
                    // mid-download flags this listener.
                    progressListener = new ProgressListener(fromUri, new Intent(intent));

                    FileDownloadEngine.download(fromUri,
                            toFile,
                            acceptMimeTypes,
                            unacceptableMimeTypes,
                            progressListener
                    );

                    // Also returned after a cancelled transfer; onHandleIntent checks the
                    // cancelled flag first, so such a file is reported as CANCELLED.
                    return toFile;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    broadcastError(fromUri, ioe.getMessage(), intent);
                } finally {
                    // The isHeld check skips release when acquire threw and the lock was never
                    // taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return toFile;
            }
        }

        return null;
    }

    /**
     * Called from onStartCommand when a cancel matches and again from onHandleIntent once the
     * stopped transfer returns, each time with its own intent's extras.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // A cancel-all request may carry no extras at all.
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used both for an IOException during download and for a request without FROM_URI or TO_PATH,
     * where fromUri may be null.
     */
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // A request without any extras is answered without any.
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app733542.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes a running transfer stop at its next progress callback before the service goes
        // away.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand; its queued copy is no download.
        if ("com.ixlerel.dev500880.app733542.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel ends only the download it reached; the ones queued behind it still run.
        cancelled = false;
        fromUri = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev500880.app733542.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.TO_PATH");
        String acceptMimeTypes = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev500880.app733542.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting stays allowed unless the request sets this extra to false.
        boolean allowOverwrite = intent.getBooleanExtra("com.ixlerel.dev500880.app733542.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptMimeTypes, unacceptableMimeTypes, allowOverwrite, intent);
            // Tested before toFile so a download ended by a cancel is never reported as
            // DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                String toFilePath = toFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }

                broadcastIntent.putExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.ixlerel.dev500880.app733542.extra.TO_PATH", toFilePath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing; nothing is downloaded for this request.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread while the worker may be busy with another intent, so the
            // cancel takes effect now instead of waiting its turn in the queue.
            if (action != null && action.equals("com.ixlerel.dev500880.app733542.FileDownloader.action.CANCEL")) {
                String originalFromUri = intent.getStringExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI");
                long originalTimestamp = intent.getLongExtra("com.ixlerel.dev500880.app733542.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                boolean newerRequest = originalTimestamp == 0
                        || timestamp == 0
                        || originalTimestamp >= timestamp;

                // A null URI cancels whatever is running, an empty URI never matches, and any
                // other URI must equal the current download's. A cancel naming a download still
                // waiting in the queue matches nothing here.
                if (originalFromUri == null || (originalFromUri.length() > 0 && originalFromUri.equals(fromUri) && newerRequest)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                }
            }
        }
        // The superclass queues every intent, CANCEL included, which is why onHandleIntent has to
        // skip CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A new listener is made for each download. Its cancelled flag is set from the main thread,
     * hence volatile.
     */
    final class ProgressListener implements FileDownloadEngine.DownloadCallback {

        /**
         * Once true it stays true for this listener, because onProgress only ORs into it.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Zero until setTotalBytes is called, so early progress broadcasts report a total of 0.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, never below 2097152: a total of 104857600 gives 5242880,
            // while 10485760 or an unset total of 0 gives 2097152. The int cast saturates for very
            // large totals.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // A cancel that reached the service before this listener was made counts too.
            cancelled |= FileDownloader.this.cancelled;
            // After a cancel no PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ixlerel.dev500880.app733542.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }

                broadcastIntent.putExtra("com.ixlerel.dev500880.app733542.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.ixlerel.dev500880.app733542.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.ixlerel.dev500880.app733542.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Returns the cancel state to the engine so it can end the transfer.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used by later progress broadcasts and buffer-size requests.
            this.totalBytes = totalBytes;
        }
    }
}
