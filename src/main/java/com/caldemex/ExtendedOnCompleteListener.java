/*
 * Turns the callback of a Play services Task into a blocking wait. onComplete stores the task and
 * wakes a thread blocked in awaitResult. awaitResult then returns that task, throws the task's
 * failure exception, or returns null when the wait ends first. The completed flag is never reset,
 * so one instance serves one task.
 */
package com.caldemex;

public final class ExtendedOnCompleteListener<T> implements com.google.android.gms.tasks.OnCompleteListener<T> {

    private final String tag = "caldemex.ExtendedOnCompl";
    private final Object lock = new Object();
    private volatile boolean completed = false;

    private volatile com.google.android.gms.tasks.Task<T> task = null;

    @Override
    public final void onComplete(com.google.android.gms.tasks.Task<T> task) {
        synchronized (this.lock) {
            completed = true;
            this.task = task;
            lock.notify();
        }
    }

    public final com.google.android.gms.tasks.Task<T> awaitResult(int timeoutMillisec) {
        try {
            synchronized (lock) {
                // The completed flag lets a result that arrived before this call skip the wait
                // entirely.
                if (!completed) {
                    // A timeout of 0 waits with no limit, as Object.wait defines.
                    this.lock.wait(timeoutMillisec);
                }
            }

            // Null here means onComplete had not run when the wait ended.
            if (this.task == null) {
                return null;
            }

            if (!task.isSuccessful()) {
                Exception taskException = task.getException();
                if (taskException != null) {
                    // The exception is thrown unchecked through sneakyThrow, so callers can catch
                    // checked types such as StorageException although this method declares none.
                    throw taskException;
                }
            }

            return this.task;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }
}
