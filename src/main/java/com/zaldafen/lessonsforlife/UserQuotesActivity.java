/*
 * Lists the quotes the user has submitted, each with its approval state and age, and for approved
 * quotes a vote count, an upvote button and a share button. onCreate restarts the app when the
 * shared engine is missing; otherwise it sets up colors, ads, the quote store and a
 * QuotesLoadTask. The task copies and sorts the submitted quotes in the background and publishes
 * them one at a time, and onProgressUpdate inflates a row for each on the UI thread. A successful
 * upload result starts a fresh task, and finishing cancels the task and saves the store's state.
 */
package com.zaldafen.lessonsforlife;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.caldemex.AppUtils;
import com.caldemex.ExtendedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserQuotesActivity extends AppCompatActivity {
    private final String tag = "lfl." + UserQuotesActivity.class.getSimpleName();
    private final AppUtils helper = AppUtils.getInstance();
    private FirebaseAnalytics analytics = null;
    private LinearLayout quotesContainer = null;
    private QuotesLoadTask quotesTask = null;
    CommunityQuotesManager quoteStore = null;
    private InterstitialAdManager interstitialAd = null;
    /**
     * Package-private; when it is true and initialized is false, onResume shows the interstitial
     * once and then clears it.
     */
    boolean shareAdPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.UserQuotesActivity");
        super.onCreate(savedInstanceState);

        //Re initialize if needed. Sometimes the activity is resumed from background and initialization didn't complete in time
        if(SharedStaticFields.engine == null) {
            Crashlytics.log("Activity has resumed from background. Launch Splash");
            startActivity(SharedStaticFields.createRestartIntent(getApplicationContext()));
            finish();
            return;
        }

        analytics = SharedStaticFields.initAnalytics(this);
        setContentView(R.layout.activity_user_quotes);
        quotesContainer = findViewById(R.id.community_quotes_container);
        AppUtils.setImmersiveMode(this);
        setTitle(getResources().getString(R.string.title_activity_your_quotes));
        int barColor = AppUtils.getColorCompat(this, R.color.community_quotes_color);
        AppUtils.setStatusBarColor(this, barColor);
        AppUtils.setActionBarColor(this, barColor);

        if(!SharedStaticFields.initialized) {
            // The banner ad is requested only while SharedStaticFields.initialized is false.
            final AdView adView = findViewById(R.id.adView);
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        }

        interstitialAd = new InterstitialAdManager(this, "ca-app-pub-0000000000000000/0000000000");
        quoteStore = CommunityQuotesManager.getInstance(getApplicationContext());
        quotesTask = new QuotesLoadTask();
        quotesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        quotesTask.pause();
        Crashlytics.log("User left UserQuotesActivity");
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.UserQuotesActivity");
        Crashlytics.log("User resumed UserQuotesActivity");
        super.onResume();
        quotesTask.resume();
        if(shareAdPending && !SharedStaticFields.initialized) {
            interstitialAd.showAdIfReady();
            shareAdPending = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(isFinishing()) {
            Crashlytics.log("UserQuotesActivity finished");
            quotesTask.cancel(true);
            // Store state is saved only when the activity is finishing, not on every pause.
            quoteStore.saveState();
        }
        quotesTask.pause();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Crashlytics.log(tag + "onOptionsItemSelected");
        if(item.getItemId() == android.R.id.home) {
            Crashlytics.log("UserQuotesActivity back pressed");
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void openUploadQuote(View view) {
        // Request code 1 is the value onActivityResult checks to refresh the list after an upload.
        startActivityForResult(new Intent(UserQuotesActivity.this, SendUsQuote.class), 1);
        analytics.logEvent("open_upload_quote", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1 && resultCode == RESULT_OK) {
            Crashlytics.log("User uploaded quote. Refresh UI");
            // The old task is cancelled before a new one starts; the new task's onPreExecute
            // clears the container, so rows are not duplicated.
            quotesTask.cancel(true);
            quotesTask = new QuotesLoadTask();
            quotesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.UserQuotesActivity");
        super.onStart();
    }

    final class QuotesLoadTask extends ExtendedAsyncTask<Void, CachedFile, Void> {
        /**
         * Exposes the outer activity, from which UpvoteClickListener reads its resources and
         * quoteStore.
         */
        final UserQuotesActivity activity = UserQuotesActivity.this;
        /**
         * These field initializers run inside the constructor, so a task must be created after
         * setContentView for the lookups to find the views.
         */
        private final LinearLayout noQuotesView = findViewById(R.id.no_quotes_yet);
        private final ProgressBar progressBar = findViewById(R.id.progressBar);
        private final Bitmap shareIcon;

        QuotesLoadTask() {
            AppUtils.setProgressBarColor(progressBar, AppUtils.getColorCompat(UserQuotesActivity.this, R.color.community_quotes_color));
            // The share icon is decoded once per task and reused for every approved row.
            shareIcon = BitmapFactory.decodeResource(getResources(), R.drawable.share);
        }

        @Override
        protected final void onPreExecute() {
            Crashlytics.log("Starting initializer");
            quotesContainer.removeAllViews();
            noQuotesView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected final Void runInBackground(Void[] args) throws InterruptedException {
            // Copying into a new list means sorting never reorders the collection that
            // getSubmitted returns.
            List<CachedFile> items = new ArrayList<>(quoteStore.getSubmitted());
            Collections.sort(items);
            // Sorting and then reversing gives CachedFile's natural order backwards, for example
            // A, B, C becomes C, B, A.
            Collections.reverse(items);
            for(CachedFile quote : items) {
                Crashlytics.log("Got item: " + quote);
                publishProgress(quote);
            }

            Crashlytics.log("Background work done");
            return null;
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress bar is still visible only when no quote was published, because every
            // onProgressUpdate hides it; so an empty list switches to the no-quotes view.
            if(progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
                noQuotesView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected final void onProgressUpdate(CachedFile[] quotes) {
            progressBar.setVisibility(View.INVISIBLE);
            final CachedFile quote = quotes[0];
            // Inflating with a null parent ignores the row layout's own root layout parameters, so
            // addView below gives it the container's defaults.
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(UserQuotesActivity.this).inflate(R.layout.community_quotes_view, null);
            final TextView quoteText = viewGroup.findViewById(R.id.text_quote_view);
            final TextView userNameView = viewGroup.findViewById(R.id.user_name_view);
            quoteText.setText(quote.category);
            final String approvalString = quote.viewed ? getResources().getString(R.string.quote_approved) : getResources().getString(R.string.pending_approval);
            userNameView.setText(approvalString);

            final RelativeTimeTextView relativeTimeView = viewGroup.findViewById(R.id.time);
            // The quote's lastModified becomes the reference time that the view shows as a
            // relative age.
            relativeTimeView.setReferenceTime(quote.lastModified);

            // Only approved quotes get vote and share wiring; pending rows show just text,
            // approval state and age.
            if(quote.viewed) {
                final TextView upvotesCounter = viewGroup.findViewById(R.id.upvotesCounter);
                final ImageView upvoteImageView = viewGroup.findViewById(R.id.upvoteImageView);
                final ImageView shareQuoteView = viewGroup.findViewById(R.id.share_quote);
                shareQuoteView.setImageBitmap(shareIcon);

                VoteUpdaterAsync updaterAsync = new VoteUpdaterAsync(quoteStore, UserQuotesActivity.this, upvotesCounter, upvoteImageView, quote.name, true);
                // The initial load passes 0, unlike the 1 or 2 that UpvoteClickListener passes on
                // a click.
                updaterAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                upvoteImageView.setOnClickListener(new UpvoteClickListener(this, quote, upvotesCounter, upvoteImageView));
                shareQuoteView.setOnClickListener(new ShareClickListener(this, quote));
            }

            // Index -1 appends, so rows appear in the order they were published.
            quotesContainer.addView(viewGroup, -1);
        }
    }
}
