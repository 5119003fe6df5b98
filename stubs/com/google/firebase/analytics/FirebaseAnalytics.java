// Stand-in for Firebase Analytics (not served by any registry): events and user properties go to
// the Android log under the tag "FirebaseAnalytics" while collection is enabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private boolean enabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // Held in memory only, so it resets with each process; Firebase keeps this setting across
        // app sessions.
        this.enabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (enabled) {
            Log.i(TAG, "event " + name + (params == null ? "" : " " + params));
        }
    }

    public void setUserProperty(String name, String value) {
        if (enabled) {
            Log.i(TAG, "property " + name + "=" + value);
        }
    }
}
