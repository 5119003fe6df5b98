// Stand-in for Remote Config's record of a loaded defaults resource (not served by any registry).
package com.google.android.gms.internal.config;

public final class zzal {
    private final int resourceId;
    private final long stamp;

    public zzal(int resourceId, long stamp) {
        this.resourceId = resourceId;
        this.stamp = stamp;
    }

    public int getResourceId() {
        return resourceId;
    }

    public long zzo() {
        return stamp;
    }
}
