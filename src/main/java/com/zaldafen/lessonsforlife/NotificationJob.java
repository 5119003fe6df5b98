/*
 * Schedules a one-off, persisted job that later shows a notification with a given title and text,
 * and handles that job when it runs. scheduleNotification packs the strings into the job's extras
 * and sets the minimum delay so the job runs no earlier than the target date. onStartJob reads the
 * strings back and passes them to MyFirebaseMessagingService.showNotification only when both are
 * non-empty. Each scheduling outcome is logged and reported to analytics.
 */
package com.zaldafen.lessonsforlife;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

public class NotificationJob extends JobService {
    private static final String TAG = "lfl.NotificationJob";

    static void scheduleNotification (
            Context context,
            String title,
            String text,
            Date date
    ) {
        FirebaseAnalytics analytics = SharedStaticFields.initAnalytics(context);
        ComponentName serviceName = new ComponentName(context, NotificationJob.class);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        if(jobScheduler == null) {
            analytics.logEvent("fb_notification_schedule_failed", null);
            LessonLog.e(TAG, "JobScheduler is null");
            return;
        }

        long now = new Date().getTime();
        // The id is the current millisecond time taken modulo Integer.MAX_VALUE, which keeps it a
        // non-negative int. Calls made in the same millisecond get the same id.
        int jobId = (int) (now % Integer.MAX_VALUE);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("title", title);
        bundle.putString("text", text);
        builder.setExtras(bundle);

        // Latency is measured from now. A date in the past clamps to 0, so the job may run as
        // soon as its constraints allow.
        long latency = date.getTime() - now;
        builder.setMinimumLatency(latency > 0 ? latency : 0);
        builder.setPersisted(true);

        if(jobScheduler.schedule(builder.build()) == JobScheduler.RESULT_FAILURE) {
            LessonLog.e(TAG, "Failed to schedule job");
            analytics.logEvent("fb_notification_schedule_failed", null);
        } else {
            LessonLog.i(TAG, "Job scheduled successfully");
            analytics.logEvent("fb_notification_schedule_success", null);
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        PersistableBundle bundle = jobParameters.getExtras();
        String title = bundle.getString("title");
        String text = bundle.getString("text");

        // A missing or empty title or text shows nothing, but the job still ends normally.
        if(title != null && text != null && title.length() != 0 && text.length() != 0) {
            MyFirebaseMessagingService.showNotification(this, title, text);
        }

        // The notification is posted synchronously, so false tells the scheduler the work is
        // already done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // false asks for no retry; no long-running work is left to stop.
        return false;
    }
}
