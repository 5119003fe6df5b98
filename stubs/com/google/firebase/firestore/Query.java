// Stand-in for Cloud Firestore (not served by any registry): an immutable query over one in-process collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Equality filters, then ordering by the ordered fields and then by document id (in the last
 * ordering's direction), then start-after, then limit. Documents lacking an ordered or filtered
 * field are left out. Each builder call returns a new Query.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final String collection;
    private final List<Map.Entry<String, Object>> filters;
    private final List<Map.Entry<String, Direction>> orders;
    private final int limit; // -1: none
    private final DocumentSnapshot after;

    Query(String collection) {
        this(collection, new ArrayList<>(), new ArrayList<>(), -1, null);
    }

    private Query(String collection, List<Map.Entry<String, Object>> filters,
                  List<Map.Entry<String, Direction>> orders, int limit, DocumentSnapshot after) {
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.after = after;
    }

    public Query orderBy(String field, Direction direction) {
        if (field == null || field.isEmpty() || direction == null) throw new IllegalArgumentException("Invalid orderBy");
        List<Map.Entry<String, Direction>> o = new ArrayList<>(orders);
        o.add(new SimpleImmutableEntry<>(field, direction));
        return new Query(collection, filters, o, limit, after);
    }

    public Query orderBy(FieldPath field, Direction direction) {
        return orderBy(field.name, direction);
    }

    public Query limit(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        return new Query(collection, filters, orders, limit, after);
    }

    /** Only documents whose field equals value. */
    public Query whereEqualTo(String field, Object value) {
        if (field == null || field.isEmpty()) throw new IllegalArgumentException("Invalid field name: " + field);
        List<Map.Entry<String, Object>> f = new ArrayList<>(filters);
        f.add(new SimpleImmutableEntry<>(field, FirebaseFirestore.copy(value)));
        return new Query(collection, f, orders, limit, after);
    }

    /** Starts after the given document, by the ordering in force when get() runs. */
    public Query startAfter(DocumentSnapshot snapshot) {
        // Unlike Firestore, which reads the cursor's values here against the orderBy calls made so
        // far and rejects orderBy after a cursor, this keeps the snapshot and reads it only in
        // get().
        if (snapshot == null || !snapshot.exists()) throw new IllegalArgumentException("Can't use a DocumentSnapshot that doesn't exist as a cursor.");
        return new Query(collection, filters, orders, limit, snapshot);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> hits = new ArrayList<>();
        synchronized (FirebaseFirestore.LOCK) {
            for (Map.Entry<String, Map<String, Object>> doc : FirebaseFirestore.docs(collection).entrySet()) {
                if (matches(doc.getValue())) hits.add(new DocumentSnapshot(doc.getKey(), doc.getValue()));
            }
        }
        Comparator<DocumentSnapshot> order = ordering();
        hits.sort(order);
        if (after != null) {
            for (Map.Entry<String, Direction> o : orders) {
                if (!after.data.containsKey(o.getKey())) {
                    // A cursor lacking an ordered field fails the task here, where the real
                    // startAfter throws at once.
                    return Task.forException(new IllegalArgumentException("Cursor document has no field '" + o.getKey() + "' used in orderBy."));
                }
            }
            hits.removeIf(s -> order.compare(s, after) <= 0);
        }
        if (limit >= 0 && hits.size() > limit) hits = new ArrayList<>(hits.subList(0, limit));
        // The task is already complete on return, where the real get() completes later.
        return Task.forResult(new QuerySnapshot(hits));
    }

    private boolean matches(Map<String, Object> fields) {
        for (Map.Entry<String, Object> f : filters) {
            if (!fields.containsKey(f.getKey()) || FirebaseFirestore.compare(fields.get(f.getKey()), f.getValue()) != 0) return false;
        }
        for (Map.Entry<String, Direction> o : orders) {
            if (!fields.containsKey(o.getKey())) return false;
        }
        return true;
    }

    private Comparator<DocumentSnapshot> ordering() {
        boolean idDescending = !orders.isEmpty() && orders.get(orders.size() - 1).getValue() == Direction.DESCENDING;
        return (x, y) -> {
            for (Map.Entry<String, Direction> o : orders) {
                int c = FirebaseFirestore.compare(x.data.get(o.getKey()), y.data.get(o.getKey()));
                if (c != 0) return o.getValue() == Direction.DESCENDING ? -c : c;
            }
            int c = x.getId().compareTo(y.getId());
            return idDescending ? -c : c;
        };
    }
}
