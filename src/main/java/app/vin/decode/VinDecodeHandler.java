/*
 * Turns camera data into a 17-character VIN, either by OCR or by reading a barcode, and reports
 * each outcome to the capture handler as a message. handleMessage runs on the Looper this handler
 * is bound to and dispatches on the message id. Preview frames go to decodeFrame (OCR stream,
 * preference mode 1) or to decodeBarcode (ZXing, after rotating the YUV buffer). A still picture
 * is rotated, cropped, saved and recognised as a file, and a quit message drops pending work and
 * stops the Looper. Results leave through sendSuccess, sendSuccessWithImage or sendFailure as
 * vin_decode_succeeded or vin_decode_failed messages whose Bundle carries scan_mode and, on
 * success, optional JPEG bytes.
 */
package app.vin.decode;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import app.scan.camera.CameraController;
import com.renvafen.x431pro.scanner.vin.R;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.kernal.smartvisionocr.RecogService;
import com.kernal.smartvisionocr.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.EnumMap;

/**
 * 识别线程处理器.
 */
public final class VinDecodeHandler extends Handler {

    /**
     * TAG.
     */
    private static final String TAG = "VinDecodeHandler";

    /**
     * 捕获界面.
     */
    public final CaptureActivity activity;

    /**
     * 上下文.
     */
    public final CaptureActivity context;

    /**
     * 多格式识别.
     */
    public final MultiFormatReader reader;

    /**
     * ROI.
     */
    public final int[] framingRect = new int[4];

    /**
     * GetResults返回的结果信息.
     */
    public final int[] resultBuffer = new int[2];

    /**
     * 页面是否刚初始化预览.
     */
    public boolean isInitiallyFirstStartPreview = true;

    /**
     * 识别服务Binder.
     */
    public RecogService.MyBinder recogService = null;

    /**
     * Handler处理消息的时间开始点，用于计算识别时间.
     */
    public long decodeHandlerStartTime = 0;

    /**
     * 记录摄像头预览的图像旋转角度.
     */
    public int rotation = 0;

    /**
     * OCR识别方式
     */
    public final SharedPreferences sharedPreferences;
    /**
     * Set true on success and false on failure, but only while CameraController.isCameraMissing()
     * is true. In that state a true value makes decodeFrame and decodeBarcode return at once
     * without sending any message, until vin_restart_preview or a failure clears it.
     */
    public boolean isRecognitionSuccessForUVC = false;

