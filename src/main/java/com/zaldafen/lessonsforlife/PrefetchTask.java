/*
 * Runs the thumbnail prefetch on a worker thread and reports the outcome to the JobService.
 * cancel, called from another thread, interrupts that worker and keeps run from reporting.
 */
package com.zaldafen.lessonsforlife;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.storage.StorageException;
import com.caldemex.NoDiskSpaceException;

import java.io.IOException;
import java.text.ParseException;

/**
 * The prefetch job's work: caches the category thumbnails under the wifi lock, then finishes the
 * job, asking for a reschedule when a download failed.
 */
final class PrefetchTask implements Runnable {
    private final Context context;
    private final JobService jobService;
    private final JobParameters jobParams;
    /**
     * These are volatile because run sets them on the worker thread while cancel reads or sets
     * them from another thread.
     */
    private volatile Thread worker = null;
    private volatile boolean cancelled = false;

    PrefetchTask(Context context, JobService jobService, JobParameters jobParams) {
        this.context = context;
        this.jobService = jobService;
        this.jobParams = jobParams;
    }

    @Override
    public void run() {
        worker = Thread.currentThread();
        boolean success = false;
        try {
            SharedStaticFields.initializeApp(context);
            SharedStaticFields.initializeEngines(context);
            SharedStaticFields.acquireWifiLock();
            try {
                success = SharedStaticFields.categoriesEngine.prefetch();
            } finally {
                // Released in finally, so the lock is dropped on success, error and interruption
                // alike.
                SharedStaticFields.releaseWifiLock();
            }
        } catch (InterruptedException e) {
            // Cancelled: onStopJob has already asked for the reschedule.
            return;
        } catch (NoDiskSpaceException | StorageException | IOException | ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        if (!cancelled) {
            // success stays false after a caught error, so jobFinished asks for a reschedule; a
            // successful prefetch finishes without one.
            jobService.jobFinished(jobParams, !success);
        }
    }

    /**
     * Stops the work between two downloads.
     */
    void cancel() {
        cancelled = true;
        Thread thread = worker;
        // worker is null when cancel runs before run has begun, and then only the flag is set.
        if (thread != null) {
            thread.interrupt();
        }
    }
}
