/*
 * Admin screen that lists unapproved community quotes and lets each be approved or deleted.
 * onCreate relaunches the app if the shared engine is missing. Otherwise it starts LoadQuotesTask,
 * which fetches unapproved quotes in the background and publishes each one so a row with approve
 * and delete buttons is inflated. Each button's listener runs a ModerateQuoteTask. The task hides
 * both buttons and performs the Firestore write under the manager's lock, waiting with a 10000
 * timeout. It then leaves the buttons hidden on success, or shows them again with an error toast.
 * Lifecycle callbacks pause, resume or cancel the load task.
 */
package com.zaldafen.lessonsforlife;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.caldemex.AppUtils;
import com.caldemex.ExtendedAsyncTask;
import com.caldemex.ExtendedOnCompleteListener;

import java.util.List;

public class QuoteApproverActivity extends AppCompatActivity {
    private final String TAG = "lfl.QuoteApproverActivi";
    private CommunityQuotesManager repository = null;
    private QuoteApproverActivity.LoadQuotesTask loadTask = null;

    /**
     * Plain int constants; ModerateQuoteTask treats DELETE as the delete case and every other
     * value as approve.
     */
    static final class ActionType {
        public static final int APPROVE = 1;
        public static final int DELETE = 2;
        private static final int[] ALL_ACTIONS = {
                APPROVE,
                DELETE
        };
    }

    /**
     * The result is the exception to show, or null on success. Progress values are the quotes to
     * render, one row each.
     */
    final class LoadQuotesTask extends ExtendedAsyncTask<Void, CachedFile, Exception> {
        private LinearLayout container = null;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            container = QuoteApproverActivity.this.findViewById(R.id.community_quotes_container);
        }

        /**
         * InterruptedException is rethrown so cancellation propagates. Any other failure, or an
         * empty list, is returned as an Exception whose message onPostExecute shows in a toast.
         */
        private Exception loadQuotes() throws InterruptedException {
            List<CachedFile> unapproved;
            try {
                unapproved = repository.fetchUnapproved();
            } catch (Exception e) {
                e.printStackTrace();
                if(e instanceof InterruptedException) throw (InterruptedException)e;
                return e;
            }

            if(unapproved.size() == 0) return new Exception("No quotes to approve!");
            for (CachedFile file : unapproved) {
                // Each quote is published on its own, so onProgressUpdate builds exactly one row
                // per quote.
                publishProgress(file);
            }
            return null;
        }

        @Override
        protected Exception runInBackground(Void... params) throws InterruptedException {
            return loadQuotes();
        }

        @Override
        protected final void onProgressUpdate(CachedFile... files) {
            // Only the first value is read, which matches the single-file publishProgress calls.
            CachedFile file = files[0];
            ViewGroup child = (ViewGroup) LayoutInflater.from(QuoteApproverActivity.this)
                    .inflate(R.layout.community_quotes_approver_view, null);
            TextView quoteView = child.findViewById(R.id.text_quote_view);
            TextView userNameView = child.findViewById(R.id.user_name_view);
            // The row shows the file's category as the quote text and its imageName as the user
            // name.
            quoteView.setText(file.category);
            userNameView.setText(file.imageName);

            Button approveButton = child.findViewById(R.id.approveButton);
            Button deleteButton = child.findViewById(R.id.deleteButton);

            // Both listeners receive both buttons, so the pair is hidden whichever one is pressed.
            approveButton.setOnClickListener(new ApproveClickListener(QuoteApproverActivity.this, file, approveButton, deleteButton));
            deleteButton.setOnClickListener(new DeleteClickListener(QuoteApproverActivity.this, file, approveButton, deleteButton));

            // Index -1 appends the row at the end.
            container.addView(child, -1);
        }

