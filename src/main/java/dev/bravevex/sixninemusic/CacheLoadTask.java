/*
 * Handle for a cache load that one side can cancel and another can poll.
 */
package dev.bravevex.sixninemusic;

public interface CacheLoadTask
{
    void cancel();

    boolean isCancelled();
}
