/*
 * Wraps AsyncTask so that subclasses implement runInBackground, which may throw
 * InterruptedException, and so that another thread can pause and resume the work. pause only sets
 * a flag. The background code must call waitIfPaused at the points where it may stop, and resume
 * clears the flag and wakes the waiting thread.
 */
package com.caldemex;

import android.os.AsyncTask;

public abstract class ExtendedAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

    private final String tag = "ExtendedAsyncTask";
    private volatile boolean paused = false;
    private final Object lock = new Object();

    protected abstract C runInBackground(A[] params) throws InterruptedException;

    public final void pause() {
        synchronized (this.lock) {
            this.paused = true;
        }
    }

    @Override
    protected final C doInBackground(A[] params) {
        try {
            return this.runInBackground(params);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt cancels the task without interrupting its thread, so AsyncTask calls
            // onCancelled instead of onPostExecute with the null result.
            this.cancel(false);
            return null;
        }
    }

    public final void resume() {
        synchronized (this.lock) {
            this.paused = false;
            this.lock.notify();
        }
    }

    protected final void waitIfPaused() throws InterruptedException {
        synchronized (this.lock) {
            if (this.paused) {
                this.lock.wait();
            }
        }
    }
}
