/*
 * Collects a quote and an author name from two inputs and uploads them as a new Firestore document
 * on a background task, then records the submission in the community-quotes cache. sendLesson
 * checks the input on the UI thread, disables the form and shows the progress bar.
 * UploadQuoteTask.submitQuote then runs on the serial executor and holds the cache manager's lock
 * while it waits for the write. onPostExecute reports the outcome and enables the controls again.
 * The activity result starts as canceled and becomes OK only after a successful upload.
 */
package com.zaldafen.lessonsforlife;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.metrics.Trace;
import com.caldemex.AppUtils;
import com.caldemex.ExtendedAsyncTask;
import com.caldemex.ExtendedOnCompleteListener;
import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class SendUsQuote extends AppCompatActivity {
    private final String tag = "lfl.sendUsQuote";
    private final AppUtils helper = AppUtils.getInstance();
    private EditText lessonInput = null;
    private EditText nameInput = null;
    private Button sendButton = null;
    private ProgressBar progressBar = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Crashlytics.log("lfl.sendUsQuoteonOptionsItemSelected");
        int itemId = menuItem.getItemId();
        // Only the action-bar home item closes the screen; any other item gets the default
        // handling.
        if (itemId != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.SendUsQuote");
        super.onCreate(savedInstanceState);

        // Without the shared engine the app is restarted and this activity ends before any view is
        // inflated, so the view fields stay null.
        if (SharedStaticFields.engine == null) {
            startActivity(SharedStaticFields.createRestartIntent(getApplicationContext()));
            finish();
            return;
        } else {
            setContentView(R.layout.activity_send_us_quote);
            lessonInput = findViewById(R.id.lesson);
            nameInput = findViewById(R.id.name);
            sendButton = findViewById(R.id.send);
            progressBar = findViewById(R.id.progressBar);

            AppUtils.setProgressBarColor(progressBar,
                    AppUtils.getColorCompat(this, R.color.light_blue));

            // The ad is loaded only while the shared initialized flag is false.
            if (!SharedStaticFields.initialized) {
                AdRequest.Builder adBuilder =
                        new AdRequest.Builder();
                AdRequest adRequest = adBuilder.build();
                AdView mAdView = findViewById(R.id.send_us_quote_adView);
                mAdView.loadAd(adRequest);
            }

            AppUtils.setImmersiveMode(this);
            setTitle(getResources().getString(R.string.upload_quote));
            // The result stays canceled unless an upload later succeeds and sets RESULT_OK.
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Click handler for the send button. The button is disabled before validation so a second tap
     * can't queue another upload while this one is being checked.
     */
    public void sendLesson(View view) {
        sendButton.setEnabled(false);
        String lesson = lessonInput.getText().toString();
        String name = nameInput.getText().toString();

        if (lesson.length() == 0 || name.length() == 0) {
            // Only one field shakes: the lesson input when it is empty, otherwise the name input.
            // For example, with both fields empty only the lesson field shakes.
            YoYo.with(Techniques.Shake).duration(500).playOn(lesson.length() == 0 ? lessonInput : nameInput);
            Toasty.error(this,
                    getResources().getString(R.string.empty_quote)).show();

            // A rejected input re-enables the button right away, because no task will run to do
            // it.
            sendButton.setEnabled(true);
        } else {
            lessonInput.setEnabled(false);
            nameInput.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);

            // On the serial executor, uploads from repeated sends run one after another and never
            // overlap.
            new UploadQuoteTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{lesson, name});
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.SendUsQuote");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.SendUsQuote");
        super.onStart();
    }

    private final class UploadQuoteTask extends ExtendedAsyncTask {
        private UploadQuoteTask() {
        }

        @Override
        protected final Object runInBackground(Object... params) throws InterruptedException {
            return this.submitQuote((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (((Boolean) result).booleanValue()) {
                // The fields are cleared only on success, so after a failure the user can resend
                // the same text.
                lessonInput.setText(null);
                nameInput.setText(null);
                Crashlytics.log("Quote uploaded successfully");
                Toasty.success(SendUsQuote.this, getResources().getString(R.string.quote_uploaded)).show();

                setResult(RESULT_OK);
            } else {
                Crashlytics.log("Failed to upload quote");
                Toasty.warning(SendUsQuote.this, getResources().getString(R.string.quote_upload_failed)).show();
            }

            // Both branches reach this point, which undoes everything sendLesson disabled or
            // showed.
            progressBar.setVisibility(View.GONE);
            nameInput.setEnabled(true);
            lessonInput.setEnabled(true);
            sendButton.setEnabled(true);
        }

        /**
         * Builds the document fields, adds them to the quotes collection, and blocks for up to
         * 10000 ms on the listener's awaitResult. It returns true only when the add completed and
         * the cache state was saved.
         */
        private Boolean submitQuote(String[] lessonAndName) throws InterruptedException {
            CachedFile cachedFile;
            CommunityQuotesManager cacheManager = CommunityQuotesManager.getInstance(SendUsQuote.this.getApplicationContext());
            try {
                String lesson = lessonAndName[0];
                String name = lessonAndName[1];
                // The lock guards the cache manager's submitted list during the upload and cache
                // update. The inner finally releases it and stops the trace even when the add
                // fails or times out.
                cacheManager.lock.lock();

                Trace myTrace = FirebasePerformance.getInstance().newTrace("submitQuote");
                myTrace.start();

                try {
                    HashMap<String, Object> fields = new HashMap<>();
                    // The same timestamp goes into the remote document and into the local
                    // CachedFile, so both copies agree.
                    long currMillis = new Date().getTime();
                    fields.put("quote", lesson);
                    fields.put("user", name);
                    // New quotes start with zero votes and unapproved.
                    fields.put("votes", 0);
                    fields.put("approved", false);
                    fields.put("timeInMs", currMillis);

                    ExtendedOnCompleteListener<DocumentReference> onCompleteListener = new ExtendedOnCompleteListener<>();
                    CommunityQuotesManager.quotesCollection().add(fields).addOnCompleteListener(onCompleteListener);
                    Task<DocumentReference> task = onCompleteListener.awaitResult(10000);

                    // A null task is treated as a timeout and turned into an IOException, so it
                    // falls into the common failure path that returns false.
                    if (task != null) {
                        DocumentReference ref = task.getResult();
                        String uid = ref.getId();
                        cachedFile = new CachedFile(uid, lesson, name, 0L, currMillis, false);

                        // The submitted list is loaded under the lock before the entry carrying
                        // the server-assigned document id is appended.
                        cacheManager.loadSubmitted();
                        cacheManager.submitted.add(cachedFile);
                    } else {
                        throw new IOException("Operation timed out.");
                    }
                } finally {
                    myTrace.stop();
                    cacheManager.lock.unlock();
                }

                // saveState runs only after the add succeeded, and after the lock has already been
                // released.
                cacheManager.saveState();
                return true;
            } catch (Exception exception) {
                exception.printStackTrace();

                // An interruption leaves runInBackground as an exception instead of becoming a
                // false result.
                if (exception instanceof InterruptedException)
                    throw ((InterruptedException) exception);

                // Exceptions go to Crashlytics only when a network connection is present; offline
                // failures are only printed.
                if (AppUtils.isNetworkConnected(SendUsQuote.this))
                    Crashlytics.logException(exception);

                return false;
            }
        }
    }
}
