/*
 * Downloads one URI at a time to a file on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras. download then resolves the
 * target file, holds a Wi-Fi lock and hands the copy to DownloadManager.download with a
 * ProgressReporter, after which the outcome is broadcast as downloaded, cancelled or error.
 * onStartCommand runs on the main thread and handles cancel actions at once by setting volatile
 * cancelled flags, which the reporter returns from onProgress. Each broadcast copies the request's
 * extras, so receivers can match replies to their requests.
 */
package dev.bravevex.sixninemusic;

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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@SuppressWarnings({"SimplifiableIfStatement"})
public class FileDownloader extends IntentService {

    // Set in onCreate, before any command reaches onStartCommand or the worker; every send method
    // uses it.
    LocalBroadcastManager broadcastManager;

    // currentUri, requestTimestamp and cancelled are written on the worker and read or written on
    // the main thread in onStartCommand and onDestroy, hence volatile.
    private volatile String currentUri;
    // 0 means no timestamp; a cancel stamped earlier than a nonzero value here is ignored.
    private volatile long requestTimestamp;
    // Set by a matching cancel or by onDestroy; onHandleIntent checks it after download returns,
    // so a cancelled request is reported as cancelled even if a file came back.
    private volatile boolean cancelled;

    // Replaced at each download; both cancel paths flag the current instance so its next
    // onProgress returns true.
    ProgressReporter progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation before teardown so a copy still running on the worker sees it at its
        // next progress call.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("dev.bravevex.sixninemusic.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A missing timestamp on either side (0) always passes; otherwise the cancel must
                // be no older than the request. For example, a cancel stamped 1000 against a
                // request stamped 1200 is rejected, and one stamped 1200 or later is accepted.
                boolean timestampOK = timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp;

                // A cancel request without a URI cancels the current download; otherwise it must match it.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.currentUri) && timestampOK)) {
                    // Reached for a null cancel URI, or for a non-empty one equal to currentUri
                    // with an acceptable timestamp; an empty URI never matches.
                    this.cancelled = true;
                    if (progressCallback != null) {
                        progressCallback.cancelled = true;
                    }
                    // Carries currentUri, which is null if no download has started in this
                    // instance.
                    sendCancelled(this.currentUri, intent);
                    // stopSelf without a start id stops the service whatever requests remain, and
                    // onDestroy then sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed to the superclass, so the worker's stopSelf count stays
        // right; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Cancel actions were already handled in onStartCommand; only the start-id bookkeeping
        // brings them here.
        if ("dev.bravevex.sixninemusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        File downloadedFile = null;

        // A missing URI or target path skips the download and only broadcasts an error.
        if (currentUri == null || toPath == null) {
            sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
        else {
            downloadedFile = download(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            if (cancelled) {
                sendCancelled(currentUri, intent);
            }
            else if (downloadedFile != null) {
                sendDownloaded(currentUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    private File download(
            final String currentUri,
            final String toPath,
            final String acceptHeader,
            final Collection<String> unacceptableMimeTypes,
            final boolean overwrite,
            final Intent intent)
    {
        File downloadedFile = null;
        if (currentUri != null && toPath != null) {
            File localFile = new File(toPath);
            // When toPath is a directory, the file name is guessed from the URI and placed inside
            // it; for example, a URI ending in /song.mp3 with a folder as toPath gives
            // folder/song.mp3.
            if (localFile.isDirectory()) {
                String filename = URLUtil.guessFileName(currentUri, null, null);
                if (filename == null) {
                    // Thrown on the worker thread and not caught in this class, so no error
                    // broadcast goes out for this case.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                localFile = new File(localFile, filename);
            }
            // Without overwrite, an existing file is returned as it is, and onHandleIntent reports
            // it as downloaded with no network access.
            if (overwrite || !localFile.exists()) {
                final Context context = getApplicationContext();
                final WifiManager manager = (WifiManager) context.getSystemService(WIFI_SERVICE);
                final WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (lock != null) {
                        // Not reference counted, so the single release in finally frees it however
                        // the try block ends.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        }
                        catch (UnsupportedOperationException e) {
                            // A failed acquire is only logged; the download goes ahead without the
                            // lock.
                            e.printStackTrace();
                        }
                    }

                    broadcastDownloading(currentUri, localFile.getAbsolutePath(), intent);
                    // The reporter gets its own copy of the request intent, whose extras go into
                    // every progress broadcast.
                    progressCallback = new ProgressReporter(currentUri, new Intent(intent));
                    DownloadManager.download(currentUri, localFile, acceptHeader, unacceptableMimeTypes, progressCallback);

                    // Reached when DownloadManager.download returned without an IOException;
                    // onHandleIntent checks the cancel flag before treating the file as done.
                    downloadedFile = localFile;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    sendError(currentUri, e.getMessage(), intent);
                }
                finally {
                    // isHeld covers the cases where acquire threw or was never reached.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            }
            else {
                downloadedFile = localFile;
            }
        }
        return downloadedFile;
    }

    private void sendError(final String fromUri, final String errorMessage, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Request extras go in first, so the URI and message put afterwards replace any
            // same-named extras from the request.
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloaded(final String fromUri, final String toPath, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelled(final String fromUri, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Bridges DownloadManager to broadcasts: it keeps the total size for progress broadcasts and
    // the update step, broadcasts each progress call and returns the cancel flag to the caller.
    private final class ProgressReporter implements DownloadManager.DownloadListener {

        private String uri;
        private long totalBytes;
        private Intent intent;

        /**
         * Kept apart from the service flag so onStartCommand and onDestroy can reach the listener
         * of the running download directly.
         */
        volatile boolean cancelled;

        ProgressReporter(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        // Bytes between progress updates: 5% of the total, at least 2 MiB.
        @Override
        public final int getUpdateStep() {
            // For a 104,857,600-byte file, 5% is 5,242,880, which is above the 2,097,152-byte
            // floor; for 10,485,760 bytes, 5% is 524,288, so the floor applies. Before
            // setTotalBytes runs, totalBytes is 0 and the step is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /*
        Broadcasts the progress unless cancelled and reports whether the download was cancelled.
        progressBytes = the total amount copied to this point.
        */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(uri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    // Extra keys shared by request intents and broadcasts; because broadcasts copy request extras,
    // the same keys carry both the request's inputs and its results.
    public static final String EXTRA_FROM_URI = "dev.bravevex.sixninemusic.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "dev.bravevex.sixninemusic.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "dev.bravevex.sixninemusic.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "dev.bravevex.sixninemusic.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "dev.bravevex.sixninemusic.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "dev.bravevex.sixninemusic.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "dev.bravevex.sixninemusic.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "dev.bravevex.sixninemusic.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "dev.bravevex.sixninemusic.extra.TIMESTAMP";

    // Actions that receivers filter on; every broadcast also adds CATEGORY_DEFAULT.
    public static final String BROADCAST_PROGRESS = "dev.bravevex.sixninemusic.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "dev.bravevex.sixninemusic.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "dev.bravevex.sixninemusic.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "dev.bravevex.sixninemusic.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "dev.bravevex.sixninemusic.FileDownloader.broadcast.CANCELLED";

}
