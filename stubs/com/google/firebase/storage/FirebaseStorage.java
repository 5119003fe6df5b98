// Stand-in for Firebase Cloud Storage's FirebaseStorage service, backed by a local bucket folder.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /** Retry times in milliseconds; kept but not used, since local reads do not time out. */
    private long maxUploadRetryTimeMillis = 600000L;
    private long maxDownloadRetryTimeMillis = 600000L;
    private long maxOperationRetryTimeMillis = 120000L;

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public void setMaxUploadRetryTimeMillis(long millis) {
        maxUploadRetryTimeMillis = millis;
    }

    public void setMaxDownloadRetryTimeMillis(long millis) {
        maxDownloadRetryTimeMillis = millis;
    }

    public void setMaxOperationRetryTimeMillis(long millis) {
        maxOperationRetryTimeMillis = millis;
    }

    /** The bucket's root reference. */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
