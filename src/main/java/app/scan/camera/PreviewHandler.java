/*
 * Forwards one preview frame, together with the camera resolution, to a handler set by the caller.
 * CameraController.stopPreview clears handler and messageWhat.
 */
package app.scan.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import app.vin.decode.DebugLog;

public final class PreviewHandler implements Camera.PreviewCallback {

    public final CameraConfig config;
    public Handler handler;
    public int messageWhat;

    public PreviewHandler(CameraConfig config) {
        this.config = config;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = this.config.cameraResolution;
        Handler theHandler = this.handler;
        // Without a resolution or a handler the frame is dropped and only logged.
        if (cameraResolution != null && theHandler != null) {
            // The message carries the width as arg1, the height as arg2 and the frame bytes as
            // obj.
            Message message = theHandler.obtainMessage(this.messageWhat, cameraResolution.x, cameraResolution.y, data);
            message.sendToTarget();
            // The handler receives only one frame
            this.handler = null;
        } else {
            DebugLog.debug("PreviewHandler", "Got preview callback, but no handler or resolution available");
        }
    }
}
