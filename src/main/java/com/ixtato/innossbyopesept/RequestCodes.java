/*
 * Hands out increasing ints from 1000; the AtomicInteger keeps codes distinct when threads call
 * next at the same time.
 */
package com.ixtato.innossbyopesept;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes: a fresh one at each call, so no two PendingIntents replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
