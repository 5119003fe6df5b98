/*
 * Shows one day's set of five quote images at a time and lets vertical swipes move through
 * quoteIndex 0 to 4 and across days. Swipes that raise the index move toward older days, and
 * swipes that lower it move toward newer days; the newest page is a locked "tomorrow" view with a
 * countdown. onCreate loads the first image on a worker thread, then sets ready and attaches the
 * swipe listener. Each swipe holds a ReentrantLock until a Timer task, 250 ms later, swaps in the
 * new image on the UI thread and releases the lock. The menu actions, setDate and upvote all read
 * the shared currentDate, quoteIndex and imageBitmap. Share and save actions set flags that
 * onResume turns into a rating prompt or an interstitial ad.
 */
package com.zaldafen.lessonsforlife;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.storage.StorageException;
import com.intro.showcase.IntroTarget;
import com.intro.showcase.IntroView;
import com.caldemex.Action;
import com.caldemex.AppUtils;
import com.caldemex.NoDiskSpaceException;
import com.caldemex.PermissionCallback;
import com.caldemex.PermissionHelper;
import com.caldemex.SwipeTouchListener;
import com.caldemex.UserManager;
import com.caldemex.WallpaperTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements Action so it can be passed to AppUtils dialogs as the callback object. Most fields
 * are used only on the UI thread. imageBitmap, currentDate, quoteIndex and ready are also written
 * by the image-loading worker threads.
 */
public class Main2Activity extends AppCompatActivity implements Action {
    /**
     * java.util.Timer runs its tasks on one background thread. Each task here only posts work back
     * with runOnUiThread, so view changes stay on the UI thread.
     */
    public final Timer timer = new Timer();
    /**
     * Formats the unlocked date label as short weekday, short month name and day of month, always
     * in US English whatever the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.US);
    /**
     * Held from the start of a swipe until its new image is on screen. While it is held, a second
     * swipe is ignored and the share, save and wallpaper menu actions only get a please-wait
     * toast. lock() and every unlock() run on the UI thread, which meets the ReentrantLock rule
     * that the owner releases. Swipes test isLocked() first instead of blocking.
     */
    final ReentrantLock lock = new ReentrantLock();
    private final AppUtils helper = AppUtils.getInstance();
    /**
     * Milliseconds between starting a slide and swapping the image. It equals the duration given
     * to each TranslateAnimation, so the swap lands as the slide ends.
     */
    private final int delay = 250;
    /**
     * Copied from SharedStaticFields in onCreate. If it is null there, the app is restarted
     * instead of showing this screen.
     */
    DailyQuoteEngine engine;
    /**
     * Bitmap for the quote at currentDate and quoteIndex. The share, save, set-as and wallpaper
     * actions read it.
     */
    Bitmap imageBitmap = null;
    public int primaryColor = 0;
    public int backgroundColor = 0;
    Date currentDate = null;
    /**
     * Position within the current day's five quotes, from 0 to 4. setDate shows it one-based, so
     * index 2 reads "3 of 5".
     */
    int quoteIndex = 0;
    /**
     * Set by quote sharing, saving to the gallery, "set picture as", and reaching the oldest day
     * without a rating prompt. onResume clears it after asking for an ad.
     */
    boolean adPending;
    ImageView upvoteImageView = null;
    TextView upvotesCounter = null;
    ImageView quoteImageView = null;
    TextView counterText = null;
    RelativeLayout rootLayout = null;
    ProgressBar progressBar = null;
    private VoteUpdaterAsync loadTask = null;
    private InterstitialAdManager adManager = null;
    /**
     * Counts swipes in each direction. On the tenth swipe an interstitial may be shown and the
     * count goes back to zero.
     */
    private int topSwipeCount = 0;
    private int bottomSwipeCount = 0;
    /**
     * Set by image sharing and wallpaper setting. onResume clears it once userLifetimeDays is
     * nonzero.
     */
    private boolean pendingShare = false;
    /**
     * Stays false until onCreate's worker has loaded the first image. Swipes, the image menu
     * actions and onResume's prompt and ad logic do nothing until then.
     */
    private boolean ready = false;
    private VoteManager upvoteStore = null;
    private TextView imageCountText = null;
    private TextView dateText = null;
    private TextView unlockText = null;
    private ImageView lockImageView = null;
    private AdView adView = null;
    private ImageView upButton = null;
    private ImageView downButton = null;
    private TranslateAnimation slideDownAnim = null;
    private TranslateAnimation slideUpAnim = null;
    private TranslateAnimation resetAnim = null;
    private PermissionHelper shareHelper = null;
    private CountDownTimer countdownTimer = null;
    private FirebaseAnalytics analytics = null;

