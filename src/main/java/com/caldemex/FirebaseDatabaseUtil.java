/*
 * Reads and adjusts numeric counters in a Firebase Realtime Database through transactions, turning
 * each asynchronous transaction into a blocking call. Each public method runs a transaction on the
 * child at the given key and records the committed value in onComplete. It then wakes the caller
 * through a per-call lock and a triggered flag. The caller gets the resulting Long, or null on a
 * database error or after the 5000 ms wait runs out. Each call blocks the calling thread for up to
 * that long.
 */
package com.caldemex;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.internal.firebase_database.zzch;
import com.google.android.gms.internal.firebase_database.zzks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

public final class FirebaseDatabaseUtil {
    private final String tag = "lfl.FirebaseDatabaseUti";
    private final DatabaseReference database;

    /**
     * Every later child(key) call is resolved under the reference created here from dbUrl.
     */
    public FirebaseDatabaseUtil(String dbUrl) {
        Crashlytics.log("Creating new FirebaseDatabaseUtil object");

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseDatabase.c();

        zzks.zzac(dbUrl);
        zzch resolvedUrl = new zzch(dbUrl);

        this.database = new DatabaseReference(firebaseDatabase.a, resolvedUrl);
        this.database.b();
    }

    public Long getValue(String key) throws InterruptedException {
        Crashlytics.log("Getting value for key " + key + " with timeout 5000");
        // One-element arrays let the anonymous handler write back into this method's locals, which
        // must be effectively final; increment and decrement use the same pattern.
        final Long[] result = {null};
        final Object lock = new Object();
        final int time = 5000;
        final boolean[] triggered = {false};
        database.child(key).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                // Once onComplete has set triggered, any further run of the handler aborts instead
                // of committing.
                if (triggered[0]) {
                    return Transaction.abort();
                }

                // The data is committed unchanged, so this transaction only reads the current
                // value.
                return Transaction.success(data);
            }

            @Override
            public void onComplete(DatabaseError error, DataSnapshot snapshot) {
                if (error != null) {
                    result[0] = null;
                } else {
                    // The Realtime Database returns whole numbers as Long, and a missing node
                    // gives null.
                    result[0] = (Long) snapshot.getValue();
                }

                // The flag is set under the lock, so the caller either sees it before waiting or
                // is woken by the notify.
                synchronized (lock) {
                    triggered[0] = true;
                    lock.notify();
                }
            }
        });

        // A completion that came first is not waited for. Otherwise wait returns after 5000 ms even
        // without a notify, and result[0] then stays null.
        synchronized (lock) {
            if (!triggered[0]) {
                lock.wait(time);
            }
        }

        Crashlytics.log("Got value " + result[0] + " for key " + key);
        return result[0];
    }

    /**
     * Adds one to the counter at key and returns the committed value, or null on error or timeout.
     */
    public Long increment(String key) throws InterruptedException {
        Crashlytics.log("Incrementing key " + key + " with timeout 5000");
        final Long[] result = {null};
        final Object lock = new Object();
        final int time = 5000;
        final boolean[] triggered = {false};
        database.child(key).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                if (triggered[0]) {
                    return Transaction.abort();
                }

                Object countValues = data.getValue();

                // A missing or non-Long value becomes 1, so the first increment of a new key gives
                // 1, while a stored 4 becomes 5.
                if (countValues != null && countValues instanceof Long)
                    data.setValue((Long) countValues + 1);
                else
                    data.setValue(1L);

                return Transaction.success(data);
            }

            @Override
            public void onComplete(DatabaseError error, DataSnapshot snapshot) {
                if (error != null) {
                    result[0] = null;
                } else {
                    result[0] = (Long) snapshot.getValue();
                }

                synchronized (lock) {
                    triggered[0] = true;
                    lock.notify();
                }
            }
        });

        // This is the same wait as in getValue: at most 5000 ms, skipped if the transaction
        // already finished, and a timeout leaves result[0] null.
        synchronized (lock) {
            if (!triggered[0]) {
                lock.wait(time);
            }
        }

        return result[0];
    }

    /**
     * Subtracts one from the counter at key without going below zero and returns the committed
     * value, or null on error or timeout.
     */
    public Long decrement(String key) throws InterruptedException {
        Crashlytics.log("Decrementing key " + key + " with timeout 5000");
        final Long[] result = {null};
        final Object lock = new Object();
        final int time = 5000;
        final boolean[] triggered = {false};
        database.child(key).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                if (triggered[0]) {
                    return Transaction.abort();
                }

                Object countValues = data.getValue();

                if (countValues != null && countValues instanceof Long) {
                    Long last = (Long) countValues;
                    // Clamps at zero: 3 becomes 2, while 0 or a negative value becomes 0.
                    if (last > 0)
                        last--;
                    else
                        last = 0L;
                    data.setValue(last);
                } else {
                    // A missing or non-Long value is reset to 0.
                    data.setValue(0L);
                }
                return Transaction.success(data);
            }

            @Override
            public void onComplete(DatabaseError error, DataSnapshot snapshot) {
                if (error != null) {
                    result[0] = null;
                } else {
                    result[0] = (Long) snapshot.getValue();
                }

                synchronized (lock) {
                    triggered[0] = true;
                    lock.notify();
                }
            }
        });

        // This wait works as in getValue, at most 5000 ms unless onComplete already ran.
        synchronized (lock) {
            if (!triggered[0]) {
                lock.wait(time);
            }
        }

        return result[0];
    }

}
