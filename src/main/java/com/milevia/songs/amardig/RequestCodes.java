package com.milevia.songs.amardig;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(100);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
