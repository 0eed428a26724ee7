/*
 * LegacyPermissionRequest casts its activity to this type to deliver the results.
 */
package compat;

/** Receives the answer to a permission request where the platform cannot deliver it itself. */
public interface PermissionRationaleHost {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
