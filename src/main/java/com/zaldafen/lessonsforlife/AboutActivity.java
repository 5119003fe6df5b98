package com.zaldafen.lessonsforlife;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.caldemex.AppHelper;

public class AboutActivity extends android.support.v7.app.e {
    private  final String screenName = "lfl.about";
    private final AppHelper helper = AppHelper.getInstance();
    private FirebaseAnalytics analytics =  null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate so the timestamp comes before the framework's own setup.
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.AboutActivity");

        super.onCreate(savedInstanceState);
        // Assigned before the data check, so the click handlers below always find it set once the
        // layout is shown.
        analytics  = SharedStaticFields.getAnalytics(this);

        Crashlytics.log("AboutActivity_onCreate");
        // Without loaded data, the launch flow is started and this screen closes. The return skips
        // building the layout.
        if (SharedStaticFields.data == null) {
            startActivity(SharedStaticFields.getLaunchIntent(getApplicationContext()));
            Crashlytics.log("AboutActivity_launchSplash");
            this.finish();
            return;
        }

        setContentView(R.layout.activity_about);
        AppHelper.setupActionBar(this);

        final String tag = getResources().getString(R.string.about_us);
        setTitle(tag);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {

        Crashlytics.log("AboutActivity_onOptionsItemSelected");

// Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void shareApp(View view) {
        Crashlytics.log("AboutActivity_shareApp");

        String url = "http://play.google.com/store/apps/details?id=com.sampleco.lessonsforlife&referrer=about";
        String subject = getResources().getString(R.string.share_app_text) + url;

        String tag = getResources().getString(R.string.share_thankyou);

        // The string resource only decides whether the toast appears; an empty resource suppresses
        // it. The toast text itself is fixed.
        if (tag != null && tag.length() != 0) {
            Toast.makeText(this, "Thank you for sharing this app with friends", Toast.LENGTH_SHORT).show();
        }

        AppHelper.share(this, "Consider sharing this app", subject);
        // Indices 11 to 17 of the event-name table belong to this screen's actions.
        analytics.logEvent(SharedStaticFields.eventNames[11], SharedStaticFields.getEventParams(this));
    }

    public void openFacebookPage(View view) {
        final String facebookPage = "https://www.facebook.com/SampleCo";
        Crashlytics.log("AboutActivity_openFacebookPage");


        // If opening the URL throws, the error is logged and the event is not sent, so the event
        // counts only successful opens.
        try {
            AppHelper.openUrl(this, facebookPage);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return;
        }

        analytics.logEvent(SharedStaticFields.eventNames[12], SharedStaticFields.getEventParams(this));
    }

    public void sendFeedback(View view) {

        Crashlytics.log("AboutActivity_sendFeedback");

        // The subject carries the app name, the SDK level and device info so each message
        // identifies its platform.
        String fback = "mailto:feedback@example.com?subject=" + AppHelper.getAppName(this) + " Feedback (" + Build.VERSION.SDK_INT + ") - " + AppHelper.getDeviceInfo();

        try {
            AppHelper.openUrl(this, fback);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return;
        }

        analytics.logEvent(SharedStaticFields.eventNames[13], SharedStaticFields.getEventParams(this));
    }

    public void rateUs(View view) {

        Crashlytics.log("AboutActivity_rateUs");

        Toast.makeText(this, getResources().getString(R.string.rate_thankyou), Toast.LENGTH_SHORT).show();
        AppHelper.openPlayStore(this, "com.sampleco.lessonsforlife");

        // Logged unconditionally, because opening the store here has no failure path.
        analytics.logEvent(SharedStaticFields.eventNames[14], SharedStaticFields.getEventParams(this));
    }

    public void DrPrevent(View view) {

        Crashlytics.log("AboutActivity_DrPrevent");
        AppHelper.openPlayStore(this,"com.jdoe.drtreatearly");
        analytics.logEvent(SharedStaticFields.eventNames[15], SharedStaticFields.getEventParams(this));

    }

    public void TakeAWalk(View view) {

        Crashlytics.log("AboutActivity_TakeAWalk");
        AppHelper.openPlayStore(this,"com.jdoe.takeawalk");
        analytics.logEvent(SharedStaticFields.eventNames[16], SharedStaticFields.getEventParams(this));

    }

    public void LoveQuotes(View view) {

        Crashlytics.log("AboutActivity_LoveQuotes");
        AppHelper.openPlayStore(this,"com.sampleco.lovequotes");
        analytics.logEvent(SharedStaticFields.eventNames[17], SharedStaticFields.getEventParams(this));

    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.AboutActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.AboutActivity");
        super.onStart();
    }
}