    /**
     * Immersive mode is applied again both when the options panel opens and when it closes.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        AppUtils.setImmersiveMode(this);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        AppUtils.setImmersiveMode(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        // The wallpaper item is a checkable toggle. Its tick reflects whether random wallpaper is
        // running when the menu is built.
        menu.findItem(R.id.randomWallpaper).setChecked(SharedStaticFields.isWallpaperRunning(this));

        return true;
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread. This activity is passed both
     * as the context and as the Action. If showConfirmDialog returns false, no dialog is shown, so
     * a long toast gives the message and the screen closes regardless of finishActivity.
     */
    final void showNoStorageDialog(final boolean finishActivity) {
        analytics.logEvent(SharedStaticFields.eventNames[51], null);
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (!helper.showConfirmDialog(getResources().getString(R.string.no_storage), getResources().getString(R.string.no_storage_desc), finishActivity, Main2Activity.this, Main2Activity.this)) {
                    Toast.makeText(Main2Activity.this, getResources().getString(R.string.no_storage_desc), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    /**
     * Returns whether the prompt was shown; callers use that to decide whether an ad may follow
     * instead. IS_RATED is read only when VER_RATED holds 59. A missing VER_RATED (-1) or any
     * other value makes isRated -1, and then the dialog appears.
     */
    public final boolean showRateDialog(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        int verRated = sp.getInt("VER_RATED", -1);
        int isRated = verRated == -1 || verRated != 59 ? -1 : sp.getInt("IS_RATED", -1);
        if (isRated == -1) {
            new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.rate_our_app)).setMessage(getResources().getString(R.string.consider_rating)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    analytics.logEvent(SharedStaticFields.eventNames[14], null);
                    AppUtils.openPlayStore(context, "com.zaldafen.lessonsforlife");
                    // "Yes" opens the store listing and saves 0, and "Never" saves 1. "Not now"
                    // stores nothing, so a later call builds the dialog from the same saved
                    // values.
                    helper.saveRating(context, 0);
                }
            }).setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    analytics.logEvent(SharedStaticFields.eventNames[21], null);
                }
            }).setNeutralButton(getResources().getString(R.string.never), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    analytics.logEvent(SharedStaticFields.eventNames[22], null);
                    helper.saveRating(context, 1);
                }
            }).setIcon(R.drawable.rate).show();
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a real exit saves the viewed quotes and upvotes and stops the vote loader and
        // countdown. A screen that is only paused behind another one keeps them running.
        if (isFinishing()) {
            engine.saveViewedQuotes();
            upvoteStore.saveUpvotedList();

            if (loadTask != null) {
                loadTask.cancel(true);
            }

            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer's thread, which would otherwise outlive this screen.
        timer.cancel();
    }

    /**
     * Pauses the engine, as the Up button does, and then lets default handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            engine.pause();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * This is the Action callback given to showConfirmDialog in showNoStorageDialog; running it
     * closes the screen.
     */
    @Override
    public final void execute() {
        finish();
    }

    /**
     * Immersive mode is restored first on every path. Image actions further down need ready set
     * and the swipe lock free. Otherwise the tap is still consumed, but the user gets only a
     * please-wait toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppUtils.setImmersiveMode(this);

        final int itemId = item.getItemId();
        // Up arrow, enabled in onCreate through enableActionBarUp.
        if (android.R.id.home == itemId) {
            Crashlytics.log("back_pressed");
            engine.pause();
            finish();
            return true;
        }

        // The ways to the other screens work while the day is locked or loading too.
        switch (itemId) {
            case R.id.categories:
                analytics.logEvent(SharedStaticFields.eventNames[31], null);
                showCategories();
                return true;
            case R.id.communityQuotes:
                startActivity(new Intent(this, CommunityQuotesActivity.class));
                return true;
            case R.id.randomWallpaper:
                // Reads the running state fresh instead of trusting the item's tick, then flips
                // it. The new state sets both the tick and which of the two events is logged.
                boolean start = !SharedStaticFields.isWallpaperRunning(this);
                if (start) {
                    WallpaperNotificationReceiver.startRandomWallpaper(this);
                } else {
                    WallpaperNotificationReceiver.stopRandomWallpaper(this);
                }
                item.setChecked(start);
                analytics.logEvent(SharedStaticFields.eventNames[start ? 38 : 39], null);
                return true;
            case R.id.books:
                analytics.logEvent(SharedStaticFields.eventNames[6], null);
                startActivity(new Intent(this, BooksActivity.class));
                return true;
            case R.id.aboutUs:
                analytics.logEvent(SharedStaticFields.eventNames[10], null);
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.settings:
                analytics.logEvent(SharedStaticFields.eventNames[62], null);
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.widgets:
                startActivity(new Intent(this, WidgetsTutorialActivity.class));
                return true;
        }

        // The locked tomorrow page has no image, so image actions there are consumed with no
        // message.
        if (ready && !lock.isLocked()) {
            if (isDateLocked()) {
                return true;
            }

            // Quote-image sharing and "set picture as" both write to this one cache path before
            // handing it to another app.
            final String sharePath = SharedStaticFields.cachePath + "/share_image.jpg";
            Resources resources;
            switch (itemId) {
                case R.id.shareQuote: {
                    String quote = getResources().getString(R.string.share_lesson);

                    String tempQuote;
                    try {
                        // The shared text is read from the quote store for the shown date and
                        // index, not taken from the image. A read failure logs an event and ends
                        // the tap with nothing shared.
                        tempQuote = DailyQuoteEngine.readQuote(currentDate, quoteIndex);
                    } catch (IOException e) {
                        e.printStackTrace();
                        analytics.logEvent(SharedStaticFields.eventNames[23], null);
                        return true;
                    }
                    quote = tempQuote + getResources().getString(R.string.via_our_app);

                    AppUtils.shareText(this, getResources().getString(R.string.share_lesson), quote);
                    analytics.logEvent(SharedStaticFields.eventNames[3], null);
                    Toast.makeText(this, getResources().getString(R.string.share_lesson), Toast.LENGTH_LONG).show();
                    // Share and save actions set adPending, so an ad may follow on resume;
                    // image share and wallpaper set pendingShare, which may bring the rating
                    // prompt instead.
                    adPending = true;
                    return true;
                }

                case R.id.shareImage: {
                    // The bitmap is written to the file before the share call, because
                    // AppUtils.shareImage receives only the path.
                    AppUtils.saveBitmap(sharePath, imageBitmap, Bitmap.CompressFormat.JPEG);
                    String message = getResources().getString(R.string.advertise_us) + " http://play.google.com/store/apps/details?id=com.zaldafen.lessonsforlife&referrer=share_daily_quotes";
                    AppUtils.shareImage(this, sharePath, getResources().getString(R.string.share_image), message, "com.zaldafen.lessonsforlife");
                    analytics.logEvent(SharedStaticFields.eventNames[4], null);
                    Toast.makeText(this, getResources().getString(R.string.share_image), Toast.LENGTH_LONG).show();
                    pendingShare = true;
                    return true;
                }

                case R.id.saveToGallery: {
                    // Created on first use and kept in the field, so onRequestPermissionsResult
                    // can pass the system's answer to the same helper.
                    if (shareHelper == null) {
                        shareHelper = new PermissionHelper(this);
                    }
                    shareHelper.requestStoragePermission(new PermissionCallback() {
                        @Override
                        public void onResult(boolean granted) {
                            if (granted) {
                                Main2Activity activity = Main2Activity.this;
                                File folder = new File(Environment.getExternalStorageDirectory() + "/" + activity.getResources().getString(R.string.app_name));
                                // The name is day, month and two-digit year of the shown date,
                                // then "_", the index and ".jpg", for example "..._3.jpg" for
                                // index 3. Deleting an existing file first makes a repeat save of
                                // the same quote replace the earlier copy.
                                File file = new File(folder + "/" + new SimpleDateFormat("ddMMyy", Locale.US).format(activity.currentDate) + "_" + activity.quoteIndex + ".jpg");

                                // The mkdirs result is ignored; it is false when the folder
                                // already exists.
                                folder.mkdirs();

                                if (file.exists()) {
                                    file.delete();
                                }

                                AppUtils.saveBitmap(file.getAbsolutePath(), activity.imageBitmap, Bitmap.CompressFormat.JPEG);
                                AppUtils.addImageToGallery(activity, file.getAbsolutePath());

                                Toast.makeText(activity, activity.getResources().getString(R.string.saved_to_gallery), Toast.LENGTH_LONG).show();
                                activity.adPending = true;
                                activity.analytics.logEvent(SharedStaticFields.eventNames[53], null);
                            } else {
                                // On denial the user gets a toast and an event is logged; nothing
                                // is written.
                                Toast.makeText(Main2Activity.this, getResources().getString(R.string.permission_denied_storage), Toast.LENGTH_SHORT).show();
                                analytics.logEvent(SharedStaticFields.eventNames[54], null);
                            }
                        }
                    });
                    return true;
                }

                case R.id.set_picture_as: {
                    analytics.logEvent(SharedStaticFields.eventNames[30], null);
                    AppUtils.saveBitmap(sharePath, imageBitmap, Bitmap.CompressFormat.JPEG);
                    AppUtils.attachImage(this, new File(sharePath), getResources().getString(R.string.set_picture_as));
                    adPending = true;
                    return true;
                }

                case R.id.setAsWallpaper: {
                    resources = getResources();
                    String success = resources.getString(R.string.wallpaper_set_success);
                    String failure = resources.getString(R.string.wallpaper_set_failure);
                    // executeOnExecutor with the thread pool runs the task in parallel, instead of
                    // in the serial queue used by plain AsyncTask.execute.
                    new com.caldemex.WallpaperTask(this, success, failure).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageBitmap);
                    analytics.logEvent(SharedStaticFields.eventNames[5], null);
                    pendingShare = true;
                    return true;
                }
            }
            // Items not matched above go to the framework's handling.
            return super.onOptionsItemSelected(item);
        } else {
            // Taps arriving before the first image loads or during a swipe end here.
            Toast.makeText(this, getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    /**
     * The plainest category picker: the category names, then the chosen category's images, whose
     * count is read off the UI thread; an image opens in ImageActivity.
     */
    private void showCategories() {
        // Category names are copied from the shared CategoriesEngine in list order. The index the
        // dialog reports is mapped back to a name through this copy.
        final CategoriesEngine categoriesEngine = SharedStaticFields.categoriesEngine;
        final String[] names = categoriesEngine.categories.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle(R.string.categories).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                final String category = names[which];
                analytics.logEvent(SharedStaticFields.eventNames[32] + category, null);
                // The thumbnail count can need storage or network access, so it is read on a new
                // thread. The second dialog is then built back on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        int count;
                        try {
                            count = categoriesEngine.getThumbnailCount(category);
                        } catch (StorageException | IOException e) {
                            e.printStackTrace();
                            count = 0;
                        }
                        // A failed lookup counts as zero, and Math.max also turns a negative count
                        // into an empty list. With count 3 the labels are "1", "2", "3".
                        final String[] images = new String[Math.max(count, 0)];
                        for (int i = 0; i < images.length; i++) {
                            images[i] = String.valueOf(i + 1);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // An empty list is reported as no internet connection, and no
                                // dialog opens.
                                if (images.length == 0) {
                                    Toast.makeText(Main2Activity.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                new AlertDialog.Builder(Main2Activity.this).setTitle(category).setItems(images, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int image) {
                                        analytics.logEvent(SharedStaticFields.eventNames[33] + CategoriesEngine.makeKey(category, String.valueOf(image)), null);
                                        // The extra is the zero-based position as a string, so
                                        // tapping label "1" sends "0". The same value is combined
                                        // with the category by CategoriesEngine.makeKey for the
                                        // event name.
                                        startActivity(new Intent(Main2Activity.this, ImageActivity.class).putExtra("selectedCat", category).putExtra("selectedImg", String.valueOf(image)));
                                    }
                                }).show();
                            }
                        });
                    }
                }).start();
            }
        }).show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // A screen recreated while the request was showing has no helper, and drops the result.
        if (shareHelper != null) {
            shareHelper.onPermissionResult(requestCode, grantResults);
        }
    }

    /**
     * Tomorrow is the only day after today that the swipes can reach, so "after today" means the
     * locked page. A missing engine or date closes the screen and restarts the app. It then
     * returns true, so callers stop as they would on the locked page.
     */
    private boolean isDateLocked() {
        if (engine == null || currentDate == null) {
            Crashlytics.log("Illegal state at lockImage");
            finish();
            SharedStaticFields.restartApp(getApplicationContext());
            return true;
        }

        return currentDate.after(engine.getToday());
    }

    /**
     * Brings labels, buttons and background in line with currentDate and quoteIndex. The swipe
     * methods call it just after changing those fields, so the text changes while the slide is
     * still running. Any running vote loader is cancelled before a new one starts for the current
     * key.
     */
    final void setDate() {
        if (engine == null || currentDate == null) {
            Crashlytics.log("Engine is null at SetDate");
            finish();
            SharedStaticFields.restartApp(getApplicationContext());
            return;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (!isDateLocked()) {
            loadTask = new VoteUpdaterAsync(upvoteStore, this, upvotesCounter, upvoteImageView, DailyQuoteEngine.cacheKey(currentDate, quoteIndex));
            loadTask.execute(0);

            unlockText.setVisibility(View.INVISIBLE);
            counterText.setVisibility(View.INVISIBLE);
            dateText.setText(dateFormat.format(currentDate));
            lockImageView.setVisibility(View.INVISIBLE);
            // For example, quoteIndex 2 shows "3 of 5".
            imageCountText.setText((quoteIndex + 1) + " of 5");
            rootLayout.setBackgroundColor(primaryColor);
            downButton.setVisibility(View.VISIBLE);
            // The up button is hidden only on today's first quote and shown for every other
            // unlocked quote.
            if (quoteIndex == 0 && currentDate.equals(engine.getToday())) {
                upButton.setVisibility(View.INVISIBLE);
            } else {
                upButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Locked page: the vote views are hidden, and the date label reads "tomorrow". The
            // countdown, unlock hint and lock icon are shown over the backgroundColor resource,
            // and only the down button stays visible.
            upvotesCounter.setVisibility(View.INVISIBLE);
            upvoteImageView.setVisibility(View.INVISIBLE);

            dateText.setText(getResources().getString(R.string.tomorrow));
            unlockText.setVisibility(View.VISIBLE);
            counterText.setVisibility(View.VISIBLE);
            lockImageView.setVisibility(View.VISIBLE);
            imageCountText.setText(getResources().getString(R.string.to_unlock));
            rootLayout.setBackgroundColor(backgroundColor);
            upButton.setVisibility(View.INVISIBLE);
            downButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A zero-distance translation with fillAfter. Starting it replaces the slide's held end
     * position and puts the image back in place as the new bitmap is set.
     */
    final void resetImageAnimation() {
        if (resetAnim == null) {
            // Created once on first use and reused for every swipe.
            resetAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
            resetAnim.setDuration(250);
            resetAnim.setFillAfter(true);
        }
        quoteImageView.startAnimation(resetAnim);
    }

    /**
     * Built at the first call from the image view's height at that moment, then reused.
     */
    private void slideImageDown() {
        if (slideDownAnim == null) {
            slideDownAnim = new TranslateAnimation(0, 0, 0, quoteImageView.getHeight());
            slideDownAnim.setDuration(250);
            slideDownAnim.setFillAfter(true);
        }
        quoteImageView.startAnimation(slideDownAnim);
    }

    /**
     * Same as slideImageDown but moves up by the view's height, as measured at the first call.
     */
    private void slideImageUp() {
        if (slideUpAnim == null) {
            slideUpAnim = new TranslateAnimation(0, 0, 0, -quoteImageView.getHeight());
            slideUpAnim.setDuration(250);
            slideUpAnim.setFillAfter(true);
        }
        quoteImageView.startAnimation(slideUpAnim);
    }

    /**
     * When finishActivity is true, both the OK button and any dismissal close the screen.
     * Immersive mode is restored on either path.
     */
    final void showNoInternetDialog(final boolean finishActivity) {
        analytics.logEvent(SharedStaticFields.eventNames[49], null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.no_internet)).setMessage(getResources().getString(R.string.no_internet_connection)).setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (finishActivity) {
                    finish();
                }
                AppUtils.setImmersiveMode(Main2Activity.this);
            }
        }).setIcon(R.drawable.warning);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                AppUtils.setImmersiveMode(Main2Activity.this);

                if (finishActivity) {
                    finish();
                }
            }
        });

        // A screen that is already finishing gets no dialog; a toast carries the message, and
        // finish still follows if requested.
        if (!isFinishing()) {
            builder.show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            if (finishActivity) {
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        // Records this stage for the Firebase Performance app start trace; onCreate and onStart
        // record their stages the same way.
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.Main2Activity");
        super.onResume();

        Crashlytics.log("Main2Activity_onResume");

        // Until the first image is ready, no rating prompt or ad is considered and immersive mode
        // is not re-applied here.
        if (!ready) {
            return;
        }

        // pendingShare takes precedence over adPending. It is handled only when
        // userLifetimeDays is nonzero; otherwise it stays set for a later resume. The rating
        // prompt wins over the ad, and ads are skipped whenever SharedStaticFields.initialized is
        // true.
        if (pendingShare && UserManager.getInstance(getApplicationContext()).userLifetimeDays != 0L) {
            try {
                if (!showRateDialog(this) && !SharedStaticFields.initialized) {
                    adManager.showAdIfReady();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            pendingShare = false;
        } else if (adPending && !SharedStaticFields.initialized) {
            adManager.showAdIfReady();
            adPending = false;
        }

        AppUtils.setImmersiveMode(this);
    }

    /**
     * The order matters here: engine check, prefetcher resume, views, ads and intro, colors, then
     * the first image load on a worker and finally the countdown. The views must be found before
     * the worker's UI step and setDate touch them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.Main2Activity");
        super.onCreate(savedInstanceState);
        engine = SharedStaticFields.engine;
        // Without the shared engine nothing can load. The app is relaunched through the restart
        // intent, and this screen returns early.
        if (engine == null) {
            startActivity(SharedStaticFields.createRestartIntent(getApplicationContext()));
            finish();
            return;
        }
        LessonLog.i("lfl.engine", "Notifying thread to resume");
        // Resumes the engine's prefetcher each time this screen is created.
        engine.prefetcher.resume();
        analytics = SharedStaticFields.initAnalytics(this);
        AppUtils.setFullScreen(this);
        AppUtils.setImmersiveMode(this);
        AppUtils.enableFullscreenLayout(this);
        setContentView(R.layout.activity_main2);
        AppUtils.setCustomActionBarView(this);
        AppUtils.enableActionBarUp(this);

        // Init UI components
        quoteImageView = findViewById(R.id.QuoteImageView);
        imageCountText = findViewById(R.id.imageCountTextView);
        dateText = findViewById(R.id.dateTextView);
        counterText = findViewById(R.id.counterTextView);
        unlockText = findViewById(R.id.unlockTextView);
        lockImageView = findViewById(R.id.lock_image_view);
        rootLayout = findViewById(R.id.activity_main2);
        progressBar = findViewById(R.id.progressBar);
        adView = findViewById(R.id.adView);
        upButton = findViewById(R.id.upButton);
        downButton = findViewById(R.id.downButton);
        upvoteImageView = findViewById(R.id.upvoteImageView);
        upvotesCounter = findViewById(R.id.upvotesCounter);
        // The banner loads only when SharedStaticFields.initialized is false, the same flag that
        // suppresses interstitials elsewhere.
        if (!SharedStaticFields.initialized) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        upvoteStore = VoteManager.getInstance(getApplicationContext());

        // The flag is written before the intro appears, so it shows at most once even if the user
        // leaves partway.
        SharedPreferences sharedPrefs = getSharedPreferences("lfl.main2activity", Context.MODE_PRIVATE);
        boolean showedIntro = sharedPrefs.getBoolean("introShown", false);
        if (!showedIntro) {
            sharedPrefs.edit().putBoolean("introShown", true).apply();
            IntroTarget target = IntroTarget.create(findViewById(R.id.downButton), getResources().getString(R.string.intro_dq_title), "");
            target.outerCircleColor = R.color.colorPrimary;
            target.outerCircleAlpha = 0.96f;
            target.targetCircleColor = R.color.colorPrimaryDark;
            target.titleTextSize = 20;
            target.titleTextColor = R.color.WHITE;
            target.descriptionTextSize = 14;
            target.descriptionTextColor = R.color.WHITE;

            IntroTarget config = target.prepare().textTypeface(Typeface.SANS_SERIF);
            config.drawShadow = true;
            config.cancelable = true;
            config.targetRadius = 60;
            IntroView.show(this, config, new IntroView.Listener() {
                @Override
                public void onTargetClick(IntroView showcaseView) {
                    super.onTargetClick(showcaseView);
                    showcaseView.dismiss(false);
                }
            });
        }

        AppUtils.setProgressBarColor(progressBar, AppUtils.getColorCompat(this, R.color.splash_green));

        primaryColor = AppUtils.getColorCompat(this, R.color.BLACK);
        backgroundColor = AppUtils.getColorCompat(this, R.color.background_violet);

        // The screen opens on today's first quote, since quoteIndex starts at 0.
        currentDate = engine.getToday();

        AppUtils.setActionBarColor(this, primaryColor);

        // Created once per screen. Swipes and onResume ask it to show an interstitial if one is
        // ready.
        adManager = new InterstitialAdManager(this, "ca-app-pub-0000000000000000/0000000000");
        // The first image loads off the UI thread. Swipes and image actions stay disabled until
        // this runnable sets ready at its end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    imageBitmap = engine.loadImage(currentDate, quoteIndex);
                } catch (IOException | StorageException e) {
                    e.printStackTrace();
                    // Interrupted loads exit quietly. Other I/O and storage failures show the
                    // no-internet dialog and close the screen. A full disk does the same through
                    // the storage dialog.
                    if (AppUtils.isInterruptedError(e)) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            showNoInternetDialog(true);
                        }
                    });
                    return;
                } catch (NoDiskSpaceException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoStorageDialog(true);
                        }
                    });
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                // The dominant color is computed on the worker thread and used to tint the action
                // bar.
                final int dominantColor = AppUtils.getDominantColor(imageBitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDate();
                        progressBar.setVisibility(View.INVISIBLE);
                        quoteImageView.setImageBitmap(imageBitmap);
                        AppUtils.setActionBarColor(Main2Activity.this, dominantColor);

                        final Main2Activity activity = Main2Activity.this;
                        // Attached only after the first image is on screen. Vertical swipes on the
                        // image call swipeTop and swipeBottom with a null view.
                        quoteImageView.setOnTouchListener(new SwipeTouchListener(activity) {
                            @Override
                            public final void onSwipeUp() {
                                activity.swipeTop(null);
                            }

                            @Override
                            public final void onSwipeDown() {
                                activity.swipeBottom(null);
                            }
                        });
                    }
                });
                ready = true;
            }
        }).start();

        // Ticks once per second for the time AppUtils.getMillisUntilTomorrow returns. When it
        // ends, the clock text is replaced with the launch_app string.
        final long millisUntilTomorrow = AppUtils.getMillisUntilTomorrow();
        countdownTimer = new CountDownTimer(millisUntilTomorrow, 1000) {
            @Override
            public final void onTick(long millisUntilFinished) {
                // For example, 3,723,000 ms left gives 3,723 s, so 3 seconds, 62 minutes % 60 = 2
                // and 1 hour, shown as "01:02:03". Hours wrap at 24.
                int seconds = (int) (millisUntilFinished / DateUtils.SECOND_IN_MILLIS) % 60;
                int minutes = (int) ((millisUntilFinished / DateUtils.MINUTE_IN_MILLIS) % 60);
                int hours = (int) ((millisUntilFinished / DateUtils.HOUR_IN_MILLIS) % 24);

                counterText.setText(String.format(Locale.US, "%02d", hours) + ":" + String.format(Locale.US, "%02d", minutes) + ":" + String.format(Locale.US, "%02d", seconds));
            }

            @Override
            public final void onFinish() {
                Crashlytics.log("countdown_over");
                counterText.setText(getResources().getString(R.string.launch_app));
            }
        };
        countdownTimer.start();
    }

    /**
     * Requires a network connection; otherwise the user gets only a toast. Any running loader is
     * cancelled, and a new one is started for the same key. It is passed 2 when the key is already
     * in the vote store and 1 otherwise, while setDate's plain load passes 0. A different
     * analytics event is logged in each case.
     */
    public void upvote(View view) {
        if (!AppUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        VoteUpdaterAsync voteUpdaterAsync = new VoteUpdaterAsync(upvoteStore, this, upvotesCounter, upvoteImageView, DailyQuoteEngine.cacheKey(currentDate, quoteIndex));
        loadTask = voteUpdaterAsync;

        String cacheKey = DailyQuoteEngine.cacheKey(currentDate, quoteIndex);
        if (upvoteStore.exists(cacheKey)) {
            analytics.logEvent(SharedStaticFields.eventNames[26], SharedStaticFields.getUserInfoBundle(this));
            voteUpdaterAsync.execute(2);
        } else {
            analytics.logEvent(SharedStaticFields.eventNames[24], SharedStaticFields.getUserInfoBundle(this));
            voteUpdaterAsync.execute(1);
        }
    }

    /**
     * Moves to the next higher index. Past index 4, or from the locked page, it goes to the
     * previous day's index 0. For example, today's index 4 goes to yesterday's index 0, and the
     * tomorrow page goes to today's index 0. The view argument is not read.
     */
    public void swipeTop(View view) {
        // Returns at once, instead of waiting, if the first image is not loaded or a swipe is
        // still in progress.
        if (!ready || lock.isLocked()) {
            return;
        }
        lock.lock();
        Crashlytics.log("setBottom");
        // A step within the day uses getImage, which returns a bitmap directly or null. Null is
        // treated as a broken state and restarts the app.
        if (!isDateLocked() && quoteIndex != 4) {
            // Still in set range, load quoteIndex above
            quoteIndex++;
            imageBitmap = engine.getImage(currentDate, quoteIndex);
            if (imageBitmap == null) {
                Crashlytics.log("imageBitmap is null");
                SharedStaticFields.restartApp(getApplicationContext());
                return;
            }
            // The slide starts and setDate updates the labels at once. The timer then swaps the
            // image after the delay and releases the lock.
            slideImageUp();
            final int dominantColor = AppUtils.getDominantColor(imageBitmap);

            setDate();
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            resetImageAnimation();
                            quoteImageView.setImageBitmap(imageBitmap);
                            AppUtils.setActionBarColor(Main2Activity.this, dominantColor);
                            lock.unlock();
                        }
                    });
                    analytics.logEvent(SharedStaticFields.eventNames[25], null);
                }
            }, delay);
            // Counts moves toward older quotes. The day-crossing branch below shares this counter.
            topSwipeCount++;
            if (topSwipeCount == 10) {
                if (!SharedStaticFields.initialized) {
                    adManager.showAdIfReady();
                }
                topSwipeCount = 0;
            }
        } else {
            // We are already at level 4 or tomorrow, load date above

            // Last level4 is being viewed, now go to the previous day
            Crashlytics.log("setPrevious");
            // A copy kept so the date can be restored if the earlier day is out of range or fails
            // to load.
            final Date previousDate = (Date) currentDate.clone();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            calendar.add(Calendar.DATE, -1);
            currentDate = calendar.getTime();
            Crashlytics.log("Engine getMaxDate");
            // engine.maxDate is the earliest day allowed. Stepping before it restores the date and
            // releases the lock at once. For example, on maxDate's index 4 the step lands a day
            // before, is refused, and the end-reached toast shows.
            Date maxDate = (Date) engine.maxDate.clone();
            if (currentDate.before(maxDate)) {
                Toast.makeText(Main2Activity.this, getResources().getString(R.string.end_reached), Toast.LENGTH_SHORT).show();
                analytics.logEvent(SharedStaticFields.eventNames[7], null);
                currentDate = previousDate;
                lock.unlock();
                // swipeTop runs on the UI thread, so this runs immediately. The rating prompt is
                // offered, and if it does not show, an ad is flagged for the next resume.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (!showRateDialog(Main2Activity.this)) {
                            adPending = true;
                        }
                    }
                });
                return;
            }

            // Kept for rollback, because the new day starts from its first quote.
            final int previousQuoteIndex = quoteIndex;
            quoteIndex = 0;

            topSwipeCount++;
            if (topSwipeCount == 10) {
                if (!SharedStaticFields.initialized) {
                    adManager.showAdIfReady();
                }
                topSwipeCount = 0;
            }

            // Loads the new day's first image with loadImage, which can block for a download. A
            // failure restores the date and index, redraws with setDate and shows a dialog without
            // closing the screen.
            Thread thread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        imageBitmap = engine.loadImage(currentDate, quoteIndex);
                    } catch (InterruptedException e) {
                        // An interrupted load ends the worker here.
                        return;
                    } catch (NoDiskSpaceException e) {
                        e.printStackTrace();
                        currentDate = previousDate;
                        quoteIndex = previousQuoteIndex;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDate();
                                showNoStorageDialog(false);
                            }
                        });
                    } catch (IOException | StorageException e) {
                        e.printStackTrace();
                        if (AppUtils.isInterruptedError(e)) {
                            return;
                        }
                        currentDate = previousDate;
                        quoteIndex = previousQuoteIndex;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDate();
                                showNoInternetDialog(false);
                            }
                        });
                    }
                    // Runs after a failed load too, so the current image is shown again and the lock is released
                    final int dominantColor = AppUtils.getDominantColor(imageBitmap);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            rootLayout.setBackgroundColor(primaryColor);
                            quoteImageView.setImageBitmap(imageBitmap);
                            AppUtils.setActionBarColor(Main2Activity.this, dominantColor);

                            upvoteImageView.setVisibility(View.VISIBLE);
                            upvotesCounter.setVisibility(View.VISIBLE);

                            lock.unlock();
                        }
                    });
                }
            });

            // Called before the thread starts, so the labels show the new day at once.
            setDate();

            // When lastDownloadedDate is later than the target day, the screen shows the spinner,
            // a blank image and hidden vote views. The worker's final UI step restores them.
            if (engine.lastDownloadedDate.getTime() > currentDate.getTime()) {
                Crashlytics.log("waiting");
                AppUtils.setActionBarColor(this, primaryColor);
                progressBar.setVisibility(View.VISIBLE);
                quoteImageView.setImageBitmap(null);

                upvoteImageView.setVisibility(View.INVISIBLE);
                upvotesCounter.setVisibility(View.INVISIBLE);
            }

            // Started only after the date, labels and spinner are set, since the worker reads
            // currentDate and quoteIndex from the fields.
            thread.start();

            // Only the animation is reset here. The lock stays held until the worker's last step
            // releases it.
            slideImageUp();
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            resetImageAnimation();
                        }
                    });
                }
            }, delay);
        }
    }

    /**
     * Moves to the next lower index. From index 0 it goes to the next day's index 4, or from
     * today's index 0 to the locked tomorrow page. For example, yesterday's index 0 goes to
     * today's index 4. The view argument is not read.
     */
    public void swipeBottom(View view) {
        if (!ready || lock.isLocked()) {
            return;
        }
        lock.lock();
        Crashlytics.log("setAbove");
        // Nothing is newer than the locked page, so the lock is released and nothing changes.
        if (isDateLocked()) {
            // We are at tomorrow
            lock.unlock();
            return;
        }

        if (quoteIndex == 0) {
            // We are about to show level 4, load from the next date or tomorrow if today
            if (engine.getToday().equals(currentDate)) {
                // We are going to show tomorrow now
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currentDate);
                calendar.add(Calendar.DATE, 1);
                currentDate = calendar.getTime();
                // There is no image to load for tomorrow. setDate draws the locked page, and the
                // image is cleared once the slide ends.
                setDate();
                AppUtils.setActionBarColor(this, backgroundColor);
                slideImageDown();
                timer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                resetImageAnimation();
                                quoteImageView.setImageBitmap(null);
                                lock.unlock();
                            }
                        });
                        analytics.logEvent(SharedStaticFields.eventNames[8], null);
                    }
                }, delay);
                return;
            }

            // Not a request to show tomorrow, so show next date level4
            Crashlytics.log("setNext");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            calendar.add(Calendar.DATE, 1);
            currentDate = calendar.getTime();
            // The next day starts at its last quote, so moving down continues in order.
            quoteIndex = 4;

            imageBitmap = engine.getImage(currentDate, quoteIndex);
            if (imageBitmap == null) {
                Crashlytics.log("imageBitmap is null");
                SharedStaticFields.restartApp(getApplicationContext());
                return;
            }
            final int dominantColor = AppUtils.getDominantColor(imageBitmap);

            // The slide starts first, setDate then updates the labels, and the timer swaps the
            // image and releases the lock.
            slideImageDown();
            setDate();
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            resetImageAnimation();
                            quoteImageView.setImageBitmap(imageBitmap);
                            AppUtils.setActionBarColor(Main2Activity.this, dominantColor);
                            lock.unlock();
                        }
                    });
                }
            }, delay);

            // Counts moves toward newer quotes. The step onto the tomorrow page is not counted.
            bottomSwipeCount++;
            if (bottomSwipeCount == 10) {
                if (!SharedStaticFields.initialized) {
                    adManager.showAdIfReady();
                }
                bottomSwipeCount = 0;
            }
            return;
        }

        // We are going to load the previous quoteIndex from the currently set date
        quoteIndex--;
        // Same null handling as the other in-memory steps: a missing bitmap restarts the app.
        imageBitmap = engine.getImage(currentDate, quoteIndex);
        if (imageBitmap == null) {
            Crashlytics.log("imageBitmap is null");
            SharedStaticFields.restartApp(getApplicationContext());
            return;
        }
        slideImageDown();
        final int dominantColor = AppUtils.getDominantColor(imageBitmap);

        setDate();
        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        resetImageAnimation();
                        quoteImageView.setImageBitmap(imageBitmap);
                        AppUtils.setActionBarColor(Main2Activity.this, dominantColor);
                        lock.unlock();
                    }
                });
                analytics.logEvent(SharedStaticFields.eventNames[27], null);
            }
        }, delay);
        // Shares the counter with the day-crossing branch above.
        bottomSwipeCount++;
        if (bottomSwipeCount == 10) {
            if (!SharedStaticFields.initialized) {
                adManager.showAdIfReady();
            }
            bottomSwipeCount = 0;
        }
    }

    /**
     * Records this stage for the Firebase Performance app start trace.
     */
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.Main2Activity");
        super.onStart();
    }
}