        @Override
        protected final void onPostExecute(Exception result) {
            super.onPostExecute(result);
            String message;
            if(result == null) {
                message = "Success!";
            } else {
                message = result.getMessage();
            }

            Toast.makeText(QuoteApproverActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moderates one quote; the Boolean result is true when the write and the wait finished without
     * throwing.
     */
    final class ModerateQuoteTask extends ExtendedAsyncTask<Void, Void, Boolean> {
        private final String quoteId;
        private final int action;
        private final Button approveButton;
        private final Button deleteButton;

        ModerateQuoteTask(String quoteId, int action, Button approveButton, Button deleteButton) {
            this.quoteId = quoteId;
            this.action = action;
            this.approveButton = approveButton;
            this.deleteButton = deleteButton;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Hiding both buttons before the background work starts blocks a second approve or
            // delete on the same row while this one runs.
            approveButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
        }

        private Boolean moderateQuote() throws InterruptedException {
            try {
                // DELETE is the only special case; every other action value, including APPROVE,
                // sets approved to true through a FieldUpdateTransaction.
                if(action == QuoteApproverActivity.ActionType.DELETE) {
                    CommunityQuotesManager manager = repository;
                    // The manager's lock is held for the whole wait, so other code taking the same
                    // lock waits until this write completes or the wait ends. The finally block
                    // releases the lock even when an exception is thrown.
                    manager.lock.lock();
                    try {
                        ExtendedOnCompleteListener listener = new ExtendedOnCompleteListener<>();
                        DocumentReference document = CommunityQuotesManager.quotesCollection().document(quoteId);
                        // Delete the quote's document and wait for the write to finish
                        document.delete().addOnCompleteListener(listener);
                        listener.awaitResult(10000);
                    } finally {
                        manager.lock.unlock();
                    }
                } else {
                    CommunityQuotesManager manager = repository;
                    Boolean approved = true;
                    manager.lock.lock();
                    try {
                        DocumentReference document = CommunityQuotesManager.quotesCollection().document(quoteId);
                        ExtendedOnCompleteListener listener = new ExtendedOnCompleteListener<>();
                        // Run a transaction on the quote's "approved" field and wait for it
                        CommunityQuotesManager.getFirestore()
                                .runTransaction(new FieldUpdateTransaction(manager, document, "approved", approved)).addOnCompleteListener(listener);
                        listener.awaitResult(10000);
                    } finally {
                        manager.lock.unlock();
                    }
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Rethrowing lets a cancelled task stop. Any other exception becomes false, which
                // makes onPostExecute restore the buttons.
                if(e instanceof InterruptedException) throw (InterruptedException) e;
                return false;
            }
        }

        @Override
        protected final Boolean runInBackground(Void... params) throws InterruptedException {
            return moderateQuote();
        }

        @Override
        protected final void onPostExecute(Boolean success) {
            // On success the buttons stay hidden so the row cannot be moderated twice. On failure
            // they reappear so the admin can retry.
            if(success) {
                approveButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
            } else {
                Toast.makeText(QuoteApproverActivity.this, "Oops! Something wen't wrong!", Toast.LENGTH_LONG).show();
                approveButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.QuoteApproverActivity");
        super.onCreate(savedInstanceState);

        // When the shared engine is not initialized, the activity relaunches the app with the
        // restart intent and finishes before setting a layout or starting any task.
        if(SharedStaticFields.engine == null) {
            startActivity(SharedStaticFields.createRestartIntent(getApplicationContext()));
            finish();
            return;
        }

        setTitle(getResources().getString(R.string.admin));
        setContentView(R.layout.activity_quote_approver);
        AppUtils.setImmersiveMode(this);

        repository = CommunityQuotesManager.getInstance(getApplicationContext());
        loadTask = new QuoteApproverActivity.LoadQuotesTask();
        // Loading starts here; the lifecycle methods below call loadTask and expect it to be set.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the screen, for example with Home, pauses the loader until onResume resumes it.
        loadTask.pause();
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.QuoteApproverActivity");
        super.onResume();
        loadTask.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the activity is finishing, the load is cancelled with interruption. It is paused in
        // either case, and onResume resumes it.
        if(isFinishing()) {
            loadTask.cancel(true);
        }
        loadTask.pause();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.QuoteApproverActivity");
        super.onStart();
    }
}
