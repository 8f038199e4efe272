/*
 * An IntentService that saves the cache map registered under a filename to the file of that name,
 * then reports the result with a local broadcast. Each start first puts the service in the
 * foreground with a notification, and onHandleIntent then runs on the service's worker thread.
 */
package dev.bravevex.sixninemusic;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the cache map registered for a file into that file of the app's files. */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "dev.bravevex.sixninemusic.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so each start goes to the foreground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Entering the foreground before handing the intent to IntentService meets the rule that a
        // service started with startForegroundService must call startForeground soon after it
        // starts.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    // The notification of the cache services that are started with startForegroundService
    static void startForeground(Service service, int id)
    {
        // AudioCacheUpdater uses this same helper, passing its own notification id.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_cache_saving))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String file = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(file);
        // CANCELLED is what gets sent when no map is registered for the name; a successful save
        // changes it to SAVED and an IOException changes it to ERROR.
        String action = "dev.bravevex.sixninemusic.AudioCacheSaver.broadcast.CANCELLED";

        if (map != null)
        {
            try
            {
                map.save(this, file);
                action = "dev.bravevex.sixninemusic.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                action = "dev.bravevex.sixninemusic.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent bcastIntent = new Intent(action);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed back so that listeners can tell which cache file the result is
        // about.
        bcastIntent.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcastIntent);
    }
}
