package com.jiangdg.usbcamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB camera library's monitor, which can't be had: it finds attached USB video
 * devices through the platform's UsbManager and keeps whether it is registered.
 */
public class UVCUSBMonitorHelper {
    private static UVCUSBMonitorHelper instance;
    private UsbManager usbManager;
    private UVCCameraHelper.OnMyDevConnectListener listener;
    private boolean registered;

    public static synchronized UVCUSBMonitorHelper getInstance() {
        if (instance == null) {
            instance = new UVCUSBMonitorHelper();
        }
        return instance;
    }

    public void initUSBMonitor(Activity activity, UVCCameraHelper.OnMyDevConnectListener listener) {
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    /**
     * Registering only sets a flag here: no receiver is installed, so the listener saved by
     * initUSBMonitor is never told of an attach or detach.
     */
    public void registerUSB() {
        registered = true;
    }

    public void unregisterUSB() {
        registered = false;
    }

    public void release() {
        usbManager = null;
        listener = null;
    }

    public boolean isRegistered() {
        return registered;
    }

    public int getNewUsbDeviceCount() {
        return getVideoDevices().size();
    }

    public List<UsbDevice> getVideoDevices() {
        List<UsbDevice> devices = new ArrayList<>();
        if (usbManager == null) {
            return devices;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            boolean video = device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO;
            for (int i = 0; !video && i < device.getInterfaceCount(); i++) {
                video = device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO;
            }
            if (video) {
                devices.add(device);
            }
        }
        return devices;
    }
}
