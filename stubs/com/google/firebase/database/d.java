// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.internal.firebase_database.zzch;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class d {
    private final Map<String, Object> tree;
    private final String path;

    public d(Map<String, Object> tree, zzch url) {
        this.tree = tree;
        this.path = url.toString();
    }

    /** A setting call; nothing to configure in process. */
    public void b() {
    }

    public d a(String key) {
        return new d(tree, new zzch(path + "/" + key));
    }

    /**
     * Runs a transaction: the handler sees the current value, a success result commits the value
     * it leaves (null removes it), an abort commits nothing. The completion is then called on the
     * main thread, as the SDK calls it, with the committed (or unchanged) value.
     */
    public void a(final n.a_2 handler) {
        Object value;
        c error = null;
        synchronized (tree) {
            value = tree.get(path);
            try {
                n.b_2 result = handler.a(new j(value));
                if (result.data != null) {
                    value = result.data.b();
                    if (value == null) {
                        tree.remove(path);
                    } else {
                        tree.put(path, value);
                    }
                }
            } catch (RuntimeException ex) {
                error = new c(ex.toString());
            }
        }
        final c failure = error;
        final b_2 snapshot = error == null ? new b_2(value) : null;
        new Handler(Looper.getMainLooper()).post(() -> handler.a(failure, snapshot));
    }
}
