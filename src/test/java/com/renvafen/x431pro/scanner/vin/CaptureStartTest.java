/*
 * Robolectric tests of CaptureActivity startup: with permission the preview and overlays show and
 * the camera previews; without it a settings dialog appears whose cancel button finishes the
 * activity; and below API 33 the notification permission is dropped from a request.
 */
package com.renvafen.x431pro.scanner.vin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import app.vin.capture.PermissionResultCallback;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureStartTest {
    @Test
    public void launchReachesCaptureScreen() {
        CaptureActivity activity = VinHost.launch(true).activity;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewfinder_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_view).getVisibility());
        // The loading view is hidden once startup has completed.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
        assertTrue(activity.cameraManager.isPreviewing());
        assertEquals(0, activity.initialState);
    }

    @Test
    public void deniedPermissionsShowSettingsDialogWhoseCancelFinishes() {
        CaptureActivity activity = VinHost.launch(false).activity;
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only the fixed prefix is matched; the permission list follows the newline.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Please allow VIN Scanner these permissions in the settings:\n"));
        // The dialog alone does not finish the activity; only the negative button plus draining
        // the main looper does.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        VinHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationPermissionIsLeftOutOfTheRequestBelowApi33() {
        CaptureActivity activity = VinHost.launch(false).activity;
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is swapped by reflection and restored in finally,
        // which keeps later tests on the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            activity.requestPermissions(new PermissionResultCallback(activity, 0),
                    Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // With SDK 32, POST_NOTIFICATIONS is filtered out and only CAMERA reaches the system
        // request.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
