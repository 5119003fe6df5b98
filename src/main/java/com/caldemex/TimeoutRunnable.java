/*
 * Runs the owner's ExtendedThread on a new thread and waits at most 8000 ms for it. If that limit
 * is reached, the worker is interrupted, and ExtendedThread.run catches the interrupt before
 * calling onFinished.
 */
package com.caldemex;

public final class TimeoutRunnable implements Runnable {
    final ThreadTimeout owner;
    final long timeoutMillis;

    public TimeoutRunnable(ThreadTimeout owner) {
        this.owner = owner;
        timeoutMillis = 8000L;
    }

    @Override
    public final void run() {
        Thread thread = new Thread(this.owner.task);
        thread.start();
        long startTime = System.currentTimeMillis();
        try {
            thread.join(this.timeoutMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Elapsed time is checked because join also returns early when the worker finishes or this
        // thread is interrupted; a worker done after 3000 ms is not interrupted.
        if (System.currentTimeMillis() - startTime >= this.timeoutMillis) {
            thread.interrupt();
        }
    }
}
