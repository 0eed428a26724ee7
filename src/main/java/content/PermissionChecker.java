/*
 * Checks a permission against the calling process's own pid and uid, so the answer is about this
 * app.
 */
package content;

import android.content.Context;
import android.os.Process;

public final class PermissionChecker {
    /** The platform's answer: 0 (PERMISSION_GRANTED) or -1. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
