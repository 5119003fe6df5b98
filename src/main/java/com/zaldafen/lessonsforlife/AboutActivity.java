/*
 * Shows the about screen and handles its buttons: sharing the app, opening a social page,
 * composing a feedback email, and opening store listings for this and related apps. onCreate sends
 * the user through the restart intent and finishes when SharedStaticFields.engine is null. Each
 * click handler writes a Crashlytics breadcrumb, performs its action through AppUtils, then logs
 * an analytics event picked by index from SharedStaticFields.eventNames with a user-info bundle.
 * The onCreate, onStart and onResume overrides report their timestamps to the performance start
 * trace before calling super.
 */
package com.zaldafen.lessonsforlife;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.caldemex.AppUtils;

public class AboutActivity extends android.support.v7.app.AppCompatActivity {
    private  final String screenName = "lfl.about";
    private final AppUtils helper = AppUtils.getInstance();
    private FirebaseAnalytics analytics =  null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate, so the timestamp is taken ahead of the framework's own
        // creation work.
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.AboutActivity");

        super.onCreate(savedInstanceState);
        // Assigned before the engine check, so analytics is non-null even on the early-return
        // path; the click handlers below use it without a null check.
        analytics  = SharedStaticFields.initAnalytics(this);

        Crashlytics.log("AboutActivity_onCreate");
        // A null engine means the shared state has not been set up in this process, so the restart
        // intent is launched and this instance finishes before setContentView, never showing a
        // screen that depends on that state.
        if (SharedStaticFields.engine == null) {
            startActivity(SharedStaticFields.createRestartIntent(getApplicationContext()));
            Crashlytics.log("AboutActivity_launchSplash");
            this.finish();
            return;
        }

        setContentView(R.layout.activity_about);
        AppUtils.enableActionBarUp(this);

        setTitle(getResources().getString(R.string.about_us));
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {

        Crashlytics.log("AboutActivity_onOptionsItemSelected");

// Handle item selection
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate just closes this screen, returning to whatever
            // activity lies beneath it in the back stack rather than a declared parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The public, View-taking signature is the form Android requires for android:onClick layout
     * handlers.
     */
    public void shareApp(View view) {
        Crashlytics.log("AboutActivity_shareApp");

        String url = "http://play.google.com/store/apps/details?id=com.sampleco.lessonsforlife&referrer=about";
        // The store link is appended directly after the share_app_text resource, so that string
        // must end with whatever separator belongs before the URL.
        String subject = getResources().getString(R.string.share_app_text) + url;

        String thankYou = getResources().getString(R.string.share_thankyou);

        // The toast appears only when share_thankyou resolves to non-empty text, but the text it
        // shows is the fixed English sentence, not the resource.
        if (thankYou != null && thankYou.length() != 0) {
            Toast.makeText(this, "Thank you for sharing this app with friends", Toast.LENGTH_SHORT).show();
        }

        AppUtils.shareText(this, "Consider sharing this app", subject);
        // Logged once shareText returns, whether or not the user goes on to complete a share.
        analytics.logEvent(SharedStaticFields.eventNames[11], SharedStaticFields.getUserInfoBundle(this));
    }

    public void openFacebookPage(View view) {
        final String facebookPage = "https://www.facebook.com/SampleCo";
        Crashlytics.log("AboutActivity_openFacebookPage");


        // If openUrl throws, the exception is reported and the method returns before the analytics
        // event, so this event counts only launches that did not throw.
        try {
            AppUtils.openUrl(this, facebookPage);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return;
        }

        analytics.logEvent(SharedStaticFields.eventNames[12], SharedStaticFields.getUserInfoBundle(this));
    }

    public void sendFeedback(View view) {

        Crashlytics.log("AboutActivity_sendFeedback");

        // The subject is the app name, the word Feedback, the SDK level in parentheses and the
        // device info; for an app named X on API 28 it reads "X Feedback (28) - " followed by
        // AppUtils.getDeviceInfo().
        String fback = "mailto:feedback@example.com?subject=" + AppUtils.getAppName(this) + " Feedback (" + Build.VERSION.SDK_INT + ") - " + AppUtils.getDeviceInfo();

        try {
            AppUtils.openUrl(this, fback);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return;
        }

        analytics.logEvent(SharedStaticFields.eventNames[13], SharedStaticFields.getUserInfoBundle(this));
    }

    public void rateUs(View view) {

        Crashlytics.log("AboutActivity_rateUs");

        // Unlike the URL handlers, openPlayStore is not wrapped in try/catch, and the event below
        // is logged unconditionally.
        Toast.makeText(this, getResources().getString(R.string.rate_thankyou), Toast.LENGTH_SHORT).show();
        AppUtils.openPlayStore(this, "com.sampleco.lessonsforlife");

        analytics.logEvent(SharedStaticFields.eventNames[14], SharedStaticFields.getUserInfoBundle(this));
    }

    /**
     * This and the next two handlers follow one pattern: breadcrumb, store listing by package
     * name, then an event at the consecutive indices 15, 16 and 17.
     */
    public void DrPrevent(View view) {

        Crashlytics.log("AboutActivity_DrPrevent");
        AppUtils.openPlayStore(this,"com.jdoe.drtreatearly");
        analytics.logEvent(SharedStaticFields.eventNames[15], SharedStaticFields.getUserInfoBundle(this));

    }

    public void TakeAWalk(View view) {

        Crashlytics.log("AboutActivity_TakeAWalk");
        AppUtils.openPlayStore(this,"com.jdoe.takeawalk");
        analytics.logEvent(SharedStaticFields.eventNames[16], SharedStaticFields.getUserInfoBundle(this));

    }

    public void LoveQuotes(View view) {

        Crashlytics.log("AboutActivity_LoveQuotes");
        AppUtils.openPlayStore(this,"com.sampleco.lovequotes");
        analytics.logEvent(SharedStaticFields.eventNames[17], SharedStaticFields.getUserInfoBundle(this));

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
