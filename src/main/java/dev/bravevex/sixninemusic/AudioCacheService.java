/*
 * Keeps a map from remote audio URIs to locally cached files and coordinates the helper services
 * that download audio, save the map, load it and update a cache file that is not the current one.
 * Work is started by intents in onStartCommand or by bound clients through the public methods, and
 * it reaches those helpers as service intents. Their results come back as local broadcasts to the
 * inner receivers, which update cacheMap and rebroadcast under this service's own action names.
 * The fields savingFile and loadingFile stop duplicate saver and loader runs. The counters
 * activeDownloads and pendingFiles decide when the foreground notification ends and an unsaved map
 * is written out.
 */
package dev.bravevex.sixninemusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as both a started and a bound service; state lives in instance fields, except for the
 * cacheMaps registry, which is static and outlives any one instance.
 */
public class AudioCacheService extends Service implements CacheListener
{
    /**
     * Prefix for the preference keys that mark a cache file as gone; a file named a.cache is
     * stored under the key notfound_a.cache.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";
    private static final String PREFERENCES_NAME = "AudioCacheService";
    /**
     * Counts downloads that still hold the foreground notification: enqueueDownload raises it and
     * onDownloadFinished lowers it, and onDownloadFinished clamps it at zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight, used to skip duplicate enqueues and to decide whether a
     * finished download should lower activeDownloads; the set is created lazily and reset to null
     * once empty.
     */
    private Set<String> pendingFiles;
    /**
     * Name of the cache file that cacheMap belongs to; an empty string means no file is open, and
     * save and load requests without a file name fall back to it.
     */
    String currentFile = "";
    private String queuedFile = "";
    /**
     * Together with lastSavedTime this decides isDirty: a status change or a load stamps this
     * field, and a confirmed save stamps lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * Static registry from cache file name to map, shared across service instances so a map handed
     * to the saver or loaded earlier can be found again through getMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Names the file whose loader or saver run is in progress, so a second request for the same
     * file is ignored until a result broadcast clears it back to an empty string.
     */
    private String loadingFile;
    private String savingFile;

    private StatusListener externalListener;

    /**
     * Receives deletion results reported by the map itself and turns them into a DELETED broadcast
     * or an ERROR broadcast carrying a formatted message.
     */
    private AudioCacheMap.MapListener mapListener = (from_key, file, success) -> {
        if (success)
            broadcastDeleted(from_key, file);
        else
            broadcastErrorMessage(from_key, getString(R.string.unable_to_delete_file, file));
    };

    /**
     * Declared after mapListener on purpose: field initializers run in textual order, so
     * mapListener is already set when this map is built.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Runs on every status change in whichever map is current; stamping lastChangeTime makes
     * isDirty true, so the next saveIfChanged writes the map out.
     */
    private StatusListener statusChangeListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("dev.bravevex.sixninemusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevex.sixninemusic.extra.STATUS", status.name());
        intent.putExtra("dev.bravevex.sixninemusic.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);

        if (externalListener != null)
            externalListener.onStatusChanged(key, status);
    };

