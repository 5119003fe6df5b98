// Stand-in for a Firebase Performance trace (not served by any registry): logs its duration.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public final class Trace {
    private final String name;
    private long started;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        started = SystemClock.elapsedRealtime();
    }

    public void stop() {
        // Stop before start logs the uptime; the real trace ignores it.
        Log.d("FirebasePerformance", name + " took " + (SystemClock.elapsedRealtime() - started) + " ms");
    }
}
