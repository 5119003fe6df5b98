// Stand-in for Firebase Cloud Storage's FirebaseStorage service, backed by a local bucket folder.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /** Timeouts in milliseconds; kept but not used, since local reads do not time out. */
    public long b = 600000L;
    public long c = 600000L;
    public long d = 120000L;

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The bucket's root reference. */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
