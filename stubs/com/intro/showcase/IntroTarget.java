// Stand-in for a showcase (tap target) library (not served for the support library): what to
// highlight and how.
package com.intro.showcase;

import android.graphics.Typeface;
import android.view.View;

public final class IntroTarget {
    final View view;
    final String title;
    final String description;
    public int outerCircleColor;
    public float outerCircleAlpha;
    public int targetCircleColor;
    public int titleTextSize;
    public int titleTextColor;
    public int descriptionTextSize;
    public int descriptionTextColor;
    public boolean drawShadow;
    public boolean cancelable;
    public int targetRadius;
    Typeface typeface = Typeface.DEFAULT;

    private IntroTarget(View view, String title, String description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static IntroTarget create(View view, String title, String description) {
        return new IntroTarget(view, title, description);
    }

    public IntroTarget prepare() {
        return this;
    }

    public IntroTarget textTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }
}
