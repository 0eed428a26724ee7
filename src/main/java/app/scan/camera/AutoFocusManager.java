/*
 * Drives a repeating autofocus loop and a one-shot capture. start begins focusing, and each
 * onAutoFocus either takes a picture through PictureHandler when takingPicture is set, or
 * schedules a later focus through a DelayedTask. stop sets stopped and cancels both the pending
 * task and any running focus, and stopped blocks further rescheduling. The shared flags are read
 * and written only in synchronized methods.
 */
package app.scan.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;

import java.util.concurrent.RejectedExecutionException;

import app.vin.capture.DelayedTask;
import app.vin.decode.DebugLog;

/** Keeps the camera focused, and takes the picture once focused while takingPicture is set. */
public final class AutoFocusManager implements Camera.AutoFocusCallback {
    public final Camera camera;
    public final CameraController cameraManager;
    public final PictureHandler pictureCallback;
    public final boolean useAutoFocus;
    public boolean takingPicture;
    public boolean stopped;
    public DelayedTask focusTask;

    public AutoFocusManager(Context context, Camera camera, CameraController cameraManager) {
        this.camera = camera;
        this.cameraManager = cameraManager;
        this.pictureCallback = new PictureHandler(cameraManager.config);
        String focusMode = camera.getParameters().getFocusMode();
        // useAutoFocus is fixed here from the mode the camera reports; for any mode other than
        // auto or macro, startAutoFocus does nothing.
        useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
                || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
        start();
    }

    public synchronized void start() {
        stopped = false;
        startAutoFocus();
    }

    public synchronized void startAutoFocus() {
        // Clearing focusTask first lets focusLater schedule again after this run.
        focusTask = null;
        if (useAutoFocus && !stopped) {
            try {
                camera.autoFocus(this);
            } catch (RuntimeException re) {
                DebugLog.warn("AutoFocusManager", "Unexpected exception while focusing " + re);
                focusLater();
            }
        }
    }

    /** Focuses now; the callback then takes the picture, as takingPicture is set. */
    public synchronized void autoFocus() {
        stopped = false;
        camera.cancelAutoFocus();
        camera.autoFocus(this);
    }

    public synchronized void stop() {
        stopped = true;
        if (focusTask != null) {
            // cancel(true) may interrupt the delayed task; clearing the field lets a later start
            // schedule anew.
            focusTask.cancel(true);
            focusTask = null;
        }
        if (useAutoFocus) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException re) {
                DebugLog.warn("AutoFocusManager", "Unexpected exception while cancelling focusing " + re);
            }
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera theCamera) {
        // The success flag is not consulted, so a failed focus still captures or reschedules. The
        // flag is cleared before the capture, so the next callback resumes the loop instead of
        // capturing again.
        if (takingPicture) {
            takingPicture = false;
            camera.takePicture(null, null, pictureCallback);
        } else {
            focusLater();
        }
    }

    private void focusLater() {
        // At most one delayed task exists at a time, and none is created after stop.
        if (!stopped && focusTask == null) {
            focusTask = new DelayedTask(1, this);
            try {
                focusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException ree) {
                // When the executor refuses the task, the field is cleared so a later call can try
                // again; until then focusing pauses.
                focusTask = null;
            }
        }
    }
}
