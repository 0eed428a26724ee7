/*
 * Callbacks for the possible outcomes of a permission request; each list holds the permissions
 * concerned.
 */
package plate;

import java.util.ArrayList;

/** Outcome of a permission request. */
public interface PermissionResultListener {
    void onAllPermissionsGranted();

    void onAllDialogsNotShown(ArrayList permissions);

    void finishActivity();

    void onOtherPermissionsNotGranted(ArrayList permissions);
}
