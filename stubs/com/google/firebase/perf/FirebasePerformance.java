// Stand-in for Firebase Performance Monitoring (not served by any registry): traces only time
// themselves and log it.
package com.google.firebase.perf;

import android.content.Context;

import com.google.firebase.perf.metrics.Trace;

public final class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();
    /** Whether collection is on. */
    public boolean b = true;

    public static FirebasePerformance getInstance() {
        return instance;
    }

    /** Whether the app's manifest forces collection on; this stand-in reads no such flag. */
    public static boolean a(Context context) {
        return false;
    }

    /** A new trace with the given name. */
    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
