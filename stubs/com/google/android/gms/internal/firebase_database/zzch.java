// Stand-in for Firebase Realtime Database's internal path class: a slash-separated database path.
package com.google.android.gms.internal.firebase_database;

public class zzch {
    private final String path;

    /** Duplicate, leading and trailing slashes are dropped. */
    public zzch(String url) {
        this.path = url.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    @Override
    public String toString() {
        return path;
    }
}
