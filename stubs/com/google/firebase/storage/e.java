// Stand-in for Firebase Cloud Storage's StorageReference: a path inside the local bucket folder
// named by the system property lessonsforlife.bucket (default stubs/bucket, read on every use).
package com.google.firebase.storage;

import java.io.File;

public class e {
    private final String path;

    e(String path) {
        this.path = path;
    }

    /** Child reference; duplicate, leading and trailing slashes are dropped. */
    public e a(String child) {
        String joined = (path + "/" + child).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new e(joined);
    }

    /** The object's file, or the error the service would report for it. */
    File file() throws StorageException {
        File bucket = new File(System.getProperty("lessonsforlife.bucket", "stubs/bucket"));
        if (!bucket.isDirectory()) {
            throw new StorageException(-13030, 0, "The operation retry limit has been exceeded.", null);
        }
        File f = new File(bucket, path);
        if (path.isEmpty() || !f.isFile()) {
            throw new StorageException(-13010, 404, "Object does not exist at location: " + path, null);
        }
        return f;
    }

    @Override
    public String toString() {
        return path;
    }
}
