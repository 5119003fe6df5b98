// Stand-in for Firebase Realtime Database's Transaction: the handler and its result.
package com.google.firebase.database;

public class n {
    /** Abort: commit nothing. */
    public static b_2 a() {
        return new b_2(null);
    }

    /** Success: commit the value held in data. */
    public static b_2 a(j data) {
        return new b_2(data);
    }

    public interface a_2 {
        b_2 a(j data);

        void a(c error, com.google.firebase.database.b_2 snapshot);
    }

    public static class b_2 {
        final j data;

        b_2(j data) {
            this.data = data;
        }
    }
}
