/*
 * Camera permission gate for activities. A caller first calls checkForPermissionsCamera, which
 * either reports the grant or fires the system request and returns false. The screen then waits
 * for onRequestPermissionsResult with REQUEST_CAMERA and rechecks with hasPermissionsCamera, which
 * never prompts.
 */
package com.raltalix.digivents.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Runtime permission checks. */
public class PermissionsUtils {

    /** The request code of the camera permission; the screens resume their reader on it. */
    public static final int REQUEST_CAMERA = 4;

    /** True when the camera may be used; asks for nothing, so a permission result can read it. */
    public static boolean hasPermissionsCamera(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when the camera may be used; otherwise asks for it (request 4) and returns false. */
    public static boolean checkForPermissionsCamera(Activity activity) {
        if (hasPermissionsCamera(activity)) {
            return true;
        }
        // The request is asynchronous, so a false return means the caller must not open the camera
        // yet.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        return false;
    }
}
