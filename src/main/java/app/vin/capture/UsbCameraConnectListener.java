/*
 * Declares an empty implementer of the USB camera device connect listener interface.
 */
package app.vin.capture;

import com.jiangdg.usbcamera.UVCCameraHelper;

public final class UsbCameraConnectListener implements UVCCameraHelper.OnMyDevConnectListener {}
