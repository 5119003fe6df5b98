// Stand-in for Firebase Cloud Storage's StreamDownloadTask: reads the whole object on l().
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class g extends Task<g.b_2> {
    private final e ref;
    private byte[] bytes;
    /** The object's size in bytes, set once the task has succeeded. */
    public long c_4;

    public g(e ref) {
        this.ref = ref;
    }

    /** Runs the download on the calling thread and completes the task. */
    public void l() {
        StorageException error;
        try {
            bytes = Files.readAllBytes(ref.file().toPath());
            c_4 = bytes.length;
            error = null;
        } catch (StorageException ex) {
            error = ex;
        } catch (IOException | RuntimeException ex) {
            error = new StorageException(-13000, 0, "An unknown error occurred: " + ex.getMessage(), ex);
        }
        if (error == null) {
            setResult(new b_2(this));
        } else {
            setException(error);
        }
    }

    /** The object's bytes. */
    public static InputStream d(g task) {
        return new ByteArrayInputStream(task.bytes);
    }

    /** The task's snapshot. */
    public static class b_2 {
        public final g this$0$;

        b_2(g task) {
            this.this$0$ = task;
        }
    }
}
