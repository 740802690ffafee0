/*
 * Downloads one URI at a time to a file on the IntentService worker thread, reporting each stage
 * as a local broadcast that carries the request's extras. onHandleIntent reads the request,
 * records its URI and timestamp, and calls downloadFile, which resolves the target file, holds a
 * Wi-Fi lock and runs FileFetcher.fetch with a ProgressReporter. Cancel intents are acted on in
 * onStartCommand on the main thread, while a download may be running: matching ones set volatile
 * flags that onProgress hands back to the fetcher and that onHandleIntent checks afterwards.
 * onCreate must set broadcastManager before any broadcast is sent.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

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
     * Set in onCreate and used by every broadcast helper.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * These three are volatile because onStartCommand writes or reads them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download so that onStartCommand and onDestroy can flag the running one.
     */
    ProgressReporter progressReporter;

    /**
     * Listener for FileFetcher; onProgress reports cancellation back to it through its return
     * value.
     */
    private final class ProgressReporter implements FileFetcher.FetchListener {
        private long totalBytes;
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never under 2 MiB: 100,000,000 total bytes gives
            // 5,000,000, while 10,000,000 gives 500,000, so 2,097,152 is used, as it is when
            // totalBytes is still 0.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long readBytes) {
            if (!this.cancelled) {
                // Progress stops being broadcast once cancelled.
                FileDownloader.this.broadcastProgress(fromUri, readBytes, totalBytes, intent);
            }

            return this.cancelled;
        }
    }


    public FileDownloader() {
        // Names the worker thread.
        super("FileDownloader");
    }

    //region broadcasts
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        // Each helper copies the request's extras first, so receivers can match a broadcast to
        // their request, then sets its own keys, which overwrite any copied values of the same
        // name.
        final Intent bIntent = new Intent();
        bIntent.setAction("com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.broadcast.DOWNLOADING");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            bIntent.putExtras(intent.getExtras());
        }

        bIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.FROM_URI", fromUri);
        bIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        final Intent bIntent = new Intent();
        bIntent.setAction("com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.broadcast.DOWNLOADED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            bIntent.putExtras(intent.getExtras());
        }

        bIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.FROM_URI", fromUri);
        bIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastProgress(String fromUri, long readBytes, long totalBytes, Intent intent) {
        final Intent bIntent = new Intent();
        bIntent.setAction("com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.broadcast.PROGRESS");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            bIntent.putExtras(intent.getExtras());
        }

        bIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.FROM_URI", fromUri);
        bIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.PROGRESS_BYTES", readBytes);
        bIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Sent twice for a cancelled download: from onStartCommand with the cancel intent, and from
     * onHandleIntent with the original request.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        final Intent bIntent = new Intent();
        bIntent.setAction("com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.broadcast.CANCELLED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            bIntent.putExtras(intent);
        }

        bIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        final Intent bIntent = new Intent();
        bIntent.setAction("com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            bIntent.putExtras(intent);
        }

        bIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.FROM_URI", fromUri);
        bIntent.putExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(bIntent);
    }
    //endregion

    //region files
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        // onHandleIntent already rejects these, so this guard only matters for other callers.
        if ((fromUri == null) || (toPath == null)) {
            return null;
        }

        // if toPath is a folder, sort out the filename for the download; otherwise use as-is.
        File file = new File(toPath);
        if (file.isDirectory()) {
            // Takes the name from the URI, e.g. a URI ending in song.mp3 gives song.mp3.
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Only IOException is caught below, so this propagates out of onHandleIntent
                // without an error broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // keep an existing file unless overwriting was requested
        if (!overwrite && file.exists()) {
            // Returned without a DOWNLOADING broadcast; onHandleIntent still reports it as
            // DOWNLOADED.
            return file;
        }

        // download the file
        File result = null;
        // Keeps Wi-Fi active for the length of the transfer.
        final WifiManager.WifiLock wifiLock =
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // With reference counting off, a single release frees the lock however often it
                // was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignore) {
                    ignore.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, file.getAbsolutePath(), intent);
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));

            // run the download
            FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);
            // Reached only if fetch returns normally; after an IOException result stays null and
            // ERROR has been sent.
            result = file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // The finally block frees the lock on success and failure alike; isHeld skips the
            // release when acquire failed.
            if ((wifiLock != null) && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return result;
    }
    //endregion

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onStartCommand, so this is set before any cancel or
        // download is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download so its next onProgress call reports cancellation.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request has already been acted on in onStartCommand.
        if ("com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel applies to the download it was meant for, not to the ones queued after it.
        cancelled = false;
        // Stored in fields so onStartCommand can decide whether a cancel targets this download.
        fromUri = intent.getStringExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.FROM_URI");
        // 0 when absent, which onStartCommand treats as matching any cancel.
        timestamp = intent.getLongExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.TO_PATH");
        String accept = intent.getStringExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableCt = intent.getStringArrayListExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.UNACCEPTABLE_MIME_TYPES");
        // Downloads overwrite existing files unless the request sets this to false.
        boolean overwrite = intent.getBooleanExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.OVERWRITE", true);

        if ((fromUri == null) || (toPath == null)) {
            // fromUri may be null in this broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, accept, unacceptableCt, overwrite, intent);

        // Checked before the result, so a cancelled download reports CANCELLED even if
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file here means the fetch failed and ERROR was already broadcast.
        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.action.CANCEL")) {
                // Runs on the main thread, so it can flag a download already running in
                // onHandleIntent.
                String fromUri = intent.getStringExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.QuaveTec.SongsMusicMp3.Insurance.extra.TIMESTAMP", 0);
                // a cancel request older than the running download is ignored
                boolean isCurrent = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                // A null URI cancels whatever is running and an empty one never matches; otherwise
                // it must equal the running URI and be current, e.g. with a running timestamp of
                // 1000, a cancel stamped 999 is ignored but 1000 or 0 applies.
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && isCurrent)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // Reports the running download's URI rather than the one in the cancel
                    // request.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }

        // Every intent, cancel requests included, is still handed on to the IntentService queue, which
        // stops the service once the queue is empty; onHandleIntent skips the cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }
}
