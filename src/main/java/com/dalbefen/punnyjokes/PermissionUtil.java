package com.dalbefen.punnyjokes;

import android.content.pm.PackageManager;

public class PermissionUtil {

    // True only when there is at least one result and every one of them is granted.
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty result array, as when the request is cancelled, counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
