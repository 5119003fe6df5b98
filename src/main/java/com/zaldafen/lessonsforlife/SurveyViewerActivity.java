/*
 * Shows the newest ten documents of the Firestore "Survey" collection, ordered by "Time"
 * descending, as stacked text rows. onCreate sends the app through a restart when the shared
 * engine is missing; otherwise it starts a SurveyLoadTask on the thread pool, and the lifecycle
 * callbacks pause, resume or cancel that task. The background step runs the query, waits on a
 * completion listener, and hands each document's feedback and id to onProgressUpdate, which builds
 * a row on the UI thread. onPostExecute then toasts "Success" or the error's message.
 */
package com.zaldafen.lessonsforlife;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.caldemex.AppUtils;
import com.caldemex.ExtendedAsyncTask;
import com.caldemex.ExtendedOnCompleteListener;

import java.io.IOException;
import java.util.Map;

public class SurveyViewerActivity extends AppCompatActivity {
    private final String tag = "lfl.SurveyViewerActivit";
    private SurveyLoadTask loadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.zaldafen.lessonsforlife.SurveyViewerActivity");
        super.onCreate(savedInstanceState);

        //Re initialize if needed. Sometimes the activity is resumed from background and initialization didn't complete in time
        if(SharedStaticFields.engine == null) {
            startActivity(SharedStaticFields.createRestartIntent(getApplicationContext()));
            finish();
            // Returning here skips the layout and task setup below, since the activity is already
            // finishing.
            return;
        }

        setContentView(R.layout.activity_survey_viewer);
        AppUtils.setImmersiveMode(this);
        loadTask = new SurveyLoadTask();
        // Runs on THREAD_POOL_EXECUTOR, so this load does not queue behind other tasks on the
        // default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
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
        loadTask.pause();
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.zaldafen.lessonsforlife.SurveyViewerActivity");
        super.onResume();
        loadTask.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The task is cancelled only when the activity is really finishing; otherwise it is just
        // paused so onResume can continue it.
        if(isFinishing()) {
            loadTask.cancel(true);
        }
        loadTask.pause();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.zaldafen.lessonsforlife.SurveyViewerActivity");
        super.onStart();
    }

    private final class SurveyLoadTask extends ExtendedAsyncTask<Void, String, Exception> {
        private LinearLayout container = null;

        @Override
        protected final void onPreExecute() {
            // Looked up here because onPreExecute runs on the UI thread after onCreate has set the
            // content view, so the container exists for every later progress row.
            container = findViewById(R.id.survey_container);
        }

        @Override
        protected final Exception runInBackground(Void[] args) throws InterruptedException {
            return loadSurveys();
        }

        @Override
        protected final void onProgressUpdate(String[] uidAndFeedback){
            // Index 0 is the feedback and index 1 is the document id, in the order
            // loadSurveys fills them.
            String feedback = uidAndFeedback[0];
            String uid = uidAndFeedback[1];

            TextView view = new TextView(SurveyViewerActivity.this);
            view.setTextSize(18);
            view.setText("Feedback: " + feedback + "\n" + " UID: " + uid);
            view.setPadding(15, 15, 15, 15);
            view.setTextColor(AppUtils.getColorCompat(SurveyViewerActivity.this, android.R.color.white));
            view.setBackgroundColor(AppUtils.getColorCompat(SurveyViewerActivity.this, R.color.books_text_gray));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(15, 15, 15, 15);
            container.addView(view, params);
        }

        @Override
        protected final void onPostExecute(Exception error) {
            // A null error means the whole loop published without failure; otherwise the caught
            // exception's message is shown.
            String result = error == null ? "Success" : error.getMessage();
            Toast.makeText(SurveyViewerActivity.this, result, Toast.LENGTH_SHORT).show();
        }

        private Exception loadSurveys() throws InterruptedException {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // A default settings object is applied to the shared instance before the query is
            // built.
            FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                    .build();
            db.setFirestoreSettings(settings);

            Query query = db.collection("Survey").orderBy("Time", Query.Direction.DESCENDING).limit(10);
            ExtendedOnCompleteListener<QuerySnapshot> onCompleteListener = new ExtendedOnCompleteListener<>();
            query.get().addOnCompleteListener(onCompleteListener);

            Exception error = null;
            try {
                // awaitResult returns null when the 10000 limit passes with no completion; that
                // case becomes an IOException so a timeout is reported through the same catch as
                // other failures.
                Task<QuerySnapshot> queryTask = onCompleteListener.awaitResult(10000);
                if(queryTask == null) {
                    throw new IOException("Operation timed out");
                }

                // If the query task failed, getResult throws, and the catch below turns that into
                // the returned error instead of a crash.
                for(DocumentSnapshot doc : queryTask.getResult()) {
                    Map<String, Object> map = doc.getData();
                    // Documents whose getData() returns null are skipped and produce no row.
                    if(map != null) {
                        final String[] uidAndFeedback = new String[2];
                        // A missing "Feedback" field leaves null here, which the row shows as
                        // "null"; a non-string value makes the cast throw, ending the loop with
                        // that error after the rows already published.
                        uidAndFeedback[0] = (String) map.get("Feedback");
                        uidAndFeedback[1] = doc.getId();

                        publishProgress(uidAndFeedback);
                    }
                }
            }
            catch(Exception e) {
                // Interruption is rethrown instead of being reported, so cancelling the task is
                // not toasted as a load failure.
                if(e instanceof InterruptedException) {
                    throw (InterruptedException) e;
                }

                error = e;
                e.printStackTrace();
            }

            return error;
        }
    }
}
