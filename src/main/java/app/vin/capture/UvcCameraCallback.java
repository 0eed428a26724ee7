/*
 * Declares an empty implementer of the UVC camera handler's callback interface.
 */
package app.vin.capture;

import com.serenegiant.usb.common.AbstractUVCCameraHandler;

public final class UvcCameraCallback implements AbstractUVCCameraHandler.CameraCallback {}
