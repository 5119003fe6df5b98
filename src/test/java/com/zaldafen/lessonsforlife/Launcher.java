/*
 * Starts the app from a launcher intent under Robolectric and records every screen it reaches. The
 * splash activity is set up and the main looper runs until the splash finishes or 15 seconds pass.
 * Each activity the splash started, and each one those started in turn, is then built from its
 * intent and given eight seconds to run. Each screen's visible texts, image sizes and any showing
 * dialog are printed, and its window is drawn into a numbered PNG. The native graphics mode makes
 * the drawing produce real pixels, and the qualifiers fix the screen at 360 by 640 dp at xhdpi.
 */
package com.zaldafen.lessonsforlife;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not a test: launches the app as the launcher does, on the stand-ins of stubs/
 * and the sample bucket, lets it settle, and prints and saves (target/screen-N.png) each screen
 * the splash opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    public void launch() throws IOException, ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        // Passing the splash lets the wait end as soon as it calls finish, so the 15 seconds are
        // only an upper bound.
        settle(15000, splash);
        // Takes the first intent from the queue of started activities, or null if the splash
        // started none.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Counts the screens from 1, giving screen-1.png, screen-2.png and so on; each pass of the
        // loop pulls the next queued intent and clears the activity, so the chain ends when the
        // queue is empty.
        int screen = 0;
        // When the splash goes nowhere, it is the screen reached, with its message.
        for (Activity activity = next == null ? splash : null; activity != null || next != null;
             next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), activity = null) {
            // The activity is already set only on the first pass when the splash stayed put;
            // otherwise it is built from the intent's component class, and Class.forName throws
            // ClassNotFoundException if that class is absent.
            if (activity == null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                // No activity to watch here, so the full eight seconds always run; anything this
                // screen starts is queued and becomes the loop's next screen.
                settle(8000, null);
            }
            screen++;
            System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
            print(activity.getWindow().getDecorView());
            // The latest dialog is the last one created in the whole run, not just on this screen,
            // so only one that is still showing is printed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  dialog:");
                print(dialog.getWindow().getDecorView());
            }
            View root = activity.getWindow().getDecorView();
            // createBitmap throws if the decor view has zero width or height, which setup()
            // prevents by laying the window out; at xhdpi each dp is two pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws an IOException
            // that fails the run.
            try (FileOutputStream out = new FileOutputStream("target/screen-" + screen + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved target/screen-" + screen + ".png");
        }
    }

    /** Runs the main looper for the given time, or until the activity finishes. */
    private static void settle(long millis, Activity untilFinished) {
        // The deadline uses the real clock; each round drains the main looper, then sleeps briefly
        // so other threads can post work back to it.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && (untilFinished == null || !untilFinished.isFinishing())) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early instead of failing the run.
                return;
            }
        }
    }

    /**
     * Walks the view tree depth first, skipping any view that is not visible together with its
     * whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews as well, so their labels print too; empty texts
        // print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            // Only bitmap-backed images have a known size; vector or colour drawables are passed
            // over silently.
            if (image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null) {
                Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
                System.out.println("  image: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
