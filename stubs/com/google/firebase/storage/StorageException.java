// Stand-in for Firebase Cloud Storage's StorageException: an error code and an HTTP result.
package com.google.firebase.storage;

public class StorageException extends Exception {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    public static final int ERROR_RETRY_LIMIT_EXCEEDED = -13030;

    /** Error code: one of the ERROR_ constants. */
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
