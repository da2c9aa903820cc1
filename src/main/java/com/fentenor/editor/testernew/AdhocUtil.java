/*
 * Thin wrappers over the support-library permission calls. check is true only when the permission
 * is granted. requestPermission asks for one permission, and the answer reaches the activity's
 * onRequestPermissionsResult with requestCode.
 */
package com.fentenor.editor.testernew;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class AdhocUtil {
    public static boolean check(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
