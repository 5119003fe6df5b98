// Stand-in for Firebase Cloud Storage's StreamDownloadTask: reads the whole object on l().
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;

public class StreamDownloadTask extends Task<StreamDownloadTask.TaskSnapshot> {
    private final StorageReference ref;
    /** The object's bytes, set once the task has succeeded. */
    private byte[] bytes;

    public StreamDownloadTask(StorageReference ref) {
        this.ref = ref;
    }

    /** Runs the download on the calling thread and completes the task. */
    public void l() {
        ref.complete(this, file -> {
            bytes = Files.readAllBytes(file.toPath());
            return new TaskSnapshot();
        });
    }

    /** The task's snapshot. */
    public class TaskSnapshot {
        TaskSnapshot() {
        }

        /** The object's bytes. */
        public InputStream getStream() {
            return new ByteArrayInputStream(bytes);
        }

        public long getTotalByteCount() {
            return bytes.length;
        }
    }
}
