// Stand-in for Firebase Remote Config's settings (not served by any registry): developer mode.
package com.google.firebase.remoteconfig;

public final class b_2 {
    /** Developer mode. */
    public final boolean a;

    public b_2(a_2 builder, byte unused) {
        a = builder.a;
    }

    /** Builder of the settings. */
    public static final class a_2 {
        /** Developer mode. */
        public boolean a;
    }
}
