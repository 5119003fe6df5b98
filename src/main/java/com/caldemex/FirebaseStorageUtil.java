/*
 * Downloads objects from Firebase Storage under a fixed base path, either into memory as text or
 * into a new local file, and classifies the storage errors that result. Both downloads start a
 * task, attach an ExtendedOnCompleteListener and block on awaitResult with no practical limit, so
 * they hold the calling thread until the task ends. Paths are formed by plain concatenation of
 * basePath and the given name, so any separator must already be in one of them. isObjectNotFound
 * and isRetryable log a caught StorageException and test its error code.
 */
package com.caldemex;

import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StreamDownloadTask;
import com.zaldafen.lessonsforlife.LessonLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class FirebaseStorageUtil {

    private final String basePath;
    private final FirebaseStorage storage;

    public FirebaseStorageUtil(String basePath) {
        Crashlytics.log( "Creating new FirebaseStorageUtil object" );
        this.basePath = basePath;
        this.storage = FirebaseStorage.getInstance();
        // These caps set every retry window to 10000 ms on the shared FirebaseStorage instance, so
        // they also apply to its other users.
        this.storage.setMaxDownloadRetryTimeMillis(10000L);
        this.storage.setMaxOperationRetryTimeMillis(10000L);
        this.storage.setMaxUploadRetryTimeMillis(10000L);
    }

    /**
     * Returns the whole object as a string in the platform default charset. Storage and IO errors
     * are declared; other errors are rethrown as they are.
     */
    public String readText(String file) throws StorageException, IOException {
        try {
            Crashlytics.log( "Getting " + file );
            StorageReference data = this.storage.getReference().child(basePath + file);
            Crashlytics.log( "Downloading " + data );
            StreamDownloadTask streamTask = new StreamDownloadTask(data);
            streamTask.l();
            ExtendedOnCompleteListener<StreamDownloadTask.TaskSnapshot> firebaseOnCompleteListener = new ExtendedOnCompleteListener<>();
            streamTask.addOnCompleteListener(firebaseOnCompleteListener);
            com.google.android.gms.tasks.Task<StreamDownloadTask.TaskSnapshot> task = null;

            try {
                // Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice the wait lasts
                // until the task completes.
                task = firebaseOnCompleteListener.awaitResult(Integer.MAX_VALUE);
            } catch (Exception e) {
                // rethrowChecked keeps StorageException, IOException and InterruptedException as
                // they are and wraps anything else in an IOException.
                rethrowChecked(e);
            }

            if (task != null) {
                StreamDownloadTask.TaskSnapshot taskSnapshot = task.getResult();
                if (taskSnapshot != null) {
                    try (InputStream stream = taskSnapshot.getStream()) {
                        // The buffer is sized to the object's total byte count, so the whole
                        // object is held in memory.
                        byte[] buffer = new byte[(int) taskSnapshot.getTotalByteCount()];
                        // One read may return only part of the object, so the buffer is filled whole.
                        new DataInputStream(stream).readFully(buffer);
                        return new String(buffer);
                    }
                }
            }
            // Reached when awaitResult returned null or the snapshot was missing.
            throw new IOException( "Operation timed out" );
        } catch (Throwable t) {
            // The sneaky rethrow keeps the exception's own type, so a StorageException reaches the
            // caller unwrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Downloads the object at basePath plus path into a new file at filePath, creating any missing
     * parent folders. An existing target is refused with an IOException rather than overwritten.
     */
    public void downloadFile(String path, String filePath) throws StorageException, IOException, InterruptedException {
        LessonLog.i("com.caldemex.FirebaseSto", "Downloading file " + path + " to  " + filePath);
        File targetFile = new File(filePath );
        if (targetFile.exists()) {
            throw new IOException( "File already exists: " + targetFile.getAbsolutePath() );
        } else {
            // mkdirs returns false when the folders already exist, so its result is only logged
            // and createNewFile decides failure.
            boolean res = targetFile.getParentFile().mkdirs();
            LessonLog.i("com.caldemex.FirebaseSto", "mkdir result: " + String.valueOf(res));
            res = targetFile.createNewFile();
            if (!res) {
                throw new IOException( "Failed to create file: " + targetFile.getAbsolutePath() );
            }

        }

        // From here on the file exists; a failed download removes it again.
        StorageReference data = this.storage.getReference().child(basePath + path);
        LessonLog.i("com.caldemex.FirebaseSto","Downloading " + data);

        Uri localFile = Uri.fromFile(targetFile);

        FileDownloadTask fileTask = new FileDownloadTask(data,
                localFile);
        fileTask.l();
        ExtendedOnCompleteListener<FileDownloadTask.TaskSnapshot> firebaseOnCompleteListener = new ExtendedOnCompleteListener<>();
        fileTask.addOnCompleteListener(firebaseOnCompleteListener);
        try {
            // A null result, meaning the wait ended before completion, becomes a timeout
            // IOException that the catch below also handles.
            if (firebaseOnCompleteListener.awaitResult(Integer.MAX_VALUE) == null) {
                throw new IOException( "Operation timed out" );
            }
        } catch (Exception e) {
            // Left in place, the empty file would make every retry of this target fail.
            targetFile.delete();
            rethrowChecked(e);
        }
        LessonLog.i("com.caldemex.FirebaseSto", "Download is successful");
    }

    /**
     * Rethrows e under one of the three declared types; any other exception is wrapped in an
     * IOException with e as its cause.
     */
    private static void rethrowChecked(Exception e) throws StorageException, IOException, InterruptedException {
        if (e instanceof StorageException)
            throw (StorageException) e;
        else if (e instanceof IOException)
            throw (IOException) e;
        else if (e instanceof InterruptedException)
            throw (InterruptedException) e;

        throw new IOException("Something wen't wrong", e);
    }

    /**
     * True only for a StorageException whose code is ERROR_OBJECT_NOT_FOUND. Every
     * StorageException is logged first.
     */
    public static boolean isObjectNotFound(Exception e) {
        if (e instanceof StorageException) {
            StorageException storageException = (StorageException) e;
            logStorageError(storageException);
            return storageException.getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND;
        }
        LessonLog.i("com.caldemex.FirebaseSto", "Not a StorageException");
        return false;
    }

    private static void logStorageError(StorageException storageException) {
        try {
            // Locale.US keeps number formatting the same across device locales. Recoverable is
            // true only when the code is ERROR_RETRY_LIMIT_EXCEEDED.
            LessonLog.i("com.caldemex.FirebaseSto", String.format(Locale.US, "Error code: %d, Message: %s, HTTP Result: %d, Recoverable:%b", storageException.getErrorCode(), storageException.getMessage(), storageException.getHttpResultCode(), storageException.getErrorCode() == StorageException.ERROR_RETRY_LIMIT_EXCEEDED));
        } catch (Exception e) {
            e.printStackTrace();
            LessonLog.e("com.caldemex.FirebaseSto", "Something wen't wrong: " + e.getMessage());
        }
    }

    /**
     * Retryable when the code is ERROR_RETRY_LIMIT_EXCEEDED or the message matches exactly. Other
     * exception types are never retryable.
     */
    public static boolean isRetryable(Exception e) {
        if (e instanceof StorageException) {
            StorageException storageException = (StorageException) e;
            logStorageError(storageException);
            // The exact-message test accepts the retry-limit case even when the code differs; any
            // other wording fails it.
            if (storageException.getErrorCode() == StorageException.ERROR_RETRY_LIMIT_EXCEEDED || "The operation retry limit has been exceeded.".equals(storageException.getMessage())) {
                return true;
            }
        }
        LessonLog.d("com.caldemex.FirebaseSto", "Not a StorageException");
        return false;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }
}
