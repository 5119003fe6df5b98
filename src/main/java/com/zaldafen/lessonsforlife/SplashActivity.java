/*
 * Initialization runs on a background thread and, on success, posts start to the UI thread. On
 * failure, fail logs an analytics event and shows an error dialog whose confirmation, through
 * execute, closes the screen. start checks the version, schedules the daily alarm and the
 * background jobs, then picks the next screen from the launch intent's extras and finishes.
 */
package com.zaldafen.lessonsforlife;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.StorageException;
import com.caldemex.Action;
import com.caldemex.AppUtils;
import com.caldemex.NoDiskSpaceException;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * The launcher and the restart target. Initializes the app and its engines off the UI thread, then
 * opens the daily quotes, or the community quotes when started from their notification.
 */
public class SplashActivity extends AppCompatActivity implements Action {
    /**
     * Set in onCreate before the worker thread starts, so fail and start can always use it.
     */
    private FirebaseAnalytics analytics = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        Fabric.with(this, new Crashlytics());
        analytics = SharedStaticFields.initAnalytics(this);
        final Context context = getApplicationContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedStaticFields.initializeApp(context);
                    SharedStaticFields.initializeEngines(context);
                    SharedStaticFields.engineReady = true;
                } catch (NoDiskSpaceException e) {
                    Crashlytics.logException(e);
                    // Running out of storage and every network or parse error each get their own
                    // event and message, and the thread then stops without calling start.
                    fail(SharedStaticFields.eventNames[18], R.string.no_storage, R.string.no_storage_desc);
                    return;
                } catch (StorageException | IOException | ParseException e) {
                    Crashlytics.logException(e);
                    fail(SharedStaticFields.eventNames[1], R.string.no_internet, R.string.no_internet_connection);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                });
            }
        }).start();
    }

    private void fail(String event, final int title, final int message) {
        analytics.logEvent(event, null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When showConfirmDialog returns false, the message falls back to a toast and the
                // screen closes at once; otherwise the screen stays until execute runs.
                if (!AppUtils.getInstance().showConfirmDialog(getString(title), getString(message), true, SplashActivity.this, SplashActivity.this)) {
                    Toast.makeText(SplashActivity.this, getString(message), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    private void start() {
        // The version check comes first, so an unsupported version schedules nothing and opens
        // only the upgrade screen.
        if (!UpgradeRequiredActivity.isVersionSupported()) {
            startActivity(new Intent(this, UpgradeRequiredActivity.class));
            finish();
            return;
        }

        Context context = getApplicationContext();
        // The alarm goes today while today's time is still ahead, else tomorrow, as after a boot.
        SharedStaticFields.createDailyNotification(context, SharedStaticFields.getNotificationDate(context).after(new Date()));
        UpdaterService.scheduleUpdater(context);
        PrefetchService.schedulePrefetch(context);
        NotificationUpdater.schedulePeriodic(context);

        Intent next;
        // The community-quotes flag wins over the other extras, and its source extra is passed on
        // to the next screen.
        if (getIntent().getBooleanExtra("fromCQNotification", false)) {
            next = new Intent(this, CommunityQuotesActivity.class);
            SharedStaticFields.putNotificationSourceExtra(next, "fromCQNotification");
        } else {
            next = new Intent(this, Main2Activity.class);
            // Only one source event is logged: fromNotification is checked before
            // fromFBNotification, which MyFirebaseMessagingService sets.
            if (getIntent().getBooleanExtra("fromNotification", false)) {
                analytics.logEvent(SharedStaticFields.eventNames[2], null);
            } else if (getIntent().getBooleanExtra("fromFBNotification", false)) {
                analytics.logEvent(SharedStaticFields.eventNames[19], null);
            }
        }

        // The intro shows once, over the screen the app goes on to.
        SharedPreferences prefs = getSharedPreferences("lfl.SplashActivity", MODE_PRIVATE);
        if (!prefs.getBoolean("introShown", false)) {
            prefs.edit().putBoolean("introShown", true).apply();
            // The intro is last in the array, so it is started on top of the next screen, which
            // stays below it.
            startActivities(new Intent[]{next, new Intent(this, MyIntro.class)});
        } else {
            startActivity(next);
        }
        // The splash finishes on every path out of start, so Back never returns to it.
        finish();
    }

    /**
     * Closes the splash after its error dialog.
     */
    @Override
    public final void execute() {
        finish();
    }
}
