/*
 * Computes per-device facts and keeps them in a singleton: a device id, whether analytics stays
 * on, days since first run and days since the last app update. The constructor reads and fills
 * SharedPreferences so that the id and both start dates survive restarts. getInstance builds the
 * object on its first call and returns that same object afterwards, ignoring any later context.
 */
package com.caldemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Date;

public final class UserManager {

    private final String prefsName = "com.caldemex.UserManager";

    public final String deviceId;
    public final boolean analyticsEnabled;
    public final long userLifetimeDays;
    public final long updateLifetimeDays;
    private final AppUtils util = AppUtils.getInstance();
    private static com.caldemex.UserManager instance;

    private UserManager(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        String id = preferences.getString("DEVICE_ID", null);
        if (id == null) {
            // The id comes from the Wi-Fi MAC address, or from a random UUID when the MAC comes
            // back as 02:00:00:00:00:00. In both cases colons become underscores, and dashes do
            // too in the UUID case.
            String macId = AppUtils.getWifiMacAddress();
            if (macId.equals("02:00:00:00:00:00")) {
                id = AppUtils.generateUuid().replace("-", "_");
                id = id.replace(":", "_");
            } else {
                id = macId.replace(":", "_");
            }
            // The id is stored at once, so later runs reuse it rather than generating a new UUID.
            preferences.edit().putString("DEVICE_ID", id).apply();
        }
        this.deviceId = id;

        boolean analyticsEnabled = false;

        // Analytics is disabled on the listed devices and on emulators
        if (!this.deviceId.equals("0A_00_00_00_00_01")
                && !this.deviceId.equals("0A_00_00_00_00_02")
                && !this.deviceId.equals("0A_00_00_00_00_03")
                && !this.deviceId.equals("0A_00_00_00_00_04")
                && !this.deviceId.equals("0A_00_00_00_00_05")
                && !this.deviceId.equals("0A_00_00_00_00_06")
                && !this.deviceId.equals("0A_00_00_00_00_07")
                && !this.deviceId.equals("0A_00_00_00_00_08")
                && !this.deviceId.equals("0A_00_00_00_00_09")
                && !AppUtils.isEmulator()
        ) {
            analyticsEnabled = true;
        } else {
            // For the listed devices and emulators, Firebase Performance may also be turned off by
            // writing isEnabled=false to its preferences, but only when a FirebaseApp exists.
            com.google.firebase.perf.FirebasePerformance instance = com.google.firebase.perf.FirebasePerformance.getInstance();

            boolean firebaseInitialized;
            try {
                // FirebaseApp.getInstance throws IllegalStateException when no default app is
                // initialized, and that serves as the test here.
                com.google.firebase.FirebaseApp.getInstance();
                firebaseInitialized = true;
            } catch (IllegalStateException illegalStateException) {
                firebaseInitialized = false;
            }

            if (firebaseInitialized) {
                Context appContext = com.google.firebase.FirebaseApp.getInstance().getApplicationContext();
                SharedPreferences firebasePrefs = appContext.getSharedPreferences("FirebasePerfSharedPrefs",
                        Context.MODE_PRIVATE);
                if (!com.google.firebase.perf.FirebasePerformance.a(appContext)) {
                    firebasePrefs.edit().putBoolean("isEnabled", false).apply();

                    instance.b = false;
                }
            }
        }

        this.analyticsEnabled = analyticsEnabled;

        long startTime = context.getSharedPreferences("MyPrefsFile",
                Context.MODE_PRIVATE).getLong("FIRST_RUN_DATE", -1);

        // The first-run date is stored only when none exists, so later runs measure from that
        // saved date.
        if (startTime == -1) {
            context.getSharedPreferences("MyPrefsFile",
                    Context.MODE_PRIVATE).edit().putLong("FIRST_RUN_DATE", new Date().getTime()).apply();
            startTime = new Date().getTime();
        }

        // The result is truncated. For example, 3 days and 5 hours gives 3.
        userLifetimeDays = (int) ((new Date().getTime() - startTime) / DateUtils.DAY_IN_MILLIS);

        SharedPreferences updatePreferences = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);

        long appUpdateTimestamp = updatePreferences.getLong("appUpdateLastDate", -1);
        boolean appUpdated = false;
        // Version tracking starts only once an update date exists. On the first run the date is
        // saved and the result is 0. On the next run the version code is saved without counting as
        // an update.
        if (appUpdateTimestamp != -1) {
            int prefVersionCode = updatePreferences.getInt("app_version_code", -1);
            int versionCode = AppUtils.getVersionCode();
            if (prefVersionCode == -1)
                updatePreferences.edit().putInt("app_version_code", versionCode).apply();
            else if (prefVersionCode != versionCode) {
                updatePreferences.edit().putInt("app_version_code", versionCode).apply();
                appUpdated = true;
            }
        }

        // A different version code resets the date and gives 0. Otherwise the result is whole days
        // since the saved date; for example, 10 days and 2 hours gives 10.
        if (appUpdated || appUpdateTimestamp == -1) {
            updatePreferences.edit().putLong("appUpdateLastDate", new Date().getTime()).apply();
            appUpdateTimestamp = 0;
        } else
            appUpdateTimestamp = (new Date().getTime() - appUpdateTimestamp) / DateUtils.DAY_IN_MILLIS;

        updateLifetimeDays = appUpdateTimestamp;
    }

    /**
     * Synchronized so that two threads calling at once cannot build two instances.
     */
    public static synchronized com.caldemex.UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new com.caldemex.UserManager(context);
        }
        return instance;
    }
}
