/*
 * Hands out increasing ints, one per call. The counter is atomic, so two threads never receive the
 * same code.
 */
package com.dranolix.songs.amardig;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes: a new one on every call, so no two PendingIntents are taken for equal.
 */
public final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // Returns the value before incrementing: the first call gives 1000, the next 1001.
        return next.getAndIncrement();
    }
}