    /**
     * decode线程handler构造函数.
     *
     * @param activity CaptureActivity实例
     * @param hints    编码类型
     */
    public VinDecodeHandler(CaptureActivity activity, EnumMap<DecodeHintType, Object> hints) {
        // activity and context hold the same CaptureActivity; context is used only for string
        // lookups in decodeFrame's error path, while activity is read for cameraManager,
        // captureHandler and ocrBinder.
        this.activity = activity;
        this.context = activity;
        reader = new MultiFormatReader();
        // Hints are set once here; decodeBarcode calls decodeWithState, which decodes with these
        // stored hints instead of passing hints on each call.
        reader.setHints(hints);
        String imageDir = VinPaths.resourcesImageDir;

        // The OCR mode is read from these preferences on every vin_decode message, so a changed
        // preferences_ocr_mode applies from the next frame.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case R.id.vin_decode:
                // Mode 1, which is also the default when the key is absent, selects the OCR
                // stream; any other value selects barcode decoding.
                int ocrMode = sharedPreferences.getInt("preferences_ocr_mode", 1);


                CameraController cameraController = activity.cameraManager;
                // rotation is stored in the field before decoding, because both decode methods
                // read the field rather than taking rotation as an argument.
                rotation = cameraController.displayOrientation;

                if (ocrMode == 1) {
                	int x = cameraController.config.cameraResolution.x;
                    // For this message msg.obj is the raw preview frame, arg1 its width and arg2
                    // its height.
                    decodeFrame((byte[]) msg.obj, msg.arg1, msg.arg2);
                } else {
                    decodeBarcode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }


                break;

            case R.id.vin_decode_camera_ocr:
                CameraController cameraControllerOCR = activity.cameraManager;
                int rotation_ocr = cameraControllerOCR.displayOrientation;
                // The framing rectangle is taken for the rotated orientation, because it is later
                // used as a crop rectangle in the rotated bitmap's coordinates.
                Rect previewRect = cameraControllerOCR.getFramingRectInPreview(rotation_ocr);
                // Preview is stopped before the picture is processed and is not restarted anywhere
                // in this branch.
                activity.cameraManager.stopPreview();
                byte[] bytesOCR = (byte[]) msg.obj;


                CaptureHandler accessHandler = activity.captureHandler;
                // 关键帧图保存目录
                String imageDir = VinPaths.resourcesImageDir;
                DebugLog.debug("DecodeUtils", "takepicture decode start");


                // Here msg.obj holds encoded image bytes that BitmapFactory can decode, not the
                // raw NV21 frame used by vin_decode.
                Bitmap bMap0 = BitmapFactory.decodeByteArray(bytesOCR, 0, bytesOCR.length);
                Matrix matrix0 = new Matrix();
                matrix0.reset();
                matrix0.postRotate(rotation_ocr);
                // Rotating by the display orientation swaps the sides for 90 or 270 degrees, so a
                // 4000x3000 picture becomes 3000x4000; previewRect must lie inside those bounds or
                // the crop below throws.
                Bitmap clipBitmap0 = Bitmap.createBitmap(bMap0, 0, 0, bMap0.getWidth(), bMap0.getHeight(), matrix0, true);
                DebugLog.debug("DecodeUtils", "clipBitmap0 width=" + clipBitmap0.getWidth() + " height=" + clipBitmap0.getHeight() + " previewRect=" + previewRect.toString());
                Bitmap clipBitmap = Bitmap.createBitmap(clipBitmap0, previewRect.left, previewRect.top, previewRect.width(), previewRect.height());

                // The clip is saved under imageDir and recognised whole, then the result goes to
                // accessHandler in scan_mode 2.
                ByteArrayOutputStream clipJpeg = new ByteArrayOutputStream();
                // Quality 100 is used, and the same JPEG bytes are written to disk and later
                // placed in the success bundle.
                clipBitmap.compress(Bitmap.CompressFormat.JPEG, 100, clipJpeg);
                byte[] clipBytes = clipJpeg.toByteArray();
                String clipPath = imageDir + "smartVisition" + Utils.pictureName() + ".jpg";
                String vin = null;
                // The directory is created before writing; a failed save is only logged, and
                // recognition is still attempted on clipPath.
                new File(imageDir).mkdirs();
                try (FileOutputStream clipOut = new FileOutputStream(clipPath)) {
                    clipOut.write(clipBytes);
                } catch (IOException e) {
                    DebugLog.warn("DecodeUtils", "takepicture save failed " + e);
                }
                RecogService.MyBinder binder = activity.ocrBinder;
                if (binder != null) {
                    binder.SetCurrentTemplate("SV_ID_VIN_CARWINDOW");
                    // The ROI spans the whole clip, because the framing rectangle was already
                    // applied by the crop.
                    binder.SetROI(new int[]{0, 0, clipBitmap.getWidth(), clipBitmap.getHeight()}, clipBitmap.getWidth(), clipBitmap.getHeight());
                    binder.LoadImageFile(clipPath);
                    // A return of 0 counts as success, the same as in decodeFrame; on any other
                    // code vin stays null and a failure is sent.
                    if (binder.Recognize("YOUR_DEV_CODE", "SV_ID_VIN_CARWINDOW") == 0) {
                        vin = binder.GetResults(resultBuffer);
                    }
                    // The next preview frame sets its own ROI again.
                    isInitiallyFirstStartPreview = true;
                }
                if (accessHandler != null) {
                    Bundle clipBundle = new Bundle();
                    clipBundle.putInt("scan_mode", 2);
                    Message clipMessage;
                    // Only a 17-character result with a positive resultBuffer[0] is accepted, the
                    // same test decodeFrame uses.
                    if (vin != null && vin.length() == 17 && resultBuffer[0] > 0) {
                        clipMessage = Message.obtain(accessHandler, R.id.vin_decode_succeeded, vin);
                        clipBundle.putByteArray("barcode_bitmap", clipBytes);
                        clipBundle.putFloat("barcode_scaled_factor", (float) 1);
                        clipBundle.putString("scan_bitmap_save_path", clipPath);
                    } else {
                        clipMessage = Message.obtain(accessHandler, R.id.vin_decode_failed);
                    }
                    clipMessage.setData(clipBundle);
                    clipMessage.sendToTarget();
                }


                // All three bitmaps are recycled after the message is sent; the bundle carries
                // JPEG bytes rather than bitmaps, so the receiver does not depend on them.
                if (!bMap0.isRecycled()) {
                    bMap0.recycle();
                }
                if (!clipBitmap0.isRecycled()) {
                    clipBitmap0.recycle();
                }
                if (!clipBitmap.isRecycled()) {
                    clipBitmap.recycle();
                }
                break;
            case R.id.vin_restart_preview:
                // A preview restart only clears the success flag when the camera is missing, which
                // lets the decode methods run again.
                if (CameraController.isCameraMissing()) {
                    isRecognitionSuccessForUVC = false;
                }
                synchronized (this) {


                }
                break;
            case R.id.vin_quit:
                // Pending decode messages are removed before quitting so that no queued frame is
                // handled; Looper.myLooper() is the Looper of the thread running this handler.
                removeMessages(R.id.vin_decode);
                removeMessages(R.id.vin_decode_camera_ocr);
                Looper.myLooper().quit();
                break;
        }
    }

    /**
     * 解码条码图片.
     */
    public final void decodeBarcode(byte[] data, int width, int height) {

        if (DebugLog.enabled) {
            DebugLog.debug(TAG, "decodeBarcode  isRecognitionSuccessForUVC=" + isRecognitionSuccessForUVC);
        }
        // This early return sends nothing, neither success nor failure.
        if (CameraController.isCameraMissing() && isRecognitionSuccessForUVC) {
            return;
        }


        synchronized (this) {

        }
        long start = System.currentTimeMillis();

        Result rawResult = null;

        PlanarYUVLuminanceSource source = null;
        try {

            // data is in NV21 layout: width*height luma bytes, then width*height/2 bytes of
            // interleaved chroma pairs. Rotation values other than 0, 90, 180 and 270 leave source
            // null.
            switch (rotation) {
                case 0:
                    source = activity.cameraManager.buildLuminanceSource(data, width, height);
                    break;
                case 90:
                    String imageDir90 = VinPaths.resourcesImageDir;
                    byte[] bytesLater = new byte[width * height * 3 / 2];

                    int n = 0;


                    // Luma rotated 90 degrees clockwise: each source column, read from bottom to
                    // top, becomes one destination row. For width 4 and height 2 the first row is
                    // data[4], data[0].
                    for (int j = 0; j < width; j++) {
                        for (int i = height - 1; i >= 0; i--) {
                            bytesLater[n++] = data[i * width + j];
                        }
                    }
                    int wh = width * height;
                    // UV数据从数组末尾向前填充
                    int last = width * height * 3 / 2 - 1;
                    // Chroma is written from the end of the buffer backwards, two bytes at a time,
                    // walking source columns from the right and keeping each pair's byte order;
                    // this needs an even width and covers height/2 chroma rows.
                    for (int j = width - 1; j > 0; j -= 2) { //注意是从右边第一列、第三列、第五列开始，且j=j-2
                        for (int i = 0; i < height / 2; i++) {
                            bytesLater[last] = data[wh + i * width + j];
                            bytesLater[last - 1] = data[wh + i * width + j - 1];
                            last -= 2;
                        }
                    }

                    // Width and height are swapped because the rotated image is height pixels
                    // wide.
                    source = activity.cameraManager.buildLuminanceSource(bytesLater, height, width);
                    break;
                case 180:
                    String imageDir180 = VinPaths.resourcesImageDir;
                    byte[] bytes180 = new byte[width * height * 3 / 2];

                    int n180 = 0;

                    byte v;


                    // For 180 degrees the luma plane is simply reversed byte by byte.
                    for (int m = width * height - 1; m >= 0; m--) {
                        bytes180[n180++] = data[m];
                    }
                    // Chroma pairs are reversed in order but each pair keeps its own byte order,
                    // so pairs (a,b),(c,d) become (c,d),(a,b).
                    for (int k = width * height * 3 / 2 - 1; k >= width * height; k -= 2) {
                        v = data[k];
                        bytes180[n180++] = data[k - 1];
                        bytes180[n180++] = v;
                    }

                    source = activity.cameraManager.buildLuminanceSource(bytes180, width, height);
                    break;
                case 270:
                    String imageDir270 = VinPaths.resourcesImageDir;
                    byte[] bytes270 = new byte[width * height * 3 / 2];

                    int n270 = 0;
                    // Luma rotated 90 degrees counterclockwise: source columns are taken from
                    // right to left, each read from top to bottom, and each becomes one
                    // destination row.
                    for (int k = width - 1; k >= 0; k--) {
                        for (int i = 0; i < height; i++) {
                            bytes270[n270++] = data[i * width + k];
                        }
                    }

                    int wh270 = width * height;

                    // Chroma is appended forwards after the luma, starting from the rightmost pair
                    // column and working left two columns at a time.
                    for (int k = width - 1; k > 0; k -= 2) {
                        for (int i = 0; i < height / 2; i++) {
                            bytes270[n270++] = data[wh270 + i * width + k - 1];
                            bytes270[n270++] = data[wh270 + i * width + k];
                        }
                    }
                    // Dimensions are swapped as in the 90-degree case.
                    source = activity.cameraManager.buildLuminanceSource(bytes270, height, width);
                    break;
            }
            // A null source, from an unhandled rotation, skips decoding and ends in a failure
            // message.
            if (source != null) {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    // A ReaderException, such as no barcode found, is swallowed, so rawResult
                    // stays null and a failure is sent.
                    rawResult = reader.decodeWithState(bitmap);
                    if (DebugLog.enabled && rawResult != null) {
                        DebugLog.debug(TAG, "rawResult:" + rawResult.toString());
                    }
                } catch (ReaderException re) {
                    // continue
                } finally {
                    // The reader is reset in finally, so no decoding state carries over from one
                    // frame to the next.
                    reader.reset();
                }
            }
        } catch (Exception excpt) {
            // Any other exception, such as an index out of range when the buffer is shorter than
            // width*height*3/2, is printed and treated as no result.
            excpt.printStackTrace();
        }

        if (rawResult != null) {
            // Only a 17-character text counts as a VIN; any other decoded barcode is reported as a
            // failure with an empty message.
            if (rawResult.getText().length() == 17) {// 找到条码
                if (DebugLog.enabled) {
                    DebugLog.debug(TAG, "Found barcode in " + (System.currentTimeMillis() - start) + " ms");
                }
                // source is passed along so sendSuccess can render a thumbnail from the same
                // luminance data.
                sendSuccess(source, rawResult);
            } else {
                sendFailure("");
            }
        } else {
            sendFailure("");
        }
    }

    /**
     * 解码图片.
     */
    public final void decodeFrame(byte[] data, int width, int height) {
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, "decode  isRecognitionSuccessForUVC=" + isRecognitionSuccessForUVC);
        }
        if (CameraController.isCameraMissing() && isRecognitionSuccessForUVC) {
            return;
        }

        // The binder is fetched from the activity and cached on first use. If it is not yet
        // available, this frame is reported as failed and the next frame tries again.
        if (recogService == null) {
            recogService = activity.ocrBinder;
            if (DebugLog.enabled) {
                DebugLog.debug(TAG, "recogBinder:" + recogService);
            }
            if (recogService == null) {
                sendFailure("");
                return;
            }
        }

        synchronized (this) {

        }
        // 开始识别，开始计时.
        if (DebugLog.enabled) {
            // The start time is recorded only in debug mode; the same field later holds the
            // elapsed time.
            decodeHandlerStartTime = System.currentTimeMillis();
        }


        // 仅在activity初始化时设置ROI，重新识别时不用再设置.
        if (isInitiallyFirstStartPreview) {
            // 取景框像素点在预览图中的位置.
            Rect rect = activity.cameraManager.getFramingRectInPreview(rotation);
            // framingRect holds edges (left, top, right, bottom), not an origin with a width and
            // height.
            framingRect[0] = rect.left;// 左
            framingRect[1] = rect.top;// 上
            framingRect[2] = rect.right;// 右
            framingRect[3] = rect.bottom;// 下
            if (DebugLog.enabled) {
                DebugLog.debug(
                        TAG,
                        String.format("getFramingRectInPreview %d, %d, %d,  %d," + "width=%d, height=%d",
                                framingRect[0], framingRect[1], framingRect[2], framingRect[3], width, height));
            }
            recogService.SetCurrentTemplate("SV_ID_VIN_CARWINDOW"); // 设置识别模板.
            // Template and ROI are set once and kept by the service; the picture branch resets the
            // flag because it replaces the ROI with the whole clip.
            recogService.SetROI(framingRect, width, height); // 识别的区域.
            isInitiallyFirstStartPreview = false;
        }

        // Rotation maps to a quarter-turn code from 0 to 3; any value other than 0, 90 or 180,
        // including 270, gives 3.
        if (rotation == 0) {
            recogService.LoadStreamNV21(data, width, height, 0);
        } else if (rotation == 90) {
            recogService.LoadStreamNV21(data, width, height, 1);
        } else if (rotation == 180) {
            recogService.LoadStreamNV21(data, width, height, 2);
        } else {
            recogService.LoadStreamNV21(data, width, height, 3);
        }


        // A nonzero return is treated as an error code and a zero return as success.
        int recognize = recogService.Recognize("YOUR_DEV_CODE", "SV_ID_VIN_CARWINDOW");//识别本地视频帧流

        if (recognize != 0) {

            Context context = this.context;
            String msg_recognize_result_title = context.getString(R.string.vin_msg_recognize_result_title);


            String strErrorMsg = "";
            // Known negative codes map to specific strings and any other code falls back to a
            // generic one; every message is formatted as "title:code \n detail".
            switch (recognize) {
                case -10608:
                    strErrorMsg = String.format("%s:%d \n %s",
                            msg_recognize_result_title,
                            recognize,
                            context.getString(R.string.vin_vin_msg_error_10608));

                    break;
                case -10606:
                    strErrorMsg = String.format("%s:%d \n %s",
                            msg_recognize_result_title,
                            recognize,
                            context.getString(R.string.vin_vin_msg_error_10606));

                    break;
                case -10605:
                    strErrorMsg = String.format("%s:%d \n %s",
                            msg_recognize_result_title,
                            recognize,
                            context.getString(R.string.vin_vin_msg_error_10605));

                    break;
                case -10604:
                    strErrorMsg = String.format("%s:%d \n %s",
                            msg_recognize_result_title,
                            recognize,
                            context.getString(R.string.vin_vin_msg_error_10604));

                    break;
                case -10603:
                    strErrorMsg = String.format("%s:%d \n %s",
                            msg_recognize_result_title,
                            recognize,
                            context.getString(R.string.vin_vin_msg_error_10603));

                    break;
                case -10602:
                    strErrorMsg = String.format("%s:%d \n %s",
                            msg_recognize_result_title,
                            recognize,
                            context.getString(R.string.vin_vin_msg_error_10602));

                    break;
                case -10601:
                    strErrorMsg = String.format("%s:%d \n %s",
                            msg_recognize_result_title,
                            recognize,
                            context.getString(R.string.vin_vin_msg_error_10601));

                    break;
                default:
                    //其他错误
                    strErrorMsg = String.format("%s:%d \n %s",
                            msg_recognize_result_title,
                            recognize,
                            context.getString(R.string.vin_wentong_failed_other_errors));

                    break;

            }
            sendFailure(strErrorMsg);
            return;


        } else {
            // GetResults fills resultBuffer, and success additionally requires resultBuffer[0] to
            // be positive.
            String returnString = recogService.GetResults(resultBuffer);
            if (DebugLog.enabled) {
                // 仅debug时有效，结束计时.
                decodeHandlerStartTime = System.currentTimeMillis() - decodeHandlerStartTime;
                DebugLog.debug(TAG, "recognition time:" + decodeHandlerStartTime + "  ms");
                DebugLog.debug(TAG, "recogResultString =" + returnString);
            }
            // 识别成功.
            if (returnString != null && !returnString.equals("") && resultBuffer[0] > 0) {
                if (!returnString.equals("") && returnString.length() == 17) {

                    // The service saves the full image under a unique name, which is then moved to
                    // the fixed name vin_recognize.jpg in sampleDir.
                    String imagePath = saveImage(true); // 保存大图
                    File oldFile = new File(imagePath);
                    File file = new File(VinPaths.sampleDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    String strPath = VinPaths.sampleDir + "vin_recognize.jpg";
                    File saveFile = new File(strPath);
                    if (oldFile.exists()) {
                        // A failed move is only logged; success is still reported with strPath.
                        if (oldFile.renameTo(saveFile)) {
                            DebugLog.debug("ImageProcess",
                                    String.format("文件移动成功  原路径：%1$s 移动后路径：%2$s", oldFile.getAbsolutePath(), strPath));
                        } else {
                            DebugLog.debug("ImageProcess",
                                    String.format("文件移动失败  原路径：%1$s 移动后路径：%2$s", oldFile.getAbsolutePath(), strPath));
                        }
                    }

                    // 生成识别结果展示的小图
                    String thumbImagePath = saveImage(false); // 保存小图
                    // The thumbnail is decoded before its file is deleted; if decoding yields
                    // null, success is sent without barcode_bitmap.
                    Bitmap bMap = BitmapFactory.decodeFile(thumbImagePath);
                    sendSuccessWithImage(returnString, strPath, bMap);
                    // Recycling after the send is possible because sendSuccessWithImage compresses
                    // the bitmap into bytes before it returns.
                    if (bMap != null && !bMap.isRecycled()) {
                        bMap.recycle();
                    }
                    File thumbImageFile = new File(thumbImagePath);
                    if (thumbImageFile.exists()) {
                        // The thumbnail file is only a temporary step on the way to the in-message
                        // JPEG.
                        thumbImageFile.delete();
                    }

                } else { // 识别错误
                    sendFailure("");
                }
            } else {
                sendFailure("");
            }
        }

    }

    /**
     * 保存识别图片.
     */
    public final String saveImage(boolean isFullImage) {
        // Builds a new path in resourcesImageDir from Utils.pictureName(), then has the service
        // write either the full image or the result-line image there; recogService must already be
        // set, which decodeFrame ensures before calling.
        String strPath = VinPaths.resourcesImageDir;
        File fp = new File(strPath);
        if (!fp.exists()) {
            fp.mkdirs();
        }
        strPath += "smartVisition" + Utils.pictureName() + ".jpg";
        if (isFullImage) {
            recogService.svSaveImage(strPath);
        } else {
            recogService.svSaveImageResLine(strPath);
        }
        // The path is returned whether or not the service wrote a file, so callers check that it
        // exists.
        return strPath;
    }

    /**
     * 发送识别结果信息给CaptureActivity.
     *
     */
    public final void sendSuccessWithImage(String recogResultString, String imagePath, Bitmap mbitmap) {
        // The success flag is raised only while the camera is missing, which halts further
        // decoding in that state.
        if (CameraController.isCameraMissing()) {
            isRecognitionSuccessForUVC = true;
        }
        synchronized (this) {

        }
        CaptureHandler handler = activity.captureHandler;
        if (handler != null) {

            // The Result carries only the text and a timestamp, with no raw bytes, points or
            // format.
            Result result = new Result(recogResultString, null, null, null, new Date().getTime());


            Message message = Message.obtain(handler, R.id.vin_decode_succeeded, result);
            Bundle bundle = new Bundle();


            if (mbitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                // The thumbnail is stored as a full-quality JPEG with a scale factor of 1.
                bundle.putByteArray("barcode_bitmap", baos.toByteArray());
                bundle.putFloat("barcode_scaled_factor", (float) 1);
            }

            bundle.putString("scan_bitmap_save_path", imagePath);
            // scan_mode 1 marks the preview-stream path; the picture branch in handleMessage sends
            // 2.
            bundle.putInt("scan_mode", 1);
            message.setData(bundle);
            message.sendToTarget();
        }

    }

    /**
     * 发送识别失败信息给CaptureActivity.
     *
     */
    public final void sendFailure(String failedMessageString) {
        // Clearing the flag on failure lets decoding resume while the camera is missing.
        if (CameraController.isCameraMissing()) {
            isRecognitionSuccessForUVC = false;
        }

        synchronized (this) {

        }
        CaptureHandler handler = activity.captureHandler;
        if (handler != null) {
            Message message = Message.obtain(handler, R.id.vin_decode_failed);
            Bundle bundle = new Bundle();
            bundle.putInt("scan_mode", 1);
            // An empty string is sent for failures without text; decodeFrame passes its formatted
            // error message.
            bundle.putString("scan_failed_message", failedMessageString);
            message.setData(bundle);
            message.sendToTarget();

        }
    }

    /**
     * 发送条码扫描成功信息给CaptureActivity.
     *
     */
    public final void sendSuccess(PlanarYUVLuminanceSource source, Result result) {
        if (CameraController.isCameraMissing()) {
            isRecognitionSuccessForUVC = true;
        }


        synchronized (this) {

        }
        CaptureHandler handler = activity.captureHandler;


        if (handler != null) {

            Message message = Message.obtain(handler, R.id.vin_decode_succeeded, result);
            Bundle bundle = new Bundle();

            // renderThumbnail gives ARGB pixels at thumbnail size, and the thumbnail width doubles
            // as the row stride.
            int[] pixels = source.renderThumbnail();
            int width = source.getThumbnailWidth();
            Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, source.getThumbnailHeight(),
                    Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            bundle.putByteArray("barcode_bitmap", out.toByteArray());
            // The scale factor is thumbnail width over source width; for example 240 / 480 gives
            // 0.5.
            bundle.putFloat("barcode_scaled_factor", (float) width / source.getWidth());

            // The barcode path saves no image file, so an empty path is sent.
            bundle.putString("scan_bitmap_save_path", "");
            bundle.putInt("scan_mode", 1);
            message.setData(bundle);
            message.sendToTarget();

        }

    }
}
