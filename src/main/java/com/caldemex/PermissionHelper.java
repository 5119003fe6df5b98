/*
 * Checks and requests the external-storage write permission for an activity. It turns the
 * activity's permission result into flags, a callback and a wake-up for threads blocked in await.
 * The activity must forward its permission results to onPermissionResult. Each forwarded result,
 * for any request code, adds one pending result that a single await call consumes. Before Android
 * M every permission counts as granted without asking.
 */
package com.caldemex;

import android.content.pm.PackageManager;
import android.os.Build;

public final class PermissionHelper {
    private final String tag = "com.caldemex.EnsurePermi";
    public final android.support.v7.app.AppCompatActivity activity;
    private final Object lock = new Object();
    private final AppUtils util = AppUtils.getInstance();

    /**
     * These codes are passed to requestPermissions and matched in onPermissionResult to tell read
     * results from write results.
     */
    private final int readRequestCode = 1;
    private final int writeRequestCode = 2;

    public volatile boolean readGranted = false;
    public volatile boolean writeGranted = false;

    private PermissionCallback callback = null;
    // Results not yet taken by await(), so one that arrives before the wait still wakes it.
    private int pendingResults = 0;


    public PermissionHelper(android.support.v7.app.AppCompatActivity activity) {
        this.activity = activity;
    }

    public final void onPermissionResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case readRequestCode:
                // An empty result array, as after a cancelled dialog, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.readGranted = true;
                else
                    this.readGranted = false;
                break;
            case writeRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.writeGranted = true;
                else
                    this.writeGranted = false;

                // Only write results reach the callback, which stays set after it runs.
                if (callback != null) {
                    callback.onResult(writeGranted);
                }

                break;
            default:
                break;
        }
        // The count rises for every request code, including unknown ones, so any forwarded result
        // releases one await.
        synchronized (this.lock) {
            this.pendingResults++;
            this.lock.notify();
        }
    }

    /**
     * Blocks until onPermissionResult has given a result that no earlier await took. An interrupt
     * is printed and the method returns as if woken.
     */
    public final void await() {
        synchronized (this.lock) {
            try {
                while (this.pendingResults == 0) {
                    this.lock.wait();
                }
                this.pendingResults--;
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
    }

    public final boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppUtils.hasPermission(this.activity, permission);
    }

    public final void requestStoragePermission(PermissionCallback callback) {
        if (this.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            // When the permission is already granted, the callback runs at once on the calling
            // thread and no dialog is shown.
            callback.onResult(true);
        } else {
            // The callback is stored before the request so that onPermissionResult can find it
            // when the answer arrives.
            this.callback = callback;
            android.support.v4.app.ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.writeRequestCode);
        }
    }
}
