/*
 * Drives the daily quotes screen, Main2Activity, through Robolectric. It covers browsing between
 * quotes and days up to the locked next day, the rating prompt at the oldest quote, sharing,
 * saving and wallpaper actions, upvotes, and closing the screen when the first load fails. The
 * helpers make a touch or click, then wait until main.lock is released so the load has finished
 * before anything is checked. The shown image is compared pixel by pixel with a bitmap decoded
 * from the matching sample archive.
 */
package com.zaldafen.lessonsforlife;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipFile;

import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DailyQuotesTest extends AppTestBase {
    /** Quote q of the sample zip s, as the screen decodes it. */
    static Bitmap sample(int s, int q) throws Exception {
        // This uses the same numbering as the archives: sample s is the file for day s + 1, and
        // quote q is its entry "q.jpg".
        try (ZipFile zip = new ZipFile(new File(SAMPLE, String.format("dailyQuotes/%02d-10-2026.zip", s + 1)))) {
            return BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry(q + ".jpg")));
        }
    }

    static boolean shows(Main2Activity main, int s, int q) throws Exception {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) main.findViewById(R.id.QuoteImageView)).getDrawable();
        // An empty image view counts as not showing the quote; sameAs compares pixels, not
        // identity.
        return shown != null && shown.getBitmap().sameAs(sample(s, q));
    }

    /** The quote count and the date the screen shows. */
    static String label(Main2Activity main) {
        return text(main, R.id.imageCountTextView) + " @ " + text(main, R.id.dateTextView);
    }

    static String day(int daysAgo) throws Exception {
        // Formats the daysAgo date with the "EEE, MMM d" pattern in US locale and puts " @ " in
        // front, to match the end of label().
        return " @ " + new SimpleDateFormat("EEE, MMM d", Locale.US).format(new SimpleDateFormat("dd-MM-yyyy").parse(daysAgo(daysAgo)));
    }

    /** A fling on the quote image; up goes to older quotes. */
    static void swipe(Main2Activity main, boolean up) {
        View image = main.findViewById(R.id.QuoteImageView);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Three events 20 ms apart at x = 100; y goes 400, 250, 100 for an upward fling and
            // 100, 250, 400 for a downward one.
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], 100, up ? 400 - 150 * i : 100 + 150 * i, 0));
        }
        waitFor(() -> !main.lock.isLocked());
    }

    static void click(Main2Activity main, int id) {
        main.findViewById(id).performClick();
        waitFor(() -> !main.lock.isLocked());
    }

    static int seconds(Main2Activity main) {
        String[] p = text(main, R.id.counterTextView).toString().split(":");
        // Parses the counter as hours:minutes:seconds, so "01:02:03" gives 3600 + 120 + 3 = 3723.
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    @Test
    public void browsesBackThroughDaysAndForwardToTheLockedTomorrow() throws Exception {
        dailyZip(daysAgo(0), 0);
        dailyZip(daysAgo(31), 1);
        dailyZip(daysAgo(32), 2);
        // Today has an archive, yesterday none, and the max date reaches back to the two backups
        // at 31 and 32 days.
        config("DAILY_QUOTES_MAX_DATE", daysAgo(32));
        Main2Activity main = startDailyQuotes();
        assertEquals("1 of 5" + day(0), label(main));
        for (int n = 2; n <= 5; n++) {
            // Even steps swipe and odd steps press the down button, so both gestures move to the
            // next older quote; step n shows quote index n - 1.
            if (n % 2 == 0) {
                swipe(main, true);
            } else {
                click(main, R.id.downButton);
            }
            assertTrue(label(main).equals(n + " of 5" + day(0)) && shows(main, 0, n - 1));
        }
        // Yesterday's zip is missing, so the engine fills the day from a backup date.
        swipe(main, true);
        assertEquals("1 of 5" + day(1), label(main));
        // Either backup may have been chosen, so both are accepted.
        assertTrue(shows(main, 1, 0) || shows(main, 2, 0));
        assertFalse(visible(main, R.id.progressBar));

        // Going up from yesterday's first quote returns to today's last one.
        click(main, R.id.upButton);
        assertEquals("5 of 5" + day(0), label(main));
        for (int n = 4; n >= 1; n--) {
            swipe(main, false);
            assertEquals(n + " of 5" + day(0), label(main));
        }
        // One more step past today's first quote leads to the locked tomorrow.
        swipe(main, false);
        assertEquals(main.getString(R.string.to_unlock) + " @ " + main.getString(R.string.tomorrow), label(main));
        assertTrue(visible(main, R.id.lock_image_view) && visible(main, R.id.unlockTextView) && visible(main, R.id.counterTextView));
        int left = seconds(main);
        // The countdown has to be within 120 seconds of the time left until tomorrow.
        assertEquals(com.caldemex.AppUtils.getMillisUntilTomorrow() / 1000, left, 120);
        // Running the main looper 10 seconds on must lower the counter by 10, give or take one.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(left - 10, seconds(main), 1);
        // The ways to the other screens work on the locked day too.
        openFromMenu(main, R.id.books, BooksActivity.class);

        // Down from tomorrow returns to today's first quote and hides the lock.
        click(main, R.id.downButton);
        assertTrue(label(main).equals("1 of 5" + day(0)) && shows(main, 0, 0) && !visible(main, R.id.lock_image_view));
    }

    @Test
    public void theOldestDayEndsBrowsingWithTheRatingPrompt() throws Exception {
        dailyQuotes(1);
        Main2Activity main = startDailyQuotes();
        for (int n = 2; n <= 5; n++) {
            click(main, R.id.downButton);
        }
        // Not now asks again next time, yes and never do not; 0 expects no prompt.
        int[] answers = {R.string.not_now, R.string.yes, 0, R.string.never, 0};
        // Trace: i = 0 shows the prompt and answers not now; i = 1 shows it again and answers yes;
        // i = 2 shows none; at i = 3 clearing MyPrefsFile brings it back, answered never; i = 4
        // shows none.
        for (int i = 0; i < answers.length; i++) {
            if (i == 3) {
                app.getSharedPreferences("MyPrefsFile", 0).edit().clear().commit();
            }
            Dialog before = ShadowDialog.getLatestDialog();
            click(main, R.id.downButton);
            shadowOf(getMainLooper()).idle();
            assertEquals(main.getString(R.string.end_reached), ShadowToast.getTextOfLatestToast());
            assertEquals("5 of 5" + day(0), label(main));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // An unchanged latest dialog means no new prompt appeared.
            assertEquals(answers[i] == 0, dialog == before);
            // The expected answer is found by the button's text, whichever of the three slots
            // holds it.
            for (int which : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
                if (answers[i] != 0 && main.getString(answers[i]).contentEquals(dialog.getButton(which).getText())) {
                    dialog.getButton(which).performClick();
                    shadowOf(getMainLooper()).idle();
                    assertFalse(dialog.isShowing());
                }
            }
        }
        // The yes answer opened the store page for the app's package.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.zaldafen.lessonsforlife"));
    }

    Intent sent() {
        // The chooser carries the real share intent in EXTRA_INTENT, so the inner intent is
        // returned.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    @Config(shadows = Wallpapers.class)
    public void sharesAndSavesTheShownQuote() throws Exception {
        dailyQuotes(2);
        Main2Activity main = startDailyQuotes();
        click(main, R.id.downButton);
        File share = new File(SharedStaticFields.cachePath, "share_image.jpg");
        // Quote index 1 is shown after the single down click, so its text file is the one shared.
        String quote = new String(Files.readAllBytes(new File(SharedStaticFields.cachePath + "/DailyQuotes/" + daysAgo(0) + "/1.txt").toPath()), "UTF-8");

        shadowOf(main).clickMenuItem(R.id.shareQuote);
        assertEquals(quote + main.getString(R.string.via_our_app), sent().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(main).clickMenuItem(R.id.shareImage);
        assertEquals("share_image.jpg", ((Uri) sent().getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertNotNull(BitmapFactory.decodeFile(share.getPath()));
        // Deleting the shared image first shows that set_picture_as writes it again.
        share.delete();
        shadowOf(main).clickMenuItem(R.id.set_picture_as);
        Intent sent = sent();
        assertEquals(Intent.ACTION_ATTACH_DATA, sent.getAction());
        assertEquals("share_image.jpg", sent.getData().getLastPathSegment());
        assertTrue(share.isFile());

        File folder = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name));
        // The saved file is named by today's date in ddMMyy and the shown quote index 1.
        File saved = new File(folder, new SimpleDateFormat("ddMMyy").format(new Date()) + "_1.jpg");
        // Denied runs first, so it must show its toast and leave no folder; granted then creates
        // the folder and the file.
        for (int result : new int[]{PERMISSION_DENIED, PERMISSION_GRANTED}) {
            shadowOf(main).clickMenuItem(R.id.saveToGallery);
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            if (result == PERMISSION_GRANTED) {
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // The permission result is delivered by hand, since the test does not get the system
            // dialog's callback.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
            assertEquals(main.getString(result == PERMISSION_GRANTED ? R.string.saved_to_gallery
                    : R.string.permission_denied_storage), ShadowToast.getTextOfLatestToast());
            assertEquals(result == PERMISSION_GRANTED, folder.exists());
        }
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
        // The last broadcast must ask the media scanner to index the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        shadowOf(main).clickMenuItem(R.id.setAsWallpaper);
        // Setting the wallpaper finishes later, so the test waits for the success toast before
        // checking the Wallpapers shadow.
        waitFor(() -> main.getString(R.string.wallpaper_set_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Wallpapers.set.sameAs(sample(0, 1)));
    }

    @Test
    public void aSaveAskedBeforeTheScreenTurnedIsDroppedAfterIt() throws Exception {
        dailyQuotes(2);
        ActivityController<Main2Activity> screen = Robolectric.buildActivity(Main2Activity.class, launch(new Intent(Intent.ACTION_MAIN))).setup();
        waitFor(() -> "1 of 5".contentEquals(text(screen.get(), R.id.imageCountTextView)));
        shadowOf(screen.get()).clickMenuItem(R.id.saveToGallery);
        // Recreating the activity stands in for the screen turning; the grant then reaches the new
        // instance with request code 2 and must save nothing.
        screen.recreate();
        screen.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        assertFalse(new File(Environment.getExternalStorageDirectory(), screen.get().getString(R.string.app_name)).exists());
    }

    static boolean icon(ImageView view, int drawable) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(view.getResources(), drawable));
    }

    @Test
    public void votesAreAddedAndRemovedPerQuote() throws Exception {
        dailyQuotes(2);
        Main2Activity main = startDailyQuotes();
        // The vote key is built from today's date in ddMMyy and quote index 0.
        String key = "upvoteManager/" + new SimpleDateFormat("ddMMyy").format(new Date()) + "_0";
        TextView counter = main.findViewById(R.id.upvotesCounter);
        ImageView thumb = main.findViewById(R.id.upvoteImageView);
        waitFor(thumb::isShown);

        thumb.performClick();
        waitFor(() -> "1".contentEquals(counter.getText()) && thumb.isShown());
        assertTrue(icon(thumb, R.drawable.thumb_up));
        assertEquals(1L, FirebaseDatabase.getInstance().a.get(key));

        // Another quote shows its own empty count and outline icon; going back shows quote 0's
        // single vote again.
        click(main, R.id.downButton);
        waitFor(thumb::isShown);
        assertTrue("".contentEquals(counter.getText()) && icon(thumb, R.drawable.thumb_up_outline));
        click(main, R.id.upButton);
        waitFor(() -> "1".contentEquals(counter.getText()) && thumb.isShown());

        thumb.performClick();
        waitFor(() -> "".contentEquals(counter.getText()) && thumb.isShown());
        assertTrue(icon(thumb, R.drawable.thumb_up_outline));
        assertEquals(0L, FirebaseDatabase.getInstance().a.get(key));

        // With no active network, a vote shows the no-internet toast and the stored count stays 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        thumb.performClick();
        assertEquals(main.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0L, FirebaseDatabase.getInstance().a.get(key));
    }

    @Test
    public void unreachableStorageOnTheFirstLoadClosesTheScreen() throws Exception {
        // With no daily zips there is no backup to take, and storage goes away as well.
        config("DAILY_QUOTES_MAX_DATE", daysAgo(31));
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        // Deleting the temp folder after the launch intent is built takes storage away before the
        // first load.
        temp.delete();
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class, next).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.no_internet_connection), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // With nothing loaded, each menu action only shows please_wait.
        for (int item : new int[]{R.id.shareQuote, R.id.shareImage, R.id.saveToGallery, R.id.set_picture_as, R.id.setAsWallpaper}) {
            ShadowToast.reset();
            shadowOf(main).clickMenuItem(item);
            assertEquals(main.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        }
        // Confirming the dialog finishes the screen.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
