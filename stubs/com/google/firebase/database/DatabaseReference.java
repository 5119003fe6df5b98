// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.internal.firebase_database.zzch;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class DatabaseReference {
    private final Map<String, Object> tree;
    private final String path;

    public DatabaseReference(Map<String, Object> tree, zzch url) {
        this.tree = tree;
        this.path = url.toString();
    }

    /** A setting call; nothing to configure in process. */
    public void b() {
    }

    public DatabaseReference child(String key) {
        return new DatabaseReference(tree, new zzch(path + "/" + key));
    }

    /**
     * Runs a transaction: the handler sees the current value, a success result commits the value
     * it leaves (null removes it), an abort commits nothing. The completion is then called on the
     * main thread, as the SDK calls it, with the committed (or unchanged) value.
     */
    public void runTransaction(final Transaction.Handler handler) {
        Object value;
        DatabaseError error = null;
        synchronized (tree) {
            value = tree.get(path);
            try {
                // Runs once, on the caller's thread under the tree's lock; the SDK may call
                // doTransaction more than once, with fresh data each time.
                Transaction.Result result = handler.doTransaction(new MutableData(value));
                if (result.data != null) {
                    value = result.data.getValue();
                    if (value == null) {
                        tree.remove(path);
                    } else {
                        tree.put(path, value);
                    }
                }
            } catch (RuntimeException ex) {
                error = new DatabaseError(ex.toString());
            }
        }
        final DatabaseError failure = error;
        final DataSnapshot snapshot = error == null ? new DataSnapshot(value) : null;
        new Handler(Looper.getMainLooper()).post(() -> handler.onComplete(failure, snapshot));
    }
}
