// Stand-in for Firebase Realtime Database's Transaction: the handler and its result.
package com.google.firebase.database;

public class Transaction {
    /** Abort: commit nothing. */
    public static Result abort() {
        return new Result(null);
    }

    /** Success: commit the value held in data. */
    public static Result success(MutableData data) {
        return new Result(data);
    }

    public interface Handler {
        Result doTransaction(MutableData data);

        /** Unlike the SDK's, this completion takes no committed flag. */
        void onComplete(DatabaseError error, DataSnapshot snapshot);
    }

    public static class Result {
        final MutableData data;

        Result(MutableData data) {
            this.data = data;
        }
    }
}
