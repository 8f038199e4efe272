/*
 * Keeps download-cache records keyed by track URL in a concurrent map and stores them in a binary
 * file in the app's private files. load reads a count followed by that many records, and save
 * writes the same layout, so the field order in the two methods must match. The getters return an
 * empty CacheItem for unknown or null keys, while each setter creates the entry on first use;
 * setStatus tells statusListener only about real changes. getDirectory and createPath pick where a
 * download is written, and mergeFrom adds another map's entries without replacing existing ones.
 */
package dev.bravevex.sixninemusic;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The download cache: one CacheItem per track URL, kept in a data file of the app's files. */
public class AudioCacheMap
{
    public interface MapListener
    {
        void onFileDeleted(String from_key, String file, boolean success);
    }

    /**
     * A single shared instance with no listener; anything stored through its setters is seen by
     * every holder of it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Set by load, which every cache file goes through first; gives the cache directory.
    private static Context appContext;

    /**
     * computeIfAbsent on this ConcurrentHashMap creates an entry atomically, so two callers asking
     * for the same new key end up with the same CacheItem.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    StatusListener statusListener;
    MapListener mapListener;

    public AudioCacheMap(MapListener mapListener)
    {
        this.mapListener = mapListener;
    }

    final void load(Context context, String filename, CacheLoadTask task) throws IOException
    {
        // getDirectory has no Context parameter and reads this static field, so load must have run
        // at least once in the process before getDirectory is called.
        appContext = context.getApplicationContext();

        // File layout: an int count, then for each entry its key, path, state name, pinned flag,
        // progress and fileAvailable flag. A missing file throws FileNotFoundException to the
        // caller.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            // A cancelled task stops reading early and keeps the entries read so far; a count of
            // zero or less reads nothing.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--)
            {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                // The file does not store fileName; it is derived again from the path each time.
                item.fileName = AudioCacheService.getFileName(item.path);
                // valueOf throws IllegalArgumentException for a state name that CacheState does
                // not have.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                item.fileAvailable = in.readBoolean();
                items.put(key, item);
            }
        }
    }

    final void save(Context context, String filename) throws IOException
    {
        // A snapshot is taken so that the count written matches the number of records written,
        // even if the map changes during the save.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());

        // MODE_PRIVATE replaces the file's previous contents instead of appending to them.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
                out.writeBoolean(item.fileAvailable);
            }
        }
    }

    /**
     * Every setter goes through here, so setting one field for an unknown key adds an entry that
     * has CacheItem defaults for the other fields.
     */
    private CacheItem obtain(String key)
    {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    final boolean isLoaded(String key)
    {
        return key != null && items.containsKey(key);
    }

    final boolean isCached(String key)
    {
        CacheItem item = getItem(key);
        // An entry counts as cached when its path is non-empty and it is either DOWNLOADED or
        // pinned, so a pinned entry that has a path counts in any state.
        return item.path.length() > 0 && (item.state == CacheItem.CacheState.DOWNLOADED || item.pinned);
    }

    final CacheItem getItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        // Unknown or null keys give CacheItem.empty() instead of null, so callers can read fields
        // without checking for null.
        return item != null ? item : CacheItem.empty();
    }

    final CacheItem.CacheState getState(String key)
    {
        return getItem(key).state;
    }

    final String getPath(String key)
    {
        return getItem(key).path;
    }

    final void setPath(String key, String path)
    {
        CacheItem item = obtain(key);
        item.path = path;
        item.fileName = AudioCacheService.getFileName(path);
    }

    final void setStatus(String key, CacheItem.CacheState state)
    {
        CacheItem item = obtain(key);
        // Only a real change notifies the listener; setting the same state twice in a row produces
        // one callback.
        if (item.state != state)
        {
            item.state = state;
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    }

    final void setPinned(String key, boolean pinned)
    {
        obtain(key).pinned = pinned;
    }

    final void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    final void setFileAvailable(String key, boolean available)
    {
        obtain(key).fileAvailable = available;
    }

    final String getDirectory()
    {
        // Uses app-specific external storage, and falls back to the internal files directory when
        // getExternalFilesDir returns null because that storage is unavailable.
        File dir = appContext.getExternalFilesDir("audio_cache");
        if (dir == null)
            dir = new File(appContext.getFilesDir(), "audio_cache");
        return dir.getPath();
    }

    // A file in the cache directory named after the URL's last path segment, numbered when the
    // name is taken on disk or by another entry.
    final String createPath(String key)
    {
        // For example, a key ending in /song.mp3 gives base song and extension .mp3. If song.mp3
        // exists on disk or belongs to another key, the loop tries song-1.mp3, then song-2.mp3,
        // and so on.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";

        // Requiring dot > 0 keeps a name such as .hidden whole as the base, with no extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathTaken(key, file.getPath()); i++)
            file = new File(getDirectory(), base + "-" + i + extension);

        return file.getPath();
    }

    /**
     * The entry for key itself is skipped, so asking again for the same key can give back that
     * key's current path.
     */
    private boolean isPathTaken(String key, String path)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path))
                return true;
        }
        return false;
    }

    final void mergeFrom(AudioCacheMap other)
    {
        // With putIfAbsent, entries already here win; the other map's CacheItem objects are
        // shared, not copied.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            items.putIfAbsent(entry.getKey(), entry.getValue());
    }
}
