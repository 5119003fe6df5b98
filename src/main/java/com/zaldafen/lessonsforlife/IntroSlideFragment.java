/*
 * Renders one intro slide with an image, a title and a description, using background and button
 * colors taken from fields that are set on the fragment before it is shown. These fields are
 * written to the saved-state bundle and read back in onCreateView when the fragment is recreated,
 * so a restored slide shows the same content. canMoveFurther always returns true, so this slide
 * never blocks moving on.
 */
package com.zaldafen.lessonsforlife;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldemex.AppUtils;

import agency.tango.materialintroscreen.SlideFragment;

public final class IntroSlideFragment extends SlideFragment {
    private static String TAG = "lfl.IntroSlideFragment";
    /**
     * These keys must match between onSaveInstanceState and onCreateView. The title and
     * description keys hold the strings themselves, not resource ids.
     */
    private static String BK_COLOR_KEY = "bkColorId";
    private static String IMAGE_ID_KEY = "imageId";
    private static String TITLE_ID_KEY = "titleId";
    private static String DESC_ID_KEY = "descId";
    private static String TEXT_COLOR_KEY = "txtColorId";
    int backgroundColor;
    int textColor;
    int imageId;
    String title;
    String desc;

    @Override
    public final boolean canMoveFurther() {
        return true;
    }

    @Override
    public final int backgroundColor() {
        return backgroundColor;
    }

    @Override
    public final int buttonsColor() {
        return textColor;
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.intro_slide_fragment, container, false);
        LinearLayout parentLayout = (LinearLayout) rootView.getRootView();
        ImageView introImageView = parentLayout.findViewById(R.id.intro_image);
        TextView introTitleView = parentLayout.findViewById(R.id.intro_title);
        TextView introDescView = parentLayout.findViewById(R.id.intro_desc);
        // A null bundle means the fragment is being created for the first time, so the field
        // values the caller set are used as they are.
        if (savedInstanceState != null) {
            LessonLog.i(TAG, "Fragment resumed");
            backgroundColor = savedInstanceState.getInt(BK_COLOR_KEY);
            imageId = savedInstanceState.getInt(IMAGE_ID_KEY);
            title = savedInstanceState.getString(TITLE_ID_KEY);
            desc = savedInstanceState.getString(DESC_ID_KEY);
            textColor = savedInstanceState.getInt(TEXT_COLOR_KEY);
        }
        // imageId must name an existing drawable resource, because getDrawable throws for an
        // unknown id.
        introImageView.setBackground(getResources().getDrawable(imageId));
        introTitleView.setText(title);
        introDescView.setText(desc);
        // textColor is passed through getColorCompat with the context, so here it is treated as a
        // color resource id and turned into a color value.
        int col = AppUtils.getColorCompat(getContext(), textColor);
        introTitleView.setTextColor(col);
        introDescView.setTextColor(col);
        return rootView;
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(BK_COLOR_KEY, backgroundColor);
        savedInstanceState.putInt(IMAGE_ID_KEY, imageId);
        savedInstanceState.putString(TITLE_ID_KEY, title);
        savedInstanceState.putString(DESC_ID_KEY, desc);
        savedInstanceState.putInt(TEXT_COLOR_KEY, textColor);
    }
}
