/*
 * Drives the scan loop on the thread that creates it. The constructor starts a DecodeThread and,
 * when a camera is present, starts the preview and requests one frame for decoding. Frames and
 * captured pictures go to the decode thread's handler, whose success and failure messages come
 * back to handleMessage and are wrapped into ScanFrameData for activity.handleScanResult. The
 * state field lets only one frame request be pending at a time, and each path that reads the
 * decode handler first waits on handlerInitLatch.
 */
package app.vin.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.scan.camera.AutoFocusManager;
import app.scan.camera.CameraController;
import app.scan.camera.PictureHandler;
import app.scan.camera.PreviewHandler;
import app.vin.capture.ScanFrameData;
import com.renvafen.x431pro.scanner.vin.R;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/** 在相机预览与解码线程之间转发消息，并把识别结果交给 activity */
public final class CaptureHandler extends Handler {

    public final CaptureActivity activity;
    public final DecodeThread decodeThread;
    public final CameraController cameraManager;
    // 1：已请求预览帧；2：可再次请求预览帧
    public int state;

    public CaptureHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints, String characterSet,
                          CameraController cameraManager) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, baseHints, characterSet, new ViewfinderResultPointCallback(activity.viewfinderView));
        decodeThread.start();
        // state starts at 2 so that the first restartPreviewAndDecode call below passes its gate.
        state = 2;
        this.cameraManager = cameraManager;

        // Start ourselves capturing previews and decoding.
        DebugLog.warn("CaptureHandler", "CaptureActivityHandler created");

        // When isCameraMissing is true, no frame is requested here. state is set to 1 and a
        // preview-result listener is attached to the controller instead.
        if (!CameraController.isCameraMissing()) {
            cameraManager.startPreview();
            restartPreviewAndDecode();
        }
        else {
            if (state == 2) {
                state = 1;
                cameraManager.setPreviewResultListener(new UvcPreviewResultListener());
            }
        }
    }

    @Override public void handleMessage(Message message) {
        int messageWhat = message.what;

        // Forwards the restart to the decode handler, then restarts the preview and requests a
        // frame. The latch wait blocks until DecodeThread.run has created the handler; an
        // interrupt is swallowed and the code carries on.
        if (messageWhat == R.id.vin_restart_preview) {
            DecodeThread decodeThread = this.decodeThread;
            // 等待解码线程创建好 handler
            try {
                decodeThread.handlerInitLatch.await();
            } catch (InterruptedException ie) {
            }
            Message.obtain(decodeThread.handler, R.id.vin_restart_preview).sendToTarget();
            // A live result stopped the preview (bulk mode restarts only through this message).
            cameraManager.startPreview();
            restartPreviewAndDecode();
            return;
        }

        // Switches from preview decoding to a still capture. The pending one-shot preview callback
        // is cleared and its target emptied, and the picture callback is aimed at the decode
        // handler with vin_decode_camera_ocr. takingPicture is set before either autofocus or
        // takePicture runs.
        if (messageWhat == R.id.vin_take_picture) {
            CameraController cameraManager = this.cameraManager;
            DecodeThread decodeThread = this.decodeThread;
            try {
                decodeThread.handlerInitLatch.await();
            } catch (InterruptedException ie) {
            }
            VinDecodeHandler decodeHandler = decodeThread.handler;
            boolean previewing = cameraManager.previewing;
            AutoFocusManager autoFocusManager;
            // Without an active preview or an autofocus manager, the camera is treated as unusable
            // and an error dialog is shown instead.
            if (previewing && (autoFocusManager = cameraManager.autoFocus) != null) {
                // The callbacks are swapped while holding the autofocus manager's monitor, so code
                // synchronized on it sees all the capture fields set together.
                synchronized (autoFocusManager) {
                    if (decodeHandler != null && previewing) {
                        // 停止预览帧回调，改为拍照后交给解码线程识别
                        CameraController owner = autoFocusManager.cameraManager;
                        owner.camera.setOneShotPreviewCallback(null);
                        PreviewHandler previewCallback = owner.previewHandler;
                        previewCallback.handler = null;
                        previewCallback.messageWhat = 0;
                        PictureHandler pictureCallback = autoFocusManager.pictureCallback;
                        pictureCallback.handler = decodeHandler;
                        pictureCallback.messageWhat = R.id.vin_decode_camera_ocr;
                        autoFocusManager.takingPicture = true;
                        // With autofocus in use, no picture is taken here; autoFocus is started
                        // instead, with takingPicture already set.
                        if (autoFocusManager.useAutoFocus) {
                            autoFocusManager.autoFocus();
                        } else {
                            autoFocusManager.camera.takePicture(null, null, pictureCallback);
                        }
                    }
                }
                // The action view is swapped for the loading view while recognition runs;
                // sendDecodeSuccess and sendDecodeFailure hide the loading view again.
                activity.setActionViewVisible(false);
                activity.setLoadingViewVisible(true);
            } else {
                activity.showCameraErrorDialog();
            }
            // The viewfinder is redrawn in both the capture branch and the error branch.
            activity.viewfinderView.invalidate();
            return;
        }

        // Success reopens the frame gate but requests no frame here; a later vin_restart_preview
        // message requests the next one.
        if (messageWhat == R.id.vin_decode_succeeded) {
            state = 2;
            sendDecodeSuccess(message, activity);
            return;
        } else if (messageWhat == R.id.vin_decode_failed) {
            // We're decoding as fast as possible, so when one decode fails, start another.
            state = 2;
            Bundle bundle = message.getData();
            if (bundle == null) {
                return;
            }

            // Only scan_mode 1 keeps scanning: its failure is logged and control falls through to
            // request the next frame. Mode 2 reports the failure to the activity and restarts the
            // preview. Any other mode, such as 0, stops without a new frame request.
            int scanMode = bundle.getInt("scan_mode");
            if (scanMode != 1) {
                if (bundle.getInt("scan_mode") == 2) {
                    sendDecodeFailure(message, activity, true);
                }
                return;
            }
            if (DebugLog.enabled) {
                DebugLog.debug("CaptureHandler", bundle.getString("scan_failed_message"));
            }
        } else {
            // Message codes other than the four above are ignored.
            return;
        }

        restartPreviewAndDecode();
    }

    /** 按 scan_mode 把识别结果封装成 ScanFrameData 交给 activity */
    public static void sendDecodeSuccess(Message message, CaptureActivity activity) {
        // We got a hit!
        Bundle data = message.getData();
        if (data == null) return;
        ScanFrameData frameData;

        // Modes 0 and 1 take the Result from message.obj and make a mutable ARGB_8888 copy of the
        // compressed frame. They differ only in isInverted and isMultiScan, which are both true
        // for mode 1 and both false for mode 0.
        if (data.getInt("scan_mode") == 1) {
            Bitmap barcodeBitmap = null;
            float scaleFactor;
            byte[] compressedBitmap = data.getByteArray("barcode_bitmap");
            if (compressedBitmap != null) {
                barcodeBitmap = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
                // Mutable copy:
                barcodeBitmap = barcodeBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            scaleFactor = data.getFloat("barcode_scaled_factor");
            frameData = new ScanFrameData();
            frameData.result = (Result) message.obj;
            frameData.bitmap = barcodeBitmap;
            frameData.scaleFactor = scaleFactor;
            frameData.isInverted = true;
            frameData.isMultiScan = true;
        } else if (data.getInt("scan_mode") == 0) {
            Bitmap barcodeBitmap = null;
            float scaleFactor;
            byte[] compressedBitmap = data.getByteArray("barcode_bitmap");
            if (compressedBitmap != null) {
                barcodeBitmap = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
                // Mutable copy:
                barcodeBitmap = barcodeBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            scaleFactor = data.getFloat("barcode_scaled_factor");
            frameData = new ScanFrameData();
            frameData.result = (Result) message.obj;
            frameData.bitmap = barcodeBitmap;
            frameData.scaleFactor = scaleFactor;
            frameData.isInverted = false;
            frameData.isMultiScan = false;
        } else if (data.getInt("scan_mode") == 2) {
            activity.setLoadingViewVisible(false);
            Bitmap barcodeBitmap = null;
            float scaleFactor;
            String vin = (String) message.obj;
            Result rawResult = new Result(vin, null, null, null, new Date().getTime());
            byte[] compressedBitmap = data.getByteArray("barcode_bitmap");
            if (compressedBitmap != null) {
                barcodeBitmap = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
            }
            scaleFactor = data.getFloat("barcode_scaled_factor");
            frameData = new ScanFrameData();
            frameData.result = rawResult;
            frameData.bitmap = barcodeBitmap;
            frameData.scaleFactor = scaleFactor;
            frameData.isInverted = true;
            frameData.isMultiScan = false;
        } else {
            // An unknown scan_mode returns without calling the activity.
            return;
        }

        // All three modes set isFlashOn and pass the scan_bitmap_save_path entry as sourceText.
        frameData.isFlashOn = true;
        frameData.sourceText = data.getString("scan_bitmap_save_path");
        activity.handleScanResult(frameData);
    }

    /** 构造识别失败结果交给 activity；blankMode 为 true 时重新开始预览 */
    public static void sendDecodeFailure(Message message, CaptureActivity captureActivity, boolean blankMode) {

        Bundle data;
        Result r;
        Bitmap barcodeBitmap;
        float scaleFactor;
        ScanFrameData frameData;

        // decode failure
        data = message.getData();
        captureActivity.setLoadingViewVisible(false);
        barcodeBitmap = null;
        // Message.getData creates an empty Bundle when none is set, so data is not null. A
        // missing bitmap leaves barcodeBitmap null.
        byte[] compressedBitmap = data.getByteArray("barcode_bitmap");
        if (compressedBitmap != null) {
            barcodeBitmap = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
        }
        scaleFactor = data.getFloat("barcode_scaled_factor");
        // The failure result carries the localized failure-tip string as its text, so the activity
        // shows it through the same handleScanResult path used for successes.
        r = new Result(captureActivity.getResources().getString(R.string.vin_recognition_faild_tips), null, null, null, new Date().getTime());
        frameData = new ScanFrameData();
        frameData.result = r;
        frameData.bitmap = barcodeBitmap;
        frameData.scaleFactor = scaleFactor;
        frameData.isInverted = true;
        frameData.isMultiScan = false;
        // Unlike a success, a failure has isFlashOn false and sourceText null.
        frameData.isFlashOn = false;
        frameData.sourceText = null;
        captureActivity.handleScanResult(frameData);

        if (blankMode) {
            CameraController cameraManager = captureActivity.cameraManager;
            // If the activity has no controller, nothing is restarted.
            if (cameraManager != null) {
                cameraManager.startPreview();
            }
        }
    }

    /**
     * Requests one preview frame for the decode thread, but only when a camera exists and state is
     * 2. It sets state to 1, so further calls do nothing until a result resets the state. For
     * example, after a mode 1 failure, handleMessage sets state to 2 and calls here, which arms a
     * one-shot callback with vin_decode aimed at the decode handler.
     */
    public void restartPreviewAndDecode() {
        DebugLog.warn("CaptureHandler", "restartPreviewAndDecode state=".concat(CaptureState.name(state)));
        if (CameraController.isCameraMissing() || state != 2) return;
        state = 1;
        CameraController cameraManager = this.cameraManager;
        DecodeThread decodeThread = this.decodeThread;
        try {
            decodeThread.handlerInitLatch.await();
        } catch (InterruptedException ie) {
        }
        VinDecodeHandler decodeHandler = decodeThread.handler;
        // 请求下一帧预览交给解码线程
        synchronized (cameraManager) {
            Camera camera = cameraManager.camera;
            if (camera != null && cameraManager.previewing) {
                PreviewHandler previewCallback = cameraManager.previewHandler;
                previewCallback.handler = decodeHandler;
                previewCallback.messageWhat = R.id.vin_decode;
                camera.setOneShotPreviewCallback(previewCallback);
            }
        }
    }
}
