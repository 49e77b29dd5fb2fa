/*
 * Hands out increasing ints from one shared atomic counter, so threads that call at the same time
 * never get the same code during a process run.
 */
package com.ixlerel.dev500880.app733542;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so that PendingIntents that differ only in extras stay apart.
 */
public final class RequestIdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestIdGenerator() {}

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
