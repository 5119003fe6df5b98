/*
 * Robolectric tests that drive the category image screen, the random wallpaper alarm, the prefetch
 * and updater jobs, the connectivity receiver and CategoriesEngine against a storage bucket held
 * as a plain directory. The private helpers open screens, read the bitmap on show, pick entries in
 * the picker dialogs and unwrap chooser intents. The tests then change files under bucket or under
 * SharedStaticFields.cachePath, or point the "lessonsforlife.bucket" system property at a missing
 * folder. After that they wait with waitFor for the app's background work to finish. The property,
 * the static engine fields and the shared preferences are shared by the app and the test, so each
 * test sets them before the code under test reads them.
 */
package com.zaldafen.lessonsforlife;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.caldemex.FirebaseStorageUtil;
import com.caldemex.PermissionHelper;
import com.google.firebase.storage.StorageException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wallpapers shadow lets the tests compare whatever bitmap the app set as wallpaper, through
 * Wallpapers.set.
 */
@Config(shadows = AppTestBase.Wallpapers.class)
public class CategoriesTest extends AppTestBase {
    /**
     * With a null category no extras are added at all, which covers a screen started with nothing;
     * an empty image name is passed through as it is.
     */
    private ImageActivity open(String category, String image) {
        Intent intent = new Intent(app, ImageActivity.class);
        if (category != null) {
            intent.putExtra("selectedCat", category).putExtra("selectedImg", image);
        }
        // setup() runs the activity through create, start and resume, so the image load has
        // already begun when this returns.
        return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
    }

    /**
     * Returns null while the ImageView has no drawable, so waitFor(() -> shown(x) != null) waits
     * for the load to finish.
     */
    private static Bitmap shown(ImageActivity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.CategoryImageView)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private static File cache(String path) {
        // Paths are relative to the app's cache root, for example "Categories/Courage/1.jpg" for a
        // full image of Courage.
        return new File(SharedStaticFields.cachePath, path);
    }

    /**
     * Points the bucket property at a folder that does not exist, so storage reads fail while the
     * cache stays in place; tests undo this by setting the property back to bucket.getPath().
     */
    private void noStorage() {
        System.setProperty("lessonsforlife.bucket", new File(bucket, "missing").getPath());
    }

