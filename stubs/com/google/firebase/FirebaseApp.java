// Stand-in for FirebaseApp (not served by any registry): the default app, holding the
// application context once initialized.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Returns the default app, creating it on the first call. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Firebase returns null when it finds no default options in the resources; this always
        // creates the app.
        if (instance == null) {
            instance = new FirebaseApp(context);
        }
        return instance;
    }

    /** @throws IllegalStateException before initializeApp */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
