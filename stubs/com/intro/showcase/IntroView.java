// Stand-in for a showcase (tap target) library (not served for the support library): a plain
// overlay over the activity that shows the target's title at the target view until tapped.
package com.intro.showcase;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class IntroView extends FrameLayout {
    private final Listener listener;

    private IntroView(Activity activity, IntroTarget target, Listener listener) {
        super(activity);
        this.listener = listener;
        setBackgroundColor(withAlpha(activity.getResources().getColor(target.outerCircleColor), target.outerCircleAlpha));
        TextView title = new TextView(activity);
        title.setText(target.description.isEmpty() ? target.title : target.title + "\n" + target.description);
        title.setTypeface(target.typeface);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, target.titleTextSize);
        title.setTextColor(activity.getResources().getColor(target.titleTextColor));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(title, params);
        // The target has its place only once laid out, so the title moves there after the first layout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] at = new int[2];
                target.view.getLocationInWindow(at);
                params.leftMargin = Math.max(0, at[0]);
                params.topMargin = Math.max(0, at[1] - 3 * target.targetRadius);
                title.setLayoutParams(params);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IntroView.this.listener.onTargetClick(IntroView.this);
            }
        });
    }

    private static int withAlpha(int color, float alpha) {
        return ((int) (alpha * 255) << 24) | (color & 0xFFFFFF);
    }

    public static IntroView show(Activity activity, IntroTarget target, Listener listener) {
        IntroView view = new IntroView(activity, target, listener);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public void dismiss(boolean tappedTarget) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /** Receives the taps on the overlay. */
    public static class Listener {
        public void onTargetClick(IntroView view) {
        }
    }
}
