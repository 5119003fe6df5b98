// Stand-in for Firebase Realtime Database's MutableData: the value a transaction may change.
package com.google.firebase.database;

public class j {
    private Object value;

    j(Object value) {
        this.value = value;
    }

    public Object b() {
        return value;
    }

    public void a(Object value) {
        this.value = value;
    }
}
