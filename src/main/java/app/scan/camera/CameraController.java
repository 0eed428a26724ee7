/*
 * Drives either a built-in android.hardware.Camera or a USB camera through UVCCameraHelper, and
 * works out the on-screen framing rect and its mapping into preview coordinates.
 * buildLuminanceSource uses that mapping to crop each frame. For the built-in camera the order is
 * openCameraPreview, which opens the camera and configures it the first time, then startPreview,
 * stopPreview and releaseCamera. The USB camera uses initCamera, startUvcPreview, stopUvcPreview
 * and closeUvcCamera. Both rects are cached until releaseCamera or setManualFramingRect clears
 * them. All instance methods that touch camera state synchronize on the controller.
 */
package app.scan.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.jiangdg.usbcamera.UVCUSBMonitorHelper;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.io.IOException;

import hardware.CameraHelper;
import app.vin.decode.DebugLog;

public final class CameraController {

    /**
     * When set, isCameraMissing reports true, so the USB path is taken even on a device with a
     * built-in camera.
     */
    public static boolean noCameraOverride;

    public final UVCCameraHelper uvcHelper;
    public final Context appContext;
    public final CameraConfig config;
    public final PreviewHandler previewHandler;

    public Camera camera;
    public Rect framingRect;
    public Rect previewFramingRect;
    public AutoFocusManager autoFocus;
    public boolean configured;
    /**
     * pendingWidth and pendingHeight hold a manual framing size requested before configuration;
     * openCameraPreview applies it and resets both to 0.
     */
    public int pendingWidth;
    public int pendingHeight;
    public boolean previewing;
    public int displayOrientation;
    /**
     * Stays -1 until openCameraPreview records the id that CameraHelper actually opened.
     */
    public int cameraId = -1;

    public CameraController(Application application) {
        appContext = application;
        config = new CameraConfig(application);
        previewHandler = new PreviewHandler(config);
        uvcHelper = UVCCameraHelper.getInstance();
    }

    public static boolean hasNewUsbDevice() {
        return UVCUSBMonitorHelper.getInstance().getNewUsbDeviceCount() > 0;
    }

    public static synchronized void initUsbMonitor(CaptureActivity activity, UVCCameraHelper.OnMyDevConnectListener listener) {
        UVCUSBMonitorHelper.getInstance().initUSBMonitor(activity, listener);
    }

    public static boolean isCameraMissing() {
        if (noCameraOverride) {
            return true;
        }
        return Camera.getNumberOfCameras() == 0;
    }

    public static synchronized void registerUsb() {
        UVCUSBMonitorHelper.getInstance().registerUSB();
    }

    public static synchronized void unregisterUsb() {
        UVCUSBMonitorHelper.getInstance().unregisterUSB();
        UVCUSBMonitorHelper.getInstance().release();
    }

