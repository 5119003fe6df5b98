package com.caldemex;

/**
 * Holds the ExtendedThread that a TimeoutRunnable runs under a time limit.
 */
public final class ThreadTimeout {

    final ExtendedThread task;

    public ThreadTimeout(ExtendedThread task) {
        this.task = task;
    }
}
