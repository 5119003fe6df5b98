// Stand-in for Firebase Cloud Storage's FileDownloadTask: copies the object to a local file on l().
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {
    private final StorageReference ref;
    private final Uri localFile;

    public FileDownloadTask(StorageReference ref, Uri localFile) {
        this.ref = ref;
        this.localFile = localFile;
    }

    /** Runs the copy on the calling thread and completes the task. */
    public void l() {
        ref.complete(this, file -> {
            Files.copy(file.toPath(), new File(localFile.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new TaskSnapshot();
        });
    }

    /** The task's snapshot; the caller only waits for it. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
