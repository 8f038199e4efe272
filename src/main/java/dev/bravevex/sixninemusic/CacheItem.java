package dev.bravevex.sixninemusic;

/** One entry of the download cache map: where the copy of a track lives and what it is doing. */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean fileAvailable;
    public String fileName = "";
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public int progress;

    /**
     * Returns a new item on each call, so callers can change it without affecting other entries;
     * state starts at NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
