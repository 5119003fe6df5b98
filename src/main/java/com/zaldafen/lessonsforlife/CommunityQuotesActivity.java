/*
 * Shows community quotes in pages, fed by a background QuotesLoader that onCreate starts on the
 * thread pool. The loader fetches from the shared CommunityQuotesManager and publishes each quote
 * to the UI thread, where it becomes one row in quotesContainer. After fifteen rows it blocks on
 * quotesLock until loadMore notifies it. After a failed fetch, or an empty first fetch, it blocks
 * on its own pauseLock until retry notifies it. Lifecycle callbacks pause, resume and cancel the
 * loader, and picking a new sort order replaces it with a fresh one.
 */
package com.zaldafen.lessonsforlife;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.intro.showcase.IntroTarget;
import com.intro.showcase.IntroView;
import com.caldemex.AppUtils;
import com.caldemex.ExtendedAsyncTask;
import com.caldemex.OperationLock;
import com.caldemex.UserManager;

import java.util.Date;
import java.util.List;

public class CommunityQuotesActivity extends AppCompatActivity {

    @SuppressWarnings("FieldCanBeLocal")
    private final String logTag = "lfl.CommunityQuotesAct";
    private final AppUtils util = AppUtils.getInstance();

    /**
     * Monitor that only the loader's loadMore step waits on; the Load more button's handler
     * notifies it to release the next page.
     */
    private final Object quotesLock = new Object();
    FirebaseAnalytics analytics = null;

    QuotesLoader quotesLoader = null;
    private ProgressBar progressBar = null;
    private LinearLayout noInternetLayout = null;
    private Button loadMoreButton = null;
    private LinearLayout quotesContainer = null;
    CommunityQuotesManager store = null;
    private InterstitialAdManager interstitialAd = null;
    /**
     * Set by ShareClickListener after a share; onResume shows the interstitial and clears it, so
     * one share leads to at most one showAdIfReady call.
     */
    boolean adPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.CommunityQuotesActivity");
        super.onCreate(savedInstanceState);

        // Without the shared engine this screen cannot work, so it launches the restart intent and
        // returns before any view or loader is set up.
        if (SharedStaticFields.engine == null) {
            startActivity(SharedStaticFields.createRestartIntent(getApplicationContext()));
            finish();
            return;
        }

        analytics = SharedStaticFields.initAnalytics(this);

        setContentView(R.layout.activity_community_quotes);
        progressBar = findViewById(R.id.textQuotesProgressBar);
        noInternetLayout = findViewById(R.id.linear_layout_no_internet);
        loadMoreButton = findViewById(R.id.loadMoreButton);
        quotesContainer = findViewById(R.id.community_quotes_container);

        AppUtils.setProgressBarColor(progressBar, AppUtils.getColorCompat(this, R.color.community_quotes_color));

        setTitle(getResources().getString(R.string.title_activity_community_quotes));
        int color = AppUtils.getColorCompat(this, R.color.community_quotes_color);
        AppUtils.setStatusBarColor(this, color);
        AppUtils.setActionBarColor(this, color);
        AppUtils.enableActionBarUp(this);

