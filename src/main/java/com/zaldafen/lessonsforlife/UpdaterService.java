/*
 * Runs the daily background refresh as a JobScheduler job and provides the static call that
 * registers it. onStartJob checks the DISABLE_UPDATER remote flag, then starts UpdateTask on the
 * thread pool and keeps the job open. UpdateTask initializes the app and engines under a Wi-Fi
 * lock, waits on the engine, and then calls jobFinished, asking for a reschedule when the run did
 * not succeed. scheduleUpdater registers the periodic job once and records that in shared
 * preferences so later calls return early.
 */
package com.zaldafen.lessonsforlife;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.StorageException;
import com.caldemex.ExtendedAsyncTask;
import com.caldemex.FirebaseStorageUtil;
import com.caldemex.NoDiskSpaceException;

import java.io.IOException;
import java.text.ParseException;

/**
 * Daily persisted job that waits through SharedStaticFields.engine until today's quotes are cached, unless remote
 * config sets DISABLE_UPDATER.
 */
public class UpdaterService extends JobService {
    private FirebaseAnalytics analytics = null;
    private UpdateTask updateTask = null;

    @Override
    public boolean onStartJob(JobParameters params) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        boolean disabled = config.getBoolean("DISABLE_UPDATER", "configns:firebase");
        if(disabled) {
            // Returning false tells the scheduler that no work is pending, so the job is
            // considered done right away.
            return false;
        }

        analytics = SharedStaticFields.initAnalytics(this);
        updateTask = new UpdateTask(getApplicationContext(), this, params);
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        analytics.logEvent("updater_started", null);
        // Returning true keeps the job open until performUpdate calls jobFinished from the
        // background thread.
        return true;
    }

    private final class UpdateTask extends ExtendedAsyncTask<Void, Void, Void> {
        private final Context appContext;
        private final JobService jobService;
        private final JobParameters jobParams;

        UpdateTask(Context context, JobService service, JobParameters parameters) {
            appContext = context;
            jobService = service;
            jobParams = parameters;
        }

        @Override
        protected final Void runInBackground(Void[] args) {
            return performUpdate();
        }

        private Void performUpdate() {
            Trace trace = FirebasePerformance.getInstance().newTrace("performUpdate");
            trace.start();
            boolean success = false;

            try {
                success = runUpdate();
                trace.stop();
            }
            catch(StorageException | NoDiskSpaceException | ParseException | IOException e) {
                e.printStackTrace();
                // Every caught exception leaves success false, so the job asks to be rescheduled;
                // only errors that FirebaseStorageUtil does not class as retryable are also sent
                // to Crashlytics.
                if(!FirebaseStorageUtil.isRetryable(e)) {
                    Crashlytics.logException(e);
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The second argument requests a reschedule, so it is the inverse of success: a
                // failed or thrown run is retried by the scheduler.
                jobService.jobFinished(jobParams, !success);
            }

            if(success) {
                //Update was successful
                analytics.logEvent("updater_completed", null);
            }
            else {
                //Job did not complete and will be rescheduled
                analytics.logEvent("updater_rescheduled", null);
            }

            return null;
        }

        private boolean runUpdate() throws StorageException, NoDiskSpaceException, ParseException, IOException {
            SharedStaticFields.initializeApp(appContext);
            SharedStaticFields.acquireWifiLock();

            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            boolean disabled = config.getBoolean("DISABLE_UPDATER", "configns:firebase");
            if(disabled) {
                //Don't run an auto update. Mark it successful to prevent rescheduling
                return true;
            }

            boolean success = false;
            try {
                SharedStaticFields.initializeEngines(appContext);
                DataUpdater updater = SharedStaticFields.engine;
                // Long.MAX_VALUE places no practical limit on the wait, so the job thread is held
                // until the engine reports the first quote outcome.
                success = updater.waitForFirstQuote(Long.MAX_VALUE);
            }
            finally {
                // This runs even when initializeEngines or waitForFirstQuote throws.
                SharedStaticFields.releaseWifiLock();
            }

            return success;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // updateTask is null when onStartJob returned early because the updater was disabled.
        if(updateTask != null) {
            updateTask.cancel(true);
            if(analytics != null) {
                analytics.logEvent("updater_cancelled", null);
            }
        }

        // Returning true asks the scheduler to run the stopped job again later.
        return true;
    }

    static boolean scheduleUpdater(Context context) {
        SharedPreferences pref = context.getSharedPreferences("lfl.UpdaterService", MODE_PRIVATE);
        // The preference flag makes scheduling a one-time step; once it is set, neither remote
        // config nor the scheduler is consulted.
        if(pref.getBoolean("UPDATER_SCHEDULED", false)) {
            //Already scheduled
            return false;
        }

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        boolean disabled = config.getBoolean("DISABLE_UPDATER", "configns:firebase");
        if(disabled) {
            return false;
        }

        ComponentName name = new ComponentName(context, UpdaterService.class);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if(scheduler == null) {
            // The flag stays unset on this path, so a later call tries to schedule again.
            return false;
        }

        // JobScheduler replaces an existing job that has the same id, so this fixed id keeps at
        // most one updater job registered.
        final int jobId = 2;
        JobInfo.Builder builder = new JobInfo.Builder(jobId, name);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // A persisted job survives device reboots, which requires the app to hold the
        // boot-completed permission.
        builder.setPersisted(true);
        builder.setPeriodic(DateUtils.DAY_IN_MILLIS);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // These storage and battery constraints exist only from Android O onward, so older
            // devices schedule the job without them.
            builder.setRequiresStorageNotLow(true);
            builder.setRequiresBatteryNotLow(true);
        }

        int result = scheduler.schedule(builder.build());
        if(result == JobScheduler.RESULT_FAILURE) {
            return false;
        }
        else {
            // The flag is written only after a successful schedule call, so a RESULT_FAILURE
            // leaves later calls free to retry.
            pref.edit().putBoolean("UPDATER_SCHEDULED", true).apply();
            return true;
        }
    }
}
