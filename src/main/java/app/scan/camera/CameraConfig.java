/*
 * Works out the camera preview size and applies camera parameters. initFromCamera, or initFromUvc
 * for a USB camera, must run first, because setDesiredParameters reads cameraResolution.
 * setDesiredParameters then applies the saved front-light preference as torch or off, picks auto
 * or macro focus outside safe mode, and sets the preview size in a single setParameters call.
 */
package app.scan.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.jiangdg.usbcamera.UVCCameraHelper;

import java.util.List;

/** Screen and preview sizes, and the camera parameters chosen from them. */
public final class CameraConfig {
    public final Context context;
    public Point screenResolution;
    public Point cameraResolution;

    public CameraConfig(Context context) {
        this.context = context;
    }

    /** Reads the display size and picks the preview size nearest to it. */
    public void initFromCamera(Camera camera) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);
        screenResolution = screen;
        Camera.Parameters parameters = camera.getParameters();
        // Preview sizes are given landscape, so a portrait screen is compared with its axes swapped.
        int wantX = Math.max(screen.x, screen.y);
        int wantY = Math.min(screen.x, screen.y);
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Distance is the sum of the absolute width and height gaps, computed in long. For
                // a 1080x1920 portrait screen the target is 1920x1080: a 1920x1080 size scores 0,
                // and 1280x720 scores 640+360=1000.
                long diff = Math.abs((long) size.width - wantX) + Math.abs((long) size.height - wantY);
                // Strict less-than keeps the first of equally near sizes in list order.
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = size;
                }
            }
        }
        if (best == null) {
            // With no supported list, the current preview size is kept.
            best = parameters.getPreviewSize();
        }
        cameraResolution = new Point(best.width, best.height);
    }

    /** The USB camera gives both sizes from its own preview size. */
    public void initFromUvc(UVCCameraHelper helper) {
        // Both points take the USB preview size, so screen and preview match exactly and no size
        // is chosen.
        screenResolution = new Point(helper.getPreviewWidth(), helper.getPreviewHeight());
        cameraResolution = new Point(helper.getPreviewWidth(), helper.getPreviewHeight());
    }

    public void setDesiredParameters(boolean safeMode, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            // A camera without parameters is left untouched, torch and focus included.
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the stored value ON turns the torch on; AUTO, OFF or a missing preference all give
        // off.
        setTorchMode(parameters, "ON".equals(prefs.getString("preferences_front_light_mode", "OFF")), safeMode);
        if (!safeMode) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Auto focus is preferred over macro; when neither is supported, the focus mode stays
            // as it was.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            }
        }
        // The preview size comes from the init step, so this needs one of the init methods to have
        // run; cameraResolution is null before that.
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        camera.setParameters(parameters);
    }

    /** Sets flash mode torch or off where the camera supports it. */
    public void setTorchMode(Camera.Parameters parameters, boolean on, boolean safeMode) {
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> flashModes = parameters.getSupportedFlashModes();
        // An unsupported mode is skipped silently, so a camera without torch keeps its current
        // flash mode.
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
        }
    }
}
