/*
 * Shows one lesson image, chosen by the category and image names in the launching intent, and
 * offers sharing, wallpaper, gallery saving and upvoting on it. onCreate reads those names and the
 * shared CategoriesEngine and sends the user back through the restart intent when any is missing;
 * otherwise it starts LoadImageTask on the thread pool. The task fetches the bitmap in the
 * background. After a failed download it shows the no-internet layout and blocks on retryLock
 * until retry() notifies it. On success the UI thread shows the bitmap, tints the bars with its
 * dominant color and runs the first VoteUpdaterAsync.
 */
package com.zaldafen.lessonsforlife;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.storage.StorageException;
import com.caldemex.Action;
import com.caldemex.AppUtils;
import com.caldemex.ExtendedAsyncTask;
import com.caldemex.FirebaseStorageUtil;
import com.caldemex.NoDiskSpaceException;
import com.caldemex.PermissionCallback;
import com.caldemex.PermissionHelper;
import com.caldemex.WallpaperTask;

import java.io.File;
import java.io.IOException;

/**
 * Implements Action so it can be handed to the no-storage confirm dialog; execute() just closes
 * the screen.
 */
public class ImageActivity extends AppCompatActivity implements Action {
    /**
     * Taken from SharedStaticFields.categoriesEngine in onCreate; a null there sends the user to
     * the splash instead of loading.
     */
    private CategoriesEngine imageRepository = null;

    /**
     * Read from the "selectedImg" extra; with categoryName it forms the vote key and the gallery
     * file name.
     */
    private String imageName = null;

    private String categoryName = null;

    private ImageView imageView = null;

    /**
     * Written by the loader's background thread and read on the UI thread by onPostExecute and the
     * menu actions, which first check that the loader has reached FINISHED.
     */
    private Bitmap bitmap = null;
    private final String logTag = "lfl.imageActivity";

    private FirebaseAnalytics analytics = null;
    private VoteManager voteStore;
    /**
     * Set by any non-home menu item once the image is loaded, and consumed by the next onResume.
     */
    private boolean showInterstitial = false;
    private ImageView upvoteImageView = null;

    private TextView upvotesCounter = null;

    private final AppUtils helper = AppUtils.getInstance();
    private InterstitialAdManager interstitialAd = null;
    /**
     * Stays null when onCreate routes to the splash, so onDestroy checks it before cancelling.
     */
    private LoadImageTask loadImageTask = null;

    /**
     * Replaced on every upvote; the first instance is run from the loader's onPostExecute.
     */
    private VoteUpdaterAsync upvoteTask = null;

    ProgressBar progressBar = null;
    LinearLayout noInternetLayout = null;

    // Signalled by retry() to wake the image loader after a failed download.
    final Object retryLock = new Object();
    /**
     * Created lazily on the first save-to-gallery and kept so onRequestPermissionsResult can
     * forward the answer to it.
     */
    private PermissionHelper storagePermission = null;

    private final class LoadImageTask extends ExtendedAsyncTask {
        /**
         * Computed on the worker thread after a successful fetch and read in onPostExecute.
         */
        private int dominantColor;

        @Override
        protected Object runInBackground(Object[] params) throws InterruptedException {
            // The result is either null or an Exception, which onPostExecute relies on when it
            // casts.
            return loadImage();
        }

