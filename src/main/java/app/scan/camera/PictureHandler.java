/*
 * Delivers a taken picture's bytes once to a handler chosen by the caller, tagged with
 * messageWhat.
 */
package app.scan.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import app.vin.decode.DebugLog;

public final class PictureHandler implements Camera.PictureCallback {

    public final CameraConfig config;
    public Handler handler;
    public int messageWhat;

    public PictureHandler(CameraConfig config) {
        this.config = config;
    }

    @Override
    public final void onPictureTaken(byte[] bytes, Camera camera) {
        Point cameraResolution = config.cameraResolution;
        Handler handler = this.handler;
        if (handler != null) {
            // The message carries the camera width as arg1, the height as arg2 and the picture
            // bytes as obj. sendToTarget posts it to the handler's thread.
            Message message = handler.obtainMessage(messageWhat, cameraResolution.x, cameraResolution.y, bytes);
            message.sendToTarget();
            // The handler receives only one picture
            this.handler = null;
        } else {
            DebugLog.debug("PictureHandler", "Got Picture callback, but no handler for it");
        }

    }
}
