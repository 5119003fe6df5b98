/*
 * Checked exception created with a message and no cause.
 */
package com.caldemex;

public class NoInternetAccessException extends Exception {
    public NoInternetAccessException(String message) {
        super(message);
    }
}
