/*
 * Robolectric tests of the community quotes screens: sending a quote, your own quotes, the admin
 * approver, paging and sorting, votes, shares, the intro and the survey viewer, all run against
 * FirebaseFirestore documents the tests write first. Every screen opened through open() is
 * registered in opened and finished and destroyed after the test, so background loaders do not
 * outlive it. add, quote and stored write and read the "communityQuotes" collection, and row, rows
 * and list read the rows the screens inflate. vote and parked time the taps against the background
 * QuotesLoader thread. One test checks the wait order of OperationLock directly.
 */
package com.zaldafen.lessonsforlife;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caldemex.OperationLock;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.intro.showcase.IntroView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommunityQuotesTest extends AppTestBase {
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, used to date documents whole days apart.
     */
    static final long DAY = 24 * 3600 * 1000L;
    final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            // finish() comes first, so the activity sees itself as finishing while it is paused
            // and destroyed.
            screen.get().finish();
            screen.pause().stop().destroy();
        }
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // The controller is registered before setup, so closeScreens also tears down screens whose
        // setup started work.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    <T extends Activity> T openNext(Class<T> type) {
        // Consumes the next started intent, checks its target class and opens the screen with that
        // same intent, so its extras arrive.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /** Makes this device one of the admin devices, before the user manager reads its id. */
    void adminDevice(String id) {
        // commit() writes at once, so the id is stored before anything reads it.
        app.getSharedPreferences("com.caldemex.UserManager", 0).edit().putString("DEVICE_ID", id).commit();
    }

    CommunityQuotesActivity community() throws Exception {
        dailyQuotes(2);
        // The community screen is reached from the daily screen's menu, as the user does.
        assertTrue(shadowOf(startDailyQuotes()).clickMenuItem(R.id.communityQuotes));
        return openNext(CommunityQuotesActivity.class);
    }

    static String add(String collection, Object... fields) {
        Map<String, Object> map = new HashMap<>();
        // Fields alternate between name and value: add("c", "a", 1, "b", 2) stores {a=1, b=2}. An
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            map.put((String) fields[i], fields[i + 1]);
        }
        return FirebaseFirestore.getInstance().collection(collection).add(map).getResult().getId();
    }

    static String quote(String text, long votes, long time, boolean approved) {
        // The user is "by " plus the text, so "Q1" has the author "by Q1" for the attribution
        // checks.
        return add("communityQuotes", "quote", text, "user", "by " + text, "votes", votes, "timeInMs", time, "approved", approved);
    }

    static Map<String, Object> stored(String id) {
        // getData() is null once the document is deleted, which is how the deletion check works.
        return FirebaseFirestore.getInstance().collection("communityQuotes").document(id).get().getResult().getData();
    }

    static ViewGroup row(Activity activity, int index) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.community_quotes_container)).getChildAt(index);
    }

    static String rowText(Activity activity, int index, int id) {
        return ((TextView) row(activity, index).findViewById(id)).getText().toString();
    }

    static int rows(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.community_quotes_container)).getChildCount();
    }

    /** The quote texts of the rows, in order, space-separated. */
    static String list(Activity activity) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < rows(activity); i++) {
            // Only the first row gets no separator, so three rows read as "Q0 Q1 Q2".
            texts.append(i == 0 ? "" : " ").append(rowText(activity, i, R.id.text_quote_view));
        }
        return texts.toString();
    }

    static String quotes(int from, int to) {
        // Both ends are included: quotes(1, 3) is "Q1 Q2 Q3".
        return IntStream.rangeClosed(from, to).mapToObj(i -> "Q" + i).collect(Collectors.joining(" "));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a row's vote once its counter shows, and returns the count shown after the vote. */
    static String vote(Activity activity, int index) {
        TextView count = row(activity, index).findViewById(R.id.upvotesCounter);
        waitFor(count::isShown);
        row(activity, index).findViewById(R.id.upvoteImageView).performClick();
        // The counter is waited for again after the tap, so the text is read once the vote has
        // been applied and shown.
        waitFor(count::isShown);
        return count.getText().toString();
    }

    /** Waits until the community loader waits in the given method, so that a tap reaches it. */
    static void parked(String method) {
        // Looks for a WAITING thread whose topmost frame outside java.lang.Object, such as the
        // frame that called wait(), is the given method of a class ending in QuotesLoader.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.WAITING
                && Arrays.stream(t.getValue()).filter(f -> !f.getClassName().equals("java.lang.Object")).findFirst()
                .map(f -> f.getClassName().endsWith("QuotesLoader") && f.getMethodName().equals(method)).orElse(false)));
        // The rows it published before it parked are still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String shared() {
        // The chooser wraps the share intent, whose text extra is what gets shared.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void newUserSendsQuoteFromYourQuotes() throws Exception {
        dailyQuotes(2);
        startDailyQuotes();
        UserQuotesActivity yours = open(UserQuotesActivity.class, new Intent(app, UserQuotesActivity.class));
        // A user who has sent nothing sees the empty notice.
        waitFor(() -> visible(yours, R.id.no_quotes_yet));

        yours.findViewById(R.id.upload_quote_button).performClick();
        Intent upload = shadowOf(app).getNextStartedActivity();
        SendUsQuote send = open(SendUsQuote.class, upload);
        ((EditText) send.findViewById(R.id.lesson)).setText("Patience pays");
        ((EditText) send.findViewById(R.id.name)).setText("Ann");
        long before = System.currentTimeMillis();
        send.findViewById(R.id.send).performClick();
        waitFor(() -> app.getString(R.string.quote_uploaded).equals(toast()));
        // After a successful send both fields are cleared.
        assertEquals("", text(send, R.id.lesson).toString() + text(send, R.id.name));
        Map<String, Object> doc = FirebaseFirestore.getInstance().collection("communityQuotes").get().getResult().getDocuments().get(0).getData();
        // A new document starts with 0 votes and approved false, under the typed text and name.
        assertEquals("Patience pays|Ann|0|false", doc.get("quote") + "|" + doc.get("user") + "|" + doc.get("votes") + "|" + doc.get("approved"));
        assertTrue((Long) doc.get("timeInMs") >= before && (Long) doc.get("timeInMs") <= System.currentTimeMillis());

        // The send screen's result is passed back to the list, which then shows the new quote as
        // pending approval.
        shadowOf(yours).receiveResult(upload, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        waitFor(() -> rows(yours) == 1);
        assertEquals("Patience pays", rowText(yours, 0, R.id.text_quote_view));
        assertEquals(app.getString(R.string.pending_approval), rowText(yours, 0, R.id.user_name_view));
        assertFalse(visible(yours, R.id.no_quotes_yet));
    }

    @Test
    public void sendRefusesAnEmptyLessonOrName() throws Exception {
        dailyQuotes(2);
        startDailyQuotes();
        SendUsQuote send = open(SendUsQuote.class, new Intent(app, SendUsQuote.class));
        EditText lesson = send.findViewById(R.id.lesson), name = send.findViewById(R.id.name);
        // Tracks the largest horizontal offset of each field across frames, which shows whether a
        // shake animation ran.
        float[] shook = new float[2];
        lesson.getViewTreeObserver().addOnPreDrawListener(() -> {
            shook[0] = Math.max(shook[0], Math.abs(lesson.getTranslationX()));
            shook[1] = Math.max(shook[1], Math.abs(name.getTranslationX()));
            return true;
        });
        // Pass 0 empties the lesson and pass 1 the name; only the empty field may shake, and both
        // passes toast the same message.
        for (int empty = 0; empty < 2; empty++) {
            lesson.setText(empty == 0 ? "" : "A lesson");
            name.setText(empty == 1 ? "" : "Bo");
            ShadowToast.reset();
            shook[0] = shook[1] = 0;
            send.findViewById(R.id.send).performClick();
            // One second of main-looper time lets the shake animation run its frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(shook[empty] > 0 && shook[1 - empty] == 0);
            assertEquals(app.getString(R.string.empty_quote), toast());
        }
        assertEquals(0, FirebaseFirestore.getInstance().collection("communityQuotes").get().getResult().size());
        // Neither refused send stores a document or sets a success result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(send).getResultCode());
    }

    @Test
    public void yourQuotesListNewestFirstWithApprovalVoteAndShare() throws Exception {
        long now = System.currentTimeMillis();
        HashSet<CachedFile> sent = new HashSet<>();
        Object[][] quotes = {{"Old", 40, true}, {"Pending", 1, false}, {"Approved", 2, true}};
        for (Object[] q : quotes) {
            // The quotes are dated 40, 1 and 2 days back, so newest first is Pending, Approved,
            // Old.
            long time = now - (int) q[1] * DAY;
            sent.add(new CachedFile(quote((String) q[0], 2, time, (boolean) q[2]), (String) q[0], "", 0, time, false));
        }
        // The submitted quotes are stored as Gson JSON in the preference key the app reads.
        app.getSharedPreferences("lfl.CommunityQuotesMana", 0).edit().putString("submittedQuotes", new Gson().toJson(sent)).commit();
        dailyQuotes(2);
        startDailyQuotes();

        UserQuotesActivity yours = open(UserQuotesActivity.class, new Intent(app, UserQuotesActivity.class));
        waitFor(() -> rows(yours) == 3);
        String approved = app.getString(R.string.quote_approved);
        String[][] shown = {{"Pending", app.getString(R.string.pending_approval)}, {"Approved", approved}, {"Old", approved}};
        for (int i = 0; i < 3; i++) {
            assertEquals(shown[i][0] + shown[i][1], rowText(yours, i, R.id.text_quote_view) + rowText(yours, i, R.id.user_name_view));
        }
        // A pending quote's vote icon has no click listener, so it cannot be voted on.
        assertFalse(row(yours, 0).findViewById(R.id.upvoteImageView).hasOnClickListeners());
        // The first tap raises 2 to 3, and the second takes it back to 2.
        assertEquals("3", vote(yours, 1));
        assertEquals("2", vote(yours, 1));
        row(yours, 2).findViewById(R.id.share_quote).performClick();
        assertEquals("Old" + app.getString(R.string.via_our_app), shared());
    }

    /**
     * Checks that the screen's content starts below its action bar, then taps the up arrow that the
     * bar shows, as the user does; it closes the screen.
     */
    static void up(Activity screen) {
        ArrayList<View> arrows = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(arrows, screen.getString(R.string.abc_action_bar_up_description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue(screen.getClass().getSimpleName(), arrows.size() == 1 && arrows.get(0).isShown());
        int[] arrow = new int[2];
        int[] content = new int[2];
        arrows.get(0).getLocationInWindow(arrow);
        screen.findViewById(android.R.id.content).getLocationInWindow(content);
        // The content's top must sit at or below the arrow's bottom, which shows that the bar does
        // not cover it.
        assertTrue(screen.getClass().getSimpleName(), content[1] >= arrow[1] + arrows.get(0).getHeight());
        arrows.get(0).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsAndCommunityScreensCloseOnTheirUpArrow() throws Exception {
        // An admin device id makes the admin and survey entries usable in the community menu.
        adminDevice("00_00_5E_00_53_01");
        dailyQuotes(2);
        Main2Activity main = startDailyQuotes();
        assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
        up(openNext(SettingsActivity.class));
        assertTrue(shadowOf(main).clickMenuItem(R.id.communityQuotes));
        CommunityQuotesActivity community = openNext(CommunityQuotesActivity.class);
        // Cleared so that each openNext sees only the screen the menu item opens.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(community).clickMenuItem(R.id.admin);
        up(openNext(QuoteApproverActivity.class));
        shadowOf(community).clickMenuItem(R.id.survey_viewer);
        up(openNext(SurveyViewerActivity.class));
        community.findViewById(R.id.fab).performClick();
        UserQuotesActivity yours = openNext(UserQuotesActivity.class);
        yours.findViewById(R.id.upload_quote_button).performClick();
        up(openNext(SendUsQuote.class));
        up(yours);
    }

    @Test
    public void adminApprovesAndDeletesOldestTenFromTheMenu() throws Exception {
        adminDevice("00_00_5E_00_53_02");
        String[] ids = new String[12];
        for (int i = 0; i < 12; i++) {
            // Q0 is 20 days old and approved; Q1 to Q11 are pending, from 19 to 9 days old.
            ids[i] = quote("Q" + i, 0, System.currentTimeMillis() - (20 - i) * DAY, i == 0);
        }
        CommunityQuotesActivity community = community();
        RoboMenu menu = new RoboMenu(community);
        community.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.admin).isVisible() && menu.findItem(R.id.survey_viewer).isVisible());
        shadowOf(app).clearNextStartedActivities();
        shadowOf(community).clickMenuItem(R.id.admin);

        QuoteApproverActivity admin = openNext(QuoteApproverActivity.class);
        waitFor(() -> "Success!".equals(toast()));
        // The approver lists the ten oldest pending quotes, Q1 to Q10, and skips the approved Q0
        // and the newest pending Q11.
        assertEquals(quotes(1, 10), list(admin));
        assertEquals("by Q1", rowText(admin, 0, R.id.user_name_view));
        // Approving row 0 touches ids[1] (Q1), and deleting row 1 removes ids[2] (Q2).
        row(admin, 0).findViewById(R.id.approveButton).performClick();
        row(admin, 1).findViewById(R.id.deleteButton).performClick();
        waitFor(() -> Boolean.TRUE.equals(stored(ids[1]).get("approved")) && stored(ids[2]) == null);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; i++) {
            // Handled rows hide both buttons; row 2 still shows its own.
            assertEquals(i == 2, row(admin, i).findViewById(R.id.approveButton).isShown());
            assertEquals(i == 2, row(admin, i).findViewById(R.id.deleteButton).isShown());
        }

        FirebaseFirestore.getInstance().clearPersistence();
        // After the persisted data is cleared, a new approver finds nothing and says so.
        QuoteApproverActivity empty = open(QuoteApproverActivity.class, new Intent(app, QuoteApproverActivity.class));
        waitFor(() -> "No quotes to approve!".equals(toast()));
        assertEquals(0, rows(empty));
    }

    @Test
    public void communityQuotesShowApprovedNewestFirstFifteenAPage() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 31; i++) {
            // Thirty-one approved quotes one minute apart, newest Q0; the unapproved one is never
            // listed.
            quote("Q" + i, 0, now - i * 60000L, true);
        }
        quote("Unapproved", 0, now, false);
        CommunityQuotesActivity community = community();
        for (int page = 1; page < 3; page++) {
            // Each page adds 15 rows (15, then 30); the third load brings the last 1 of 31 and
            // hides the button.
            parked("loadMore");
            assertEquals(15 * page, rows(community));
            assertTrue(visible(community, R.id.loadMoreButton));
            community.findViewById(R.id.loadMoreButton).performClick();
        }
        waitFor(() -> !visible(community, R.id.loadMoreButton));
        assertEquals(quotes(0, 30), list(community));
        assertEquals("by Q0", rowText(community, 0, R.id.user_name_view));
    }

    @Test
    public void recreatedScreenEndsTheLoaderThatWaitedForLoadMore() throws Exception {
        for (int i = 0; i < 16; i++) {
            quote("Q" + i, 0, System.currentTimeMillis() - i * 60000L, true);
        }
        CommunityQuotesActivity community = community();
        parked("loadMore");
        // The loader is kept before recreate, since the activity's field then belongs to the new
        // screen.
        CommunityQuotesActivity.QuotesLoader loader = community.quotesLoader;
        opened.get(opened.size() - 1).recreate();
        // Recreating the screen must end the loader that was waiting in loadMore, or it would stay
        // parked.
        waitFor(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void aWaitingOperationWaitsOnWhenAnotherTakesTheLockFirst() throws Exception {
        OperationLock state = new OperationLock();
        // Operation 1 holds the lock, so the second thread's begin(2) waits.
        state.begin(1);
        Thread second = new Thread(() -> {
            try {
                state.begin(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        second.start();
        waitFor(() -> second.getState() == Thread.State.WAITING);
        // Holding the lock's private monitor stops the woken second thread from going on, so
        // begin(3) takes the lock first. end() returns the id of the operation it ends.
        synchronized (field(state, "lock")) {
            // The second is woken but can only go on once the third has begun.
            assertEquals(1, state.end());
            state.begin(3);
        }
        second.join(500);
        // After 500 ms, operation 2 is still waiting while 3 holds the lock.
        assertTrue(second.isAlive());
        assertEquals(3, state.end());
        second.join(10000);
        // Once 3 ends, the waiting 2 gets the lock.
        assertEquals(2, state.end());
    }

    @Test
    public void sortSwitchesToMostVotedAndBack() throws Exception {
        long now = System.currentTimeMillis();
        // Votes 1, 9 and 5 on days 0, 1 and 2, so the order by votes differs from the order by
        // date.
        quote("Newest", 1, now, true);
        quote("Popular", 9, now - DAY, true);
        quote("Middle", 5, now - 2 * DAY, true);
        CommunityQuotesActivity community = community();
        RoboMenu menu = new RoboMenu(community);
        community.onCreateOptionsMenu(menu);
        // On a device that is not an admin, both admin entries are hidden.
        assertFalse(menu.findItem(R.id.admin).isVisible() || menu.findItem(R.id.survey_viewer).isVisible());
        String[] orders = {"Popular Middle Newest", "Newest Popular Middle"};
        for (int pick = 0; pick < 2; pick++) {
            waitFor(() -> !visible(community, R.id.loadMoreButton) && rows(community) == 3);
            shadowOf(community).clickMenuItem(R.id.menu_sort);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(pick == 0 ? R.id.sort_most_votes : R.id.sort_most_recent).performClick();
            dialog.findViewById(R.id.ok).performClick();
            assertFalse(dialog.isShowing());
            // The wait covers the reload after each choice before the order is read.
            waitFor(() -> !visible(community, R.id.loadMoreButton) && rows(community) == 3);
            assertEquals(orders[pick], list(community));
        }
    }

    @Test
    public void emptyCommunityRetriesThenVotesToggleAndShare() throws Exception {
        CommunityQuotesActivity community = community();
        // With no quotes, the loader parks in fetchQuotes and the screen offers a retry.
        parked("fetchQuotes");
        waitFor(() -> visible(community, R.id.linear_layout_no_internet));
        assertFalse(visible(community, R.id.loadMoreButton));
        String id = quote("Kindness", 3, System.currentTimeMillis(), true);
        community.findViewById(R.id.retry_button).performClick();
        // After retry the single quote shows with its stored 3 votes.
        waitFor(() -> rows(community) == 1 && "3".contentEquals(((TextView) row(community, 0).findViewById(R.id.upvotesCounter)).getText()));
        assertFalse(visible(community, R.id.linear_layout_no_internet));
        assertEquals("Kindness", list(community));

        assertEquals("4", vote(community, 0));
        // Each vote changes the stored count too: 3 becomes 4, then returns to 3.
        assertEquals(4L, stored(id).get("votes"));
        assertEquals("3", vote(community, 0));
        assertEquals(3L, stored(id).get("votes"));
        row(community, 0).findViewById(R.id.share_quote).performClick();
        assertEquals("Kindness" + app.getString(R.string.via_our_app), shared());
    }

    @Test
    public void notificationOpensYourQuotesAndIntroShowsOnce() throws Exception {
        dailyQuotes(2);
        // The notification extra routes the launch through the community screen to your quotes.
        Intent next = launch(new Intent(Intent.ACTION_MAIN).putExtra("fromCQNotification", true));
        CommunityQuotesActivity community = open(CommunityQuotesActivity.class, next);
        assertEquals(UserQuotesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro(community));

        CommunityQuotesActivity again = open(CommunityQuotesActivity.class, new Intent(app, CommunityQuotesActivity.class));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The intro shows only once, and a plain open starts no further screen.
        assertFalse(intro(again));
    }

    static boolean intro(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The intro is expected as the last child of the decor view, with its title as the first
        // child.
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof IntroView && ((TextView) ((ViewGroup) top).getChildAt(0)).getText().toString()
                .startsWith(activity.getString(R.string.intro_cq_title));
    }

    @Test
    public void surveyViewerShowsTenNewestFromAdminMenu() throws Exception {
        adminDevice("00_00_5E_00_53_01");
        String[] ids = new String[12];
        for (int i = 0; i < 12; i++) {
            // Twelve survey entries, each one day older than the one before.
            ids[i] = add("Survey", "Feedback", "F" + i, "Time", new Date(System.currentTimeMillis() - i * DAY));
        }
        CommunityQuotesActivity community = community();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(community).clickMenuItem(R.id.survey_viewer);
        SurveyViewerActivity surveys = openNext(SurveyViewerActivity.class);
        ViewGroup list = surveys.findViewById(R.id.survey_container);
        waitFor(() -> "Success".equals(toast()));
        // Only the ten newest are shown, newest first, as "Feedback: F<i>" followed by a line with
        // the document id.
        assertEquals(10, list.getChildCount());
        for (int i = 0; i < 10; i++) {
            assertEquals("Feedback: F" + i + "\n UID: " + ids[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
    }
}
