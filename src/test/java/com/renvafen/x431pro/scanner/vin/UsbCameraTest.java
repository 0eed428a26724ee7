/*
 * Checks the capture screen when a USB video device is attached before launch. The screen turns
 * landscape, shows the UVC preview instead of the built-in surface, and opens and previews through
 * the USB helper singletons. The tests follow pause, resume and teardown and check that the torch
 * and orientation controls stay inert. Each test plants the device in the shadow UsbManager first,
 * because the camera helper looks for devices when it is initialised.
 */
package com.renvafen.x431pro.scanner.vin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.jiangdg.usbcamera.UVCCameraHelper;
import com.jiangdg.usbcamera.UVCUSBMonitorHelper;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    /** A USB video device is plugged in before the app starts. */
    static VinHost launchWithUsbCamera() {
        // The shadow builds the device without running a constructor, so its name and class go
        // straight into its fields; a video device class alone passes the monitor helper's filter,
        // with no interfaces needed.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mClass", UsbConstants.USB_CLASS_VIDEO);
        // The second argument also grants the app permission for this device.
        shadowOf((UsbManager) VinHost.app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return VinHost.launch(true);
    }

    @Test
    public void usbCameraIsOpenedAndPreviewsInLandscape() {
        CaptureActivity activity = launchWithUsbCamera().activity;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uvc_preview_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.preview_view).getVisibility());
        assertTrue(UVCCameraHelper.getInstance().isCameraOpened());
        assertTrue(UVCCameraHelper.getInstance().isPreviewing());
        // 640 x 480 is the USB helper's fixed preview size; the expected frame is 512 x 96 centred
        // in it, as 64 + 512 + 64 = 640 and 192 + 96 + 192 = 480.
        assertEquals(new Point(640, 480), activity.cameraManager.config.cameraResolution);
        assertEquals(new Rect(64, 192, 576, 288), activity.viewfinderView.cameraManager.getFramingRect());
    }

    @Test
    public void pauseStopsPreviewResumeRestartsItDestroyClosesTheCamera() {
        VinHost host = launchWithUsbCamera();
        UVCCameraHelper helper = UVCCameraHelper.getInstance();
        host.controller.pause();
        assertFalse(helper.isPreviewing());
        assertTrue(helper.isCameraOpened());
        host.controller.resume();
        assertTrue(helper.isPreviewing());
        host.controller.pause().stop().destroy();
        // Teardown may finish after destroy returns, so the test runs the looper until the camera
        // reports closed before asserting.
        VinHost.waitFor(() -> !helper.isCameraOpened());
        assertFalse(helper.isCameraOpened());
        assertFalse(UVCUSBMonitorHelper.getInstance().isRegistered());
    }

    @Test
    public void torchAndOrientationButtonsStayOff() {
        CaptureActivity activity = launchWithUsbCamera().activity;
        activity.flashlightButton.performClick();
        assertFalse(activity.flashlightOn);
        assertFalse(activity.orientationButton.isEnabled());
        // performClick runs the listener even on a disabled view, so the click reaches the
        // handler; the preference ends up true while the requested orientation stays landscape.
        activity.orientationButton.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preferences_orientation", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.selector_operation_orientation_disabled,
                shadowOf(activity.orientationButton.getDrawable()).getCreatedFromResId());
    }
}
