/*
 * Robolectric tests of every path that leads to a notification or an alarm. These include the
 * daily alarm, the settings switch and time picker, rescheduling after boot, a received cloud
 * message that becomes a scheduled job, and the daily vote job. Further tests cover the
 * notification time taken from remote config, the notification source flags and the user's day
 * counts. Each test drives the app's real receivers, services and activities and then reads the
 * result back through Robolectric shadows. The helpers find scheduled alarms by their receiver
 * class, wait for posted notifications and build the JobParameters a job service receives.
 */
package com.zaldafen.lessonsforlife;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.Switch;

import com.caldemex.UserManager;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestBase {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    @Test
    public void dailyAlarmPostsTodaysImageThatOpensTheDailyQuotes() throws Exception {
        dailyQuotes(2);
        // Today's image is placed in the bucket under today's date before the launch, so the alarm
        // has an image of its own to post.
        File jpg = new File(bucket, "dailyQuotes/" + daysAgo(0) + ".jpg");
        Files.copy(new File(SAMPLE, "Categories/Courage/0.jpg").toPath(), jpg.toPath());
        launch(new Intent(Intent.ACTION_MAIN));

        // The launch must already have scheduled an alarm for AlarmReceiver; firing it delivers
        // that alarm's broadcast.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarmFor(AlarmReceiver.class));
        Notification notification = waitForNotification();
        assertEquals("Lessons for Life", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today's new lessons are here", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        // Only the orientation of the big picture is checked, not its pixels.
        assertTrue(picture.getHeight() > picture.getWidth());

        // The saved intent is the one wrapped in the notification's PendingIntent, which a tap
        // would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        assertEquals(Main2Activity.class.getName(), launch(tap).getComponent().getClassName());
    }

    @Test
    public void dailyAlarmWithoutTodaysImageShowsAPackagedOne() {
        // No daily quotes and no image for today exist here, and the broadcast is sent directly
        // without any scheduled alarm.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        Bitmap picture = waitForNotification().extras.getParcelable(Notification.EXTRA_PICTURE);
        // sameAs compares size, pixel format and every pixel, so the posted picture must exactly
        // match one of the drawables notif1 to notif25.
        for (int i = 1; i <= 25; i++) {
            int id = app.getResources().getIdentifier("notif" + i, "drawable", app.getPackageName());
            if (BitmapFactory.decodeResource(app.getResources(), id).sameAs(picture)) {
                return;
            }
        }
        fail("not a packaged image");
    }

    @Test
    public void settingsSwitchAndTimeRescheduleTheDailyNotification() throws Exception {
        dailyQuotes(2);
        SettingsActivity settings = openFromMenu(startDailyQuotes(), R.id.settings, SettingsActivity.class);
        // With no user choice the settings show the switch on and a time of 08:00 AM.
        assertEquals("5.9", text(settings, R.id.version_text_view).toString());
        assertEquals("Notification time: 08:00 AM", text(settings, R.id.button_notification_time).toString());
        Switch notificationSwitch = settings.findViewById(R.id.setting_switch);
        assertTrue(notificationSwitch.isChecked());

        // The first click turns notifications off, cancelling the alarm and disabling the time
        // button; the second click turns them back on at the same 08:00.
        notificationSwitch.performClick();
        idle();
        assertNull(alarmFor(AlarmReceiver.class));
        assertFalse(settings.findViewById(R.id.button_notification_time).isEnabled());
        notificationSwitch.performClick();
        idle();
        assertAlarmAt(8, 0);
        assertTrue(settings.findViewById(R.id.button_notification_time).isEnabled());

        settings.findViewById(R.id.button_notification_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(8, shadowOf(picker).getHourOfDay());
        // Picking 19:05 moves the alarm to that time, and the label shows it on a 12-hour clock as
        // 07:05 PM.
        picker.updateTime(19, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertAlarmAt(19, 5);
        assertEquals("Notification time: 07:05 PM", text(settings, R.id.button_notification_time).toString());

        settings.findViewById(R.id.button_privacy_policy).performClick();
        // The privacy policy button must start a VIEW intent for its page.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://privacy.example/lessonsforlifeprivacypolicy/", opened.getDataString());
    }

    /** Rescheduling after a boot. 23:59 is ahead and 00:00 is past at any time of day but the last minute. */
    @Test
    public void bootReschedulesTodayOrTomorrowAndARunningWallpaper() {
        // A stored time of 00:00 has always passed today, so the boot must schedule it for
        // tomorrow; without the wallpaper flag no wallpaper alarm may exist.
        SharedStaticFields.setNotificationTime(app, new int[]{0, 0});
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(at(1, 0, 0), alarmFor(AlarmReceiver.class).triggerAtTime);
        assertNull(alarmFor(WallpaperNotificationReceiver.class));

        SharedStaticFields.setNotificationTime(app, new int[]{23, 59});
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // flag when the next broadcast reads it.
        app.getSharedPreferences("lfl.Main3Activity", Context.MODE_PRIVATE).edit().putBoolean("wallpaperRunning", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(at(0, 23, 59), alarmFor(AlarmReceiver.class).triggerAtTime);
        // The daily alarm repeats once a day, and the running wallpaper's alarm every three hours.
        assertEquals(AlarmManager.INTERVAL_DAY, alarmFor(AlarmReceiver.class).interval);
        assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarmFor(WallpaperNotificationReceiver.class).interval);
    }

    @Test
    public void receivedMessageSchedulesAJobWhoseNotificationOpensTheDailyQuotes() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The manifest must route the messaging event to this service.
        assertEquals(MyFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        MyFirebaseMessagingService messaging = Robolectric.setupService(MyFirebaseMessagingService.class);
        messaging.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Hello").addData("text", "A message")
                .addData("time", String.valueOf(System.currentTimeMillis() + 60000)).build());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(NotificationJob.class.getName(), job.getService().getClassName());
        // The message asks for a time 60 seconds ahead; the lower bound of 50 seconds leaves room
        // for the time spent before the job is built.
        assertTrue(job.getMinLatencyMillis() > 50000 && job.getMinLatencyMillis() <= 60000);

        NotificationJob service = Robolectric.buildService(NotificationJob.class).create().get();
        // false tells the scheduler that the job has finished its work synchronously.
        assertFalse(service.onStartJob(params(job.getId(), job.getExtras())));
        Notification notification = waitForNotification();
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // A tap goes through the splash, which must forward the flagged intent to the daily
        // quotes.
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromFBNotification", false));
        assertEquals(Main2Activity.class.getName(), launch(tap).getComponent().getClassName());

        // Clearing both jobs and notifications makes the new job the only pending one and lets the
        // final check count from zero.
        scheduler.cancelAll();
        app.getSystemService(NotificationManager.class).cancelAll();
        messaging.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Hello").addData("text", "").build());
        job = scheduler.getAllPendingJobs().get(0);
        // Without a time the job is due at once, and because the text is empty it must post
        // nothing.
        assertEquals(0, job.getMinLatencyMillis());
        assertFalse(service.onStartJob(params(job.getId(), job.getExtras())));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void scheduledMessageWithAnEmptyPartPostsNothing() throws Exception {
        NotificationJob service = Robolectric.buildService(NotificationJob.class).create().get();
        // An empty title, an empty text and a missing text each make the job end without posting.
        for (String[] message : new String[][]{{"", "A message"}, {"Hello", ""}, {"Hello", null}}) {
            PersistableBundle extras = new PersistableBundle();
            extras.putString("title", message[0]);
            extras.putString("text", message[1]);
            assertFalse(service.onStartJob(params(1, extras)));
        }
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void voteJobSumsApprovedQuotesAndOpensCommunityQuotes() throws Exception {
        dailyQuotes(2);
        // Approved submitted quotes get 3 + 2 = 5 votes; the unapproved 10 and the approved 7 that
        // the user never submitted are not counted.
        submitted(quote(3, true), quote(2, true), quote(10, false));
        quote(7, true);
        launch(new Intent(Intent.ACTION_MAIN));
        // The launch schedules the vote job under id 3 to repeat daily; the test expects
        // schedulePeriodic to return false once the job is pending.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(3);
        assertEquals(DAY, job.getIntervalMillis());
        assertFalse(NotificationUpdater.schedulePeriodic(app));

        Notification notification = runVoteJob();
        assertEquals("Lessons for Life", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your quotes got 5 votes", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CommunityQuotesActivity.class.getName(),
                launch(shadowOf(notification.contentIntent).getSavedIntent()).getComponent().getClassName());
    }

    @Test
    public void voteJobWithoutVotesPostsNothing() throws Exception {
        // The only approved quote has no votes and the 4 votes are unapproved, so nothing may be
        // posted.
        submitted(quote(0, true), quote(4, false));
        assertNull(runVoteJob());
    }

    @Test
    public void notificationTimeFollowsRemoteConfigUntilTheUserSetsOne() throws Exception {
        // Remote config supplies 21:45 while the user has set nothing; a user-set 06:07 then takes
        // over.
        config("DAILY_NOTIFICATION_TIME_HR", "21");
        config("DAILY_NOTIFICATION_TIME_MIN", "45");
        assertEquals(at(0, 21, 45), SharedStaticFields.getNotificationDate(app).getTime());
        SharedStaticFields.setNotificationTime(app, new int[]{6, 7});
        assertEquals(at(0, 6, 7), SharedStaticFields.getNotificationDate(app).getTime());
    }

    @Test
    public void notificationSourceExtraLeavesOneFlag() {
        Intent intent = new Intent();
        SharedStaticFields.putNotificationSourceExtra(intent, "fromWidget");
        SharedStaticFields.putNotificationSourceExtra(intent, "fromCQNotification");
        // flags() reads missing extras as true, so this result shows that all four extras are
        // present and that only the last one set is true.
        assertEquals("[false, true, false, false]", flags(intent));
        try {
            SharedStaticFields.putNotificationSourceExtra(intent, "fromSomewhere");
            fail();
        } catch (IllegalArgumentException expected) {
            // An unknown source throws IllegalArgumentException after all four flags have already
            // been cleared to false.
            assertEquals("[false, false, false, false]", flags(intent));
        }
    }

    @Test
    public void userDayCountsRunFromFirstRunAndLastUpdate() throws Exception {
        UserManager user = UserManager.getInstance(app);
        assertEquals(0, user.userLifetimeDays);
        assertEquals(0, user.updateLifetimeDays);

        long now = System.currentTimeMillis();
        SharedPreferences prefs = app.getSharedPreferences("com.caldemex.UserManager", 0);
        // A first run 3 days and 5 hours ago counts as 3 whole days, and an update 4 days and 1
        // minute ago counts as 4.
        app.getSharedPreferences("MyPrefsFile", 0).edit().putLong("FIRST_RUN_DATE", now - 3 * DAY - 5 * 3600000L).commit();
        prefs.edit().putLong("appUpdateLastDate", now - 4 * DAY - 60000).commit();
        assertEquals(3, newUserManager().userLifetimeDays);
        assertEquals(4, newUserManager().updateLifetimeDays);

        // A stored version code of 58 resets the update day count to 0, and the test expects 59 to
        // be stored afterwards; the lifetime count stays at 3.
        prefs.edit().putInt("app_version_code", 58).commit();
        assertEquals(0, newUserManager().updateLifetimeDays);
        assertEquals(59, prefs.getInt("app_version_code", 0));
        assertEquals(3, newUserManager().userLifetimeDays);
    }

    private UserManager newUserManager() throws Exception {
        // Clearing the static singleton makes getInstance build a new UserManager that rereads the
        // stored dates.
        setStatic(UserManager.class, "instance", null);
        return UserManager.getInstance(app);
    }

    private static String flags(Intent intent) {
        List<Boolean> flags = new ArrayList<>();
        for (String name : new String[]{"fromWidget", "fromCQNotification", "fromFBNotification", "fromNotification"}) {
            // Uses true as the default so that a missing extra can be told apart from one set to
            // false.
            flags.add(intent.getBooleanExtra(name, true));
        }
        return flags.toString();
    }

    /** Runs the daily vote job to its end and returns what it posted, if anything. */
    private Notification runVoteJob() throws Exception {
        NotificationUpdater service = Robolectric.buildService(NotificationUpdater.class).create().get();
        // true means the job goes on in the background; the helper then waits for jobFinished and
        // requires that no reschedule was asked for.
        assertTrue(service.onStartJob(params(3, new PersistableBundle())));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    /** A community quote in the server's collection; returns its id. */
    private String quote(long votes, boolean approved) throws Exception {
        // getResult requires the task returned by add to have already completed.
        return FirebaseFirestore.getInstance().collection("communityQuotes").add(Map.of("quote", "A lesson", "user", "Me",
                "votes", votes, "approved", approved, "timeInMs", System.currentTimeMillis())).getResult().getId();
    }

    /** The user's sent quotes as the app keeps them. */
    private void submitted(String... ids) {
        // Builds a JSON array of sent quotes whose name holds the quote id; a comma goes before
        // every entry except the first, so ids a and b give [{…a…},{…b…}].
        StringBuilder json = new StringBuilder("[");
        for (String id : ids) {
            json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(id)
                    .append("\",\"category\":\"A lesson\",\"imageName\":\"Me\",\"size\":0,\"lastModified\":1,\"viewed\":false}");
        }
        app.getSharedPreferences("lfl.CommunityQuotesMana", 0).edit().putString("submittedQuotes", json + "]").commit();
    }

    private JobParameters params(int id, PersistableBundle extras) throws Exception {
        // Starts from the public no-argument constructor, which must exist or
        // NoSuchMethodException is thrown, and then keeps whichever public constructor has the
        // most parameters.
        Constructor<?> constructor = JobParameters.class.getConstructor();
        for (Constructor<?> each : JobParameters.class.getConstructors()) {
            constructor = each.getParameterCount() > constructor.getParameterCount() ? each : constructor;
        }
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            // Every int parameter gets the job id, every boolean false and every PersistableBundle
            // the extras; all other parameters are null.
            args[i] = types[i] == int.class ? (Object) id : types[i] == boolean.class ? (Object) false
                    : types[i] == PersistableBundle.class ? extras : null;
        }
        return (JobParameters) constructor.newInstance(args);
    }

    private void assertAlarmAt(int hour, int minute) {
        ScheduledAlarm alarm = alarmFor(AlarmReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Hour and minute are joined without padding on both sides, so 19:05 compares as "19:5";
        // the trigger must also lie in the future, so a passed time must have moved to tomorrow.
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
    }

    /** The given time of day, the given number of days from today. */
    private static long at(int days, int hour, int minute) {
        // Uses the local time zone; days 0 means today and 1 tomorrow, with seconds and
        // milliseconds cleared to match alarm trigger times.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at.getTimeInMillis();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScheduledAlarm alarmFor(Class<?> receiver) {
        // Returns the first alarm whose PendingIntent targets the receiver, skipping alarms
        // without one, or null if none matches.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && receiver.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private Notification waitForNotification() {
        // Blocks until at least one notification is posted, then returns the first.
        waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).size() > 0);
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }
}