    /**
     * Assigned in onCreate; statusChangeListener and every broadcast helper use it, so none of
     * them may fire before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Sets up the notification channel, gives the map its status listener and registers the four
     * result receivers, each only if it is not registered yet.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and later drop notifications that have no channel, so the channel used by
        // buildNotification is created here; low importance and the other settings keep the
        // progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache"
                , getString(R.string.audio_manager_notification_channel)
                , NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // After onDestroy has cleared cacheMap to null, a fresh instance starts from an empty map
        // instead of the shared EMPTY one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);

        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("dev.bravevex.sixninemusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("dev.bravevex.sixninemusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("dev.bravevex.sixninemusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("dev.bravevex.sixninemusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("dev.bravevex.sixninemusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("dev.bravevex.sixninemusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("dev.bravevex.sixninemusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("dev.bravevex.sixninemusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the saver guard together with registration, so a save that was running
                // when an older instance died does not block new saves.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("dev.bravevex.sixninemusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("dev.bravevex.sixninemusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("dev.bravevex.sixninemusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing. START_NOT_STICKY means the
     * system does not restart this service by itself after killing it, so any work it held is not
     * resumed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("dev.bravevex.sixninemusic.AudioCache.action.START"))
        {

        }
        else if (action.equals("dev.bravevex.sixninemusic.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FILENAME");
            // With no file name given, the request falls back to currentFile; if both are empty,
            // startSaver ignores the call.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;

            boolean only_if_changed = intent.getBooleanExtra("dev.bravevex.sixninemusic.extra.ONLY_IF_CHANGED", false);

            // ONLY_IF_CHANGED turns the call into a conditional save: the map is written only when
            // a status change is newer than the last confirmed save.
            if (!only_if_changed || isDirty())
                save(file);
        }
        else if (action.equals("dev.bravevex.sixninemusic.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;

            startLoader(file);
        }
        else if (action.equals("dev.bravevex.sixninemusic.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("dev.bravevex.sixninemusic.AudioCache.action.DOWNLOAD"))
        {
            String from_uri = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("dev.bravevex.sixninemusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("dev.bravevex.sixninemusic.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("dev.bravevex.sixninemusic.extra.AUTOPLAY_INTENT");
            enqueueDownload(from_uri, overwrite, autoplay, autoplay_intent);
        }
        else if (action.equals("dev.bravevex.sixninemusic.AudioCache.action.DELETE"))
        {
            // The DELETE request carries the URI of the cached item in the FROM_URI extra, not a
            // cache file name.
            String file = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FROM_URI");
            deleteCachedFile(file);
        }

        return START_NOT_STICKY;
    }

    /**
     * Writes the current map only when it is dirty; this is called when the last download finishes
     * and when the service is destroyed.
     */
    private void saveIfChanged()
    {
        if (isDirty())
        {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    final void save(String file)
    {
        startSaver(file, cacheMap);
    }

    /**
     * Registers the map under the file name before starting the saver, so the map can be found by
     * name through getMap; a file name equal to savingFile is dropped because that save is already
     * running.
     */
    private void startSaver(String file, AudioCacheMap map)
    {
        if (file != null && file.length() > 0 && map != null)
        {
            if (!file.equals(savingFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(file, map);
                intent.putExtra("dev.bravevex.sixninemusic.extra.FILENAME", file);
                savingFile = file;

                // A foreground-service start is needed because on Android 8.0 and later a
                // background app may not start an ordinary service.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts the loader unless the same file is already loading; a file waiting in queuedFile is
     * cleared because its load has now begun.
     */
    final void startLoader(String file)
    {
        if (file != null && file.length() > 0)
        {
            if (!file.equals(loadingFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("dev.bravevex.sixninemusic.extra.FILENAME", file);
                loadingFile = file;
                startService(intent);

                if (file.equals(queuedFile))
                    queuedFile = "";
            }
        }
    }

    /**
     * A null map removes the entry, so registerMap(file, null) unregisters the file; an empty or
     * null file name is ignored.
     */
    public static void registerMap(String file, AudioCacheMap map)
    {
        if (file != null && file.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(file, map);
                else
                    cacheMaps.remove(file);
            }
        }
    }

    public static AudioCacheMap getMap(String file)
    {
        if (file != null && file.length() > 0 && cacheMaps != null)
            return cacheMaps.get(file);
        return null;
    }

    /**
     * Makes the file current: with no registered map, a new empty map is registered at once and
     * the loader fills it in later; with a registered map, this service's listeners are attached
     * to it and, when merge is set, entries of the old current map are merged into it before it
     * replaces cacheMap.
     */
    final void switchFile(String file, boolean merge)
    {
        AudioCacheMap map = getMap(file);

        if (map == null)
        {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusChangeListener;
            registerMap(file, cacheMap);
            startLoader(file);
        }
        else
        {
            map.mapListener = mapListener;
            map.statusListener = statusChangeListener;
            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);

            cacheMap = map;
        }

        currentFile = file;
    }

    // Leaves the file; its map stays registered, so a save still running and later updates find it.
    final void closeFile(String file)
    {
        if (file != null && file.equals(currentFile))
            currentFile = "";
    }

    /**
     * Because both values come from the wall clock, a change made in the same millisecond as the
     * save stamp does not count as dirty.
     */
    private boolean isDirty()
    {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * ArraySet stays compact for the few URIs usually in flight.
     */
    private void addPending(String from_uri)
    {
        if (pendingFiles == null)
            pendingFiles = new ArraySet<>();

        pendingFiles.add(from_uri);
    }

    final boolean isPending(String from_uri)
    {
        return pendingFiles != null && from_uri != null && pendingFiles.contains(from_uri);
    }

    /**
     * Plain download with no overwrite or autoplay; the result has the same meaning as in
     * enqueueDownload.
     */
    public final boolean download(String from_uri)
    {
        return enqueueDownload(from_uri, false, false, null);
    }

    /**
     * Built once and reused, so each progress update only changes the text and the progress bar;
     * setOnlyAlertOnce keeps those updates silent.
     */
    private NotificationCompat.Builder buildNotification()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk or handed to the
     * downloader. Returns false when there is no map, the URI is null or empty, or caching is
     * disabled. Each path that does not start a download calls onDownloadFinished, which balances
     * the increment made below.
     */
    public final boolean enqueueDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent)
    {
        // An early return here leaves activeDownloads unchanged, so one URI never holds the
        // notification twice.
        if (isPending(from_uri))
            return true;

        Notification notification = buildNotification().setContentText("").build();
        activeDownloads++;

        // The service goes foreground before any work starts; the same notification id is reused,
        // so a later call only replaces the notification.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && from_uri != null && from_uri.length() > 0)
        {
            if (!overwrite && cacheMap.isCached(from_uri))
            {
                String to = cacheMap.getPath(from_uri);
                // An entry whose file was removed from disk is downloaded again instead of being
                // reported as cached.
                if ((new File(to)).exists())
                {
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("dev.bravevex.sixninemusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("dev.bravevex.sixninemusic.extra.FROM_URI", from_uri);
                    intent.putExtra("dev.bravevex.sixninemusic.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(intent);

                    onDownloadFinished();
                    return true;
                }
            }

            if (CacheSettings.isEnabled())
            {
                cacheMap.setStatus(from_uri, CacheItem.CacheState.QUEUED);

                (new File(cacheMap.getDirectory())).mkdirs();

                // A new path is made even when an old one exists, and it is stored in the map
                // before the downloader starts, so the map and the downloader agree on where the
                // file goes.
                String new_path = cacheMap.createPath(from_uri);
                cacheMap.setPath(from_uri, new_path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("dev.bravevex.sixninemusic.extra.FROM_URI", from_uri);
                intent.putExtra("dev.bravevex.sixninemusic.extra.TO_PATH", cacheMap.getPath(from_uri));
                intent.putExtra("dev.bravevex.sixninemusic.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("dev.bravevex.sixninemusic.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now; the receiver compares
                // it with currentFile when results arrive, so a download that finishes after a
                // file switch goes to the right map.
                intent.putExtra("dev.bravevex.sixninemusic.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("dev.bravevex.sixninemusic.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplay_intent != null)
                    intent.putExtra("dev.bravevex.sixninemusic.extra.AUTOPLAY_INTENT", autoplay_intent);

                intent.putExtra("dev.bravevex.sixninemusic.extra.OVERWRITE", false);

                // text/html is listed as unacceptable, so a server answering with an HTML page,
                // such as an error page, does not end up cached as audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("dev.bravevex.sixninemusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);
                // Marked pending only after startService, and the DOWNLOADING broadcast adds it
                // again, which has no effect on a set.
                addPending(from_uri);

                return true;
            }
        }

        onDownloadFinished();
        return false;
    }

    /**
     * Returns true whenever the map says the URI is cached, even if its path is empty and nothing
     * is deleted. Deleting runs through FileDeleter and reports through the callback. If the file
     * is already gone, the entry is unpinned and reset to READY without a broadcast.
     */
    public final boolean deleteCachedFile(final String from_uri)
    {
        if (cacheMap != null && from_uri != null && from_uri.length() > 0)
        {
            if (CacheSettings.isEnabled())
            {
                if (cacheMap.isCached(from_uri))
                {
                    final String to = cacheMap.getPath(from_uri);
                    if (to != null && to.length() > 0)
                    {
                        if ((new File(to)).exists())
                        {

                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                            {
                                @Override
                                public void onResult(boolean result)
                                {
                                    if (result)
                                    {
                                        // Only after a successful delete is the entry unpinned and
                                        // set back to READY, so a failed delete keeps the item
                                        // marked as downloaded.
                                        cacheMap.setPinned(from_uri, false);
                                        cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);

                                        broadcastDeleted(from_uri, to);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to));
                                    }
                                }
                            });

                            deleter.execute(to);
                        }
                        else
                        {
                            cacheMap.setPinned(from_uri, false);
                            cacheMap.setStatus(from_uri, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The getters below pass through to the current map and give neutral values, such as an empty
     * item, false or an empty string, when no map is open.
     */
    public final CacheItem getItem(String from_uri)
    {
        if (cacheMap != null)
            return cacheMap.getItem(from_uri);

        return CacheItem.empty();
    }

    public final boolean isLoaded(String from_uri)
    {
        if (cacheMap != null)
            return cacheMap.isLoaded(from_uri);

        return false;
    }

    public final boolean isCached(String from_uri)
    {
        if (cacheMap != null)
            return cacheMap.isCached(from_uri);

        return false;
    }

    public final void setPinned(String from_uri, boolean value)
    {
        if (cacheMap != null)
            cacheMap.setPinned(from_uri, value);
    }

    public final void setFileAvailable(String from_uri, boolean value)
    {
        if (cacheMap != null)
            cacheMap.setFileAvailable(from_uri, value);
    }

    public final void setProgress(String from_uri, int value)
    {
        if (cacheMap != null)
            cacheMap.setProgress(from_uri, value);
    }

    public final void setStatus(String from_uri, CacheItem.CacheState value)
    {
        if (cacheMap != null)
            cacheMap.setStatus(from_uri, value);
    }

    public final String getPath(String from_uri)
    {
        if (cacheMap != null)
            return cacheMap.getPath(from_uri);

        return "";
    }

    /**
     * Resolves a bare file name inside the current map's cache directory, for example a name x.mp3
     * becomes that directory joined with x.mp3.
     */
    public final String getCacheFilePath(String fileName)
    {
        if (cacheMap != null)
            return new File(cacheMap.getDirectory(), fileName).getPath();

        return "";
    }

    /**
     * Receivers are unregistered first so no late broadcast reaches a half-destroyed service; then
     * a dirty map is saved, and the map's listeners are cleared because the map can stay in the
     * static registry after this instance is gone.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Gives bound clients a binder built around this instance, through which they call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    final void broadcastDownloaded(String from_uri, String to_path)
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevex.sixninemusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevex.sixninemusic.extra.FROM_URI", from_uri);
        intent.putExtra("dev.bravevex.sixninemusic.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevex.sixninemusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevex.sixninemusic.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevex.sixninemusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevex.sixninemusic.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from_uri, String to_path)
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevex.sixninemusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevex.sixninemusic.extra.FROM_URI", from_uri);
        intent.putExtra("dev.bravevex.sixninemusic.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no
     * message, for failures that have no text to show.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevex.sixninemusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevex.sixninemusic.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error_message)
    {
        Intent intent = new Intent();
        intent.setAction("dev.bravevex.sixninemusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("dev.bravevex.sixninemusic.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("dev.bravevex.sixninemusic.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records in private preferences that a cache file is gone; apply() writes in the background,
     * so a call to isMarkedNotFound right after already sees the value in memory.
     */
    private static void markNotFound(Context context, String file)
    {
        if (file != null && file.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(NOT_FOUND_PREFIX + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and is false for an empty name or a key never set.
     */
    static boolean isMarkedNotFound(Context context, String file)
    {
        if (file.length() <= 0)
            return false;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        return prefs != null && prefs.getBoolean(NOT_FOUND_PREFIX + file, false);
    }

    // Merges a loaded cache map into the current one, then deletes its file and marks it as gone.
    private boolean mergeCache(String from_file)
    {
        // A file equal to currentFile is not merged, because merging it would make the current map
        // delete its own file.
        if (from_file != null && from_file.length() > 0 && !from_file.equals(currentFile))
        {
            AudioCacheMap from_map = getMap(from_file);
            if (from_map != null)
            {
                if (from_map != null)
                {
                    from_map.mapListener = mapListener;
                    from_map.statusListener = statusChangeListener;

                    // Merging goes this way round: the loaded map takes in entries from the map
                    // already in memory and then becomes the current one.
                    if (from_map != cacheMap && cacheMap != null)
                        from_map.mergeFrom(cacheMap);

                    cacheMap = from_map;

                    // The merged map is registered under the current file name, so the next save
                    // writes the combined entries to the current file.
                    AudioCacheService.registerMap(currentFile, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // which is where cache files named this way live.
                File f = getFileStreamPath(from_file);
                final String path = f.getAbsolutePath();
                if (f.exists())
                {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public void onResult(boolean result)
                        {
                        }
                    });

                    deleter.execute(path);
                }

                markNotFound(AudioCacheService.this, from_file);

                if (from_file != null && from_file.length() > 0)
                {
                    // Removes the loaded file's entry, so the registry no longer points at a file
                    // that is being deleted.
                    if (cacheMaps != null)
                        cacheMaps.remove(from_file);
                }

                return true;
            }
        }

        return false;
    }

    private void removePending(String from_uri)
    {
        if (pendingFiles != null)
        {
            pendingFiles.remove(from_uri);
            if (pendingFiles.isEmpty())
                pendingFiles = null;
        }
    }

    /**
     * Clamping at zero keeps the counter from going negative when more finish events arrive than
     * downloads were counted. When the last one ends, a dirty map is saved and the notification is
     * removed.
     */
    private void onDownloadFinished()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Needs all three values non-empty, and otherwise does nothing. The original downloader extras
     * are copied first, so autoplay and its pending intent travel along, and then the file, key
     * and path are set to override any copies.
     */
    private void startUpdater(String from_path, String key, String path, Intent intent)
    {
        if (from_path != null && !from_path.isEmpty())
        {
            if (key != null && !key.isEmpty())
            {
                if (path != null && !path.isEmpty())
                {
                    Intent updaterIntent = new Intent("dev.bravevex.sixninemusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                    {
                        updaterIntent.putExtras(intent.getExtras());
                    }

                    updaterIntent.putExtra("dev.bravevex.sixninemusic.extra.AUDIO_CACHE_FILENAME", from_path);
                    updaterIntent.putExtra("dev.bravevex.sixninemusic.extra.KEY", key);
                    updaterIntent.putExtra("dev.bravevex.sixninemusic.extra.PATH", path);

                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }

    /**
     * Cuts at the last separator, trying '/' first and then '\': /a/b/song.mp3 gives song.mp3,
     * C:\x\y.ogg gives y.ogg, and a bare name comes back unchanged.
     */
    static String getFileName(String path)
    {
        if (path == null)
            return "";

        int end = path.lastIndexOf('/');

        if (end < 0)
            end = path.lastIndexOf('\\');

        if (end >= 0)
            return path.substring(end + 1);

        return path;
    }

    // broadcast receivers

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // is_current is true when the download was tagged with the file that is current now.
            // An untagged or other-file download is still applied to cacheMap when cacheMap
            // already holds an entry for the URI.
            String action = intent.getAction();
            String from_file = intent.getStringExtra("dev.bravevex.sixninemusic.extra.AUDIO_CACHE_FILENAME");
            boolean is_current = (from_file != null && from_file.equals(currentFile));

            if ("dev.bravevex.sixninemusic.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String from_uri = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0)
                {
                    if (is_current || cacheMap.isLoaded(from_uri))
                    {
                        String filename = intent.getStringExtra("dev.bravevex.sixninemusic.extra.TO_PATH");

                        // DOWNLOADING re-adds the URI to pendingFiles, so a download started by
                        // another instance or before a restart is still balanced when it finishes.
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
                        addPending(from_uri);

                        Intent new_intent = new Intent();
                        new_intent.setAction("dev.bravevex.sixninemusic.AudioCache.broadcast.DOWNLOADING");
                        new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        new_intent.putExtra("dev.bravevex.sixninemusic.extra.FROM_URI", from_uri);
                        new_intent.putExtra("dev.bravevex.sixninemusic.extra.TO_PATH", filename);
                        localBroadcastManager.sendBroadcast(new_intent);
                    }
                }
            }

            // This check is a separate if rather than part of the else-if chain, so DOWNLOADING is
            // matched first and the chain below starts again with DOWNLOADED.
            if ("dev.bravevex.sixninemusic.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from_uri = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0)
                {
                    if (is_current || cacheMap.isLoaded(from_uri))
                    {
                        String filename = intent.getStringExtra("dev.bravevex.sixninemusic.extra.TO_PATH");

                        // Downloaded items are pinned right away, before any listener sees the
                        // DOWNLOADED status.
                        cacheMap.setPinned(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("dev.bravevex.sixninemusic.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent original_intent = intent.getParcelableExtra("dev.bravevex.sixninemusic.extra.AUTOPLAY_INTENT");
                            if (original_intent != null)
                            {
                                try
                                {
                                    original_intent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // was_pending is read before removePending, because after removal
                        // isPending is always false for this URI.
                        boolean was_pending = (is_current || isPending(from_uri));
                        removePending(from_uri);

                        broadcastDownloaded(from_uri, filename);

                        if (was_pending)
                            onDownloadFinished();
                    }

                    // A download that belongs to another cache file is written into that file by
                    // the updater service, whose SAVED broadcast then finishes the bookkeeping in
                    // AudioCacheUpdaterReceiver.
                    if (!is_current)
                    {
                        String filename = intent.getStringExtra("dev.bravevex.sixninemusic.extra.TO_PATH");
                        startUpdater(from_file, from_uri, filename, intent);
                    }
                }
            }
            else if ("dev.bravevex.sixninemusic.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from_uri = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0)
                {
                    if (is_current || cacheMap.isLoaded(from_uri))
                    {
                        long progress = intent.getLongExtra("dev.bravevex.sixninemusic.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("dev.bravevex.sixninemusic.extra.TOTAL_BYTES", 0);

                        String to_path = intent.getStringExtra("dev.bravevex.sixninemusic.extra.TO_PATH");
                        String filename = "";
                        if (to_path != null)
                            filename = getFileName(to_path);

                        // The byte counts are cast to int for the progress bar. For example total
                        // 5000000 and progress 1250000 show a bar one quarter full; a total of 0
                        // leaves the bar empty.
                        Notification notification = buildNotification().setContentText(filename).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("dev.bravevex.sixninemusic.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String from_uri = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0)
                {
                    if (is_current || cacheMap.isLoaded(from_uri))
                    {
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.CANCELLED);

                        // The counter is lowered only for downloads this service counted, either
                        // current ones or URIs still pending, so results from unrelated downloads
                        // do not drain it.
                        if (is_current || isPending(from_uri))
                        {
                            removePending(from_uri);

                            onDownloadFinished();
                        }
                    }
                }
            }
            else if ("dev.bravevex.sixninemusic.FileDownloader.broadcast.ERROR".equals(action))
            {
                String from_uri = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0)
                {
                    if (is_current || cacheMap.isLoaded(from_uri))
                    {
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.ERROR);

                        final String message = intent.getStringExtra("dev.bravevex.sixninemusic.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                            broadcastErrorMessage(from_uri, message);
                        else
                            broadcastError();

                        if (is_current || isPending(from_uri))
                        {
                            removePending(from_uri);

                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the file in savingFile; all three outcomes clear the guard and then
     * start the load of any queued file, so a load never overlaps the save it was waiting for.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("dev.bravevex.sixninemusic.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    // Stamping lastSavedTime here, and not when the save starts, keeps the map
                    // dirty if the save fails or is cancelled.
                    lastSavedTime = System.currentTimeMillis();

                    Intent new_intent = new Intent();
                    new_intent.setAction("dev.bravevex.sixninemusic.AudioCache.broadcast.SAVED");
                    new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    new_intent.putExtra("dev.bravevex.sixninemusic.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(new_intent);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("dev.bravevex.sixninemusic.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    broadcastCancelled(file);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("dev.bravevex.sixninemusic.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    broadcastError();

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * The LOADED and FILE_NOT_FOUND results carry MERGE_AND_DELETE, which tells a merge of an old
     * cache file into the current one apart from a normal load of a file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FILENAME");
                if (file != null && file.length() > 0)
                {
                    boolean merge = intent.getBooleanExtra("dev.bravevex.sixninemusic.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        if (mergeCache(file))
                        {
                            // A merge changes the current map, so it is made dirty to make sure
                            // the merged entries are saved under the current file.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(file);
                        }
                    }
                    else
                    {
                        // A load result for a file that is no longer current is dropped, apart
                        // from clearing the loader guard, so a slow load cannot replace the map of
                        // a newer file.
                        if (file.equals(currentFile))
                        {
                            // Merge is true so entries created while the load ran, such as
                            // downloads queued into the empty placeholder map, are kept in the
                            // loaded map.
                            switchFile(file, true);

                            if (file.equals(queuedFile))
                                queuedFile = "";

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                        else if (file.equals(loadingFile))
                            loadingFile = "";
                    }
                }
            }
            else if ("dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FILENAME");
                if (file != null && file.equals(loadingFile))
                {
                    broadcastCancelled(file);

                    loadingFile = "";
                }
            }
            else if ("dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String file = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("dev.bravevex.sixninemusic.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only recorded as gone; no error is broadcast,
                // because nothing the user opened has failed.
                if (merge)
                {
                    markNotFound(AudioCacheService.this, file);
                }
                else
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
            else if ("dev.bravevex.sixninemusic.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra("dev.bravevex.sixninemusic.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("dev.bravevex.sixninemusic.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not reported; only an error on the file being loaded
                // is broadcast.
                if (!merge)
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that were written into a cache file other than the current one. CANCELLED
     * and ERROR only balance the counter for keys still pending, while SAVED also fires autoplay
     * and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"dev.bravevex.sixninemusic.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                if ("dev.bravevex.sixninemusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
                {
                    String key = intent.getStringExtra("dev.bravevex.sixninemusic.extra.KEY");
                    if (key != null && key.length() > 0)
                    {
                        if (isPending(key))
                        {
                            removePending(key);

                            onDownloadFinished();
                        }
                    }
                }
                else if ("dev.bravevex.sixninemusic.AudioCacheUpdater.broadcast.ERROR".equals(action))
                {
                    String key = intent.getStringExtra("dev.bravevex.sixninemusic.extra.KEY");
                    if (key != null && key.length() > 0)
                    {
                        if (isPending(key))
                        {
                            removePending(key);

                            onDownloadFinished();
                        }
                    }
                }
            }
            else
            {
                String key = intent.getStringExtra("dev.bravevex.sixninemusic.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("dev.bravevex.sixninemusic.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("dev.bravevex.sixninemusic.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent original_intent = intent.getParcelableExtra("dev.bravevex.sixninemusic.extra.AUTOPLAY_INTENT");
                        if (original_intent != null)
                        {
                            try
                            {
                                original_intent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a key still pending lowers
                    // activeDownloads, so a key already handled by the downloader receiver is not
                    // counted twice.
                    if (isPending(key))
                    {
                        removePending(key);

                        broadcastDownloaded(key, path);

                        onDownloadFinished();
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
        }
    }
}
