// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.internal.firebase_database.zzch;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class d {
    /** Transactions run and complete on the database's own thread, never inside the call. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "database");
        thread.setDaemon(true);
        return thread;
    });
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
     * Queues a transaction: the handler sees the current value, a success result commits the
     * value it leaves (null removes it), an abort commits nothing. The completion is then called
     * with the committed (or unchanged) value.
     */
    public void a(final n.a_2 handler) {
        worker.execute(() -> run(handler));
    }

    private void run(n.a_2 handler) {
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
        handler.a(error, error == null ? new b_2(value) : null);
    }
}
