// Stand-in for Fabric (not served by any registry): starting the kits is only logged.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    /**
     * Returns nothing here, while Fabric.with returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "Initialized " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
