/*
 * A Runnable that reports permission results to the activity without any system dialog. It checks
 * each permission for this process and calls onRequestPermissionsResult with request code 66. The
 * activity must implement PermissionRationaleHost, or the cast throws ClassCastException.
 */
package compat;

import android.app.Activity;
import android.os.Process;

/** Below API 23: answers request 66 with the permissions' current grant states. */
public final class LegacyPermissionRequest implements Runnable {
    public final String[] permissions;
    public final Activity activity;

    public LegacyPermissionRequest(String[] permissions, Activity activity) {
        this.permissions = permissions;
        this.activity = activity;
    }

    @Override
    public void run() {
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
        }
        ((PermissionRationaleHost) activity).onRequestPermissionsResult(66, permissions, grantResults);
    }
}
