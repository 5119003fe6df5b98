// Stand-in for Cloud Firestore (not served by any registry): client settings, built by Builder.
package com.google.firebase.firestore;

/** Holds the caller's option; the in-process store has nothing it changes. */
public final class FirebaseFirestoreSettings {
    private final boolean c;

    private FirebaseFirestoreSettings(Builder builder) {
        c = builder.c;
    }

    public static final class Builder {
        /** A client option the callers set by this name; kept, without effect in-process. */
        public boolean c;

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