        // The banner ad is requested only while SharedStaticFields.initialized is false, the same
        // condition onResume checks before showing the interstitial.
        if (!SharedStaticFields.initialized) {
            // Load the ad into the ad view
            AdView adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        interstitialAd = new InterstitialAdManager(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");


        store = CommunityQuotesManager.getInstance(getApplicationContext());

        // The first loader always uses the most-recent order; the sort dialog later swaps in a
        // loader with another order.
        quotesLoader = new QuotesLoader(CommunityQuotesManager.SortOrder.MOST_RECENT);
        quotesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

        // Opened from the notification, show the user's quotes instead of community ones
        if (getIntent().getBooleanExtra("fromCQNotification", false)) {
            // Passing null skips the cq_open_user_quotes event, so that event counts only real
            // button taps.
            openUserQuotes(null);
        }

        // Preferences file is named by logTag; the flag is written before the intro is shown, so
        // the intro appears at most once even if it is left unfinished.
        final SharedPreferences myPrefs = getSharedPreferences(logTag, MODE_PRIVATE);

        if (!myPrefs.getBoolean("introShown", false))
        {
            myPrefs.edit().putBoolean("introShown", true).apply();

            // Show intro
            IntroTarget intro = IntroTarget.create(findViewById(R.id.fab), getResources().getString(R.string.intro_cq_title), getResources().getString(R.string.intro_cq_desc));

            intro.outerCircleColor = R.color.colorPrimary;
            intro.outerCircleAlpha = 0.96f;
            intro.targetCircleColor = R.color.colorPrimaryDark;
            intro.titleTextSize = 20;
            intro.titleTextColor = R.color.WHITE;
            intro.descriptionTextSize = 14;
            intro.descriptionTextColor = R.color.WHITE;

            intro = intro.prepare();
            intro = intro.textTypeface(Typeface.SANS_SERIF);
            intro.drawShadow = true;
            intro.cancelable = true;
            intro.targetRadius = 60;

            IntroView.show(this, intro, new IntroView.Listener() {
                @Override
                public final void onTargetClick(IntroView sequence) {
                    super.onTargetClick(sequence);
                    sequence.dismiss(false);
                }
            });
        }
    }

    /**
     * Wakes the loader parked in QuotesLoader.loadMore after a page of 15 rows, and shows the
     * spinner until the next row arrives.
     */
    public void loadMore(View view) {
        Crashlytics.log(logTag + "loadMore");
        // Notify the QuotesLoader
        synchronized (quotesLock) {
            quotesLock.notify();
        }

        analytics.logEvent("cq_load_more", SharedStaticFields.getUserInfoBundle(this));

        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through Home pauses fetching; onResume resumes it.
        quotesLoader.pause();
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.CommunityQuotesActivity");
        super.onResume();

        quotesLoader.resume();

        // Shows the interstitial that a share flagged, once the user returns from the share
        // target.
        if (adPending && !SharedStaticFields.initialized) {
            interstitialAd.showAdIfReady();
            adPending = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only on a real finish is the loader stopped for good and the store's state saved; a
        // plain pause just suspends the loader.
        if (isFinishing()) {
            quotesLoader.cancel(true);
            store.saveState();
        }

        quotesLoader.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated screen starts its own loader, so this one, parked on this instance's locks,
        // is ended too; onCreate may have finished before making one.
        if (quotesLoader != null) {
            quotesLoader.cancel(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_community_quotes, menu);

        UserManager userManager = UserManager.getInstance(getApplicationContext());
        // The admin and survey items stay hidden unless the device id equals one of these two
        // values exactly.
        if (userManager.deviceId.equals("00_00_5E_00_53_01") || userManager.deviceId.equals("00_00_5E_00_53_02")) {
            menu.findItem(R.id.admin).setVisible(true);
            menu.findItem(R.id.survey_viewer).setVisible(true);
        }

        return true;
    }

    public void retry(View view) {
        Crashlytics.log(logTag + "retry");
        // Refresh
        noInternetLayout.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Notify the QuotesLoader
        QuotesLoader loader = quotesLoader;
        synchronized (loader.pauseLock) {
            loader.pauseLock.notify();
        }

        analytics.logEvent("cq_retry", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Crashlytics.log(logTag + "onOptionsItemSelected");
        switch (item.getItemId()) {
            // Sort the quotes
            case R.id.menu_sort:
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_sort);

                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                final RadioButton mostRecentButton = dialog.findViewById(R.id.sort_most_recent);
                RadioButton mostVotesButton = dialog.findViewById(R.id.sort_most_votes);
                // Preselects the radio button matching the running loader's order; any order other
                // than MOST_RECENT checks most-votes.
                if (quotesLoader.sortType == CommunityQuotesManager.SortOrder.MOST_RECENT) {
                    mostVotesButton.setChecked(false);
                    mostRecentButton.setChecked(true);
                } else {
                    mostRecentButton.setChecked(false);
                    mostVotesButton.setChecked(true);
                }

                TextView okButton = dialog.findViewById(R.id.ok);
                // Only the most-recent button is handed over, because its checked state alone
                // decides the new order.
                okButton.setOnClickListener(new SortConfirmListener(this, mostRecentButton, dialog));

                TextView cancelButton = dialog.findViewById(R.id.cancel);
                cancelButton.setOnClickListener(new SortCancelListener(this, dialog));

                dialog.show();

                return true;

            // Go to admin panel
            case R.id.admin:
                analytics.logEvent("cq_open_admin_panel", null);
                startActivity(new Intent(this, QuoteApproverActivity.class));
                return true;

            // Go to survey panel
            case R.id.survey_viewer:
                analytics.logEvent("cq_open_survey_viewer", null);
                startActivity(new Intent(this, SurveyViewerActivity.class));
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void openUserQuotes(View view) {
        if (view != null) {
            analytics.logEvent("cq_open_user_quotes", null);
        }

        startActivity(new Intent(this, UserQuotesActivity.class));
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.CommunityQuotesActivity");
        super.onStart();
    }

    /**
     * Loads the quotes from the store into the UI.
     * Must be executed on a thread pool.
     */
    final class QuotesLoader extends ExtendedAsyncTask<Void, CachedFile, Void> {

        final Object pauseLock = new Object();
        private final int stateLoading = 1;
        private final int stateRetry = 2;
        private final int stateItem = 3;
        private final OperationLock state = new OperationLock();
        final CommunityQuotesManager.SortOrder sortType;
        /**
         * Decoded once per loader and shared by every row's share button.
         */
        private final Bitmap shareIcon;

        QuotesLoader(CommunityQuotesManager.SortOrder sort) {
            this.sortType = sort;
            shareIcon = BitmapFactory.decodeResource(CommunityQuotesActivity.this.getResources(), R.drawable.share);
        }

        @Override
        protected final void onPreExecute() {
            isCancelled();

            super.onPreExecute();
            noInternetLayout.setVisibility(View.GONE);
            loadMoreButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            // Clears earlier rows, so a loader that replaces another after a sort change starts
            // from an empty list.
            quotesContainer.removeAllViews();
        }

        @Override
        protected final Void runInBackground(Void... params) throws InterruptedException {
            return fetchQuotes();
        }

        private Void fetchQuotes() throws InterruptedException {
            int loaded;
            boolean anyLoaded = false;
            // One-element holder that starts at null and is passed to every fetch of this run, so
            // each call continues from the same cursor slot.
            com.google.firebase.firestore.DocumentSnapshot[] last = {null};

            do {
                loaded = 0;

                // Each pass publishes only the first fetched item, so a page is exactly 15
                // separate fetches; for example, after the 15th row loaded reaches 15 and loadMore
                // blocks.
                while (loaded < 15) {
                    List<CachedFile> items;
                    while (true) {
                        // Check for cancellation
                        if (isCancelled()) {
                            return null;
                        }

                        waitIfPaused();

                        try {
                            items = store.fetchQuotes(last, sortType);

                            // An empty result before any row is shown is treated like a failure
                            // and leads to the retry prompt; once rows exist, an empty result
                            // means the end of the list.
                            if (items.size() != 0 || anyLoaded) {
                                break;
                            }
                        } catch (Exception e) {
                            // Show error the first time and wait for the user to press retry
                            e.printStackTrace();

                            // Rethrown so an interrupt ends the task instead of turning into a
                            // retry prompt.
                            if (e instanceof InterruptedException) {
                                throw (InterruptedException) e;
                            }

                            // Forward to Crashlytics only if has Internet connection.
                            if (AppUtils.isNetworkConnected(CommunityQuotesActivity.this)) {
                                Crashlytics.logException(e);
                            }
                        }

                        state.begin(stateRetry);
                        publishProgress((CachedFile) null);

                        // Await retry button click or refresh, and then continue the loop
                        Crashlytics.log("waitOnRetryPress");
                        synchronized (pauseLock) {
                            // Sleeps until retry() notifies this loader's pauseLock, then the
                            // outer while(true) tries the same fetch again.
                            pauseLock.wait();
                        }
                    }

                    // No more quotes to show
                    if (items.size() == 0) {
                        // Returning here ends the task normally, which leads to onPostExecute
                        // hiding the Load more button and logging cq_end_reached.
                        return null;
                    }

                    state.begin(stateItem);
                    publishProgress(items.get(0));

                    loaded++;
                    anyLoaded = true;
                }

                // Display up to 15 at once and ask user if they want to load more
                loadMore();

            } while (!isCancelled());

            return null;
        }

        @Override
        protected final void onProgressUpdate(CachedFile... items) {
            super.onProgressUpdate(items);

            isCancelled();

            // Picks the branch from the state the background thread began just before this
            // publish.
            switch (state.end()) {
                case stateLoading:
                    // Loading marker: a page is complete, so the spinner is hidden while the Load
                    // more button stays visible.
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case stateRetry:
                    // Retry: hides the spinner and Load more, and shows the no-internet layout
                    // whose retry button wakes the loader.
                    progressBar.setVisibility(View.GONE);
                    loadMoreButton.setVisibility(View.GONE);

                    noInternetLayout.setVisibility(View.VISIBLE);
                    break;
                case stateItem:
                    CachedFile item = items[0];

                    ViewGroup itemView = (ViewGroup) LayoutInflater.from(CommunityQuotesActivity.this).inflate(R.layout.community_quotes_view, null);

                    TextView quoteView = itemView.findViewById(R.id.text_quote_view);
                    TextView userNameView = itemView.findViewById(R.id.user_name_view);
                    TextView upvotesView = itemView.findViewById(R.id.upvotesCounter);
                    ImageView upvoteIcon = itemView.findViewById(R.id.upvoteImageView);
                    ImageView shareView = itemView.findViewById(R.id.share_quote);

                    // The item's category holds the quote text and imageName holds the author
                    // shown under it.
                    quoteView.setText(item.category);
                    userNameView.setText(item.imageName);

                    shareView.setImageBitmap(shareIcon);

                    // Run with 0 when the row is built, to fill in the vote counter and icon for
                    // this quote.
                    new VoteUpdaterAsync(store, CommunityQuotesActivity.this, upvotesView, upvoteIcon, item.name, true)
                            .executeOnExecutor(THREAD_POOL_EXECUTOR, 0);

                    upvoteIcon.setOnClickListener(new VoteClickListener(CommunityQuotesActivity.this, upvotesView, upvoteIcon, item));
                    shareView.setOnClickListener(new ShareClickListener(CommunityQuotesActivity.this, item));

                    // Show timestamp
                    RelativeTimeTextView timeView = itemView.findViewById(R.id.time);

                    long now = new Date().getTime();
                    // Clamps a future timestamp to now; for example, with now 1000 and
                    // lastModified 1500, the reference time is 1000, so the row never shows a time
                    // in the future.
                    timeView.setReferenceTime(now >= item.lastModified ? item.lastModified : now);

                    // Add item to the end of the layout
                    quotesContainer.addView(itemView, -1);
                    break;
            }
        }

        @Override
        protected final void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);

            loadMoreButton.setVisibility(View.GONE);

            progressBar.setVisibility(View.GONE);

            analytics.logEvent("cq_end_reached", null);
        }

        /**
         * Shows the end-of-page marker, then blocks until the Load more button's handler notifies
         * quotesLock.
         */
        private void loadMore() throws InterruptedException {
            Crashlytics.log(logTag + "waitingOnLoadMore");
            state.begin(stateLoading);
            publishProgress((CachedFile) null);

            // Await load more button click and then continue the loop
            synchronized (quotesLock) {
                quotesLock.wait();
            }
        }
    }
}
