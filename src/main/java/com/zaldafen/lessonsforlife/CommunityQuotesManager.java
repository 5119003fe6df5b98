/*
 * Keeps the app's community quotes in a Firestore collection, where users can list, upvote and
 * un-upvote quotes, and keeps this device's votes and submissions in SharedPreferences. It is a
 * single shared instance. Each Firestore task is turned into a blocking call by waiting up to ten
 * seconds on a completion listener, and a null result from that wait is treated as a timeout. The
 * server calls in the vote, listing and field-read methods run one at a time under a shared
 * ReentrantLock. Vote counts go into voteCache from votes and page loads, and fetchTotal reads
 * them back. The upvoted and submitted sets reach storage only when saveState is called.
 */
package com.zaldafen.lessonsforlife;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caldemex.ExtendedOnCompleteListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class CommunityQuotesManager implements ReactionApi {
    private static final String prefsName = "lfl.CommunityQuotesMana";
    /**
     * Ten seconds; every wait on a Firestore listener uses this limit.
     */
    private static final int timeoutMs = 10 * 1000;
    private static final String userKey = "user";
    private static final String quoteKey = "quote";
    private static final String votesKey = "votes";
    private static final String timeKey = "timeInMs";
    private static final String approvedKey = "approved";
    private static final String upvotedKey = "upvotedList";
    private static final String submittedKey = "submittedQuotes";

    /**
     * Created lazily by getInstance.
     */
    private static CommunityQuotesManager instance;

    private final SharedPreferences prefs;
    /**
     * Ids this device has upvoted. The transaction functions change it under its own monitor, and
     * saveState writes it under the same monitor.
     */
    private final HashSet<String> upvoted;
    private final Map<String, Long> voteCache;
    /**
     * Keeps upvote, removeUpvote, fetchQuotes, fetchUnapproved and getField from running at the
     * same time.
     */
    final ReentrantLock lock;
    /**
     * Stays null until loadSubmitted runs, and saveState skips it while it is null.
     */
    HashSet<CachedFile> submitted;

    /**
     * Synchronized so that two threads calling at the same time still create only one instance;
     * the context is used only on the first call.
     */
    static synchronized CommunityQuotesManager getInstance(Context context) {
        if (instance == null) {
            instance = new CommunityQuotesManager(context);
        }
        return instance;
    }

    private CommunityQuotesManager(Context context) {
        lock = new ReentrantLock();
        // Written from Firestore's transaction threads while callers read it.
        voteCache = new ConcurrentHashMap<>();
        submitted = null;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Gson returns null for a null string, so a missing preference falls through to the
        // empty-set branch.
        HashSet<String> deserialized = new Gson().fromJson(prefs.getString(upvotedKey, null), new TypeToken<HashSet<String>>(){}.getType());
        if (deserialized == null) {
            upvoted = new HashSet<>();
        } else {
            upvoted = deserialized;
        }
    }

    /**
     * Shares the instance monitor with loadSubmitted, so submitted cannot go from null to loaded
     * in the middle of a save; apply() writes to disk in the background.
     */
    final synchronized void saveState() {
        Gson gson = new Gson();
        // Held as the transaction threads add and remove entries, so the list is written whole.
        synchronized (upvoted) {
            prefs.edit().putString(upvotedKey, gson.toJson(upvoted)).apply();
        }
        if (submitted != null) {
            prefs.edit().putString(submittedKey, gson.toJson(submitted)).apply();
        }
    }

    @Override
    public final boolean exists(String key) {
        // Answers from the local set only, without asking the server.
        return upvoted.contains(key);
    }

    static CollectionReference quotesCollection() {
        return getFirestore().collection("communityQuotes");
    }

    /**
     * Each call gets the shared Firestore instance and applies the settings again before returning
     * it.
     */
    static FirebaseFirestore getFirestore() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings.Builder settings = new FirebaseFirestoreSettings.Builder();
        settings.c = true;
        firestore.setFirestoreSettings(settings.build());
        return firestore;
    }

    @Override
    public final Long upvote(final String quoteId) throws InterruptedException {
        lock.lock();

        final Trace trace = FirebasePerformance.getInstance().newTrace("cq_vote");
        trace.start();

        try {
            final DocumentReference docRef = quotesCollection().document(quoteId);
            ExtendedOnCompleteListener<Long> listener = new ExtendedOnCompleteListener<>();
            getFirestore().runTransaction(new Transaction.Function<Long>() {
                @Override
                public Long apply(Transaction transaction) throws FirebaseFirestoreException {
                    Long votes = transaction.get(docRef).getLong(votesKey) + 1;
                    transaction.update(docRef, votesKey, votes);
                    synchronized (upvoted) {
                        upvoted.add(quoteId);
                    }
                    voteCache.put(quoteId, votes);
                    return votes;
                }
            }).addOnCompleteListener(listener);

            try {
                // getResult throws if the task failed; the catch below logs that and returns null.
                Task<Long> result = listener.awaitResult(timeoutMs);
                return result == null ? null : result.getResult();
            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown so that an interrupt of the calling thread is not swallowed.
                if (e instanceof InterruptedException) {
                    throw (InterruptedException) e;
                }
                return null;
            }
        } finally {
            // Runs on every exit path, including the rethrown interrupt, so the lock is always
            // released.
            trace.stop();
            lock.unlock();
        }
    }

    @Override
    public final Long removeUpvote(final String quoteId) throws InterruptedException {
        lock.lock();

        final Trace trace = FirebasePerformance.getInstance().newTrace("cq_vote");
        trace.start();

        try {
            final DocumentReference docRef = quotesCollection().document(quoteId);
            ExtendedOnCompleteListener<Long> listener = new ExtendedOnCompleteListener<>();
            getFirestore().runTransaction(new Transaction.Function<Long>() {
                @Override
                public Long apply(Transaction transaction) throws FirebaseFirestoreException {
                    Long votes = transaction.get(docRef).getLong(votesKey) - 1;
                    transaction.update(docRef,votesKey, votes);
                    synchronized (upvoted) {
                        upvoted.remove(quoteId);
                    }
                    voteCache.put(quoteId, votes);
                    return votes;
                }
            }).addOnCompleteListener(listener);

            try {
                Task<Long> result = listener.awaitResult(timeoutMs);
                return result == null ? null : result.getResult();
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof InterruptedException) {
                    throw (InterruptedException) e;
                }
            }

            return null;
        } finally {
            trace.stop();
            lock.unlock();
        }
    }

    @Override
    public final Long fetchTotal(String key) throws InterruptedException {
        // Cached counts come from upvote, removeUpvote or fetchQuotes and are never refreshed from
        // here.
        Long value = voteCache.get(key);
        // On a miss, the count is read from the server through getField.
        if (value == null) {
            try {
                value = (Long) getField(key, votesKey);
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof InterruptedException) {
                    throw (InterruptedException) e;
                }
            }

            // Nothing is cached when the read failed or the field was absent, so the next call
            // tries the server again.
            if (value != null) {
                voteCache.put(key, value);
            }
        }

        return value;
    }

    /**
     * Chooses the field that fetchQuotes orders by.
     */
    static enum SortOrder {
        MOST_RECENT,
        MOST_VOTED
    }

    /**
     * Loads the next page of approved quotes. The last document read is stored
     * in lastSnapshot[0] so the following call continues after it.
     */
    final List<CachedFile> fetchQuotes(DocumentSnapshot[] lastSnapshot, SortOrder order) throws IOException {
        // lastSnapshot is a one-element array used as a cursor; pass it with a null element to get
        // the first page.
        lock.lock();

        final Trace trace = FirebasePerformance.getInstance().newTrace("getQuotes");
        trace.start();

        try {
            int pageSize = 1;

            // MOST_RECENT sorts by timeInMs and MOST_VOTED by votes, newest or highest first, with
            // only approved quotes included.
            Query query = quotesCollection()
                    .orderBy(order == SortOrder.MOST_RECENT ? timeKey : votesKey,
                            Query.Direction.DESCENDING)
                    .limit(pageSize)
                    .whereEqualTo(approvedKey, true);

            if (lastSnapshot[0] != null) {
                query = query.startAfter(lastSnapshot[0]);
            }

            ExtendedOnCompleteListener<QuerySnapshot> listener = new ExtendedOnCompleteListener<>();
            query.get().addOnCompleteListener(listener);
            Task<QuerySnapshot> result = listener.awaitResult(timeoutMs);
            if (result == null) {
                // A timeout here is thrown as an IOException, unlike the vote methods, which
                // return null.
                throw new IOException("Operation timed out");
            }

            List<CachedFile> retVal = new ArrayList<>();
            QuerySnapshot data = result.getResult();
            for (DocumentSnapshot doc : data) {
                CachedFile quote = toQuote(doc);
                retVal.add(quote);
                // Each listed quote is cached under its name, so fetchTotal for it needs no server
                // read.
                voteCache.put(quote.name, quote.size);
            }

            List<DocumentSnapshot> documents = data.getDocuments();
            // The cursor moves only when the page had documents, so past the end each call repeats
            // the same empty query.
            if (documents.size() != 0) {
                lastSnapshot[0] = documents.get(documents.size() - 1);
            }

            return retVal;
        } finally {
            trace.stop();
            lock.unlock();
        }
    }

    /**
     * Every document must have all five fields with these types; a missing number or flag throws a
     * NullPointerException when it is unboxed.
     */
    private static CachedFile toQuote(DocumentSnapshot doc) {
        String key = doc.getId();
        String quote = (String) doc.getData().get(quoteKey);
        String user = (String) doc.getData().get(userKey);
        long votes = (long) doc.getData().get(votesKey);
        long time = (long) doc.getData().get(timeKey);
        boolean approved = (boolean) doc.getData().get(approvedKey);
        return new CachedFile(key, quote, user, votes, time, approved);
    }

    /**
     * Loads the set if needed and returns a read-only view that still shows later changes to it.
     */
    final Set<CachedFile> getSubmitted() throws InterruptedException {
        loadSubmitted();
        return Collections.unmodifiableSet(submitted);
    }

    /**
     * Returns at most the ten oldest unapproved quotes. There is no cursor, so repeated calls
     * return the same ten until some of them are approved.
     */
    final List<CachedFile> fetchUnapproved() throws IOException {
        lock.lock();

        try {
            Query query = quotesCollection()
                    .whereEqualTo(approvedKey, false)
                    .orderBy(FieldPath.of(timeKey), Query.Direction.ASCENDING)
                    .limit(10);

            ExtendedOnCompleteListener<QuerySnapshot> listener = new ExtendedOnCompleteListener<>();
            query.get().addOnCompleteListener(listener);
            Task<QuerySnapshot> result = listener.awaitResult(timeoutMs);
            if (result == null) {
                throw new IOException("Operation timed out.");
            }

            List<CachedFile> retVal = new ArrayList<>();
            QuerySnapshot data = result.getResult();
            for (DocumentSnapshot doc : data) {
                retVal.add(toQuote(doc));
            }

            return retVal;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads one document and returns one field, or null if the field is absent. NONE makes a
     * server timestamp that is still pending come back as null.
     */
    private Object getField(String key, String fieldName) throws IOException {
        lock.lock();

        try {
            ExtendedOnCompleteListener<DocumentSnapshot> listener = new ExtendedOnCompleteListener<>();
            quotesCollection().document(key)
                    .get().addOnCompleteListener(listener);

            Task<DocumentSnapshot> result = listener.awaitResult(timeoutMs);
            if (result == null) {
                throw new IOException("Operation timed out.");
            }

            return result.getResult()
                    .get(FieldPath.of(fieldName), DocumentSnapshot.ServerTimestampBehavior.NONE);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Loads the submitted quotes from preferences once and marks those that
     * have since been approved on the server.
     */
    final synchronized void loadSubmitted() throws InterruptedException {
        // The null check means preferences are read and approvals checked only once per instance.
        if (submitted == null) {
            submitted = new Gson().fromJson(prefs.getString(submittedKey, null),
                    new TypeToken<HashSet<CachedFile>>(){}.getType());
            if (submitted == null) {
                submitted = new HashSet<>();
            } else {
                for (CachedFile file : submitted) {
                    // Quotes already marked viewed skip the server read; every other quote costs
                    // one read, each of which can wait up to ten seconds.
                    if (!file.viewed) {
                        try {
                            if ((boolean) getField(file.name, approvedKey)) {
                                file.viewed = true;
                            }
                        } catch (Exception e) {
                            // A failed check is logged and the loop goes on to the next quote;
                            // only an interrupt stops it.
                            e.printStackTrace();
                            if (e instanceof InterruptedException) {
                                throw (InterruptedException) e;
                            }
                        }
                    }
                }
            }
        }
    }
}
