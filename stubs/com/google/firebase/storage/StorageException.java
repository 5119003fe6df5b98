// Stand-in for Firebase Cloud Storage's StorageException: an error code and an HTTP result.
package com.google.firebase.storage;

public class StorageException extends Exception {
    /** Error code: -13000 unknown, -13010 object not found, -13030 retry limit exceeded. */
    private final int errorCode;
    /** HTTP result, 0 when no HTTP exchange took place. */
    private final int httpResultCode;

    StorageException(int code, int httpResult, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = code;
        this.httpResultCode = httpResult;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpResultCode() {
        return httpResultCode;
    }
}
