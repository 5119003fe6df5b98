/*
 * Lets only one operation run at a time. begin blocks until no other operation is active, then
 * records the caller's operation number. end releases the slot and returns that number. Calling
 * end without a matching begin throws IllegalStateException.
 */
package com.caldemex;

public final class OperationLock {

    private final String tag = "caldemex.SingleO";

    private final Object lock = new Object();
    private int operation;
    private boolean busy = false;

    public final void begin(int requestedOperation) throws InterruptedException {
        synchronized (lock) {
            while (busy) {
                lock.wait();
            }

            busy = true;
            this.operation = requestedOperation;
        }
    }

    public final int end() {
        synchronized (lock) {
            if (!busy) {
                throw new IllegalStateException("Cannot reset operation!");
            }

            busy = false;
            // notify wakes one waiter, and the while loop in begin makes each woken waiter recheck
            // busy before taking the slot.
            lock.notify();
            return this.operation;
        }
    }
}
