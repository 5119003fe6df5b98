// Stand-in for Firebase Cloud Storage's FirebaseStorage service, backed by a local bucket folder.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    // Local reads do not time out, so the retry times are taken and not kept.
    public void setMaxUploadRetryTimeMillis(long millis) {
    }

    public void setMaxDownloadRetryTimeMillis(long millis) {
    }

    public void setMaxOperationRetryTimeMillis(long millis) {
    }

    /** The bucket's root reference. */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
