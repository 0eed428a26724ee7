package os;

import android.os.Build;

public final class CameraHelper {
    /** POST_NOTIFICATIONS exists from API 33 on; below that it is never asked for. */
    public static boolean isNotificationPermissionExempt() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
