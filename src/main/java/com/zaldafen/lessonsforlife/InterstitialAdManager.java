/*
 * Keeps one interstitial ad loaded for a given ad unit and shows it on request, but only to users
 * whose lifetime days reach a remote config minimum. The constructor builds and loads the first
 * ad. When an ad is closed, or a show attempt finds it not ready, a new ad object replaces the old
 * one and a new request starts.
 */
package com.zaldafen.lessonsforlife;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldemex.UserManager;

final class InterstitialAdManager {
    private final String logTag = "lfl.interstitialAd";
    private InterstitialAd interstitialAd = null;
    private final Context context;
    private final String adUnitId;

    InterstitialAdManager(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        // createAd must assign the field before loadAdRequest runs, because loadAdRequest loads
        // whatever ad the field holds at that moment.
        interstitialAd = createAd();
        loadAdRequest();
    }

    private InterstitialAd createAd() {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        // Interstitial Ad Listener starts
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                reloadAd();
            }
        });
        return interstitialAd;
    }

    final boolean showAdIfReady() {
        UserManager usage = UserManager.getInstance(context);
        // Users below the remote config minimum get false here, and no reload is started for them.
        if (usage.userLifetimeDays < FirebaseRemoteConfig.getInstance().getLong(
                "INTERSTITIAL_AD_MIN_DAYS", "configns:firebase"
        )) {
            return false;
        }
        if (interstitialAd != null && interstitialAd.a.isLoaded()) {
            interstitialAd.a.show();
            return true;
        } else {
            // Try to reload
            reloadAd();
            return false;
        }
    }

    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    final void reloadAd() {
        interstitialAd = createAd();
        loadAdRequest();
    }
}
