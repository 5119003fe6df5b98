// Stand-in for Firebase Performance's app start trace (not served by any registry): the
// launcher-activity hooks only log.
package com.google.firebase.perf.metrics;

import android.util.Log;

public final class AppStartTrace {
    private static final String TAG = "AppStartTrace";

    public static void setLauncherActivityOnCreateTime(String activity) {
        Log.v(TAG, "onCreate " + activity);
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        Log.v(TAG, "onStart " + activity);
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        Log.v(TAG, "onResume " + activity);
    }
}
