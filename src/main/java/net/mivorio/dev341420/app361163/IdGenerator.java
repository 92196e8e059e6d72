/*
 * Returns process-wide ids that count up from 1. They are unique only while the process lives.
 */
package net.mivorio.dev341420.app361163;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out fresh ids (PendingIntent request codes, notification ids) for this process.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // incrementAndGet makes concurrent callers get different values, and the first call
        // returns 1.
        return lastId.incrementAndGet();
    }
}
