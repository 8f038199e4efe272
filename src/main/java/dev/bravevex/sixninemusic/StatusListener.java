/*
 * Callback told a cache entry's new state, with the entry's key.
 */
package dev.bravevex.sixninemusic;

public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState status);
}
