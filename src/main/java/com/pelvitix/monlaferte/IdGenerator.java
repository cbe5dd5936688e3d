/*
 * Hands out request codes from one process-wide atomic counter, so concurrent callers each get a
 * different value; the first value is 1.
 */
package com.pelvitix.monlaferte;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
