/*
 * Settings screen that shows the app version, toggles the daily notification and its time, and
 * opens the privacy policy. The switch and the time picker both write through SharedStaticFields
 * and then call createDailyNotification, so the schedule is rebuilt after each change. The time
 * button is enabled only while notifications are on. showNotificationTime turns a stored 24-hour
 * [hour, minute] pair into 12-hour text on that button. User actions are logged to Firebase
 * Analytics under entries of SharedStaticFields.eventNames.
 */
package com.zaldafen.lessonsforlife;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.caldemex.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {
    private final String tag = "lfl.SettingsActivity";
    private final AppUtils helper = AppUtils.getInstance();
    private FirebaseAnalytics analytics = null;
    private Button notificationTimeButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.SettingsActivity");
        super.onCreate(savedInstanceState);
        Crashlytics.log("SettingsActivity onCreate");

        // With no engine the app restarts before setContentView, leaving analytics and
        // notificationTimeButton null.
        if (SharedStaticFields.engine == null) {
            startActivity(SharedStaticFields.createRestartIntent(getApplicationContext()));

            finish();
            Crashlytics.log("SettingsActivity launchSplash");
            return;
        } else {
            setContentView(R.layout.activity_settings);
            analytics = SharedStaticFields.initAnalytics(this);
            AppUtils.setImmersiveMode(this);

            // One gray color is used for both the status bar and the action bar.
            int statusColor = AppUtils.getColorCompat(this, R.color.actionbar_gray);
            AppUtils.setStatusBarColor(this, statusColor);
            AppUtils.setActionBarColor(this, statusColor);

            setTitle(getResources().getString(R.string.settings));

            TextView versionText = findViewById(R.id.version_text_view);
            notificationTimeButton = findViewById(R.id.button_notification_time);
            Switch settingSwitch = findViewById(R.id.setting_switch);

            // Show version name
            versionText.setText(AppUtils.getVersionName());

            //Setup notification time
            showNotificationTime(SharedStaticFields.getNotificationTime(getApplicationContext()));

            // The flag is read once and used for both the button and the switch, so the two start
            // in agreement.
            final boolean isChecked = SharedStaticFields.isNotificationEnabled(getApplicationContext());

            //Disable or enable notification time setting based on notification setting
            notificationTimeButton.setEnabled(isChecked);
            settingSwitch.setChecked(isChecked);

            // The listener is attached after setChecked, so setting the initial state causes no
            // save, reschedule or analytics event.
            settingSwitch.setOnCheckedChangeListener(

                    new Switch.OnCheckedChangeListener() {
                        @Override
                        public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            Context context = SettingsActivity.this.getApplicationContext();

                            // The new flag is stored before the daily notification is recreated.
                            SharedStaticFields.setNotificationEnabled(context, checked);
                            SharedStaticFields.createDailyNotification(context, false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    notificationTimeButton.setEnabled(checked);
                                }
                            });
                            // The event name is the table entry with the new state appended, for
                            // example the entry followed by "false".
                            analytics.logEvent(SharedStaticFields.eventNames[66] + checked, null);
                        }
                    }
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Crashlytics.log("SettingsActivity onOptionsItemSelected home");
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * time[0] is the hour (0–23) and time[1] the minute. For example, {14, 5} builds "14:5", which
     * parses as HH:mm and is shown as "02:05 PM". If parsing fails, the button text is left
     * unchanged.
     */
    final void showNotificationTime(int[] time) {
        String timeString = new StringBuilder().append(time[0]).append(":").append(time[1]).toString();

        String updatedTime;
        try {
            updatedTime = new SimpleDateFormat("hh:mm a",
                    Locale.US).format(
                    new SimpleDateFormat("HH:mm",
                            Locale.US).parse(timeString));
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        String buttonText = getResources().getString(R.string.setting_notification_time) + " " + updatedTime;
        notificationTimeButton.setText(buttonText);
    }

    /**
     * The analytics event is logged only when opening the page did not throw.
     */
    public void openPrivacyPolicy(View view) {
        Crashlytics.log("Launching privacy policy");
        try {
            AppUtils.openUrl(this, "https://privacy.example/lessonsforlifeprivacypolicy/");
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return;
        }
        analytics.logEvent(SharedStaticFields.eventNames[57], null);
    }

    public void setNotificationTime(View view) {
        int[] notificationTime = SharedStaticFields.getNotificationTime(getApplicationContext());
        int hour = notificationTime[0];
        int minute = notificationTime[1];

        // The picker opens at the stored time, and the final false selects the 12-hour display.
        TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public final void onTimeSet(TimePicker timePicker, int hour, int minute) {
                Context applicationContext = SettingsActivity.this.getApplicationContext();

                Crashlytics.log("Setting notification time: " + hour + " : " + minute);
                int[] timeArray = new int[]{hour, minute};

                // The new time is stored, the notification is rescheduled, and the button text is
                // refreshed from the same array.
                SharedStaticFields.setNotificationTime(applicationContext, timeArray);
                SharedStaticFields.createDailyNotification(applicationContext, false);
                showNotificationTime(timeArray);
                // Only the hour is appended to the event name, so hour 7 adds "7" and the minute
                // is not recorded.
                analytics.logEvent(SharedStaticFields.eventNames[67]
                        + hour, null);
            }

        }, hour, minute, false);
        tpd.show();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.SettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.SettingsActivity");
        super.onStart();
    }
}
