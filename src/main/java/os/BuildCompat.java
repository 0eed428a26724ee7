/*
 * Version check that gates the notification-permission request on the device's SDK level.
 */
package os;

import android.os.Build;

public final class BuildCompat {
    /** POST_NOTIFICATIONS exists from API 33 (T) on; below that it is never asked for. */
    public static boolean isAtLeastT() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
