// Stand-in for the Mobile Ads SDK's interstitial (not served by any registry): no ad is served
// here, so every load fails with "no fill" and none ever shows.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    /** The loaded ad. */
    public final Loaded a = new Loaded();
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) {
            // Fails at once on the caller's thread, whereas the SDK reports a load result later.
            listener.onAdFailedToLoad(3);
        }
    }

    public static final class Loaded {
        public boolean isLoaded() {
            return false;
        }

        public void show() {
        }
    }
}
