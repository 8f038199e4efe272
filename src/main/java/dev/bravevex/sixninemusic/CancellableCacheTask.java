/*
 * CacheLoadTask holding a single flag; once cancelled it stays cancelled.
 */
package dev.bravevex.sixninemusic;

public class CancellableCacheTask implements CacheLoadTask
{
    /**
     * volatile so a cancel made on one thread is seen by a worker polling on another.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel()
    {
        cancelled = true;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }
}
