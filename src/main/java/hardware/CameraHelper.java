/*
 * Opens a camera and sets its preview rotation. open picks a camera id and records it in
 * lastOpenedId, which can then be passed to getDisplayOrientation. That method combines the screen
 * rotation with the camera's mounting orientation and applies the result to the preview.
 */
package hardware;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

/** Opens a camera by id and works out its display orientation. */
public final class CameraHelper {
    /** The id tried by the last open call, -1 when there was none to try. */
    public static int lastOpenedId = -1;

    /** -1 opens the first back-facing camera (or camera 0 when none faces back); null when none. */
    public static Camera open(int cameraId) {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            lastOpenedId = -1;
            return null;
        }
        if (cameraId < 0) {
            cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
        }
        lastOpenedId = cameraId;
        // An explicit id past the last camera returns null but is still recorded.
        return cameraId < count ? Camera.open(cameraId) : null;
    }

    /** Degrees the preview is turned to show upright, applied with setDisplayOrientation. */
    public static int getDisplayOrientation(Context context, int cameraId, Camera camera) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front case: the screen rotation is added and the sum is subtracted from 360. For
            // example, orientation 270 at rotation 0 gives 360-270=90.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back case: the screen rotation is subtracted. Orientation 90 gives 90 at rotation 0
            // and 0 at rotation 90; adding 360 keeps the value non-negative before the modulo.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        return result;
    }
}
