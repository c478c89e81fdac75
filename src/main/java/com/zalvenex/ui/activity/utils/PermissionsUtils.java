/*
 * Static checks of runtime permission state through ContextCompat; isAllGranted applies isGranted
 * across an array.
 */
package com.zalvenex.ui.activity.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionsUtils {

    public static boolean isGranted (Context context, String permission) {
        return ContextCompat.checkSelfPermission(context,permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAllGranted (Context context, String[] permissions) {
        // A null or empty array counts as not granted.
        if (permissions == null || permissions.length == 0) return false;

        boolean result = true;
        for (int i = 0; i < permissions.length; i++) {
            // Because && short-circuits, the checks stop at the first denied permission and the
            // result stays false.
            result = result && isGranted(context, permissions[i]);
        }
        return result;
    }

}
