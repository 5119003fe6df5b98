/*
 * Receives whether a requested permission ended up granted.
 */
package com.caldemex;

public interface PermissionCallback {
    void onResult(boolean permissionGranted);
}
