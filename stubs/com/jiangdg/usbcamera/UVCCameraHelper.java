package com.jiangdg.usbcamera;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.List;

/**
 * Stand-in for the USB camera library's helper, which can't be had (it drives a real device). It
 * opens the first attached USB video device the monitor finds and keeps the camera's state: open,
 * previewing, the preview size and listener.
 */
public class UVCCameraHelper {
    public static final int DEFAULT_WIDTH = 640;
    public static final int DEFAULT_HEIGHT = 480;

    private static UVCCameraHelper instance;
    private boolean opened;
    private boolean previewing;
    private int frameFormat;
    private CameraViewInterface cameraView;
    private AbstractUVCCameraHandler.CameraCallback cameraCallback;
    private AbstractUVCCameraHandler.OnPreViewResultListener previewListener;

    public interface OnMyDevConnectListener {
        default void onConnectDev(UsbDevice device, boolean isConnected) {
        }

        default void onDisConnectDev(UsbDevice device) {
        }
    }

    public static synchronized UVCCameraHelper getInstance() {
        if (instance == null) {
            instance = new UVCCameraHelper();
        }
        return instance;
    }

    public void setDefaultFrameFormat(int format) {
        frameFormat = format;
    }

    /**
     * Here the first attached video device opens at once, and onConnectDev and onOpen run on the
     * calling thread with no USB permission request, unlike the library, which opens the device
     * only once permission is granted.
     */
    public void initUVCCameraHelper(Activity activity, CameraViewInterface cameraView,
                                    AbstractUVCCameraHandler.CameraCallback callback, OnMyDevConnectListener listener) {
        this.cameraView = cameraView;
        this.cameraCallback = callback;
        List<UsbDevice> devices = UVCUSBMonitorHelper.getInstance().getVideoDevices();
        if (!devices.isEmpty()) {
            opened = true;
            listener.onConnectDev(devices.get(0), true);
            callback.onOpen();
        }
    }

    /**
     * Fixed at 640 x 480 in this stub.
     */
    public int getPreviewWidth() {
        return DEFAULT_WIDTH;
    }

    public int getPreviewHeight() {
        return DEFAULT_HEIGHT;
    }

    public boolean isCameraOpened() {
        return opened;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void setOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener) {
        previewListener = listener;
    }

    public void startPreview(CameraViewInterface view) {
        if (opened) {
            cameraView = view;
            previewing = true;
            cameraCallback.onStartPreview();
        }
    }

    public void stopPreview() {
        if (previewing) {
            previewing = false;
            cameraCallback.onStopPreview();
        }
    }

    public void closeCamera() {
        stopPreview();
        if (opened) {
            opened = false;
            cameraCallback.onClose();
        }
    }

    public void release() {
        cameraView = null;
        previewListener = null;
    }
}
