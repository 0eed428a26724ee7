/*
 * Declares an empty implementer of the camera view callback interface, with no members of its own.
 */
package app.vin.capture;

import com.serenegiant.usb.widget.CameraViewInterface;

public final class CameraViewCallback implements CameraViewInterface.Callback {}
