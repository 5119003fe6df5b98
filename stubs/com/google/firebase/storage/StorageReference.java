// Stand-in for Firebase Cloud Storage's StorageReference: a path inside the local bucket folder
// named by the system property lessonsforlife.bucket (default stubs/bucket, read on every use).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** Child reference; duplicate, leading and trailing slashes are dropped. */
    public StorageReference child(String child) {
        // An empty child yields this same path, where the real child rejects an empty name.
        String joined = (path + "/" + child).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(joined);
    }

    /** The object's file, or the error the service would report for it. */
    File file() throws StorageException {
        File bucket = new File(System.getProperty("lessonsforlife.bucket", "stubs/bucket"));
        if (!bucket.isDirectory()) {
            throw new StorageException(StorageException.ERROR_RETRY_LIMIT_EXCEEDED, 0, "The operation retry limit has been exceeded.", null);
        }
        File f = new File(bucket, path);
        if (path.isEmpty() || !f.isFile()) {
            throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, 404, "Object does not exist at location: " + path, null);
        }
        return f;
    }

    /** Runs an operation on the object's file and completes the task with its result or error. */
    <T> void complete(Task<T> task, FileOperation<T> operation) {
        T result;
        try {
            result = operation.apply(file());
        } catch (StorageException ex) {
            task.setException(ex);
            return;
        } catch (IOException | RuntimeException ex) {
            task.setException(new StorageException(StorageException.ERROR_UNKNOWN, 0, "An unknown error occurred: " + ex.getMessage(), ex));
            return;
        }
        task.setResult(result);
    }

    interface FileOperation<T> {
        T apply(File file) throws IOException;
    }

    @Override
    public String toString() {
        return path;
    }
}
