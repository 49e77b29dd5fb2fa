/*
 * Holds a one-way stop flag that nothing resets; volatile makes a cancel on one thread visible to
 * reads on another.
 */
package com.ixlerel.dev500880.app733542;

/**
 * A flag that one thread sets and another reads.
 */
public class CancellationToken implements CancelableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
