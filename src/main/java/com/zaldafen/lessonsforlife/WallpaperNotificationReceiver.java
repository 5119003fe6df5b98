/*
 * Sets a new device wallpaper each time its alarm broadcast arrives, and schedules or cancels that
 * repeating alarm. onReceive starts Firebase and Crashlytics, then works on a new thread. There it
 * sets up shared state, holds a Wi-Fi lock and asks the shared CategoriesEngine for a random
 * category image. When that gives nothing, it picks from bundled drawables or cached full-size
 * images. startRandomWallpaper and stopRandomWallpaper record the running flag and schedule or
 * cancel the alarm, and both alarm paths use request code 2.
 */
package com.zaldafen.lessonsforlife;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.storage.StorageException;
import com.caldemex.AppUtils;
import com.caldemex.NoDiskSpaceException;
import com.caldemex.WallpaperTask;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class WallpaperNotificationReceiver extends BroadcastReceiver {
    private final AppUtils helper = AppUtils.getInstance();
    private final Random random = new Random();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Firebase is initialized here because the CategoriesEngine constructor needs it.
        FirebaseApp.initializeApp(context);
        Fabric.with(context, new Crashlytics());
        // Change the wallpaper off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If there is no disk space, the thread stops before the Wi-Fi lock is taken,
                    // so the finally below never releases a lock that was not acquired.
                    SharedStaticFields.initializeApp(context);
                } catch (NoDiskSpaceException e) {
                    e.printStackTrace();
                    return;
                }
                // From here on, the finally block releases the lock on every path.
                SharedStaticFields.acquireWifiLock();
                try {
                    Bitmap bitmap = null;
                    try {
                        bitmap = pickRandomWallpaper(context);
                        if (bitmap == null) {
                            // Fallback to preinstalled wallpapers and cached images
                            int[] builtinWallpapers = {R.drawable.w0, R.drawable.w1, R.drawable.w2, R.drawable.w3,
                                    R.drawable.w4, R.drawable.w5, R.drawable.w6, R.drawable.w7, R.drawable.w8,
                                    R.drawable.w9};
                            int length = builtinWallpapers.length;
                            // Finds files with the current image extension anywhere under the
                            // cache path. Thumbnails are removed next so only full-size images
                            // remain.
                            List<File> images = helper.findFilesWithExtension(new File(SharedStaticFields.cachePath), CategoriesEngine.getImageFormat(context));
                            // Skip thumbnails
                            for (Iterator<File> iterator = images.iterator(); iterator.hasNext(); ) {
                                final File image = iterator.next();
                                if (image.getAbsolutePath().contains("thumbnails")) {
                                    iterator.remove();
                                }
                            }
                            do {
                                // j is drawn over the bundled count plus the cached files. With 10
                                // drawables and 5 files, j is 0 to 14, and j = 12 loads
                                // images.get(2). The loop repeats until a decode succeeds.
                                int j = random.nextInt(images.size() + length);
                                if (j < length) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // Turning off scaling keeps the drawable at its stored pixel
                                    // size instead of scaling it for screen density.
                                    options.inScaled = false;
                                    bitmap = BitmapFactory.decodeResource(context.getResources(), builtinWallpapers[j], options);
                                } else {
                                    j -= length;
                                    bitmap = AppUtils.decodeFile(images.get(j).getAbsolutePath());
                                }
                            } while (bitmap == null);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The bitmap can still be null when the thread was interrupted during
                    // pickRandomWallpaper. That case is logged and the method returns.
                    if (bitmap == null) {
                        Crashlytics.logException(new Exception("Nothing to be set as wallpaper"));
                        return;
                    }
                    // Set wallpaper
                    try {
                        WallpaperTask.setWallpaper(context, bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    // The analytics event is logged even when setting the wallpaper threw
                    // IOException, since that exception is caught above.
                    SharedStaticFields.initAnalytics(context).logEvent(SharedStaticFields.eventNames[41], null);
                } finally {
                    SharedStaticFields.releaseWifiLock();
                }
            }
        }).start();
    }

    /**
     * Creates the shared engine on first use and returns a random image from a random category.
     * Storage or IO failures return null so the caller falls back. InterruptedException goes to
     * the caller. getImage downloads when the image is not cached.
     */
    private Bitmap pickRandomWallpaper(Context context) throws InterruptedException {
        if (SharedStaticFields.categoriesEngine == null) {
            try {
                SharedStaticFields.categoriesEngine = new CategoriesEngine(context);
            } catch (StorageException | IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        // The unmodifiable view lets this code read the shared list without changing it.
        final List<String> categories = Collections.unmodifiableList(SharedStaticFields.categoriesEngine.categories);
        // Pick a random category
        String category = categories.get(random.nextInt(categories.size()));
        String image;
        try {
            int count = SharedStaticFields.categoriesEngine.getThumbnailCount(category);
            image = String.valueOf(random.nextInt(count));
            return SharedStaticFields.categoriesEngine.getImage(category, image);
        } catch (IOException | StorageException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Schedules the wallpaper change in a repeating alarm
    static void scheduleAlarm(Context context) {
        // The first alarm is due now, in elapsed-realtime time. ELAPSED_REALTIME_WAKEUP wakes the
        // device when it fires.
        final long firstTime = SystemClock.elapsedRealtime();
        // Request code 2 and this receiver class identify the PendingIntent. cancelAlarm uses the
        // same pair to cancel it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 2, new Intent(context, WallpaperNotificationReceiver.class), 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // 3 hours interval
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, AlarmManager.INTERVAL_HOUR * 3, pi);
        }
    }

    /** Records that the random wallpaper runs, which BootReceiver reads, and starts its alarm. */
    static void startRandomWallpaper(Context context) {
        SharedStaticFields.setWallpaperRunning(context, true);
        scheduleAlarm(context);
    }

    /**
     * Clears the running flag, then cancels the alarm, mirroring startRandomWallpaper.
     */
    static void stopRandomWallpaper(Context context) {
        SharedStaticFields.setWallpaperRunning(context, false);
        cancelAlarm(context);
    }

    static void cancelAlarm(Context context) {
        AppUtils.cancelAlarm(context, 2, WallpaperNotificationReceiver.class);
    }
}
