/*
 * Shows the widget-install tutorial in immersive mode under its title and closes when the toolbar
 * home button is pressed. It reports its onCreate, onStart and onResume times to the Firebase
 * Performance app start trace under this activity's name.
 */
package com.zaldafen.lessonsforlife;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.caldemex.AppUtils;

/**
 * The {@link AppCompatActivity} to display the tutorial for installing the widgets
 */
public class WidgetsTutorialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The time is recorded before super.onCreate so the trace starts with creation.
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.WidgetsTutorialActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widgets_tutorial);
        AppUtils.setImmersiveMode(this);
        setTitle(getResources().getString(R.string.widget_tutorial));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish closes the tutorial. Returning true marks the item as handled, so the
                // superclass does not act on it.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.WidgetsTutorialActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.WidgetsTutorialActivity");

        super.onStart();
    }
}
