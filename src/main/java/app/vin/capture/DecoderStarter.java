/*
 * A thread whose run closes the activity's UVC camera only when a camera manager exists and
 * reports that camera as open; otherwise it does nothing.
 */
package app.vin.capture;

import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

// Closes the UVC camera if it is open.
public final class DecoderStarter extends Thread {
  public final CaptureActivity activity;
  public DecoderStarter(CaptureActivity activity) { this.activity = activity; }

  @Override
  public void run() {
    if (activity.cameraManager != null && activity.cameraManager.isUvcCameraOpened()) {
        activity.cameraManager.closeUvcCamera();
    }
  }
}
