/*
 * Checked exception that carries only a message, with no cause.
 */
package com.zaldafen.lessonsforlife;

final class QuoteCacheException extends Exception {
    QuoteCacheException(String message) {
        super(message);
    }
}
