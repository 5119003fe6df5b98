// Stand-in for Firebase Realtime Database's internal validation helper: checks a database path.
package com.google.android.gms.internal.firebase_database;

public class zzks {
    /** Throws on a null or empty path, or on a character a database path may not hold. */
    public static void zzac(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("Invalid database path: empty");
        }
        if (url.matches(".*[.#$\\[\\]].*")) {
            throw new IllegalArgumentException("Invalid database path: " + url);
        }
    }
}
