// Stand-in for Firebase Realtime Database's DataSnapshot: a value read from the tree.
package com.google.firebase.database;

public class b_2 {
    private final Object value;

    b_2(Object value) {
        this.value = value;
    }

    public Object a() {
        return value;
    }
}
