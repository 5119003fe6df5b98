// Stand-in for Firebase Cloud Storage's FileDownloadTask: copies the object to a local file on l().
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class c extends Task<c.a_2> {
    private final e ref;
    private final Uri localFile;

    public c(e ref, Uri localFile) {
        this.ref = ref;
        this.localFile = localFile;
    }

    /** Runs the copy on the calling thread and completes the task. */
    public void l() {
        StorageException error;
        try {
            Files.copy(ref.file().toPath(), new File(localFile.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            error = null;
        } catch (StorageException ex) {
            error = ex;
        } catch (IOException | RuntimeException ex) {
            error = new StorageException(-13000, 0, "An unknown error occurred: " + ex.getMessage(), ex);
        }
        if (error == null) {
            setResult(new a_2());
        } else {
            setException(error);
        }
    }

    /** The task's snapshot; the caller only waits for it. */
    public static class a_2 {
        a_2() {
        }
    }
}
