/*
 * Thin static calls to the Activity's own permission request and rationale check;
 * requestPermissions answers later through the activity's result callback.
 */
package compat;

import android.app.Activity;

public final class PermissionCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /** Asks the platform whether a rationale should be shown for a denied permission. */
    public static boolean handlePermissionDenied(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