    /** Picks an entry of the picker dialog on top and returns all its entries. */
    private static List<String> pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The entries are read before the click, because the click leads to the next dialog.
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            entries.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        // No view is passed, and the position doubles as the item id.
        dialog.getListView().performItemClick(null, position, position);
        return entries;
    }

    private Intent chooserTarget() {
        // Consumes the next started activity, a chooser, and returns the share intent it wraps.
        return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void categoryImageShowsAndItsMenuWorks() throws Exception {
        dailyQuotes(2);
        Main2Activity main = startDailyQuotes();
        // The permission is granted up front, so save to gallery writes at once and asks for
        // nothing.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        assertTrue(shadowOf(main).clickMenuItem(R.id.categories));
        // Picking position 0 takes Courage; the next dialog then lists its images, labelled from
        // 1.
        assertEquals(Arrays.asList("Courage", "Kindness", "Patience"), pick(0));
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        // Label "2" sits at position 1, yet the screen shows Courage/1.jpg and later uses
        // "Courage_1", so the labels count from one and the image names from zero.
        assertEquals(Arrays.asList("1", "2", "3"), pick(1));
        Intent picked = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), picked.getComponent().getClassName());
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, picked).setup().get();
        // The bitmap and the vote counter arrive on separate background paths, so the test waits
        // for both.
        waitFor(() -> shown(image) != null && visible(image, R.id.upvotesCounter));
        assertEquals("Courage", image.getTitle().toString());
        assertTrue(shown(image).sameAs(BitmapFactory.decodeFile(new File(SAMPLE, "Categories/Courage/1.jpg").getPath())));

        image.onOptionsItemSelected(new RoboMenuItem(R.id.shareImage));
        // Image sharing goes through a file named share_image.jpg, whose URI is the stream extra.
        assertTrue(chooserTarget().getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/share_image.jpg"));
        image.onOptionsItemSelected(new RoboMenuItem(R.id.shareQuote));
        // The quote text is downloaded before the chooser starts, so the test waits for the
        // started activity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("Speak up for others even when your voice is the only one.\n\nShared via Lessons for Life",
                chooserTarget().getStringExtra(Intent.EXTRA_TEXT));
        image.onOptionsItemSelected(new RoboMenuItem(R.id.setAsWallpaper));
        // The wallpaper is set in the background, and the toast marks that it is done.
        waitFor(() -> "Wallpaper set".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Wallpapers.set.sameAs(shown(image)));
        image.onOptionsItemSelected(new RoboMenuItem(R.id.set_picture_as));
        assertEquals(Intent.ACTION_ATTACH_DATA, chooserTarget().getAction());
        image.onOptionsItemSelected(new RoboMenuItem(R.id.saveToGallery));
        assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast());
        // The gallery copy is named <category>_<image>.jpg inside a "Lessons for Life" folder on
        // external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Lessons for Life/Courage_1.jpg").isFile());

        image.findViewById(R.id.upvoteImageView).performClick();
        // The first tap adds a vote: the counter shows "1" and VoteManager records the key
        // "Courage_1".
        waitFor(() -> "1".contentEquals(text(image, R.id.upvotesCounter)));
        assertTrue(VoteManager.getInstance(app).exists("Courage_1"));
        image.findViewById(R.id.upvoteImageView).performClick();
        // The second tap takes the vote back; at zero the counter shows an empty string, not "0".
        waitFor(() -> !VoteManager.getInstance(app).exists("Courage_1") && visible(image, R.id.upvotesCounter));
        assertEquals("", text(image, R.id.upvotesCounter).toString());
    }

    @Test
    public void categoryImageRestartsOrRetriesWhenItCannotLoad() throws Exception {
        dailyQuotes(2);
        launch(new Intent(Intent.ACTION_MAIN));
        // Missing extras and an empty image name both finish the screen and restart the splash.
        // getNextStartedActivity consumes one intent per pass.
        for (ImageActivity broken : new ImageActivity[]{open(null, null), open("Courage", "")}) {
            assertTrue(broken.isFinishing());
            assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // Moving the jpg away makes the download fail, so the screen shows its no-internet layout
        // with no bitmap. Moving it back and pressing retry loads it.
        File jpg = new File(bucket, "Categories/Patience/2.jpg"), aside = new File(bucket, "aside.jpg");
        assertTrue(jpg.renameTo(aside));
        ImageActivity image = open("Patience", "2");
        waitFor(() -> visible(image, R.id.linear_layout_no_internet));
        assertNull(shown(image));
        assertTrue(aside.renameTo(jpg));
        image.findViewById(R.id.retry_button).performClick();
        waitFor(() -> shown(image) != null);
        assertFalse(visible(image, R.id.linear_layout_no_internet));

        // Without the quote text, shareQuote only toasts an error and starts no chooser.
        assertTrue(new File(bucket, "Categories/Patience/2.txt").delete());
        image.onOptionsItemSelected(new RoboMenuItem(R.id.shareQuote));
        waitFor(() -> "Could not download the quote. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void imageThatDoesNotDecodeOffersRetryAndItsScreenSurvivesRecreation() throws Exception {
        dailyQuotes(2);
        launch(new Intent(Intent.ACTION_MAIN));
        // Three bytes that are no image make decoding fail, which leads to the retry layout rather
        // than a crash.
        Files.write(new File(bucket, "Categories/Kindness/3.jpg").toPath(), new byte[]{1, 2, 3});
        ActivityController<ImageActivity> screen = Robolectric.buildActivity(ImageActivity.class,
                new Intent(app, ImageActivity.class).putExtra("selectedCat", "Kindness").putExtra("selectedImg", "3")).setup();
        waitFor(() -> visible(screen.get(), R.id.linear_layout_no_internet));
        assertNull(shown(screen.get()));

        // Turned while it waits for retry: the old loader ends, and an answer to a permission
        // request asked before the turn reaches the new screen.
        AsyncTask<?, ?, ?> loader = (AsyncTask<?, ?, ?>) field(screen.get(), "loadImageTask");
        screen.recreate();
        waitFor(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
        // Request code 2 with result 0, PackageManager.PERMISSION_GRANTED, reaches the recreated
        // screen, whose own loader is still running.
        screen.get().onRequestPermissionsResult(2, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});

        // A result that comes before anyone waits for it still lets the wait go on.
        PermissionHelper helper = new PermissionHelper(screen.get());
        helper.onPermissionResult(2, new int[]{0});
        assertNull(thrownWithin(() -> {
            helper.await();
            return null;
        }));
        // The grant that came before await() is kept, so writeGranted is true.
        assertTrue(helper.writeGranted);
        screen.pause().stop().destroy();
    }

    @Test
    public void aFailedDownloadCanBeTriedAgain() throws Exception {
        File target = new File(temp.getRoot(), "later/1.jpg");
        // The helper joins "Categories" with the given path, so "/Later/1.jpg" reads
        // bucket/Categories/Later/1.jpg.
        FirebaseStorageUtil storage = new FirebaseStorageUtil("Categories");
        try {
            storage.downloadFile("/Later/1.jpg", target.getPath());
            fail();
        } catch (StorageException expected) {
            // A failed download leaves no partial file at the target.
            assertFalse(target.exists());
        }
        new File(bucket, "Categories/Later").mkdirs();
        Files.copy(new File(SAMPLE, "Categories/Courage/1.jpg").toPath(), new File(bucket, "Categories/Later/1.jpg").toPath());
        // The same instance succeeds once the file exists, so an earlier failure is not
        // remembered.
        storage.downloadFile("/Later/1.jpg", target.getPath());
        assertNotNull(BitmapFactory.decodeFile(target.getPath()));
    }

    /** The daily screen's options menu as the app fills it. */
    private static Menu menu(Main2Activity main) {
        // A PopupMenu with no anchor is only used here to get a real Menu for the app to fill.
        Menu menu = new PopupMenu(main, null).getMenu();
        assertTrue(main.onCreateOptionsMenu(menu));
        return menu;
    }

    private ScheduledAlarm wallpaperAlarm() {
        // Picks the alarm whose PendingIntent starts WallpaperNotificationReceiver, or null when
        // none is scheduled.
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().filter(alarm ->
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("WallpaperNotificationReceiver")).findFirst().orElse(null);
    }

    @Test
    public void randomWallpaperAlarmSetsACategoryImage() throws Exception {
        dailyQuotes(2);
        Main2Activity main = startDailyQuotes();
        MenuItem toggle = menu(main).findItem(R.id.randomWallpaper);
        assertFalse(toggle.isChecked());
        assertTrue(main.onOptionsItemSelected(toggle));
        assertTrue(toggle.isChecked());
        // A freshly built menu is checked too, which shows that the toggle state outlives the
        // item.
        assertTrue(menu(main).findItem(R.id.randomWallpaper).isChecked());
        // The wallpaper repeats every 3 hours.
        assertEquals(3 * AlarmManager.INTERVAL_HOUR, wallpaperAlarm().interval);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(wallpaperAlarm());
        waitFor(() -> Wallpapers.set != null);
        // The cache holds one category folder after the first wallpaper. That folder holds exactly
        // one full jpg, and the wallpaper matches it.
        File[] cached = cache("Categories").listFiles()[0].listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, cached.length);
        assertTrue(Wallpapers.set.sameAs(BitmapFactory.decodeFile(cached[0].getPath())));
        assertTrue(main.onOptionsItemSelected(toggle));
        assertFalse(toggle.isChecked());
        // Turning the toggle off clears the running flag and cancels the alarm.
        assertFalse(SharedStaticFields.isWallpaperRunning(app));
        assertNull(wallpaperAlarm());
    }

    @Test
    public void randomWallpaperFallsBackToBuiltInOrCachedImagesWithoutStorage() throws Exception {
        SharedStaticFields.initializeApp(app);
        File image = new File(SAMPLE, "Categories/Kindness/2.jpg");
        // Twenty cached thumbnails of Kindness, one cached full image 2.jpg and no storage leave
        // the receiver only cached or built-in images to use.
        cache("Categories/Kindness/thumbnails").mkdirs();
        for (int i = 0; i < 20; i++) {
            Files.copy(new File(SAMPLE, "Categories/Kindness/thumbnails/0.jpg").toPath(), cache("Categories/Kindness/thumbnails/" + i + ".jpg").toPath());
        }
        Files.copy(image.toPath(), cache("Categories/Kindness/2.jpg").toPath());
        noStorage();
        // The broadcast goes straight to the receiver, with no alarm involved.
        app.sendBroadcast(new Intent(app, WallpaperNotificationReceiver.class));
        waitFor(() -> Wallpapers.set != null);
        // The wallpaper passes if it equals the cached 2.jpg or any of the built-in drawables w0
        // to w9.
        boolean known = Wallpapers.set.sameAs(BitmapFactory.decodeFile(image.getPath()));
        for (int i = 0; i < 10; i++) {
            known |= Wallpapers.set.sameAs(BitmapFactory.decodeResource(app.getResources(), app.getResources().getIdentifier("w" + i, "drawable", app.getPackageName())));
        }
        assertTrue(known);
    }

    private boolean prefetch() {
        // onStartJob gets null parameters and must return true, which means the work goes on in
        // the background until the shadow marks the job finished.
        PrefetchService service = Robolectric.buildService(PrefetchService.class).create().get();
        assertTrue(service.onStartJob(null));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        return shadowOf(service).getIsRescheduleNeeded();
    }

    @Test
    public void prefetchJobCachesEveryThumbnail() throws Exception {
        dailyQuotes(2);
        launch(new Intent(Intent.ACTION_MAIN));
        // Launching the app schedules prefetch as job 1 with a delay of at least 180000 ms, which
        // is 3 minutes.
        assertEquals(180000L, app.getSystemService(JobScheduler.class).getPendingJob(1).getMinLatencyMillis());
        // A full run does not ask to be rescheduled.
        assertFalse(prefetch());
        for (String category : new String[]{"Courage", "Kindness", "Patience"}) {
            // Category icons are stored under "Categoriesthumbnails", with no separator, as the
            // app writes them.
            assertTrue(cache("Categoriesthumbnails/" + category + ".png").isFile());
            for (int i = 0; i < 3; i++) {
                assertTrue(cache("Categories/" + category + "/thumbnails/" + i + ".jpg").isFile());
            }
        }
    }

    @Test
    public void prefetchStopsWhenDisabledAndAsksAgainAfterAFailure() throws Exception {
        dailyQuotes(2);
        config("DISABLE_PREFETCH", "true");
        // With DISABLE_PREFETCH true, scheduling is refused and a started job writes nothing to
        // the cache.
        assertFalse(PrefetchService.schedulePrefetch(app));
        assertFalse(prefetch());
        assertFalse(cache("Categories").exists());

        config("DISABLE_PREFETCH", "false");
        // A thumbnail missing in storage does not stop the run: thumbnail 2 is still cached, and
        // the job asks to be rescheduled.
        assertTrue(new File(bucket, "Categories/Kindness/thumbnails/1.jpg").delete());
        assertTrue(prefetch());
        assertTrue(cache("Categories/Kindness/thumbnails/2.jpg").isFile());
        assertFalse(cache("Categories/Kindness/thumbnails/1.jpg").exists());
    }

    /** null when the job ended at once, else whether it asked to be rescheduled. */
    private Boolean update() {
        UpdaterService service = Robolectric.buildService(UpdaterService.class).create().get();
        if (!service.onStartJob(null)) {
            // false from onStartJob means the job ended at once, so there is nothing to wait for.
            return null;
        }
        waitFor(() -> shadowOf(service).getIsJobFinished());
        return shadowOf(service).getIsRescheduleNeeded();
    }

    @Test
    public void updaterJobCachesTodaysQuotesAndIsScheduledOnce() throws Exception {
        dailyQuotes(2);
        // Boolean.FALSE means the job finished without asking for a retry, after caching today's
        // DailyQuotes folder.
        assertEquals(Boolean.FALSE, update());
        assertTrue(cache("DailyQuotes/" + daysAgo(0)).isDirectory());

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertTrue(UpdaterService.scheduleUpdater(app));
        // The updater runs as job 2, every 24 hours.
        assertEquals(24 * AlarmManager.INTERVAL_HOUR, scheduler.getPendingJob(2).getIntervalMillis());
        scheduler.cancelAll();
        // The second call refuses even though the scheduler was emptied. The app therefore tracks
        // the earlier scheduling itself and does not ask JobScheduler.
        assertFalse(UpdaterService.scheduleUpdater(app));
        assertNull(scheduler.getPendingJob(2));
    }

    @Test
    public void updaterEndsAtOnceWhenDisabledAndAsksAgainAfterAFailure() throws Exception {
        dailyQuotes(2);
        config("DISABLE_UPDATER", "true");
        // With DISABLE_UPDATER true, the job ends at once, scheduling is refused and no engine is
        // created.
        assertNull(update());
        assertFalse(UpdaterService.scheduleUpdater(app));
        assertNull(SharedStaticFields.engine);
        config("DISABLE_UPDATER", "false");
        noStorage();
        // With storage missing, the job asks to be rescheduled.
        assertEquals(Boolean.TRUE, update());
    }

    private String lastCheck() {
        // Holds the ddMMyy date of the last successful warm-up, or null if there has been none.
        return app.getSharedPreferences("lfl.NetworkStateReceiv", 0).getString("lastInternetCheck", null);
    }

    private void connectivityChange(boolean extras) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // With extras the broadcast states that connectivity is present; without extras it carries
        // only the action.
        app.sendBroadcast(extras ? intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) : intent);
    }

    /** Gives a receiver's thread time to act, for the cases where it must not. */
    private static void settle() {
        // A fixed 500 ms of wall-clock time; the negative checks after it only show that nothing
        // happened within that window.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void connectivityWarmsTheEnginesOnceADayWhenAQuoteCame() throws Exception {
        dailyQuotes(2);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        connectivityChange(false);
        // With no active network, the receiver creates no categories engine.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        connectivityChange(true);
        settle();
        assertNull(SharedStaticFields.categoriesEngine);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        noStorage();
        // A network but no storage leaves lastCheck unset, so a later broadcast will try again.
        connectivityChange(true);
        settle();
        assertNull(lastCheck());

        System.setProperty("lessonsforlife.bucket", bucket.getPath());
        connectivityChange(true);
        // A successful warm-up stores today's date in the same ddMMyy form and creates the
        // categories engine.
        waitFor(() -> new SimpleDateFormat("ddMMyy", Locale.US).format(new Date()).equals(lastCheck()));
        assertNotNull(SharedStaticFields.categoriesEngine);
        SharedStaticFields.engine.stop();
        SharedStaticFields.engine = null;
        // With today's date already stored, another broadcast does not recreate the engine it
        // lost.
        connectivityChange(true);
        settle();
        assertNull(SharedStaticFields.engine);
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are created first, so any cache or bucket path can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static void fails(Class<? extends Exception> type, Callable<?> call) {
        // Passes only if the call throws an instance of the given type. An exception of another
        // type fails with its toString as the message, and a normal return fails with "no <type>".
        try {
            call.call();
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e));
            return;
        }
        fail("no " + type.getSimpleName());
    }

    @Test
    public void engineReadsTheCacheBeforeStorage() throws Exception {
        SharedStaticFields.initializeApp(app);
        CategoriesEngine engine = new CategoriesEngine(app);
        // With true, these calls get nothing from storage: with an empty cache the thumbnail is
        // null and the quote throws IOException.
        assertNull(engine.getThumbnail("Courage", "0", true));
        fails(IOException.class, () -> engine.getQuote("Courage", "0", true));

        noStorage();
        Files.copy(new File(SAMPLE, "Categories/Courage/1.jpg").toPath(), cache("Categories/Courage/1.jpg").toPath());
        // A cached full image is enough: the thumbnail is made from it and saved under
        // thumbnails/1.jpg.
        assertNotNull(engine.getThumbnail("Courage", "1", true));
        assertTrue(cache("Categories/Courage/thumbnails/1.jpg").isFile());
        write(cache("Categories/Courage/2.txt"), "Cached lesson");
        // A cached quote is read with false even while storage is missing.
        assertEquals("Cached lesson", engine.getQuote("Courage", "2", false));
        write(cache("Categories/Courage/0.txt"), "");
        // An empty cached quote counts as bad: it throws and the file is deleted.
        fails(IOException.class, () -> engine.getQuote("Courage", "0", true));
        assertFalse(cache("Categories/Courage/0.txt").exists());
        // With nothing cached and no storage, false throws StorageException and writes no
        // thumbnail.
        fails(StorageException.class, () -> engine.getThumbnail("Courage", "2", false));
        assertFalse(cache("Categories/Courage/thumbnails/2.jpg").exists());
        System.setProperty("lessonsforlife.bucket", bucket.getPath());
        write(cache("Categories/Courage/thumbnails/2.jpg"), "corrupt");
        // A cached thumbnail that does not decode is replaced from storage.
        assertNotNull(engine.getThumbnail("Courage", "2", false));
    }

    @Test
    public void engineFetchesTheCategoriesOnceADayAndKeepsTheCounts() throws Exception {
        SharedStaticFields.initializeApp(app);
        SharedPreferences prefs = app.getSharedPreferences("lfl.CategoriesEngine", 0);
        // The per-category metadata gives the thumbnail count, so Patience reports 5 while
        // Kindness keeps 3.
        write(new File(bucket, "CategoriesMetadata/Patience.txt"), "5");
        CategoriesEngine engine = new CategoriesEngine(app);
        assertEquals(Arrays.asList("Courage", "Kindness", "Patience"), engine.categories);
        assertEquals(5, engine.getThumbnailCount("Patience"));
        assertEquals(3, engine.getThumbnailCount("Kindness"));
        write(new File(bucket, "CategoriesMetadata/categoriesList.txt"), "Patience\nHope\n");
        write(new File(bucket, "CategoriesMetadata/Patience.txt"), "9");
        engine = new CategoriesEngine(app);
        // Within the same day a new engine keeps the stored list and counts and ignores the
        // changed files.
        assertEquals(Arrays.asList("Courage", "Kindness", "Patience"), engine.categories);
        assertEquals(5, engine.getThumbnailCount("Patience"));

        prefs.edit().putLong("categoriesLastChecked", 0).apply();
        // Setting categoriesLastChecked to 0 forces a fetch. "Patience\nHope\n" becomes the sorted
        // list [Hope, Patience].
        assertEquals(Arrays.asList("Hope", "Patience"), new CategoriesEngine(app).categories);
        prefs.edit().putLong("categoriesLastChecked", 0).apply();
        noStorage();
        // A forced fetch that fails falls back to the list from the last fetch.
        assertEquals(Arrays.asList("Hope", "Patience"), new CategoriesEngine(app).categories);
        prefs.edit().clear().apply();
        // With no stored list and no storage, the constructor throws.
        fails(StorageException.class, () -> new CategoriesEngine(app));
    }

    @Test
    public void offlineQuotesSkipUnknownIndexesAndDropBadFiles() throws Exception {
        SharedStaticFields.initializeApp(app);
        // Courage has images 0 to 2, so file 3 is outside the count, "notes" is no number, and
        // Retired is not a category.
        for (String path : new String[]{"Courage/0", "Courage/2", "Courage/3", "Courage/notes", "Kindness/1", "Retired/0"}) {
            write(cache("Categories/" + path + ".txt"), "A lesson");
        }
        // The result is sorted because the engine's order is not fixed. Index 3 is skipped but its
        // file is kept, while the non-numeric file and the unknown category folder are deleted.
        assertArrayEquals(new Object[]{"Courage_0", "Courage_2", "Kindness_1"},
                new CategoriesEngine(app).getOfflineQuotes().stream().sorted().toArray());
        assertTrue(cache("Categories/Courage/3.txt").exists());
        assertFalse(cache("Categories/Courage/notes.txt").exists());
        assertFalse(cache("Categories/Retired").exists());
    }
}
