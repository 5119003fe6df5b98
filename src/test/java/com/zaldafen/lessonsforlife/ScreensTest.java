/*
 * Robolectric tests of the app's screens that do not involve notifications: the intro slides, the
 * upgrade screen, About, Books and the widgets tutorial. Each test checks the displayed text,
 * colours and images against the app's resources. Clicks must start the expected VIEW or chooser
 * intents and log the matching analytics event, which the tests read from ShadowLog under the
 * FirebaseAnalytics tag. Screens reached from the daily quotes are opened through the options
 * menu, and the intro is taken from the intents started by the launch.
 */
package com.zaldafen.lessonsforlife;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestBase {
    /**
     * The package id is appended, sometimes followed by a referrer parameter.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=";

    /** A phone rather than an emulator, so that the app sends its analytics events. */
    @Before
    public void phone() {
        // Build.MODEL also ends up in the subject of the feedback mail checked in the About test.
        ShadowBuild.setFingerprint("google/panther/panther:14/UQ1A/1:user/release-keys");
        ShadowBuild.setProduct("panther");
        ShadowBuild.setModel("Pixel 7");
    }

    /**
     * Returns the first Button in a depth-first walk, or null if there is none, so the intro's
     * next button must come before any other Button in its layout.
     */
    private static Button nextButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = nextButton(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Accepts the bare event or the event followed by a space and its parameters, so
            // "open_books" does not match a longer name such as "open_books_x".
            if (item.msg.equals("event " + event) || item.msg.startsWith("event " + event + " ")) {
                return true;
            }
        }
        return false;
    }

    private void assertOpened(String url, String event) {
        // Takes the next started intent off the queue, so every click must be checked before the
        // next one is made.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue(event, logged(event));
    }

    private boolean sameImage(Bitmap bitmap, int drawable) {
        // Decodes the resource anew; the bitmap must match it in size and in every pixel.
        return bitmap.sameAs(BitmapFactory.decodeResource(app.getResources(), drawable));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user's start: the intro over the daily quotes. */
    private ActivityController<MyIntro> startIntro() throws Exception {
        dailyQuotes(2);
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, started.size());
        Intent intro = started.get(started.get(0) == next ? 1 : 0);
        assertEquals(MyIntro.class.getName(), intro.getComponent().getClassName());
        return Robolectric.buildActivity(MyIntro.class, intro).setup();
    }

    /** The intro shows the slide of this title, in its text colour on its background colour. */
    private void assertSlide(MyIntro intro, int title, int textColor, int background) {
        TextView titleView = intro.findViewById(R.id.intro_title);
        int color = ContextCompat.getColor(app, textColor);
        assertEquals(app.getString(title), titleView.getText().toString());
        assertEquals(color, titleView.getCurrentTextColor());
        assertEquals(color, ((TextView) intro.findViewById(R.id.intro_desc)).getCurrentTextColor());
        assertEquals(color, nextButton(intro.findViewById(android.R.id.content)).getCurrentTextColor());
        // The slide's colour is the background of the title's grandparent, which must be a
        // ColorDrawable or the cast fails.
        View container = (View) ((View) titleView.getParent()).getParent();
        assertEquals(ContextCompat.getColor(app, background), ((ColorDrawable) container.getBackground()).getColor());
    }

    @Test
    public void introShowsFourSlidesThenGoesOnToTheDailyQuotes() throws Exception {
        MyIntro intro = startIntro().get();
        int[] backgrounds = {R.color.hiw_bk_1, R.color.hiw_bk_2, R.color.hiw_bk_3, R.color.hiw_bk_4};
        int[] texts = {R.color.hiw_txt_1, R.color.hiw_txt_2, R.color.hiw_txt_3, R.color.hiw_txt_4};
        int[] titles = {R.string.hiw_title_1, R.string.hiw_title_2, R.string.hiw_title_3, R.string.hiw_title_4};
        int[] descs = {R.string.hiw_desc_1, R.string.hiw_desc_2, R.string.hiw_desc_3, R.string.hiw_desc_4};
        int[] images = {R.drawable.hiw1, R.drawable.hiw2, R.drawable.hiw3, R.drawable.hiw4};
        Button next = nextButton(intro.findViewById(android.R.id.content));
        // Before each of the four clicks the intro must still be open and not yet report
        // completion; only the fourth click finishes it and logs intro_completed.
        for (int slide = 0; slide < 4; slide++) {
            assertFalse(intro.isFinishing());
            assertSlide(intro, titles[slide], texts[slide], backgrounds[slide]);
            assertEquals(app.getString(descs[slide]), text(intro, R.id.intro_desc).toString());
            ImageView image = intro.findViewById(R.id.intro_image);
            assertTrue(sameImage(((BitmapDrawable) image.getBackground()).getBitmap(), images[slide]));
            assertFalse(logged("intro_completed"));
            next.performClick();
            idle();
        }
        assertTrue(intro.isFinishing());
        assertTrue(logged("intro_completed"));
    }

    @Test
    public void recreatedIntroKeepsItsSlide() throws Exception {
        ActivityController<MyIntro> controller = startIntro();
        nextButton(controller.get().findViewById(android.R.id.content)).performClick();
        idle();
        // After one click and a recreation the intro must still show slide 2, and the next click
        // must go on to slide 3.
        controller.recreate();
        idle();
        MyIntro intro = controller.get();
        assertSlide(intro, R.string.hiw_title_2, R.color.hiw_txt_2, R.color.hiw_bk_2);
        assertEquals(app.getString(R.string.hiw_desc_2), text(intro, R.id.intro_desc).toString());
        nextButton(intro.findViewById(android.R.id.content)).performClick();
        idle();
        assertSlide(intro, R.string.hiw_title_3, R.color.hiw_txt_3, R.color.hiw_bk_3);
    }

    @Test
    public void upgradeRequiredOpensTheStore() throws Exception {
        dailyQuotes(2);
        // A minimum supported version from remote config sends the launch to the upgrade screen
        // alone, with its action bar hidden.
        config("MIN_SUPPORTED_VERSION", "60");
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(UpgradeRequiredActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, started.size());
        UpgradeRequiredActivity upgrade = Robolectric.buildActivity(UpgradeRequiredActivity.class, next).setup().get();
        assertFalse(upgrade.getSupportActionBar().isShowing());
        assertTrue(logged("minVersionCheckFailed"));
        upgrade.findViewById(R.id.button_update).performClick();
        assertOpened(STORE + "com.zaldafen.lessonsforlife&referrer=update_click", "update_click");
    }

    @Test
    public void aboutSharesRatesAndOpensPages() throws Exception {
        // Opened without going through the launch, About finishes at once and sends the user back
        // to the splash.
        Activity early = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(early.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        dailyQuotes(2);
        AboutActivity about = openFromMenu(startDailyQuotes(), R.id.aboutUs, AboutActivity.class);
        assertTrue(logged("open_about_us"));
        assertEquals(app.getString(R.string.about_us), about.getTitle().toString());

        about.findViewById(R.id.button_share_app).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the app's share text followed directly by the store link with an
        // about referrer.
        assertEquals(app.getString(R.string.share_app_text) + "http://play.google.com/store/apps/details?id=com.sampleco.lessonsforlife&referrer=about",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.share_thankyou), ShadowToast.getTextOfLatestToast());
        assertTrue(logged("share_app"));

        // Each page button must open its page and log its own event; the rate button also shows a
        // thank-you toast first.
        about.findViewById(R.id.button_facebook_page).performClick();
        assertOpened("https://www.facebook.com/SampleCo", "open_facebook_page");
        about.findViewById(R.id.button_send_feedback).performClick();
        assertOpened("mailto:feedback@example.com?subject=" + app.getString(R.string.app_name) + " Feedback ("
                + Build.VERSION.SDK_INT + ") - " + Build.MANUFACTURER + " " + Build.MODEL, "send_feedback");
        about.findViewById(R.id.button_rate_us).performClick();
        assertEquals(app.getString(R.string.rate_thankyou), ShadowToast.getTextOfLatestToast());
        assertOpened(STORE + "com.sampleco.lessonsforlife", "rate_app");
        about.findViewById(R.id.button_dr_prevent).performClick();
        assertOpened(STORE + "com.jdoe.drtreatearly", "try_dr_prevent");
        about.findViewById(R.id.button_take_a_walk).performClick();
        assertOpened(STORE + "com.jdoe.takeawalk", "try_take_a_walk");
        about.findViewById(R.id.button_love_quotes).performClick();
        assertOpened(STORE + "com.sampleco.lovequotes", "try_love_quotes");
    }

    @Test
    public void booksListSevenBooksThatOpenTheirLinks() throws Exception {
        dailyQuotes(2);
        BooksActivity books = openFromMenu(startDailyQuotes(), R.id.books, BooksActivity.class);
        assertTrue(logged("open_books"));
        assertEquals(app.getString(R.string.books), books.getTitle().toString());
        // Each book name is also the stem of its resources: "alchemist" uses alchemist_title,
        // alchemist_desc and the drawable alchemist.
        String[] names = {"alchemist", "think_and_grow_rich", "seven_habits", "who_moved_my_cheese", "the_last_lecture",
                "the_secret", "how_to_win_friends"};
        String[] links = {"2uSQJgV", "2tUVyJp", "2tpJJdB", "2eW3nJr", "2vRSdJL", "2v91aQP", "2tpD5E7"};
        ViewGroup rows = books.findViewById(R.id.bookContainer);
        assertEquals(7, rows.getChildCount());
        for (int i = 0; i < 7; i++) {
            View row = rows.getChildAt(i);
            String name = names[i];
            TextView title = row.findViewById(R.id.book_title);
            TextView desc = row.findViewById(R.id.book_desc);
            ImageView cover = row.findViewById(R.id.book_thumbnail);
            assertEquals(app.getString(app.getResources().getIdentifier(name + "_title", "string", app.getPackageName())), title.getText().toString());
            assertEquals(app.getString(app.getResources().getIdentifier(name + "_desc", "string", app.getPackageName())), desc.getText().toString());
            assertTrue(name, sameImage(((BitmapDrawable) cover.getDrawable()).getBitmap(),
                    app.getResources().getIdentifier(name, "drawable", app.getPackageName())));
            for (View view : new View[]{cover, title, desc}) {
                // Clearing the log before each click ensures that the event found comes from that
                // click alone; the cover, the title and the description all open the same short
                // link.
                ShadowLog.clear();
                view.performClick();
                assertOpened("http://amzn.to/" + links[i], "open_link_" + name);
            }
        }
    }

    @Test
    public void widgetsTutorialShowsItsTitleAndClosesOnUp() throws Exception {
        dailyQuotes(2);
        Main2Activity main = startDailyQuotes();
        assertTrue(main.getSupportActionBar().isShowing());
        WidgetsTutorialActivity tutorial = openFromMenu(main, R.id.widgets, WidgetsTutorialActivity.class);
        assertEquals(app.getString(R.string.widget_tutorial), tutorial.getTitle().toString());
        assertTrue(tutorial.getSupportActionBar().isShowing());
        assertTrue((tutorial.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The content's first child is a scroll view whose first child holds the tutorial text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.widget_tutorial_text), ((TextView) scroll.getChildAt(0)).getText().toString());
        // Choosing the home item must be handled and must close the tutorial.
        assertTrue(tutorial.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(tutorial.isFinishing());
    }
}
