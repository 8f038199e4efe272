/*
 * An IntentService that records one finished download, identified by the key and path extras, in a
 * cache file as pinned and DOWNLOADED, then saves that file. It uses the map registered for the
 * file when there is one; otherwise it loads the file into a fresh map, and a file that does not
 * exist yet counts as empty. The result is broadcast locally as SAVED, CANCELLED or ERROR,
 * carrying all the extras of the incoming intent.
 */
package dev.bravevex.sixninemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download in a cache file other than the open one. */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "dev.bravevex.sixninemusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "dev.bravevex.sixninemusic.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "dev.bravevex.sixninemusic.extra.KEY";
    private static final String EXTRA_PATH = "dev.bravevex.sixninemusic.extra.PATH";

    /**
     * Shared by every intent this instance handles; onDestroy cancels it, and load checks it
     * between records.
     */
    private final CacheLoadTask cacheTask = new CancellableCacheTask();

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService, so each start goes to the foreground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        cacheTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // ERROR is the default and is kept for an unknown action or when an IOException is thrown
        // during the load or the save.
        String action = "dev.bravevex.sixninemusic.AudioCacheUpdater.broadcast.ERROR";

        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            AudioCacheMap map = AudioCacheService.getMap(file);
            try
            {
                if (map == null)
                {
                    map = new AudioCacheMap(null);
                    try
                    {
                        // An IOException other than a missing file skips the update and ends in
                        // the catch below, leaving ERROR as the result.
                        map.load(this, file, cacheTask);
                    }
                    catch (FileNotFoundException e)
                    {
                        // A cache file not written yet starts out empty.
                    }
                }

                // A cancelled load is not saved, so the file keeps the entries it was not read to.
                if (cacheTask.isCancelled())
                {
                    action = "dev.bravevex.sixninemusic.AudioCacheUpdater.broadcast.CANCELLED";
                }
                else
                {
                    // The status is set last, so a statusListener on a registered map is told of
                    // DOWNLOADED only after the path and the pin are in place.
                    map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                    map.setPinned(key, true);
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    map.save(this, file);
                    action = "dev.bravevex.sixninemusic.AudioCacheUpdater.broadcast.SAVED";
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Intent bcastIntent = new Intent(action);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the incoming extras hands the file name, key and path back to the receivers.
        bcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcastIntent);
    }
}
