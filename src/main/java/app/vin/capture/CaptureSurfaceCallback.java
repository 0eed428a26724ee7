/*
 * Tracks the preview surface's lifecycle through the capture activity's shared hasSurface flag and
 * starts the camera once a surface exists. On creation it opens the camera through the activity
 * unless a photo OCR result is pending, then restores the torch if the flashlight flag was on. On
 * destruction it clears the flag, so the next creation initializes the camera again.
 */
package app.vin.capture;

import android.view.SurfaceHolder;

import app.vin.decode.DebugLog;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

/**
 * {@link SurfaceHolder.Callback} for the preview surface.
 */
public final class CaptureSurfaceCallback implements SurfaceHolder.Callback {
  public final CaptureActivity activity;

  public CaptureSurfaceCallback(CaptureActivity activity) {
    this.activity = activity;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    if (DebugLog.enabled) {
      DebugLog.debug("CaptureActivity", " surfaceCreated ");
    }
    // A repeated create callback while the flag is still set is ignored, so the camera is not
    // initialized twice.
    if (activity.hasSurface) {
      return;
    }
    activity.hasSurface = true;
    if (!activity.isGetPhotoOcrResult) {
      activity.initCamera(holder);
      if (activity.flashlightOn) {
        activity.setFlashlightIcon(true);
        // The torch is set only when a camera manager exists after initCamera, but the icon is
        // updated either way.
        if (activity.cameraManager != null) {
          activity.cameraManager.setTorch(true);
        }
      }
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if (DebugLog.enabled) {
      DebugLog.debug("CaptureActivity", " surfaceChanged ");
    }
    // do nothing
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    if (DebugLog.enabled) {
      DebugLog.debug("CaptureActivity", " surfaceDestroyed ");
    }
    activity.hasSurface = false;
  }
}
