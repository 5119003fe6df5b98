// Stand-in for Firebase Cloud Storage's StorageException: an error code and an HTTP result.
package com.google.firebase.storage;

public class StorageException extends Exception {
    /** Error code: -13000 unknown, -13010 object not found, -13030 retry limit exceeded. */
    public int a;
    /** HTTP result, 0 when no HTTP exchange took place. */
    public int b;

    StorageException(int code, int httpResult, String message, Throwable cause) {
        super(message, cause);
        this.a = code;
        this.b = httpResult;
    }
}
