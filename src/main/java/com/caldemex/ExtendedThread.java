/*
 * Base for Runnable work that other threads can pause, resume and cancel. run calls doWork only
 * when shouldRun allows it, then calls onFinished whether doWork returned or was interrupted. The
 * flags take effect only where doWork calls waitIfPaused or checks isCancelled.
 */
package com.caldemex;

public abstract class ExtendedThread implements Runnable {
    private final String tag = "ExtendedThread";
    private volatile boolean paused = false;
    private volatile boolean cancelled = false;
    private final Object lock = new Object();

    public abstract void doWork() throws InterruptedException;

    public boolean shouldRun() {
        return true;
    }

    public void onFinished() {
    }

    public final void pause() {
        synchronized (this.lock) {
            // Once cancelled, the work can no longer be paused or resumed.
            if (this.isCancelled()) {
                return;
            }
            this.paused = true;
        }
    }

    @Override
    public final void run() {
        if (!this.shouldRun()) {
            return;
        }
        try {
            this.doWork();
        } catch (InterruptedException e) {
            // An interrupt, such as the one TimeoutRunnable sends on timeout, ends doWork, but the
            // code still reaches onFinished.
            e.printStackTrace();
        }
        this.onFinished();
    }

    public final void cancel() {
        synchronized (this.lock) {
            this.cancelled = true;

            // Cancelling wakes a paused thread so that it can see the cancelled flag instead of
            // staying blocked.
            if (this.paused) {
                this.lock.notify();
            }
        }
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final void resume() {
        synchronized (this.lock) {
            if (this.isCancelled()) {
                return;
            }
            this.paused = false;
            this.lock.notify();
        }
    }

    protected final void waitIfPaused() throws InterruptedException {
        synchronized (this.lock) {
            if (this.isCancelled()) {
                return;
            }
            if (this.paused)
                this.lock.wait();
        }
    }
}
