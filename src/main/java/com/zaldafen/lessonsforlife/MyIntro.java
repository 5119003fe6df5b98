/*
 * Shows a four-slide introduction built on the material intro screen library. Slides are added
 * only when the activity starts fresh, never when it is recreated from saved state. Finishing the
 * intro logs an analytics event. Destroying the activity sets the shared running flag in
 * SharedStaticFields. The create, start and resume callbacks report their timing to the
 * performance library's app start trace.
 */
package com.zaldafen.lessonsforlife;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;

import agency.tango.materialintroscreen.MaterialIntroActivity;

public class MyIntro extends MaterialIntroActivity {
    private static String LOG_TAG = "lfl.MyIntro";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace timestamp is recorded before the super call, so it marks the moment this
        // lifecycle step began.
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.MyIntro");
        super.onCreate(savedInstanceState);

        // savedInstanceState is null only on first creation. The early return comes after
        // super.onCreate, so the base activity is still fully set up on recreation.
        if (savedInstanceState != null) {
            LessonLog.i(LOG_TAG, "Skipping adding slides again");
            return; // Avoid adding the slides again
        }
        LessonLog.i(LOG_TAG, "Creating intro activity");

        // Colors and images are passed as resource ids, but title and description are resolved to
        // strings here. Slides appear in the order addSlide is called.
        IntroSlideFragment slide1 = new IntroSlideFragment();
        slide1.backgroundColor = R.color.hiw_bk_1;
        slide1.textColor = R.color.hiw_txt_1;
        slide1.desc = getResources().getString(R.string.hiw_desc_1);
        slide1.title = getResources().getString(R.string.hiw_title_1);
        slide1.imageId = R.drawable.hiw1;
        addSlide(slide1);

        IntroSlideFragment slide2 = new IntroSlideFragment();
        slide2.backgroundColor = R.color.hiw_bk_2;
        slide2.textColor = R.color.hiw_txt_2;
        slide2.desc = getResources().getString(R.string.hiw_desc_2);
        slide2.title = getResources().getString(R.string.hiw_title_2);
        slide2.imageId = R.drawable.hiw2;
        addSlide(slide2);

        IntroSlideFragment slide3 = new IntroSlideFragment();
        slide3.backgroundColor = R.color.hiw_bk_3;
        slide3.textColor = R.color.hiw_txt_3;
        slide3.desc = getResources().getString(R.string.hiw_desc_3);
        slide3.title = getResources().getString(R.string.hiw_title_3);
        slide3.imageId = R.drawable.hiw3;
        addSlide(slide3);

        IntroSlideFragment slide4 = new IntroSlideFragment();
        slide4.backgroundColor = R.color.hiw_bk_4;
        slide4.textColor = R.color.hiw_txt_4;
        slide4.desc = getResources().getString(R.string.hiw_desc_4);
        slide4.title = getResources().getString(R.string.hiw_title_4);
        slide4.imageId = R.drawable.hiw4;
        addSlide(slide4);
    }

    @Override
    public final void onFinish() {
        super.onFinish();
        // SharedStaticFields.initAnalytics supplies the analytics instance for the completion
        // event; no extra parameters are sent.
        FirebaseAnalytics analytics = SharedStaticFields.initAnalytics(this);
        analytics.logEvent("intro_completed", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LessonLog.i(LOG_TAG, "Intro completed");
        // This runs on every destroy, not only after onFinish, so leaving the intro by any route
        // marks the app as running.
        SharedStaticFields.running = true;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.MyIntro");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.MyIntro");
        super.onStart();
    }
}
