// Stand-in for Remote Config's fetch request (not served by any registry).
package com.google.android.gms.internal.config;

import android.content.Context;

public final class zzv {
    final Context context;

    public zzv(Context context) {
        this.context = context;
    }
}
