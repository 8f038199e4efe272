package dev.bravevex.sixninemusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ids, such as PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so concurrent callers get distinct values, starting at 1, until the counter
        // wraps past Integer.MAX_VALUE.
        return nextId.getAndIncrement();
    }
}
