/*
 * Gives the app's Robolectric tests a common setup. Before each test, newUser resets process-wide
 * singletons, caches and Firebase state, then creates a bucket folder, points the
 * lessonsforlife.bucket property at it and copies the sample categories in. Helpers let a test add
 * daily zips for dates counted back from today, override one remote config value, launch the
 * splash and collect the screens it starts, and run the main looper until a condition holds.
 * stopEngine stops the engine after each test so that no engine outlives it.
 */
package com.zaldafen.lessonsforlife;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.caldemex.UserManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts every test as a new user on a fresh app: the process-wide state of the app and of the
 * stand-ins is cleared, and the storage stand-in points at a bucket folder the test fills.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * Sample data, resolved against the working directory the tests run in; it is copied into each
     * test's bucket and never used in place.
     */
    static final File SAMPLE = new File("stubs/bucket");
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Application app;
    File bucket;
    /**
     * Filled by launch with every activity the splash started, in start order.
     */
    final List<Intent> started = new ArrayList<>();

    @Before
    public void newUser() throws Exception {
        if (SharedStaticFields.engine != null) {
            // An engine left by an earlier test is stopped before the static references to it are
            // dropped.
            SharedStaticFields.engine.stop();
        }
        SharedStaticFields.engine = null;
        SharedStaticFields.categoriesEngine = null;
        SharedStaticFields.cachePath = null;
        SharedStaticFields.engineReady = false;
        // Nulling each listed class's static instance field drops the object an earlier test left
        // there.
        for (Class<?> type : new Class<?>[]{UserManager.class, VoteManager.class, CommunityQuotesManager.class,
                FirebaseRemoteConfig.class, FirebaseAnalytics.class}) {
            setStatic(type, "instance", null);
        }
        // The file provider keeps each authority's roots for the process; every test has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        FirebaseFirestore.getInstance().clearPersistence();
        FirebaseDatabase.getInstance().a.clear();
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        // Clearing instance between the two initializeApp calls leaves the second call to set up
        // the app this test uses.
        setStatic(FirebaseApp.class, "instance", null);
        FirebaseApp.initializeApp(app);
        bucket = temp.newFolder("bucket");
        // The property names this test's new folder, so each test starts from an empty bucket plus
        // the sample categories.
        System.setProperty("lessonsforlife.bucket", bucket.getPath());
        categories();
        // Logs and the recorded wallpaper are cleared last, after the rest of the setup, so a test
        // sees only what it caused.
        ShadowLog.clear();
        Wallpapers.set = null;
    }

    /** Robolectric 4.18's WallpaperManager shadow needs an SDK 36 class, so this one records the wallpaper. */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        static volatile Bitmap set;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect hint, boolean backup, int which) {
            set = bitmap;
            return 1;
        }
    }

    @After
    public void stopEngine() {
        if (SharedStaticFields.engine != null) {
            SharedStaticFields.engine.stop();
        }
    }

    /**
     * Works only for fields declared directly on the given class; a missing name throws
     * NoSuchFieldException.
     */
    static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Looks only at the runtime class itself, so a field inherited from a superclass is not found.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs the call on a thread of its own and returns what it threw; fails if it runs on past ten seconds. */
    static Throwable thrownWithin(Callable<?> call) throws InterruptedException {
        // A one-element array carries the throwable out of the lambda, which can only capture
        // effectively final locals; it stays null when the call returns normally.
        Throwable[] thrown = {null};
        Thread thread = new Thread(() -> {
            try {
                call.call();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        thread.start();
        thread.join(10000);
        // join returns after ten seconds even if the thread still runs, so this assertion is what
        // turns a hang into a failure.
        assertFalse("Still running", thread.isAlive());
        return thrown[0];
    }

    /** dd-MM-yyyy of the day that lies the given number of days before today. */
    static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        // Locale.US keeps the digits ASCII whatever the default locale is; daysAgo(0) is today and
        // daysAgo(1) is yesterday.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(calendar.getTime());
    }

    /** Puts one of the sample's daily zips into the bucket under the given date. */
    void dailyZip(String date, int sample) throws IOException {
        File to = new File(bucket, "dailyQuotes/" + date + ".zip");
        to.getParentFile().mkdirs();
        // The sample files are numbered from 01, so sample 0 copies the file numbered 01 and
        // sample 9 the one numbered 10; an existing zip for the same date is replaced.
        Files.copy(new File(SAMPLE, String.format(Locale.US, "dailyQuotes/%02d-10-2026.zip", sample + 1)).toPath(),
                to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Today's quotes and those of the days before it, the oldest being the last to browse. */
    void dailyQuotes(int days) throws Exception {
        for (int day = 0; day < days; day++) {
            // day % 10 cycles through the ten samples, so day 10 reuses sample 0.
            dailyZip(daysAgo(day), day % 10);
        }
        // For days = 3, zips exist for today and the two days before it, and the max date is set
        // to the oldest of them, two days ago.
        config("DAILY_QUOTES_MAX_DATE", daysAgo(days - 1));
    }

    /** Copies the sample's categories into the bucket. */
    void categories() throws IOException {
        for (String folder : new String[]{"Categories", "CategoriesMetadata", "CategoriesThumbnails"}) {
            copyTree(new File(SAMPLE, folder), new File(bucket, folder));
        }
    }

    private static void copyTree(File from, File to) throws IOException {
        // A missing source path is not a directory, so it reaches Files.copy, which throws
        // NoSuchFileException.
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copyTree(new File(from, name), new File(to, name));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Loads the remote config defaults as the app does, then changes one value. */
    @SuppressWarnings("unchecked")
    void config(String key, String value) throws Exception {
        // The value is put into the defaults' namespace map, replacing any default with the same
        // key.
        SharedStaticFields.initializeApp(app);
        Field field = FirebaseRemoteConfig.class.getDeclaredField("defaults");
        field.setAccessible(true);
        ((Map<String, Map<String, String>>) field.get(FirebaseRemoteConfig.getInstance())).get("configns:firebase").put(key, value);
    }

    /**
     * Launches the app as the launcher does and returns the screen the splash opened, the intro
     * aside; all the screens it opened are left in started.
     */
    Intent launch(Intent launcherIntent) {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent).setup().get();
        // The splash finishes only after start has run or a failure has closed it, so this waits
        // out its background initialization.
        waitFor(splash::isFinishing);
        started.clear();
        Intent next = null;
        // Every started activity is drained, so the shadow's queue is empty for the next launch;
        // the last intent that is not the intro is returned, or null if only the intro started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
            if (!intent.getComponent().getClassName().equals(MyIntro.class.getName())) {
                next = intent;
            }
        }
        return next;
    }

    /** Starts the app as a new user and waits for today's first quote on the daily screen. */
    Main2Activity startDailyQuotes() {
        Intent next = launch(new Intent(Intent.ACTION_MAIN));
        final Main2Activity main = Robolectric.buildActivity(Main2Activity.class, next).setup().get();
        waitFor(() -> "1 of 5".contentEquals(text(main, R.id.imageCountTextView)));
        return main;
    }

    /** Picks an item of the daily screen's options menu, as the user does, and opens the screen it starts. */
    <T extends android.app.Activity> T openFromMenu(Main2Activity main, int item, Class<T> type) {
        // The click must be handled and must start exactly the expected screen, which is then
        // built and set up.
        assertTrue(shadowOf(main).clickMenuItem(item));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static CharSequence text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    static boolean visible(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is tested before the deadline, so one that already holds returns without
        // idling.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Idling runs the tasks posted to the main looper, such as the splash's runOnUiThread
            // calls from its worker thread; the short sleep gives background threads time between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
