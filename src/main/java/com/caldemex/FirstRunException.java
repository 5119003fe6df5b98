/*
 * Checked exception that wraps the exception given to it as its cause.
 */
package com.caldemex;

public class FirstRunException extends Exception {
    public FirstRunException(Exception e) {
        super(e);
    }
}
