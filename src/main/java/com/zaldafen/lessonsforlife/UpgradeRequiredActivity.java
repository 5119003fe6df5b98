/*
 * Blocks use of the app when its build is below the remote minimum, showing an upgrade screen that
 * logs the failed check and offers a store link. The static isVersionSupported performs the
 * comparison against remote config.
 */
package com.zaldafen.lessonsforlife;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldemex.AppUtils;

public class UpgradeRequiredActivity extends AppCompatActivity {
    private FirebaseAnalytics analytics = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.UpgradeRequiredActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_required);
        AppUtils.getInstance().hideActionBar(this);
        analytics = SharedStaticFields.initAnalytics(this);
        analytics.logEvent("minVersionCheckFailed", null);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.UpgradeRequiredActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.UpgradeRequiredActivity");
        super.onStart();
    }

    public void update(View view) {
        // Opens the store listing with a referrer suffix, then logs the click.
        AppUtils.openPlayStore(this, "com.zaldafen.lessonsforlife&referrer=update_click");
        analytics.logEvent("update_click", null);
    }

    public static boolean isVersionSupported() {
        final int buildVersion = 59;
        AppUtils.getInstance().refreshRemoteConfig();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        long minSupportedVersionCode = config.getLong("MIN_SUPPORTED_VERSION", "configns:firebase");
        // Compares the hard-coded build 59 with the remote minimum, for example a minimum of 60
        // gives 59 >= 60, false, so the build is unsupported; an unset key reads as 0 and passes.
        boolean supported = buildVersion >= (int) minSupportedVersionCode;
        return supported;
    }
}
