/*
 * Base activity that requests runtime permissions and routes the outcome to a
 * PermissionResultCallback. requestPermissions copies the names into a list, and
 * requestPermissionsInternal removes those already granted. It reports success at once when none
 * remain or below API 23; otherwise it stores the callback and a request code before asking the
 * system. onRequestPermissionsResult matches that code, records each name and denial, and calls
 * one callback method: all granted, all denied, or some denied. The denied names can then go to
 * showPermissionSettingsDialog.
 */
package app.vin.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renvafen.x431pro.scanner.vin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import compat.LegacyPermissionRequest;
import compat.PermissionCompat;
import compat.PermissionRationaleHost;
import content.PermissionChecker;
import os.BuildCompat;

/**
 * Base activity that requests runtime permissions and reports the outcome
 * to a {@link PermissionResultCallback}.
 */
public abstract class PermissionActivity extends Activity  {
    /**
     * Code of the pending request; results carrying any other code are passed to the superclass.
     */
    public int requestCode;
    /**
     * Callback from the latest request that reached the system; the settings dialog's Cancel
     * button also reads it.
     */
    public PermissionResultCallback permissionCallback;
    /**
     * Names reported in the latest matching result, rebuilt from scratch on each result.
     */
    public ArrayList requestedPermissions;

    /**
     * Calling with no names leads straight to onAllPermissionsGranted, the same as an empty list.
     */
    public final void requestPermissions(PermissionResultCallback callback, String... permissions) {
        List<String> list = permissions.length > 0 ? Arrays.asList(permissions) : null;
        if (list == null || list.isEmpty()) {
            requestPermissionsInternal(callback, (ArrayList) null);
        } else {
            // A new ArrayList is needed because Arrays.asList returns a fixed-size list, and the
            // internal method removes granted entries with iterator.remove().
            requestPermissionsInternal(callback, new ArrayList(list));
        }
    }

    /**
     * The list passed in is modified, since already granted names are removed from it.
     */
    public final void requestPermissionsInternal(PermissionResultCallback callback, ArrayList permissions) {
        // Below API 23 permissions are granted at install time, so success is reported without
        // checking.
        if (Build.VERSION.SDK_INT >= 23) {
            if (permissions == null || permissions.isEmpty()) {
                callback.onAllPermissionsGranted();
                return;
            }
            // Drop permissions that are already granted.
            Iterator iterator = permissions.iterator();
            while (iterator.hasNext()) {
                // Zero is PackageManager.PERMISSION_GRANTED.
                if (PermissionChecker.checkSelfPermission(this, (String) iterator.next()) == 0) {
                    iterator.remove();
                }
            }
            if (permissions.isEmpty()) {
                callback.onAllPermissionsGranted();
            } else {
                // The code and callback are saved before the request, so the later asynchronous
                // result can be matched and routed.
                requestCode = 66;
                permissionCallback = callback;
                String[] array = (String[]) permissions.toArray(new String[permissions.size()]);
                HashSet skipIndices = new HashSet();
                for (int i = 0; i < array.length; i++) {
                    // A single null or empty name rejects the whole request before anything is
                    // sent.
                    if (TextUtils.isEmpty(array[i])) {
                        throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(array) + " must not contain null or empty values");
                    }
                    // POST_NOTIFICATIONS is left out below API 33.
                    if (!BuildCompat.isAtLeastT() && TextUtils.equals(array[i], "android.permission.POST_NOTIFICATIONS")) {
                        skipIndices.add(i);
                    }
                }
                int skipCount = skipIndices.size();
                // Example: [CAMERA, POST_NOTIFICATIONS] below API 33 gives filtered = [CAMERA].
                String[] filtered = skipCount > 0 ? new String[array.length - skipCount] : array;
                if (skipCount > 0) {
                    if (skipCount == array.length) {
                        return;
                    }
                    int target = 0;
                    // Copies the kept names in their original order, so filtered holds them
                    // without gaps.
                    for (int i = 0; i < array.length; i++) {
                        if (!skipIndices.contains(i)) {
                            filtered[target++] = array[i];
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    // The same request code is passed, so the result reaches the matching branch
                    // of onRequestPermissionsResult.
                    PermissionCompat.requestPermissions(this, filtered, 66);
                } else if (this instanceof PermissionRationaleHost) {
                    new Handler(Looper.getMainLooper()).post(new LegacyPermissionRequest(filtered, this));
                }
            }
        } else {
            callback.onAllPermissionsGranted();
        }
    }

    /**
     * Joins the names with newlines and no trailing newline; for example, [A, B] becomes "A\nB".
     */
    public final void showPermissionSettingsDialog(ArrayList permissions) {
        int i = 0;
        StringBuffer sb = new StringBuffer();
        while (i < permissions.size()) {
            if (i != permissions.size() - 1) {
                sb.append((String) permissions.get(i)).append("\n");
            } else {
                sb.append((String) permissions.get(i));
            }
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.permission_setting));
        // The message is the two template strings around the app name, then a newline and the
        // joined names.
        builder.setMessage(getResources().getString(R.string.permission_str1) + getResources().getString(R.string.app_name) + getResources().getString(R.string.permission_str2) + "\n" + sb.toString());
        // Cancel uses listener kind 0 and Settings uses kind 1; PermissionDialogClickListener does
        // what each kind needs.
        builder.setNegativeButton(getResources().getString(R.string.vin_button_cancel), new PermissionDialogClickListener(this, 0));
        builder.setPositiveButton(getResources().getString(R.string.home_setting_text), new PermissionDialogClickListener(this, 1));
        // The dialog cannot be cancelled, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            int resultSize = grantResults.length;
            requestedPermissions = new ArrayList();
            ArrayList notGranted = new ArrayList();
            for (int i = 0; i < resultSize; i++) {
                final String permission = permissions[i];
                // Each name is recorded whether granted or not, so the size comparison below
                // counts every requested name.
                requestedPermissions.add(permission);
                if (grantResults[i] != 0) {
                    // Every denial is counted in notGranted, but POST_NOTIFICATIONS skips the
                    // denial handling below API 33.
                    if ((BuildCompat.isAtLeastT()
                            || !TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission))
                            && Build.VERSION.SDK_INT >= 23) {
                        PermissionCompat.handlePermissionDenied(this, permission);
                    }
                    notGranted.add(permission);
                }
            }
            // An empty result array, for example from an interrupted request, is a cancellation and
            // is reported as all denied.
            if (!requestedPermissions.isEmpty() && notGranted.isEmpty()) {
                // With a null callback the outcome is simply dropped.
                if (permissionCallback != null) {
                    permissionCallback.onAllPermissionsGranted();
                }
            } else if (notGranted.size() == requestedPermissions.size()) {
                if (permissionCallback != null) {
                    permissionCallback.onAllDialogsNotShown(notGranted);
                }
            } else if (permissionCallback != null) {
                permissionCallback.onOtherPermissionsNotGranted(notGranted);
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
