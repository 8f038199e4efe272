package dev.bravevex.sixninemusic;

/** Marker for a listener of the download cache. */
public interface CacheListener
{
}
