// Stand-in for Firebase Remote Config's settings (not served by any registry): developer mode.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    /** Developer mode. */
    public final boolean a;

    public FirebaseRemoteConfigSettings(Builder builder, byte unused) {
        a = builder.a;
    }

    /** Builder of the settings. */
    public static final class Builder {
        /** Developer mode. */
        public boolean a;
    }
}
