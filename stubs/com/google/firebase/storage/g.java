// Stand-in for Firebase Cloud Storage's StreamDownloadTask: reads the whole object on l().
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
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
        ref.complete(this, file -> {
            bytes = Files.readAllBytes(file.toPath());
            c_4 = bytes.length;
            return new b_2(this);
        });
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
