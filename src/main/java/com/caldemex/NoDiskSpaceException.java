/*
 * Checked exception carrying a message, optionally with the underlying exception as its cause.
 */
package com.caldemex;

public class NoDiskSpaceException extends Exception {
    public NoDiskSpaceException(String message) {
        super(message);
    }

    public NoDiskSpaceException(String message, Exception e) {
        super(message, e);
    }
}
