// Stand-in for Firebase Realtime Database's DatabaseError.
package com.google.firebase.database;

public class c {
    private final String message;

    c(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