        @Override
        protected void onPostExecute(Object result) {
            Exception e = (Exception) result;
            super.onPostExecute(e);
            Crashlytics.log("ImageActivity onPostExecute");
            // Full storage asks the user through the confirm dialog; when the dialog call returns
            // false the screen shows a toast and closes itself.
            if (e instanceof NoDiskSpaceException) {
                analytics.logEvent(SharedStaticFields.eventNames[70], null);
                Crashlytics.log(SharedStaticFields.eventNames[70]);
                boolean res = helper.showConfirmDialog(getResources().getString(R.string.no_storage), getResources().getString(R.string.no_storage_desc), true, ImageActivity.this, ImageActivity.this);
                if (!res) {
                    Toast.makeText(ImageActivity.this, getResources().getString(R.string.no_storage_desc), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // Every other result ends here, including the null that a successful load returns.
                progressBar.setVisibility(View.INVISIBLE);
                imageView.setImageBitmap(bitmap);
                AppUtils.setStatusBarColor(ImageActivity.this, dominantColor);
                AppUtils.setActionBarColor(ImageActivity.this, dominantColor);
                upvoteImageView.setVisibility(View.VISIBLE);
                // Runs the vote task in mode 0, while upvote() uses 1 or 2 depending on whether a
                // vote is already stored for this image.
                upvoteTask.execute(0);
            }
        }

        /**
         * Runs until the task is cancelled and returns null on success or the exception to report;
         * a null bitmap, from a file that does not decode, goes to the retry screen.
         */
        private synchronized Exception loadImage() throws InterruptedException {
            // Each pass fetches the image afresh, so a retry after a failure starts the download
            // from the beginning.
            while (!isCancelled()) {
                try {
                    bitmap = imageRepository.getImage(categoryName, imageName);
                    if (bitmap == null) {
                        throw new IOException("Image could not be decoded");
                    }
                } catch (IOException | StorageException e) {
                    e.printStackTrace();
                    // Errors that mean the disk is full are turned into NoDiskSpaceException and
                    // returned, which ends the loop.
                    Exception diskException = AppUtils.toNoDiskSpaceException(e);
                    if (diskException != null) {
                        return diskException;
                    }
                    // An interrupted fetch is returned as a result rather than thrown.
                    if (AppUtils.isInterruptedError(e)) {
                        return new InterruptedException();
                    } else if (AppUtils.isUnknownHostError(e) || FirebaseStorageUtil.isRetryable(e)) {
                        analytics.logEvent(SharedStaticFields.eventNames[48], null);
                    } else {
                        Crashlytics.logException(e);
                    }
                    // The loop runs on a worker thread, so the view changes are posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noInternetLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    Crashlytics.log("ImageActivity waitOnRetryPress");
                    // wait() releases retryLock until retry() notifies it; cancel(true) interrupts
                    // this thread, and the InterruptedException thrown by wait() leaves loadImage.
                    synchronized (retryLock) {
                        retryLock.wait();
                    }
                    continue;
                }
                // The dominant color is worked out on the worker thread, alongside the fetch.
                dominantColor = AppUtils.getDominantColor(bitmap);
                return null;
            }
            // Reached only when the task is cancelled between passes.
            return null;
        }
    }

    private final class ShareQuoteTask extends ExtendedAsyncTask {
        @Override
        protected Object runInBackground(Object[] params) throws InterruptedException {
            // The params are the category and image names passed in from onOptionsItemSelected.
            return downloadQuote((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null quote means the download failed inside downloadQuote.
            String quote = (String) result;

            Resources res = getResources();

            if (quote != null) {
                String chooserTitle = res.getString(R.string.share_lesson);
                // The app's "via" text is appended to the quote before the share chooser opens.
                AppUtils.shareText(ImageActivity.this, chooserTitle,
                        quote +
                                getResources().getString(R.string.via_our_app));
                analytics.logEvent(SharedStaticFields.eventNames[3], null);
            } else {
                Toast.makeText(ImageActivity.this, res.getString(R.string.failed_to_download_quote), Toast.LENGTH_SHORT).show();
                analytics.logEvent("quote_download_fail", null);

            }
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(ImageActivity.this, getResources().getString(R.string.sharing_wait), Toast.LENGTH_SHORT).show();

        }


        /**
         * Needs at least the category and image names, and extra values are ignored; IO and
         * storage failures come back as null rather than being thrown.
         */
        private String downloadQuote(String... params) throws InterruptedException {
            if (params.length < 2) {
                throw new IllegalArgumentException("Need 2 arguments");
            } else {
                try {
                    return imageRepository.getQuote(params[0], params[1], false);
                } catch (IOException | StorageException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_activity, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public final void execute() {
        this.finish();
    }

    @Override
    public void onResume() {
        // The trace time is recorded before super.onResume().
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.ImageActivity");
        super.onResume();
        // The interstitial shows only when a menu action set the flag and
        // SharedStaticFields.initialized is false, the same condition that loads the banner;
        // clearing the flag limits it to one attempt per action.
        if (showInterstitial && !SharedStaticFields.initialized) {
            LessonLog.i(logTag, "showing interstitial");
            interstitialAd.showAdIfReady();
            showInterstitial = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation works even before the image has loaded.
        if (android.R.id.home == id) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else if (loadImageTask.getStatus() != AsyncTask.Status.FINISHED) {
            Crashlytics.log("Image not yet retrieved");
            Toast.makeText(this, getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
            return true;
        } else {
            // Set before the switch, so even items that fall to the default branch will trigger
            // the interstitial.
            showInterstitial = true;
            // The share image and the set-picture-as action write to the same cache file, which
            // each use overwrites.
            String shareImagePath = SharedStaticFields.cachePath + "/share_image.jpg";
            // Analytics bundle with the user info plus the category and image, shared by the
            // events below.
            Bundle bundle = SharedStaticFields.getUserInfoBundle(this);
            bundle.putString("selectedCat", categoryName);
            bundle.putString("selectedImg", imageName);

            switch (id) {
                case R.id.shareImage:
                    // The bitmap is written to a file first because the share call takes a path.
                    AppUtils.saveBitmap(shareImagePath, bitmap, Bitmap.CompressFormat.JPEG);
                    String shareText = getResources().getString(R.string.advertise_us) + " http://play.google.com/store/apps/details?id=com.zaldafen.lessonsforlife&referrer=share_category_image";
                    AppUtils.shareImage(this, shareImagePath, getResources().getString(R.string.share_image), shareText, "com.zaldafen.lessonsforlife");

                    analytics.logEvent(SharedStaticFields.eventNames[4], bundle);
                    Crashlytics.log(SharedStaticFields.eventNames[4]);

                    Toast.makeText(ImageActivity.this, getResources().getString(R.string.share_image), Toast.LENGTH_LONG).show();
                    return true;

                case R.id.shareQuote:
                    String[] params = new String[]{categoryName, imageName};
                    // The quote is downloaded off the UI thread on the pool, in parallel with any
                    // other task.
                    new ShareQuoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    return true;

                case R.id.setAsWallpaper:
                    Resources res = getResources();
                    String successMsg = res.getString(R.string.wallpaper_set_success);
                    String failureMsg = res.getString(R.string.wallpaper_set_failure);
                    // WallpaperTask receives the in-memory bitmap and shows one of the two
                    // messages when it ends.
                    new WallpaperTask(this, successMsg, failureMsg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
                    analytics.logEvent(SharedStaticFields.eventNames[5], bundle);
                    Crashlytics.log(SharedStaticFields.eventNames[5]);
                    return true;

                case R.id.set_picture_as:
                    analytics.logEvent(SharedStaticFields.eventNames[30], bundle);
                    Crashlytics.log(SharedStaticFields.eventNames[30]);
                    AppUtils.saveBitmap(shareImagePath, bitmap, Bitmap.CompressFormat.JPEG);
                    AppUtils.attachImage(this, new File(shareImagePath), getResources().getString(R.string.set_picture_as));
                    return true;

                case R.id.saveToGallery:
                    if (storagePermission == null) {
                        storagePermission = new PermissionHelper(this);
                    }
                    // The callback runs once the permission is answered, which can come later
                    // through onRequestPermissionsResult.
                    storagePermission.requestStoragePermission(new PermissionCallback() {
                        @Override
                        public void onResult(boolean granted) {
                            if (granted) {
                                // The file goes to a folder named after the app under external
                                // storage, named after the category and image; category "Love" and
                                // image "12" give "Love_12.jpg".
                                File myDir = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));
                                File outFile = new File(myDir + "/" + categoryName + "_" + imageName + ".jpg");
                                Crashlytics.log("Image path: " + outFile);
                                myDir.mkdirs();
                                // An existing copy is deleted first; if the delete fails, nothing
                                // is saved and no toast appears.
                                if (!outFile.exists() || outFile.delete()) {
                                    AppUtils.saveBitmap(outFile.getAbsolutePath(), bitmap, Bitmap.CompressFormat.JPEG);
                                    AppUtils.addImageToGallery(ImageActivity.this, outFile.getAbsolutePath());
                                    Toast.makeText(ImageActivity.this, getResources().getString(R.string.saved_to_gallery), Toast.LENGTH_LONG).show();
                                    Bundle bundle = SharedStaticFields.getUserInfoBundle(ImageActivity.this);
                                    bundle.putString("selectedCat", categoryName);
                                    bundle.putString("selectedImg", imageName);
                                    analytics.logEvent(SharedStaticFields.eventNames[53], bundle);
                                }
                            } else {
                                Toast.makeText(ImageActivity.this, getResources().getString(R.string.permission_denied_storage), Toast.LENGTH_SHORT).show();
                                analytics.logEvent(SharedStaticFields.eventNames[54], null);
                                Crashlytics.log(SharedStaticFields.eventNames[54]);
                            }
                        }
                    });
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // A screen recreated while the request was showing has no helper; its result is dropped and
        // the user saves again.
        if (storagePermission != null) {
            storagePermission.onPermissionResult(requestCode, grantResults);
        }
    }

    /**
     * Starts the restart intent and finishes this screen, used whenever the shared engine or the
     * names are missing.
     */
    private void launchSplash() {
        Crashlytics.log("Activity has resumed from background. Launch Splash");
        Intent intent = SharedStaticFields.createRestartIntent(getApplicationContext());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.ImageActivity");
        super.onCreate(savedInstanceState);
        // Analytics is set up before anything else can log events.
        analytics = SharedStaticFields.initAnalytics(this);
        setContentView(R.layout.activity_image);

        imageRepository = SharedStaticFields.categoriesEngine;
        Bundle extras = getIntent().getExtras();
        // Both the shared engine and the extras are needed; a screen restored without them goes to
        // the splash.
        if (imageRepository != null && extras != null) {
            categoryName = extras.getString("selectedCat");
            imageName = extras.getString("selectedImg");
            Crashlytics.log("ImageActivity categoryName: " + categoryName + " imageName: " + imageName);
            // Missing or empty names also go to the splash.
            if ((categoryName == null) || (categoryName.length() == 0) || (imageName == null) || (imageName.length() == 0)) {
                launchSplash();
            } else {
                imageView = findViewById(R.id.CategoryImageView);
                progressBar = findViewById(R.id.imageActivityProgressBar);
                noInternetLayout = findViewById(R.id.linear_layout_no_internet);
                upvoteImageView = findViewById(R.id.upvoteImageView);
                upvotesCounter = findViewById(R.id.upvotesCounter);
                voteStore = VoteManager.getInstance(getApplicationContext());
                interstitialAd = new InterstitialAdManager(ImageActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                // The bars stay black until the loaded image supplies its dominant color.
                int color = Color.parseColor("#000000");


                AppUtils.setStatusBarColor(this, color);
                AppUtils.setActionBarColor(this, color);
                AppUtils.enableActionBarUp(this);
                AppUtils.setProgressBarColor(progressBar, AppUtils.getColorCompat(this, R.color.splash_green));
                setTitle(categoryName);

                // The banner is requested only while SharedStaticFields.initialized is false.
                if (!SharedStaticFields.initialized) {
                    AdView adView = findViewById(R.id.imageAdView);
                    AdRequest request = new AdRequest.Builder().build();
                    adView.loadAd(request);
                }

                loadImageTask = new LoadImageTask();
                // The vote task is built now but only run after the image is shown.
                upvoteTask = new VoteUpdaterAsync(voteStore, this, upvotesCounter, upvoteImageView, CategoriesEngine.makeKey(categoryName, imageName));
                loadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        } else {
            launchSplash();
        }
    }

    /**
     * Puts the progress bar back and wakes the loader parked on retryLock; notify() wakes a single
     * waiter, and the loader is the only code here that waits on it.
     */
    public void retry(View view) {
        noInternetLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        Crashlytics.log("ImageActivity retry");
        synchronized (retryLock) {
            retryLock.notify();
        }
        analytics.logEvent(SharedStaticFields.eventNames[64], SharedStaticFields.getUserInfoBundle(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both tasks are cancelled only when the screen is really closing, not when it is just
        // going into the background.
        if (isFinishing()) {
            Crashlytics.log("ImageActivity onPause isFinishing");
            loadImageTask.cancel(true);
            upvoteTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated screen starts its own loader, so this one, parked on this instance's
        // retryLock, is ended too; a screen that went back to the splash has none.
        if (loadImageTask != null) {
            loadImageTask.cancel(true);
        }
    }

    public void upvote(View view) {
        // Without a connection no vote task is started.
        if (!AppUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            // An AsyncTask can run only once, so the current one is cancelled and a new one is
            // built for each vote.
            upvoteTask.cancel(true);
            upvoteTask = new VoteUpdaterAsync(voteStore, this, upvotesCounter, upvoteImageView, CategoriesEngine.makeKey(categoryName, imageName));
            // An image that already has a stored vote gets mode 2; otherwise mode 1 casts a new
            // vote.
            if (voteStore.exists(CategoriesEngine.makeKey(categoryName, imageName))) {
                analytics.logEvent(SharedStaticFields.eventNames[26], SharedStaticFields.getUserInfoBundle(this));
                Crashlytics.log(SharedStaticFields.eventNames[26]);
                upvoteTask.execute(2);
            } else {
                analytics.logEvent(SharedStaticFields.eventNames[24], SharedStaticFields.getUserInfoBundle(this));
                Crashlytics.log(SharedStaticFields.eventNames[24]);
                upvoteTask.execute(1);
            }
        }
    }

    @Override
    protected void onStart() {
        // The trace time is recorded before super.onStart().
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.ImageActivity");
        super.onStart();
    }

}
