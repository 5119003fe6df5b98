/*
 * A daily job that totals the votes on submitted community quotes and, if there is at least one
 * vote, posts a notification that reopens the app. schedulePeriodic registers the job once and
 * remembers that in preferences. onStartJob launches QuotesUpdateTask on the thread pool and keeps
 * the job open; onStopJob cancels the task. The task initializes the app, takes the shared Wi-Fi
 * lock, sums fetchTotal over viewed submissions and reports to the scheduler, asking for a
 * reschedule when it did not finish. The lock is released when the task ends or is cancelled.
 */
package com.zaldafen.lessonsforlife;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.caldemex.AppUtils;
import com.caldemex.ExtendedAsyncTask;
import com.caldemex.NoDiskSpaceException;

import java.util.Set;

public class NotificationUpdater extends JobService {
    /**
     * Set in onStartJob and read by the task and by onStopJob; the null checks in onStopJob cover
     * a stop that comes before any start.
     */
    private FirebaseAnalytics analytics = null;
    private QuotesUpdateTask updateTask = null;

    @Override
    public boolean onStartJob(JobParameters job) {
        analytics = SharedStaticFields.initAnalytics(this);
        updateTask = new QuotesUpdateTask(getApplicationContext(), this, job);
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        analytics.logEvent("notification_updater_started", null);
        // true marks the work as still running; the task calls jobFinished itself when processing
        // ends.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        if(updateTask != null) {
            updateTask.cancel(true);
            if(analytics != null) {
                analytics.logEvent("notification_updater_cancelled", null);
            }
        }
        // true asks the scheduler to run the job again after it was stopped.
        return true;
    }

    static boolean schedulePeriodic(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lfl.NotificationUpdater", Context.MODE_PRIVATE);
        // The flag makes scheduling one-shot: after one successful schedule, later calls return
        // false without contacting JobScheduler.
        boolean scheduled = prefs.getBoolean("NOTIFICATION_UPDATER_SCHEDULED", false);
        if(scheduled) return false;

        ComponentName serviceName = new ComponentName(context, NotificationUpdater.class);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        if(jobScheduler == null) return false;
        // Fixed job id 3 identifies this job; PrefetchService uses id 1, so the two do not replace
        // each other.
        JobInfo.Builder builder = new JobInfo.Builder(3, serviceName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setPersisted(true);
        // The interval is one day. The network constraint, and on Android O and later the storage
        // and battery constraints, can delay each run further.
        builder.setPeriodic(DateUtils.DAY_IN_MILLIS);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setRequiresStorageNotLow(true);
            builder.setRequiresBatteryNotLow(true);
        }

        int resultCode = jobScheduler.schedule(builder.build());
        if(resultCode == JobScheduler.RESULT_FAILURE) return false;
        prefs.edit().putBoolean("NOTIFICATION_UPDATER_SCHEDULED", true).apply();
        return true;
    }

    private final class QuotesUpdateTask extends ExtendedAsyncTask<Void, Object, Void> {
        private final Context context;
        private final JobService jobService;
        private final JobParameters jobParams;
        private boolean started = false;

        QuotesUpdateTask(Context context, JobService jobService, JobParameters jobParams) {
            this.context = context;
            this.jobService = jobService;
            this.jobParams = jobParams;
        }

        /**
         * Runs on the background thread. finished becomes true only when the loop completes
         * without being cancelled. A cancellation or a NoDiskSpaceException leaves it false, which
         * both requests a reschedule and logs the rescheduled event.
         */
        private Void processQuotes() throws InterruptedException {
            Trace trace = FirebasePerformance.getInstance().newTrace("notificationUpdater");
            trace.start();
            boolean finished = false;

            try {
                if (!isCancelled()) {
                    SharedStaticFields.initializeApp(context);
                    SharedStaticFields.acquireWifiLock();
                    // started records that the Wi-Fi lock was taken, so releaseResources releases
                    // it only then. It is set after acquireWifiLock, so a NoDiskSpaceException
                    // from initializeApp leaves it false.
                    this.started = true;
                    CommunityQuotesManager manager = CommunityQuotesManager.getInstance(getApplicationContext());
                    Set<CachedFile> quotes = manager.getSubmitted();
                    long totalVotes = 0;
                    for (CachedFile quote : quotes) {
                        if (isCancelled()) break;
                        // Only viewed submissions count, and a null total is skipped. For example,
                        // viewed quotes with totals 2, null and 3 give 5.
                        if (quote.viewed) {
                            Long votes = manager.fetchTotal(quote.name);
                            if (votes != null) {
                                totalVotes += votes;
                            }
                        }
                    }
                    if (!isCancelled()) {
                        // Any total of one or more triggers the notification. A total of zero
                        // shows nothing, but the run still counts as finished.
                        if (totalVotes >= 1) {
                            Intent startIntent = SharedStaticFields.createRestartIntent(context.getApplicationContext());
                            SharedStaticFields.putNotificationSourceExtra(startIntent, "fromCQNotification");
                            // The resource string is used as a format pattern with the long
                            // totalVotes as its only argument.
                            String text = String.format(context.getResources().getString(R.string.notification_updater_community_quotes_title), totalVotes);
                            AppUtils.showNotification(
                                    context,
                                    context.getResources().getString(R.string.app_name),
                                    text,
                                    startIntent,
                                    null,
                                    BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher),
                                    null,
                                    null,
                                    true
                            );
                        }
                        finished = true;
                    }
                }
                trace.stop();
            } catch (NoDiskSpaceException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // !finished turns an incomplete run into a reschedule request.
                jobService.jobFinished(jobParams, !finished);
            }

            if (finished) {
                analytics.logEvent("notification_updater_completed", null);
            } else {
                analytics.logEvent("notification_updater_rescheduled", null);
            }

            return null;
        }

        @Override
        protected final Void runInBackground(Void... params) throws InterruptedException {
            return processQuotes();
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            releaseResources();
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            releaseResources();
        }

        /**
         * Called from both onCancelled and onPostExecute. The started check ensures a lock that
         * was never acquired is not released.
         */
        private void releaseResources() {
            if(started) {
                SharedStaticFields.releaseWifiLock();
            }
        }
    }
}
