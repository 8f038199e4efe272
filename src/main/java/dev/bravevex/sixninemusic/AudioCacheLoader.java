/*
 * Loads an audio cache map from a named file on a background worker thread and registers it with
 * AudioCacheService, reporting the outcome as one of four local broadcasts: loaded, cancelled,
 * file not found or error, each carrying the request's extras. Cancel is the only action handled
 * specially: onStartCommand, on the main thread, cancels the task held in cacheTask and stops the
 * service, and map.load sees this through the task it was given. Any other intent is treated as a
 * load request.
 */
package dev.bravevex.sixninemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous background task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheLoader extends IntentService {

    private static final String ACTION_AUDIO_CACHE_LOADER_CANCEL = "dev.bravevex.sixninemusic.AudioCacheLoader.action.CANCEL";
    private static final String BCAST_AUDIO_CACHE_CANCELLED = "dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BCAST_AUDIO_CACHE_LOADED = "dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.LOADED";
    private static final String BCAST_AUDIO_CACHE_FILE_NOT_FOUND = "dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BCAST_AUDIO_CACHE_ERROR = "dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.ERROR";
    /**
     * This key's string differs from the filename extra used by the playlist service, so the two
     * cannot be used interchangeably.
     */
    private static final String EXTRA_FILENAME = "dev.bravevex.sixninemusic.extra.FILENAME";

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile CacheLoadTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a load still running and clears the field; the worker keeps its own reference,
        // so it still sees the cancellation.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            final String action = intent.getAction();

            // The cancel takes effect at once without waiting for the load to finish, and stopSelf
            // leads to onDestroy.
            if (action != null && action.equals(ACTION_AUDIO_CACHE_LOADER_CANCEL)) {

                if (cacheTask != null) {
                    cacheTask.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already handled in onStartCommand and has nothing to load.
        if (ACTION_AUDIO_CACHE_LOADER_CANCEL.equals(intent.getAction())) {
            return;
        }

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // A null or empty filename skips loading and falls through to the error broadcast at the
        // end.
        if (filename != null && filename.length() > 0) {

            // The task is stored in a field so onStartCommand and onDestroy can cancel it while
            // map.load is still running; the worker keeps its own reference, as onDestroy clears it.
            final CacheLoadTask task = cacheTask = new CancellableCacheTask();

            try {
                // Load the cache data from the file into memory
                AudioCacheMap map = new AudioCacheMap(null);
                map.load(this, filename, task);

                // Cancellation is checked after load returns, so a cancel during loading discards
                // the map even if it loaded fully.
                if (task.isCancelled()) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BCAST_AUDIO_CACHE_CANCELLED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copying the request's extras lets receivers match the reply to the
                        // request that caused it.
                        bcastIntent.putExtras(intent.getExtras());
                    }
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);

                } else {
                    // Register the loaded map with the Audio Cache Service
                    AudioCacheService.registerMap(filename, map);

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BCAST_AUDIO_CACHE_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        bcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(bcastIntent);
                }

                // Returning here skips the generic error broadcast below.
                return;

            } catch (FileNotFoundException fe) {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BCAST_AUDIO_CACHE_FILE_NOT_FOUND);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    bcastIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(bcastIntent);
                return;

            } catch (IOException ie) {
                // Any other IOException falls through to the error broadcast.
                ie.printStackTrace();
            }
        }

        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BCAST_AUDIO_CACHE_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }
}
