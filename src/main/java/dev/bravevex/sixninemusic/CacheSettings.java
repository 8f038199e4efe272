/*
 * Fixed cache settings: caching is always enabled and automatic caching always off.
 */
package dev.bravevex.sixninemusic;

public final class CacheSettings
{
    public static boolean isEnabled()
    {
        return true;
    }

    public static boolean isAutoCache()
    {
        return false;
    }
}
