/*
 * Schedules and runs a one-off prefetch job unless remote config disables it. schedulePrefetch
 * submits job id 1, which needs any network and waits at least three minutes; on Android O and
 * later it also needs storage and battery that are not low. onStartJob runs PrefetchTask on a new
 * thread and keeps the job open, and onStopJob cancels the task. Scheduling outcomes, job start
 * and cancellation are logged to analytics.
 */
package com.zaldafen.lessonsforlife;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class PrefetchService extends JobService {
    private PrefetchTask prefetchTask = null;
    private FirebaseAnalytics analytics = null;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        prefetchTask = new PrefetchTask(getApplicationContext(), this, jobParameters);
        // The task runs on a plain thread, so onStartJob returns without waiting for it.
        new Thread(prefetchTask).start();
        analytics = SharedStaticFields.initAnalytics(this);
        analytics.logEvent("prefetch_started", null);
        // true tells the scheduler the work continues on the thread after onStartJob returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if(prefetchTask != null) {
            prefetchTask.cancel();
            if(analytics != null) {
                analytics.logEvent("prefetch_cancelled", null);
            }
        }
        // true asks for a reschedule after the system stops the job.
        return true;
    }

    static boolean schedulePrefetch(Context context) {
        // A true DISABLE_PREFETCH value in the named remote config namespace turns scheduling off
        // before any job is built.
        if(FirebaseRemoteConfig.getInstance().getBoolean("DISABLE_PREFETCH", "configns:firebase")) {
            return false;
        }

        ComponentName serviceName = new ComponentName(context, PrefetchService.class);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        FirebaseAnalytics analytics = SharedStaticFields.initAnalytics(context);
        if(jobScheduler == null) {
            analytics.logEvent("JobScheduler_is_null", null);
            return false;
        }

        // Fixed id 1 means scheduling again replaces any pending prefetch job instead of adding a
        // second one.
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setPersisted(true);
        builder.setRequiresDeviceIdle(false);
        // 180000 ms is 3 minutes, the earliest the job may run after it is scheduled.
        builder.setMinimumLatency(180000L);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setRequiresStorageNotLow(true);
            builder.setRequiresBatteryNotLow(true);
        }

        int resultCode = jobScheduler.schedule(builder.build());
        if(resultCode == JobScheduler.RESULT_FAILURE) {
            analytics.logEvent("prefetch_schedule_failed", null);
            return false;
        } else {
            analytics.logEvent("prefetch_schedule_success", null);
            return true;
        }
    }
}
