/*
 * Hands out increasing request codes from one shared atomic counter, seeded from the clock when
 * the class loads.
 */
package com.mivorio.dev847049.app961748;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so no earlier PendingIntent with
 * its old extras is reused; the start comes from the clock, so codes of an earlier process's
 * still-pending intents are not met again soon.
 */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int next() {
        // Masking the sign bit keeps codes non-negative, even when the truncated clock seed is
        // negative or the counter wraps past Integer.MAX_VALUE.
        return NEXT.getAndIncrement() & Integer.MAX_VALUE;
    }
}
