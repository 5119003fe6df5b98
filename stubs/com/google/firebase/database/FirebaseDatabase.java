// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-process tree for the process.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** The shared tree, path to value; guarded by its own monitor. */
    public final Map<String, Object> a = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        // Works without an initialized FirebaseApp; Firebase throws then.
        return INSTANCE;
    }

    /** A setting call; nothing to configure in process. */
    public void c() {
    }
}
