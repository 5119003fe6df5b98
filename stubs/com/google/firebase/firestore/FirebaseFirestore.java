// Stand-in for Cloud Firestore (not served by any registry): the database entry point, backed by in-process collections.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All instances share one store: collection name -> (document id -> fields). Every read, write
 * and whole transaction runs under one global lock, and every task is already complete when it
 * is returned (listeners run on the caller's thread, outside the lock).
 */
public class FirebaseFirestore {
    static final Object LOCK = new Object();
    private static final Map<String, Map<String, Map<String, Object>>> DATA = new HashMap<>();
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** Kept for the caller; no setting changes how the in-process store behaves. */
    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        if (settings == null) throw new NullPointerException("settings");
        this.settings = settings;
    }

    public CollectionReference collection(String name) {
        if (name == null || name.isEmpty() || name.contains("/")) throw new IllegalArgumentException("Invalid collection name: " + name);
        return new CollectionReference(name);
    }

    /**
     * Runs the function once under the global lock, then applies its buffered updates. If the
     * function (or the commit) throws, nothing is applied and the task fails with that exception.
     */
    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        T result;
        try {
            synchronized (LOCK) {
                Transaction transaction = new Transaction();
                // The function runs exactly once; Firestore may run it several times when
                // documents it read change before the commit.
                result = function.apply(transaction);
                transaction.commit();
            }
        } catch (Exception e) {
            return Task.forException(e);
        }
        return Task.forResult(result);
    }

    /** Test aid of this stand-in: deletes every document of every collection (shared, static store). */
    public Task<Void> clearPersistence() {
        synchronized (LOCK) {
            // Firestore's clearPersistence removes only the local cache, never stored data, and
            // fails once the instance is in use; here the shared store itself is emptied.
            DATA.clear();
        }
        return Task.forResult(null);
    }

    /** The documents of one collection; callers hold LOCK. */
    static Map<String, Map<String, Object>> docs(String collection) {
        return DATA.computeIfAbsent(collection, k -> new HashMap<>());
    }

    /** Deep copy for storing or reading: whole numbers become Long, floats Double. */
    static Object copy(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(copy(o));
            return out;
        }
        if (v instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
            return out;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyFields(Map<String, ?> fields) {
        if (fields == null) throw new NullPointerException("Provided data must not be null.");
        return (Map<String, Object>) copy(fields);
    }

    /** Firestore's value order, simplified: null < booleans < numbers < dates < strings < lists < other (by text). */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 0: return 0;
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            // Double.compare puts NaN above every number, whereas Firestore sorts NaN below all
            // other numbers.
            case 2: return a instanceof Long && b instanceof Long ? Long.compare((Long) a, (Long) b)
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3: return ((Date) a).compareTo((Date) b);
            // Firestore orders strings by their UTF-8 bytes; this UTF-16 order differs once
            // characters beyond U+FFFF appear.
            case 4: return ((String) a).compareTo((String) b);
            case 5: {
                List<?> la = (List<?>) a, lb = (List<?>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            default: return a.toString().compareTo(b.toString());
        }
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof Date ? 3
                : v instanceof String ? 4 : v instanceof List ? 5 : 6;
    }
}