    public final PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // Returns null whenever no rect can be computed yet, so callers must handle a null source.
        Rect roi = this.getFramingRectInPreview(this.displayOrientation);
        if(roi == null) {
            return null;
        } else {
            return new PlanarYUVLuminanceSource(data, width, height, roi.left, roi.top, roi.width(), roi.height(), false);
        }
    }

    /**
     * Clears previewing first, so startUvcPreview can start again after the camera is reopened.
     */
    public final synchronized void closeUvcCamera() {
        this.previewing = false;
        this.uvcHelper.closeCamera();
        this.uvcHelper.release();
    }

    public final synchronized void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
            // Dropping the cached rects makes them be recomputed on the next request.
            framingRect = null;
            previewFramingRect = null;
        }
    }

    public final synchronized Rect getFramingRect() {
        if (framingRect == null) {
            // Without a built-in camera the USB camera is used, so no opened camera is needed then
            if (!isCameraMissing() && camera == null) {
                return null;
            }
            Point screenResolution = config.screenResolution;
            if (screenResolution == null) {
                return null;
            }
            int width = screenResolution.x;
            int height = screenResolution.y;
            int widthChange;
            // Example: a 1080x1920 portrait screen gives a width of 1026 and a height of 384, with
            // offsets 27 and 768, so Rect(27, 768, 1053, 1152). A 1920x1080 landscape screen gives
            // 1536x216 at (192, 432).
            if (width < height) {
                widthChange = width * 95 / 100;
            } else {
                widthChange = width * 8 / 10;
            }

            // The minimum sizes are 240 wide and 34 high.
            if (widthChange < 240) {
                widthChange = 240;
            }

            int heightChange = height * 4 / 20;
            if (heightChange < 34) {
                heightChange = 34;
            }

            int offsetX = (width - widthChange) / 2;
            int offsetY = (height - heightChange) / 2;
            framingRect = new Rect(offsetX, offsetY, offsetX + widthChange, offsetY + heightChange);
            DebugLog.debug("CameraController", "Calculated framing rect: " + framingRect);
        }
        return framingRect;
    }

    public final synchronized Rect getFramingRectInPreview(int displayOrientation) {
        if (previewFramingRect == null) {
            Rect framingRect = getFramingRect();
            if (framingRect == null) {
                return null;
            }
            Rect rect = new Rect(framingRect);
            // Copying keeps the axis swap below from changing the config's own point.
            Point cameraResolution = new Point(config.cameraResolution);
            // Portrait orientations swap the preview axes
            if (displayOrientation == 90 || displayOrientation == 270) {
                cameraResolution.set(cameraResolution.y, cameraResolution.x);
            }

            Point screenResolution = config.screenResolution;
            if (screenResolution == null) {
                return null;
            }

            if (DebugLog.enabled) {
                DebugLog.debug("CameraController", String.format("getFramingRectInPreview with rate left=%d, right=%d,  top=%d,  bottom=%d,", rect.left * cameraResolution.x / screenResolution.x,
                        rect.right * cameraResolution.x / screenResolution.x, rect.top * cameraResolution.y / screenResolution.y, rect.bottom * cameraResolution.y / screenResolution.y));
            }
            // Center the scaled rect in the preview frame
            int frameWidth = rect.width();
            int frameHeight = rect.height();
            // The rect is scaled and then centred in the preview, dropping its screen offset.
            // Example: 1026x384 on a 1080x1920 screen, with a 1280x720 camera at orientation 90
            // (swapped to 720x1280), gives a half width of 342 and a half height of 128, so left
            // 18, right 702, top 512 and bottom 768. Integer division truncates each step.
            rect.left = cameraResolution.x / 2 - frameWidth * cameraResolution.x / screenResolution.x / 2;
            rect.right = cameraResolution.x / 2 + frameWidth * cameraResolution.x / screenResolution.x / 2;
            rect.top = cameraResolution.y / 2 - frameHeight * cameraResolution.y / screenResolution.y / 2;
            rect.bottom = cameraResolution.y / 2 + frameHeight * cameraResolution.y / screenResolution.y / 2;
            if (DebugLog.enabled) {
                DebugLog.debug("CameraController", String.format("getFramingRectInPreview left=%d, right=%d,  top=%d,  bottom=%d,", rect.left, rect.right, rect.top, rect.bottom));
            }
            // Cached until releaseCamera or setManualFramingRect sets it back to null.
            previewFramingRect = rect;
        }
        return previewFramingRect;
    }

    public final synchronized void initCamera(Activity activity, CameraViewInterface cameraViewInterface,
                                        UVCCameraHelper.OnMyDevConnectListener listener, AbstractUVCCameraHandler.CameraCallback cameraCallback) {
        uvcHelper.setDefaultFrameFormat(0);
        uvcHelper.initUVCCameraHelper(activity, cameraViewInterface, cameraCallback, listener);
        // USB frames use orientation 0, so getFramingRectInPreview does not swap axes for them.
        displayOrientation = 0;
        config.initFromUvc(uvcHelper);
    }

    public final synchronized boolean isCameraOpen() {
        return camera != null;
    }

    public final synchronized boolean isPreviewing() {
        return previewing;
    }

    public final synchronized boolean isUvcCameraOpened() {
        return uvcHelper.isCameraOpened();
    }

    public final synchronized void openCameraPreview(SurfaceHolder holder) throws IOException {
        Camera cam = camera;
        if (cam == null) {
            if (cameraId >= 0) {
                cam = CameraHelper.open(cameraId);
            } else {
                cam = CameraHelper.open(-1);
            }

            // Recorded before the null check, so a later call reopens the same id.
            cameraId = CameraHelper.lastOpenedId;
            if (cam == null) {
                throw new IOException();
            }
            camera = cam;
        }

        cam.setPreviewDisplay(holder);
        // Recomputed on every call; buildLuminanceSource passes it to getFramingRectInPreview.
        displayOrientation = CameraHelper.getDisplayOrientation(appContext, cameraId, camera);

        // configured is only ever set to true here and is not reset by releaseCamera, so a
        // reopened camera is not read into config again.
        if (!configured) {
            configured = true;
            config.initFromCamera(cam);
            // A manual size can only be clamped once the screen resolution is known, which is why
            // it waits until after initFromCamera.
            if (pendingWidth > 0 && pendingHeight > 0) {
                setManualFramingRect(pendingWidth, pendingHeight);
                pendingWidth = 0;
                pendingHeight = 0;
            }
        }

        Camera.Parameters parameters = cam.getParameters();
        // The flattened snapshot is taken before the desired parameters are applied, so it can be
        // restored if they are rejected.
        String parameterFlat = parameters == null ? null : parameters.flatten();

        try {
            config.setDesiredParameters(false, cam);
        } catch (RuntimeException exception) {
            if (DebugLog.enabled) {
                DebugLog.debug("CameraController", "Camera rejected parameters. Setting only minimal safe-mode parameters");
                DebugLog.debug("CameraController", "Resetting to saved camera params: " + parameterFlat);
            }

            // Without a snapshot there is no retry. If the safe-mode retry also throws, the
            // exception is logged and swallowed, and the camera keeps whatever parameters it has.
            if (parameterFlat != null) {
                parameters = cam.getParameters();
                parameters.unflatten(parameterFlat);

                try {
                    cam.setParameters(parameters);
                    config.setDesiredParameters(true, cam);
                } catch (RuntimeException safeModeException) {
                    DebugLog.warn("CameraController", "Camera rejected even safe-mode parameters! No configuration");
                }
            }
        }

    }

    public final synchronized void setManualFramingRect(int width, int height) {
        if (configured) {
            Point screenResolution = config.screenResolution;
            int x = screenResolution.x;
            // Example: 2000x300 on a 1080x1920 screen is clamped to 1080x300 and placed at (0,
            // 810).
            if (width > x) {
                width = x;
            }

            int y = screenResolution.y;
            if (height > y) {
                height = y;
            }

            int dx = (x - width) / 2;
            int dy = (y - height) / 2;
            this.framingRect = new Rect(dx, dy, dx + width, dy + height);
            DebugLog.debug("CameraController", "Calculated manual framing rect: " + this.framingRect);
            // Forces the preview rect to be derived again from the new screen rect.
            this.previewFramingRect = null;
        } else {
            // Applied once the camera has been configured
            pendingWidth = width;
            pendingHeight = height;
        }

    }

    public final synchronized void setPreviewResultListener(AbstractUVCCameraHandler.OnPreViewResultListener viewResultListener) {
        DebugLog.debug("CameraController", "setOnPreViewResultListenerForUVC isPreviewing=" + isPreviewing());
        uvcHelper.setOnPreviewFrameListener(viewResultListener);
    }

    public final synchronized void setTorch(boolean on) {
        if (!isCameraMissing()) {
            // The torch counts as lit when the flash mode is "on" or "torch"
            Camera.Parameters currentParameters;
            String flashMode;
            // A null camera, null parameters or a null flash mode all count as off.
            boolean currentlyOn = camera != null
                    && (currentParameters = camera.getParameters()) != null
                    && (flashMode = currentParameters.getFlashMode()) != null
                    && ("on".equals(flashMode) || "torch".equals(flashMode));
            // Parameters change only when the requested state differs from the current one, with
            // autofocus paused around the change.
            if (on != currentlyOn && camera != null) {
                if (autoFocus != null) {
                    autoFocus.stop();
                }

                Camera.Parameters parameters = camera.getParameters();
                config.setTorchMode(parameters, on, false);
                camera.setParameters(parameters);

                if (autoFocus != null) {
                    autoFocus.start();
                }
            }
        }
    }

    public final synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            // Any autofocus still running is cancelled before a new AutoFocusManager is created
            // for this preview session.
            camera.cancelAutoFocus();
            previewing = true;
            autoFocus = new AutoFocusManager(appContext, camera, this);
        }
    }

    public final synchronized void startUvcPreview(CameraViewInterface cameraViewInterface) {
        if (!previewing) {
            // The previewing flag is shared with the built-in camera path.
            previewing = true;
            uvcHelper.startPreview(cameraViewInterface);
        }
    }

    public final synchronized void stopPreview() {
        if (autoFocus != null) {
            autoFocus.stop();
            autoFocus = null;
        }

        if (camera != null && previewing) {
            camera.stopPreview();
            // Clearing the handler keeps a late frame from being delivered after the preview
            // stops.
            previewHandler.handler = null;
            previewHandler.messageWhat = 0;
            previewing = false;
        }
    }

    public final synchronized void stopUvcPreview() {
        if (this.previewing) {
            uvcHelper.stopPreview();
            previewing = false;
        }
    }
}
