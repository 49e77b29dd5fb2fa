/*
 * Lets one thread request a stop that running work polls.
 */
package com.ixlerel.dev500880.app733542;

/**
 * Work that another thread may ask to stop; the work checks isCancelled as it goes.
 */
public interface CancelableTask {
    void cancel();

    boolean isCancelled();
}
