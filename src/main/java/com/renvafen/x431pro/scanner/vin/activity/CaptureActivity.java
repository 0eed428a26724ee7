/*
 * Runs the VIN capture screen. It asks for permissions, then builds the layout, the history store,
 * sensors, beep and the OCR service binding. It drives either the built-in camera through a
 * SurfaceView or a USB (UVC) camera through a texture view, choosing by
 * CameraController.isCameraMissing(). Decoded frames arrive in handleScanResult, which fills the
 * result panel, saves history and plays feedback; the confirm button then passes the edited text
 * through finishWithResult back to the caller. releaseResources on pause and resumeCamera on
 * resume tear down and rebuild the camera, CaptureHandler and monitors. The isGetPhotoOcrResult
 * flag keeps resume and rotation from restarting the preview until restartPreview or
 * onActivityResult clears it.
 */
package com.renvafen.x431pro.scanner.vin.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.scan.camera.CameraController;
import app.vin.capture.CameraViewCallback;
import app.vin.capture.CaptureSurfaceCallback;
import app.vin.capture.DecoderStarter;
import app.vin.capture.OcrServiceConnection;
import app.vin.capture.OrientationListener;
import app.vin.capture.PermissionActivity;
import app.vin.capture.PermissionResultCallback;
import app.vin.capture.PowerAndInactivityMonitor;
import app.vin.capture.ResultFocusListener;
import app.vin.capture.ResultHandler;
import app.vin.capture.ScanFrameData;
import app.vin.capture.ScanResultHolder;
import app.vin.capture.ScanState;
import app.vin.capture.UsbCameraConnectListener;
import app.vin.capture.UvcCameraCallback;
import app.vin.decode.AmbientLightListener;
import app.vin.decode.BeepManager;
import app.vin.decode.CaptureHandler;
import app.vin.decode.CrashHandler;
import app.vin.decode.DebugLog;
import app.vin.decode.DecodeThread;
import app.vin.decode.FinishOnDismissListener;
import app.vin.decode.GestureChangedListener;
import historydata.HistoryDbHelper;
import historydata.HistoryItem;
import historydata.HistoryManager;
import plate.PlateKeyboardUtil;
import result.ParsedResultHolder;

import com.renvafen.x431pro.scanner.vin.R;
import com.renvafen.x431pro.scanner.vin.ViewfinderView;
import com.renvafen.x431pro.scanner.vin.history.HistoryActivity;
import com.renvafen.x431pro.scanner.vin.softkeyboard.CustomSoftkeyboardEditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.kernal.smartvisionocr.RecogService;
import com.kernal.smartvisionocr.utils.Utils;
import com.serenegiant.usb.common.AbstractUVCCameraHandler;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly,
 * shows feedback as the image processing is happening, and then overlays the
 * results when a scan is successful.
 */
public class CaptureActivity extends PermissionActivity implements View.OnClickListener, GestureChangedListener {
    public static final int UNSET_VALUE = 0;

    /**
     * Values stored under the "preferences_ocr_mode" preference, with character mode as the
     * default; setOcrModeIndicator selects the matching button, and any other value leaves both
     * buttons unchanged.
     */
    private static final int OCR_MODE_CHARACTER = 1;
    private static final int OCR_MODE_BARCODE = 2;

    /**
     * Delay in milliseconds that restartPreview passes to resetStatusView before the
     * vin_restart_preview message fires; it is used for the built-in camera as well as the USB
     * one.
     */
    private static final long USB_RESET_STATUS_DELAY = 500L;

    /**
     * Null until initCamera or initSurfaceViewPreview creates it, and set back to null by
     * releaseResources after its decode thread has quit, so every sender checks for null first.
     */
    public CaptureHandler captureHandler;

    /**
     * On the built-in camera path this is recreated by resumeCamera and dropped by
     * releaseResources; on the UVC path it is kept across pauses, since releaseResources only
     * stops its preview there.
     */
    public CameraController cameraManager;
    public ViewfinderView viewfinderView;
    /**
     * True once a preview surface exists; on the UVC path resumeCamera sets it directly.
     * initSurfaceViewPreview opens the camera at once when it is true and waits for
     * surfaceCallback otherwise, and releaseResources removes that callback only while it is
     * false.
     */
    public boolean hasSurface;
    /**
     * Set while a result, the history screen or manual input holds the screen. While it is set,
     * resumeCamera skips starting the preview and onConfigurationChanged defers the layout
     * rebuild. Cleared by restartPreview, resetStatusView and onActivityResult.
     */
    public boolean isGetPhotoOcrResult;
    public BeepManager beepManager;
    public AmbientLightListener ambientLightListener;
    /**
     * Set to 4 by initActivity and resumeCamera. onKeyDown handles Back itself only at 4, and
     * handleScanResult changes the result panel only when ScanState.ordinal of this value is 3.
     */
    public int scanState;
    public HistoryManager historyManager;
    public CustomSoftkeyboardEditText resultEditText;
    public PowerAndInactivityMonitor powerMonitor;
    public ImageView imageSample;
    public int initialState = -1;
    /**
     * Holds the current result, its saved file path (resultText), whether it came from a frame
     * with isFlashOn (resultReady), and in timestamp the history row id that finishWithResult
     * updates and onActivityResult sets from the picked entry; -1 marks no row.
     */
    public ScanResultHolder scanResultHolder;
    public boolean flashlightOn;
    /**
     * Set by onConfigurationChanged when the rotation changed while isGetPhotoOcrResult was true;
     * restartIfPending or restartPreview later rebuilds the layout and clears it.
     */
    public boolean pendingOrientationChange = false;
    /**
     * Last display rotation seen; onConfigurationChanged compares against it to detect a real
     * rotation change.
     */
    public int uiRotation;
    /**
     * Set to this activity in initActivity and used as the context for the animations and the
     * history intent.
     */
    public CaptureActivity activity;
    /**
     * Its popup is checked in onConfigurationChanged and onKeyDown, and initViews is called again
     * after each layout rebuild.
     */
    public PlateKeyboardUtil plateKeyboardUtil;
    /**
     * Set at the end of initActivity under this activity's lock; onResume reads it under the same
     * lock and starts the camera only when it is true.
     */
    public boolean appLoaded;
    public View resultView;
    public View loadingView;
    public View actionView;
    public ImageButton orientationButton;
    public ImageButton flashlightButton;
    public ImageButton moreButton;
    public ImageButton modeCharacterOcrButton;
    public ImageButton modeBarcodeOcrButton;
    /**
     * Shared by the three visibility helpers, so they must be loaded before any of them runs.
     */
    public Animation zoomIn;
    public Animation zoomOut;

    /**
     * Shown by initCamera when opening the camera throws; the OK button and cancelling the dialog
     * both go to a FinishOnDismissListener.
     */
    public final void showCameraErrorDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(CaptureActivity.this);
        builder.setTitle(getString(R.string.vin_app_name));
        builder.setMessage(getString(R.string.vin_msg_camera_framework_bug));
        builder.setPositiveButton(R.string.vin_button_ok, new FinishOnDismissListener(this));
        builder.setOnCancelListener(new FinishOnDismissListener(this));
        builder.show();
    }

    /**
     * Receives decode messages that this activity posts itself: vin_decode_succeeded for a picked
     * history entry and vin_decode_failed for manual input.
     */
    public final ResultHandler resultHandler = new ResultHandler(this);

    /**
     * Checked for null before binding the OCR service in initActivity and before unbinding it in
     * onDestroy.
     */
    public RecogService.MyBinder ocrBinder;

    public OcrServiceConnection ocrServiceConnection = new OcrServiceConnection(this);

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     */
    public final void handleScanResult(ScanFrameData scanFrame) {

        // Each result restarts the inactivity timer and replaces the held result and file path. A
        // frame with isFlashOn fills the editable text and sample image and marks resultReady, so
        // finishWithResult later updates the saved history row; otherwise both views are cleared
        // and confirming inserts a new row.
        powerMonitor.restartInactivityTimer();
        scanResultHolder.result = scanFrame.result;
        scanResultHolder.resultText = scanFrame.sourceText;

        if (scanFrame.isFlashOn) {
            scanResultHolder.resultReady = true;
            if (resultEditText != null) {
                if (DebugLog.enabled) {
                    DebugLog.debug(TAG, " scanResult.rawResult.getText()= " + scanFrame.result.getText());
                }
                resultEditText.setText(scanFrame.result.getText());
            }
            if (imageSample != null) {
                if (scanFrame.bitmap != null) {
                    imageSample.setVisibility(View.VISIBLE);
                    imageSample.setImageBitmap(scanFrame.bitmap);
                } else {
                    imageSample.setVisibility(View.GONE);
                    imageSample.setImageBitmap(null);
                }
            }
        } else {
            scanResultHolder.resultReady = false;
            if (resultEditText != null) {
                resultEditText.setText("");
            }
            if (imageSample != null) {
                imageSample.setVisibility(View.GONE);
                imageSample.setImageBitmap(null);
            }
        }

        // The parsed result only feeds saveHistory below.
        ParsedResult result = ResultParser.parseResult(scanFrame.result);
        ParsedResultHolder parsedResult;
        // Every result type, PRODUCT included, is wrapped the same way.
        switch (result.getType()) {
            case PRODUCT:
            default:
                parsedResult = new ParsedResultHolder(result);
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        DebugLog.debug(TAG, "fromLiveScan=" + scanFrame.isInverted + " isBarcodeScan=" + scanFrame.isMultiScan);

        // Only frames with isInverted get feedback and may get a history entry. When isFlashOn is
        // also set, the preview is stopped, isGetPhotoOcrResult keeps a resume from restarting it,
        // and the frame is saved.
        if (scanFrame.isInverted) {
            if (scanFrame.isFlashOn) {
                isGetPhotoOcrResult = true;
                // The built-in camera stops its preview; the USB camera is stopped only if it is
                // open.
                if (!CameraController.isCameraMissing()) {
                    if (cameraManager != null) {
                        cameraManager.stopPreview();
                    }
                } else {
                    if (cameraManager != null && cameraManager.isUvcCameraOpened()) {
                        cameraManager.stopUvcPreview();
                    }
                }
                byte[] bytes = null;
                // The stored image is the frame scaled by scaleFactor and JPEG-compressed at
                // quality 50; for example a 1000x800 bitmap with factor 0.5 is saved as 500x400.
                // Without a bitmap the row is saved with null image bytes.
                if (scanFrame.bitmap != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    Bitmap bitmap = Bitmap.createScaledBitmap(
                            scanFrame.bitmap,
                            (int) (scanFrame.bitmap.getWidth() * scanFrame.scaleFactor),
                            (int) (scanFrame.bitmap.getHeight() * scanFrame.scaleFactor),
                            false
                    );
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                    bytes = bos.toByteArray();
                    try {
                        bos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // The returned value is kept as the row id that finishWithResult later overwrites
                // with the confirmed text.
                scanResultHolder.timestamp = historyManager.saveHistory(scanFrame.result, parsedResult, bytes);
            }
            // Beep and/or vibrate as configured
            BeepManager beep = beepManager;
            // The beep and a 200 ms vibration both run under the BeepManager's lock, each only
            // when its own flag is set.
            synchronized (beep) {
                if (beep.playBeep) {
                    MediaPlayer mediaPlayer = beep.mediaPlayer;
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                }
                if (beep.vibrate) {
                    ((Vibrator) beep.activity.getSystemService("vibrator")).vibrate(200L);
                }
            }
            // The overlay is drawn on the frame bitmap after the history image was compressed, so
            // the saved image does not contain it. Point coordinates are multiplied by scaleFactor
            // to match the bitmap size.
            if (scanFrame.isMultiScan) {
                // Draw the result points onto the captured bitmap
                Bitmap bmp = scanFrame.bitmap;
                float bmpScaleFactor = scanFrame.scaleFactor;
                Result result1 = scanFrame.result;
                ResultPoint[] points = result1.getResultPoints();
                if (points != null && points.length > 0) {
                    Canvas canvas = new Canvas(bmp);
                    Paint paint = new Paint();
                    paint.setColor(getResources().getColor(R.color.vin_result_points));
                    // Two points give one 4-pixel line. Four points of a UPC-A or EAN-13 result
                    // give two lines with the paint's default stroke. Any other count draws each
                    // non-null point 10 pixels wide.
                    if (points.length == 2) {
                        paint.setStrokeWidth(4.0f);
                        drawResultLine(canvas, paint, points[0], points[1], bmpScaleFactor);
                    } else if (points.length == 4
                            && (result1.getBarcodeFormat() == BarcodeFormat.UPC_A
                            || result1.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
                        // Hacky special case -- draw two lines, for the barcode and
                        // metadata
                        drawResultLine(canvas, paint, points[0], points[1], bmpScaleFactor);
                        drawResultLine(canvas, paint, points[2], points[3], bmpScaleFactor);
                    } else {
                        paint.setStrokeWidth(10.0f);
                        for (ResultPoint point : points) {
                            if (point != null) {
                                canvas.drawPoint(point.getX() * bmpScaleFactor, point.getY() * bmpScaleFactor, paint);
                            }
                        }
                    }
                }
            }
        }

        // In bulk mode with an isInverted frame, a toast shows the text and scanning resumes after
        // 1000 ms through resetStatusView; otherwise the action bar is hidden and the result panel
        // shown.
        if (ScanState.ordinal(scanState) == 3) {
            if (scanFrame.isInverted && prefs.getBoolean("preferences_bulk_mode", false)) {
                String msg =
                        getResources().getString(R.string.vin_msg_bulk_mode_scanned) + " (" + scanFrame.result.getText()
                                + ")";
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                toast.show();
                resetStatusView(1000L);
            } else {
                setActionViewVisible(false);
                setResultViewVisible(true);
            }
        }
    }

    /**
     * Draws a line between two result points, scaled by the given factor.
     */
    public static void drawResultLine(
            Canvas canvas,
            Paint paint,
            ResultPoint a,
            ResultPoint b,
            float scaleFactor
    ) {
        // Nothing is drawn when either point is null. With a=(10,20), b=(30,40) and factor 0.5,
        // the line runs from (5,10) to (15,20).
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    /**
     * Opens the built-in camera on the given surface. A second call while the camera is open
     * returns at once, so a late surface callback cannot open it twice. The controller, viewfinder
     * link and light listener are set up only when cameraManager is null, and a CaptureHandler is
     * made only if none exists. IO and runtime failures end in the error dialog instead of
     * propagating.
     */
    public final void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager != null && cameraManager.isCameraOpen()) {
            if (DebugLog.enabled) {
                DebugLog.debug(TAG, "initCamera() while already open -- late SurfaceView callback?");
            }
            return;
        }
        try {
            if (cameraManager == null) {
                cameraManager = new CameraController(getApplication());
                viewfinderView.setCameraManager(cameraManager);
                ambientLightListener.start(cameraManager);
            }
            cameraManager.openCameraPreview(
                    surfaceHolder
            );
            if (captureHandler == null) {
                captureHandler = new CaptureHandler(this, null, null, null, cameraManager);
            }
        } catch (IOException ioe) {
            DebugLog.log(TAG, ioe.toString(), 'w');
            showCameraErrorDialog();
        } catch (RuntimeException e) {
            DebugLog.warn(TAG, "Unexpected error initializing camera" + e.getMessage());
            showCameraErrorDialog();
        }
    }

    /**
     * Only asks for permissions here, passing a PermissionResultCallback; the rest of setup is in
     * initActivity. From API level 31 the list also has the two Bluetooth permissions, and the
     * callback is given 0 instead of 1.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, " onCreate ");
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 31) {
            requestPermissions(new PermissionResultCallback(this, 0), new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            });
        } else {
            requestPermissions(new PermissionResultCallback(this, 1), new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
            });
        }
    }

    /**
     * Builds the screen once permissions are handled. It ends by setting appLoaded, so onResume
     * starts the camera only after the layout, views, monitors and listeners below exist.
     */
    public final void initActivity() {
        // One CrashHandler instance is shared and installed as the default handler for uncaught
        // exceptions on every thread.
        if (CrashHandler.instance == null) {
            CrashHandler.instance = new CrashHandler();
        }
        CrashHandler crashHandler = CrashHandler.instance;
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        activity = CaptureActivity.this;
        CameraController.initUsbMonitor(this, usbConnectListener);
        CameraController.registerUsb();
        // noCameraOverride follows whether CameraController reports a new USB device at startup.
        if (CameraController.hasNewUsbDevice()) {
            CameraController.noCameraOverride = true;
        } else {
            CameraController.noCameraOverride = false;
        }

        PreferenceManager.setDefaultValues(this, R.xml.vin_preferences, false);

        uiRotation = getWindowManager().getDefaultDisplay().getRotation();

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep the screen on when App is running

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a built-in camera the screen is fixed to landscape. Otherwise, with the
        // orientation lock preference (default on), the current orientation is pinned, falling
        // back to sensor when it is neither landscape nor portrait.
        if (CameraController.isCameraMissing()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (prefs.getBoolean("preferences_orientation", true)) {
                // The user has opted to lock the orientation, so we override sensor preferences
                int currentOrientation = getResources().getConfiguration().orientation;
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        if (prefs.getBoolean("preferences_enable_debug", false)) {
            DebugLog.enabled = true;
        } else {
            DebugLog.enabled = false;
        }

        scanState = 4;

        Intent launchIntent = getIntent();
        if (prefs.getBoolean("preferences_copy_to_clipboard", true) && launchIntent != null) {
            launchIntent.getBooleanExtra("SAVE_HISTORY", true);
        }

        CaptureActivity.this.setContentView(R.layout.vin_activity_capture);
        hasSurface = false;
        powerMonitor = new PowerAndInactivityMonitor(this);
        beepManager = new BeepManager(this);
        historyManager = new HistoryManager(this);
        // Delete the history entries beyond the first 2000, newest first
        SQLiteOpenHelper helper = new HistoryDbHelper(this);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = helper.getWritableDatabase();
            cursor = database.query("history", HistoryManager.ID_COLUMNS, null, null, null, null, "timestamp DESC");
            // move(2000) takes the cursor from before the first row onto row 2000, so moveToNext
            // then visits only older rows. With 2005 rows, 5 are deleted; with 2000 or fewer, the
            // loop never runs. A SQLite error is logged and startup continues.
            cursor.move(2000);
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                DebugLog.info("HistoryManager", "Deleting scan history ID " + id);
                database.delete("history", "id=" + id, null);
            }
        } catch (SQLiteException e) {
            DebugLog.log("HistoryManager", e.toString(), 'w');
        } finally {
            HistoryManager.close(database, cursor);
        }
        ambientLightListener = new AmbientLightListener(this);
        isGetPhotoOcrResult = false;
        pendingOrientationChange = false;

        // These must be loaded before setActionViewVisible below, which starts them.
        zoomIn = AnimationUtils.loadAnimation(activity, R.anim.zoom_in);
        zoomOut = AnimationUtils.loadAnimation(activity, R.anim.zoom_out);
        plateKeyboardUtil = new PlateKeyboardUtil(this);
        // bindViews has to come before the visibility calls below, which use the views it finds
        // without null checks.
        bindViews();

        scanResultHolder = new ScanResultHolder();
        flashlightOn = false;
        setActionViewVisible(true);
        setLoadingViewVisible(false);
        new OrientationListener(activity);
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, "onCreate mTempUiRot=" + uiRotation);
        }

        Utils.copyFile(this);

        // bind ocr service.
        if (ocrBinder == null) {
            Intent serviceIntent = new Intent(this, RecogService.class);
            bindService(serviceIntent, ocrServiceConnection, BIND_AUTO_CREATE);
        }

        // Only the built-in camera path waits for the SurfaceView through surfaceCallback.
        if (!CameraController.isCameraMissing()) {
            SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
            if (surfaceHolder != null) {
                surfaceHolder.addCallback(surfaceCallback);
            }
        }
        // Cleared so the first resumeCamera builds a fresh controller and initCamera a fresh
        // CaptureHandler.
        cameraManager = null;
        captureHandler = null;
        synchronized (this) {
            appLoaded = true;
        }
    }

    /**
     * Only changes the button image; callers switch the torch itself through cameraManager.
     */
    public final void setFlashlightIcon(boolean isLighting) {
        if (isLighting) {
            if (flashlightButton != null) {
                flashlightButton.setImageResource(R.drawable.selector_operation_flashlight_light);
            }
        } else {
            if (flashlightButton != null) {
                flashlightButton.setImageResource(R.drawable.selector_operation_flashlight);
            }
        }
    }

    /**
     * Selects exactly one of the two mode buttons; buttons missing from the layout are skipped.
     */
    public final void setOcrModeIndicator(int mode) {
        if (mode == OCR_MODE_CHARACTER) {
            if (modeBarcodeOcrButton != null) {
                modeBarcodeOcrButton.setSelected(false);
            }
            if (modeCharacterOcrButton != null) {
                modeCharacterOcrButton.setSelected(true);
            }
        } else if (mode == OCR_MODE_BARCODE) {
            if (modeBarcodeOcrButton != null) {
                modeBarcodeOcrButton.setSelected(true);
            }
            if (modeCharacterOcrButton != null) {
                modeCharacterOcrButton.setSelected(false);
            }
        }
    }

    /**
     * Rebuilds the whole screen in place: it releases the camera and monitors, inflates the layout
     * again, rebinds views and the keyboard, and resumes the camera. hasSurface is cleared first
     * because the new layout brings a new SurfaceView, which also makes releaseResources remove
     * surfaceCallback from the old holder.
     */
    public final void resetCaptureView() {
        hasSurface = false;
        releaseResources();
        setContentView(R.layout.vin_activity_capture);
        bindViews();
        plateKeyboardUtil.initViews();
        setActionViewVisible(true);
        setLoadingViewVisible(false);
        resumeCamera();
    }

    /**
     * Without a built-in camera the button is disabled. Otherwise its image shows the lock state:
     * the disabled-style image while the orientation preference (default true) is on, and the
     * normal one when it is off.
     */
    public final void updateOrientationButton() {
        if (CameraController.isCameraMissing()) {
            if (orientationButton != null) {
                orientationButton.setEnabled(false);
                orientationButton.setImageResource(R.drawable.selector_operation_orientation_disabled);
            }
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("preferences_orientation", true)) {
                if (orientationButton != null) {
                    orientationButton.setImageResource(R.drawable.selector_operation_orientation_disabled);
                }
            } else {
                if (orientationButton != null) {
                    orientationButton.setImageResource(R.drawable.selector_operation_orientation);
                }
            }
        }
    }

    /**
     * Applies a rotation that onConfigurationChanged deferred, using the same rebuild as
     * resetCaptureView but without resuming the camera. onActivityResult calls it just before
     * clearing isGetPhotoOcrResult, so a later resumeCamera starts the preview on the new layout.
     */
    public final void restartIfPending() {
        if (pendingOrientationChange) {
            pendingOrientationChange = false;
            hasSurface = false;
            releaseResources();
            setContentView(R.layout.vin_activity_capture);
            bindViews();
            plateKeyboardUtil.initViews();
            setActionViewVisible(true);
            setLoadingViewVisible(false);
        }
    }

    /**
     * Acts only when the display rotation changed. With no result pending, any open plate keyboard
     * popup is dismissed and the screen is rebuilt at once. While isGetPhotoOcrResult holds,
     * rebuilding would replace the views showing the result, so the popup is hidden and
     * pendingOrientationChange is set instead. uiRotation is updated in both cases so the same
     * rotation is not handled twice.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int uiRot = getWindowManager().getDefaultDisplay().getRotation();
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, String.format("onConfigurationChanged uiRot != mTempUiRot  uiRot=%d ,mTempUiRot=%d", uiRot, uiRotation));
        }
        if (uiRot != uiRotation) {
            if (!isGetPhotoOcrResult) {
                PopupWindow popupWindow = plateKeyboardUtil.popup;
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                resetCaptureView();
            } else {
                if (plateKeyboardUtil != null) {
                    PopupWindow popupWindow = plateKeyboardUtil.popup;
                    if (popupWindow != null && popupWindow.isShowing()) {
                        plateKeyboardUtil.hidePopup();
                    }
                }
                pendingOrientationChange = true;
            }
            uiRotation = uiRot;
        }
    }

    /**
     * Undoes what initActivity and resumeCamera set up, in this order: decode thread, power
     * monitor, light sensor, beep, camera, surface callback. Each part is null-checked before it
     * is released.
     */
    public final void releaseResources() {
        CaptureHandler handler = captureHandler;
        if (handler != null) {
            DebugLog.debug("CaptureHandler", "CaptureActivityHandler quitSynchronously");
            // The decode thread is stopped by setting the handler's state to 3, waiting until its
            // handler exists, sending vin_quit and joining for at most one second; interruptions
            // are ignored so the release continues. Pending success and failure messages are then
            // removed so no stale result reaches the handler after it is dropped.
            handler.state = 3;
            DecodeThread decodeThread = handler.decodeThread;
            try {
                decodeThread.handlerInitLatch.await();
            } catch (InterruptedException e) {
                // continue
            }
            Message.obtain(decodeThread.handler, R.id.vin_quit).sendToTarget();
            try {
                decodeThread.join(1000L);
            } catch (InterruptedException e) {
                // continue
            }
            handler.removeMessages(R.id.vin_decode_succeeded);
            handler.removeMessages(R.id.vin_decode_failed);
            captureHandler = null;
        }
        // The inactivity timer is cancelled and the power receiver unregistered under the
        // monitor's lock; resumeCamera registers the receiver again.
        PowerAndInactivityMonitor monitor = powerMonitor;
        if (monitor != null) {
            synchronized (monitor) {
                monitor.cancelInactivityTimer();
                if (monitor.receiverRegistered) {
                    monitor.activity.unregisterReceiver(monitor.powerReceiver);
                    monitor.receiverRegistered = false;
                } else {
                    DebugLog.warn("PowerAndInactivityMonitor", "PowerStatusReceiver was never registered?");
                }
            }
        }
        // The light listener is unregistered only if it holds a sensor, and its sensor and
        // controller references are then cleared.
        AmbientLightListener lightListener = ambientLightListener;
        if (lightListener != null && lightListener.lightSensor != null) {
            ((SensorManager) lightListener.context.getSystemService("sensor")).unregisterListener(lightListener);
            lightListener.cameraController = null;
            lightListener.lightSensor = null;
        }
        if (beepManager != null) {
            beepManager.close();
        }

        // The built-in camera is closed and the controller dropped, with the torch state reset to
        // off. The USB camera only has its preview stopped and keeps its controller for the next
        // resume.
        if (cameraManager != null) {
            if (!CameraController.isCameraMissing()) {
                cameraManager.stopPreview();
                cameraManager.releaseCamera();
                flashlightOn = false;
                setFlashlightIcon(false);
                cameraManager = null;
            } else {
                if (DebugLog.enabled) {
                    DebugLog.debug(TAG, "onPauseAction cameraManager.isUVCOpen()=" + cameraManager.isUvcCameraOpened());
                }
                if (cameraManager.isUvcCameraOpened()) {
                    cameraManager.stopUvcPreview();
                }
            }
        }
        // Without a surface, the callback is removed from the current holder; with a surface, it
        // stays registered.
        if (!CameraController.isCameraMissing() && !hasSurface) {
            final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            if (surfaceView != null) {
                SurfaceHolder surfaceHolder = surfaceView.getHolder();
                if (surfaceHolder != null) {
                    surfaceHolder.removeCallback(surfaceCallback);
                }
            }
        }
    }

    /**
     * Returns the confirmed text to the caller and always finishes. An optional prefix before the
     * first colon is split off: "AB:123" gives result "123" and resultColor "AB", while text
     * without a colon gives an empty resultColor. The saved image path goes in resultPath, or an
     * empty string if there is none. Empty text returns RESULT_CANCELED when cancel is true, and
     * otherwise RESULT_OK with three empty strings.
     */
    public final void finishWithResult(String text, Boolean cancel) {
        if (!text.isEmpty()) {
            Intent intent = new Intent("vin_scan_result");
            String resultColor = "";
            Bundle bundle = new Bundle();
            String textTemp = text;
            // An optional "color:" prefix is split off the result
            int colonIndex = text.indexOf(":");
            if (colonIndex != -1) {
                textTemp = text.substring(colonIndex + 1);
                resultColor = text.substring(0, colonIndex);
            } else {
                textTemp = text;
            }
            bundle.putString("result", textTemp);
            bundle.putString("resultColor", resultColor);
            if (scanResultHolder.resultText == null) {
                bundle.putString("resultPath", "");
            } else {
                bundle.putString("resultPath", scanResultHolder.resultText);
            }
            if (DebugLog.enabled) {
                DebugLog.debug(TAG, "confirm plate result= " + text + " resultColor=" + resultColor + " resultPath=" + scanResultHolder.resultText);
            }
            // History is written only when text remains after the colon; the prefix is put back so
            // the row keeps the full text, for example "AB:123".
            if (!textTemp.isEmpty()) {
                if (!resultColor.isEmpty()) {
                    textTemp = resultColor + ":" + textTemp;
                }
                // update the existing history record of this scan
                if (scanResultHolder.resultReady) {
                    long itemId = scanResultHolder.timestamp;
                    long time = new Date().getTime();
                    SQLiteOpenHelper helper = new HistoryDbHelper(historyManager.activity);
                    String id = String.format("%d", Long.valueOf(itemId));
                    SQLiteDatabase database = null;
                    Cursor cursor = null;
                    String foundId = null;
                    try {
                        database = helper.getWritableDatabase();
                        cursor = database.query("history", HistoryManager.ID_COLUMNS, "id=?", new String[]{id}, null, null,
                                "timestamp DESC", "1");
                        if (cursor.moveToNext()) {
                            foundId = cursor.getString(0);
                        }
                        if (foundId != null) {
                            ContentValues values = new ContentValues();
                            values.put("text", textTemp);
                            values.put("display", textTemp);
                            values.put("timestamp", Long.valueOf(time));
                            database.update("history", values, "id=?", new String[]{foundId});
                        }
                    } finally {
                        HistoryManager.close(database, cursor);
                    }
                } else {
                    // Otherwise a new row is saved from the text alone, without an image, and its
                    // id is kept.
                    Result result = new Result(textTemp, null, null, null, new Date().getTime());
                    ParsedResult parsedResultTmp = ResultParser.parseResult(result);
                    ParsedResultHolder parsedResult;
                    switch (parsedResultTmp.getType()) {
                        case PRODUCT:
                        default:
                            parsedResult = new ParsedResultHolder(parsedResultTmp);
                    }
                    scanResultHolder.timestamp = historyManager.saveHistory(result, parsedResult, null);
                }
            }
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        } else {
            if (cancel) {
                setResult(RESULT_CANCELED);
            } else {
                Intent intent = new Intent("vin_scan_result");
                Bundle bundle = new Bundle();
                bundle.putString("result", "");
                bundle.putString("resultColor", "");
                bundle.putString("resultPath", "");
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
            }
        }
        finish();
    }

    /**
     * Handles the return from HistoryActivity (request code 47820, as launched by onClick and
     * onOptionsItemSelected) and request code 47821. Android calls this before onResume, so
     * clearing isGetPhotoOcrResult here lets resumeCamera restart the preview.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, " onActivityResult isGetPhotoOCRResult=" + isGetPhotoOcrResult);
        }
        super.onActivityResult(requestCode, resultCode, intent);
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, "onActivityResult  requestCode  =" + requestCode + "  resultCode=" + resultCode);
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == 47820) {
                // 从历史记录中获取扫描结果
                long itemNumber = intent.getLongExtra("ITEM_NUMBER", -1);
                if (DebugLog.enabled) {
                    DebugLog.debug(TAG, "onActivityResult  HISTORY_REQUEST_CODE itemNumber =" + itemNumber);
                }
                // A non-negative ITEM_NUMBER is the history row id. -1, which is also the default
                // when the extra is missing, resets timestamp to -1 and returns to scanning.
                if (itemNumber >= 0) {
                    scanResultHolder.timestamp = itemNumber;
                    // Load the picked history entry
                    SQLiteOpenHelper helper = new HistoryDbHelper(historyManager.activity);
                    SQLiteDatabase database = null;
                    Cursor cursor = null;
                    HistoryItem historyItem;
                    try {
                        database = helper.getReadableDatabase();
                        String id = "" + itemNumber;
                        if (DebugLog.enabled) {
                            DebugLog.debug("HistoryManager", "buildHistoryItem   myId =" + itemNumber);
                            DebugLog.debug("HistoryManager", "buildHistoryItem   fomat myId =".concat(id));
                        }
                        cursor = database.query("history", HistoryManager.COLUMNS, "id = ? ", new String[]{id}, null, null,
                                "timestamp DESC");
                        // Columns are read by position in HistoryManager.COLUMNS order. A stored
                        // format of "OCR" maps to no barcode format; any other value must name a
                        // BarcodeFormat constant.
                        if (cursor.moveToNext()) {
                            String text = cursor.getString(0);
                            String display = cursor.getString(1);
                            String format = cursor.getString(2);
                            long timestamp = cursor.getLong(3);
                            String details = cursor.getString(4);
                            byte[] image = cursor.getBlob(5);
                            int type = cursor.getInt(6);
                            Result result = new Result(text, null, null,
                                    format.equals("OCR") ? null : BarcodeFormat.valueOf(format), timestamp);
                            historyItem = new HistoryItem(result, display, details, image, type);
                        } else {
                            historyItem = null;
                        }
                    } finally {
                        HistoryManager.close(database, cursor);
                    }
                    // A row that is gone (trimmed or deleted) goes back to live scanning, as a
                    // cancelled pick does.
                    if (historyItem == null) {
                        scanResultHolder.timestamp = -1;
                        restartIfPending();
                        isGetPhotoOcrResult = false;
                        return;
                    }
                    Bitmap bitmap = null;
                    if (historyItem.imageData != null) {
                        bitmap = BitmapFactory.decodeByteArray(historyItem.imageData, 0, historyItem.imageData.length, null);
                    }
                    // The entry is posted to resultHandler as vin_decode_succeeded with scan_mode
                    // 0 and, when an image is stored, the image recompressed at quality 50 with
                    // scale factor 0.25. The method returns without clearing isGetPhotoOcrResult,
                    // so the following resume does not start the preview while the entry is shown.
                    if (resultHandler != null) {
                        Message message = Message.obtain(resultHandler, R.id.vin_decode_succeeded, historyItem.result);
                        Bundle bundle = new Bundle();
                        int mode = 0;
                        bundle.putInt("scan_mode", mode);
                        // 图片解码之后以byte[]形式传回，此处将图片压缩一次，减轻消息队列以及反序列化后byte[]->bitmap的压力。
                        if (bitmap != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            Bitmap squished = bitmap;
                            squished.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                            bundle.putByteArray("barcode_bitmap", stream.toByteArray());
                            bundle.putFloat("barcode_scaled_factor", (float) 0.25);
                        }
                        message.setData(bundle);
                        resultHandler.sendMessage(message);
                    }
                    return;
                } else {
                    scanResultHolder.timestamp = -1;
                }
                restartIfPending();
                isGetPhotoOcrResult = false;
            }
        } else { // resultCode != RESULT_OK
            // A cancelled history pick, or request 47821 without RESULT_OK, applies any deferred
            // rotation and returns to live scanning.
            if (requestCode == 47820) {
                restartIfPending();
                isGetPhotoOcrResult = false;
            } else if (requestCode == 47821) {
                restartIfPending();
                isGetPhotoOcrResult = false;
            }
        }
    }

    /**
     * Handle the back button
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, "onKeyDown isGetPhotoOCRResult=" + isGetPhotoOcrResult);
        }
        // Camera and focus keys are consumed. Volume up and down switch the torch on and off
        // through cameraManager, leaving flashlightOn and the button icon unchanged.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA: // Handle these events so they don't launch the Camera app
                return true;
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (cameraManager != null) {
                    cameraManager.setTorch(true);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (cameraManager != null) {
                    cameraManager.setTorch(false);
                }
                return true;
            // Back first closes an open plate keyboard popup. At scanState 4 it then returns to
            // scanning when a result is held, or finishes with RESULT_CANCELED when none is. In
            // any other state the key goes to the default handling.
            case KeyEvent.KEYCODE_BACK:
                if (plateKeyboardUtil != null) {
                    PopupWindow popupWindow = plateKeyboardUtil.popup;
                    if (popupWindow != null && popupWindow.isShowing()) {
                        plateKeyboardUtil.hidePopup();
                        return true;
                    }
                }
                if (scanState == 4) {
                    if (scanResultHolder.result != null) {
                        restartPreview();
                    } else {
                        finishWithResult("", true);
                    }
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the screen to scanning: it schedules vin_restart_preview on the CaptureHandler after
     * delayMS, swaps the result panel for the action bar, and clears the text and image. Without a
     * handler no restart message is sent, but the views are still reset.
     */
    public final void resetStatusView(long delayMS) {
        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(R.id.vin_restart_preview, delayMS);
        }

        if (DebugLog.enabled) {
            DebugLog.debug(TAG, " resetStatusView ");
        }

        setResultViewVisible(false);
        setActionViewVisible(true);

        if (resultEditText != null) {
            resultEditText.setText("");
        }
        if (imageSample != null) {
            imageSample.setImageBitmap(null);
        }
        // delete the saved result image file
        if (scanResultHolder.resultText != null && scanResultHolder.resultText.length() != 0) {
            File f = new File(scanResultHolder.resultText);
            if (f.exists()) {
                f.delete();
            }
        }
        scanResultHolder.resultText = null;
        scanResultHolder.result = null;
        isGetPhotoOcrResult = false;
    }

    /**
     * true hides the progress bar and shows the missing-library tip; false shows the bar with the
     * processing tip. resumeCamera calls it with false.
     */
    public final void setLoadingState(boolean isNecessaryLibLost) {
        TextView tipsView = null;
        View progressBarView = null;
        progressBarView = findViewById(R.id.loading_view_progressbar);
        tipsView = (TextView) findViewById(R.id.loading_view_tips);
        if (isNecessaryLibLost) {
            if (progressBarView != null) {
                progressBarView.setVisibility(View.GONE);
            }
            if (tipsView != null) {
                tipsView.setText(R.string.vin_msg_load_state_necessary_library_lost);
            }
        } else {
            if (progressBarView != null) {
                progressBarView.setVisibility(View.VISIBLE);
            }
            if (tipsView != null) {
                tipsView.setText(R.string.vin_msg_scan_state_processing);
            }
        }
    }

    public final void setOcrMode(int mode) {
        // Character mode is the default when nothing is stored, so choosing it before any change
        // writes nothing and does not redraw.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Writes only when the mode changes. commit() writes synchronously before the viewfinder
        // is redrawn.
        if (prefs.getInt("preferences_ocr_mode", OCR_MODE_CHARACTER) != mode) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("preferences_ocr_mode", mode);
            editor.commit();
            viewfinderView.invalidate();
            setOcrModeIndicator(mode);
        }
    }

    /**
     * Showing makes the view visible before zoomIn starts; hiding starts zoomOut and then sets
     * GONE at once. actionView, loadingView and resultView are not null-checked, so bindViews must
     * have run first.
     */
    public final void setActionViewVisible(boolean visible) {
        if (visible) {
            actionView.setVisibility(View.VISIBLE);
            actionView.startAnimation(zoomIn);
        } else {
            actionView.startAnimation(zoomOut);
            actionView.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the other two helpers, showing starts zoomIn before the view is made visible.
     */
    public final void setLoadingViewVisible(boolean visible) {
        if (visible) {
            loadingView.startAnimation(zoomIn);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.startAnimation(zoomOut);
            loadingView.setVisibility(View.GONE);
        }
    }

    public final void setResultViewVisible(boolean visible) {
        if (visible) {
            resultView.setVisibility(View.VISIBLE);
            resultView.startAnimation(zoomIn);
        } else {
            resultView.startAnimation(zoomOut);
            resultView.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches every button that bindViews registers, by view id.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_result_confirm) {
            boolean isTrue = true;
            String vinResult;
            if (resultEditText != null) {
                vinResult = resultEditText.getText().toString();
            } else {
                vinResult = "";
            }
            // A non-empty VIN must have 17 characters
            if (!TextUtils.isEmpty(vinResult) && vinResult.length() != 17) {
                isTrue = false;
            }
            // Empty text is accepted and returns RESULT_OK with empty extras; "ABC" (3 characters)
            // only shows the error toast and keeps the screen open.
            if (isTrue) {
                setResultViewVisible(false);
                finishWithResult(vinResult, false);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.vin_msg_recognize_result_error_tips), Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (id == R.id.btn_result_repeat) {
            restartPreview();
        } else if (id == R.id.history_button) {
            // isGetPhotoOcrResult is set so that, when this activity resumes after the history
            // screen, resumeCamera leaves the preview stopped until onActivityResult decides what
            // to do.
            isGetPhotoOcrResult = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setClassName(activity, HistoryActivity.class.getName());
            startActivityForResult(intent, 47820);
        } else if (id == R.id.flashlight_button) {
            // With the built-in camera the button toggles flashlightOn, its icon and the torch
            // together. With a USB camera no torch is switched; that branch only keeps the icon
            // off while flashlightOn is false.
            if (!CameraController.isCameraMissing()) {
                if (!flashlightOn) {
                    if (flashlightButton != null) {
                        setFlashlightIcon(true);
                    }
                    flashlightOn = true;
                    if (cameraManager != null) {
                        cameraManager.setTorch(true);
                    }
                } else {
                    if (flashlightButton != null) {
                        setFlashlightIcon(false);
                    }
                    flashlightOn = false;
                    if (cameraManager != null) {
                        cameraManager.setTorch(false);
                    }
                }
            } else {
                if (!flashlightOn) {
                    if (flashlightButton != null) {
                        setFlashlightIcon(false);
                    }
                    flashlightOn = false;
                }
            }
        } else if (id == R.id.more_button) {
            // Menu clicks go to a PermissionResultCallback created with 2.
            PopupMenu moreMenu = new PopupMenu(this, moreButton);
            new MenuInflater(this).inflate(R.menu.vin_capture, moreMenu.getMenu());
            moreMenu.setOnMenuItemClickListener(new PermissionResultCallback(this, 2));
            moreMenu.show();
        } else if (id == R.id.hand_input_button) {
            // Manual entry releases the camera and posts vin_decode_failed with an empty bundle to
            // resultHandler; isGetPhotoOcrResult stays set so a resume does not restart the
            // preview.
            isGetPhotoOcrResult = true;
            releaseResources();
            if (resultHandler != null) {
                Message message = Message.obtain(resultHandler, R.id.vin_decode_failed);
                Bundle bundle = new Bundle();
                message.setData(bundle);
                resultHandler.sendMessage(message);
            }
        } else if (id == R.id.orientation_button) {
            // The lock preference is flipped and applied: turning the lock off allows sensor
            // rotation, and turning it on pins the current orientation. With a USB camera the lock
            // is forced on and the screen kept landscape. The button image is refreshed afterwards
            // in both cases.
            if (!CameraController.isCameraMissing()) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean lockOrientation = prefs.getBoolean("preferences_orientation", true);
                // Save the new setting
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("preferences_orientation", !lockOrientation);
                editor.commit();

                if (lockOrientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    int currentOrientation = getResources().getConfiguration().orientation;
                    if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
            } else {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("preferences_orientation", true);
                editor.commit();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            updateOrientationButton();

        } else if (id == R.id.mode_barcode_ocr_button) {
            setOcrMode(OCR_MODE_BARCODE);
        } else if (id == R.id.mode_character_ocr_button) {
            setOcrMode(OCR_MODE_CHARACTER);
        } else if (id == R.id.take_picture_button) {
            // Picture requests go through the CaptureHandler and are dropped while none exists.
            if (captureHandler != null) {
                captureHandler.sendEmptyMessage(R.id.vin_take_picture);
            }
        }
    }

    /**
     * Goes back from a shown result to live scanning. If a result flow was pending, a deferred
     * rotation rebuilds the screen first. resetCaptureView runs resumeCamera while the flag is
     * still set, so initSurfaceViewPreview is skipped there and is called here after the flag is
     * cleared. The open camera's preview is then restarted, and the views are reset with a 500 ms
     * restart message.
     */
    public final void restartPreview() {
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, "restartPreview isGetPhotoOCRResult =" + isGetPhotoOcrResult);
        }
        if (isGetPhotoOcrResult) {
            if (pendingOrientationChange) {
                resetCaptureView();
                pendingOrientationChange = false;
            }
            isGetPhotoOcrResult = false;
            initSurfaceViewPreview();
        }
        if (!CameraController.isCameraMissing()) {
            if (cameraManager != null && cameraManager.isCameraOpen()) {
                cameraManager.startPreview();
            }
        } else {
            if (cameraManager != null && cameraManager.isUvcCameraOpened()) {
                UVCCameraTextureView usbCameraView = (UVCCameraTextureView) (Object) findViewById(R.id.uvc_preview_view);
                if (usbCameraView != null) {
                    cameraManager.startUvcPreview(usbCameraView);
                }
            }
        }
        resetStatusView(USB_RESET_STATUS_DELAY);
    }

    /**
     * The same instance is added to and removed from the preview holder, so removeCallback in
     * releaseResources matches what was added.
     */
    public final CaptureSurfaceCallback surfaceCallback = new CaptureSurfaceCallback(this);

    /**
     * Set on the UVC texture view in resumeCamera.
     */
    public final CameraViewInterface.Callback cameraViewCallback = new CameraViewCallback();

    /**
     * Passed to CameraController.initUsbMonitor in initActivity and to initCamera on the USB path.
     */
    public final UVCCameraHelper.OnMyDevConnectListener usbConnectListener = new UsbCameraConnectListener();

    /**
     * Given to the USB camera's initCamera in resumeCamera.
     */
    public final AbstractUVCCameraHandler.CameraCallback uvcCameraCallback = new UvcCameraCallback();

    /**
     * onPause has already released the camera and monitors. Here the inactivity timer is cancelled
     * again, the OCR service is unbound if a binder was received, and USB monitoring is
     * unregistered after DecoderStarter is started. An unbind failure is only printed.
     */
    @Override
    public final void onDestroy() {
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, " onDestroy ");
        }

        if (powerMonitor != null) {
            powerMonitor.cancelInactivityTimer();
        }
        // unbind ocr service when destroy activity
        if (ocrBinder != null) {
            try {
                unbindService(ocrServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        new DecoderStarter(this).start();
        CameraController.unregisterUsb();
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, "onStart");
        }
        super.onStart();
    }

    @Override
    public final void onResume() {
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, "onResume");
        }
        super.onResume();
        // appLoaded is read under the same lock that initActivity writes it with; before
        // initActivity has run, resume does nothing beyond the superclass.
        boolean appLoaded;
        synchronized (this) {
            appLoaded = this.appLoaded;
        }
        if (appLoaded) {
            resumeCamera();
        }
    }

    /**
     * Sets up the camera for the current path each time the screen resumes or is rebuilt. The
     * built-in path always makes a new CameraController, because releaseResources dropped the old
     * one, and shows the SurfaceView. The USB path shows the texture view, marks the surface
     * present and keeps an existing controller. The preview starts only when no result is pending;
     * the power receiver is registered and scanState set to 4 in every case.
     */
    public final void resumeCamera() {
        setLoadingState(false);
        // releaseResources closed the player, so the beep is built again with the current settings.
        beepManager.updatePreferences();
        SurfaceView previewView = (SurfaceView) findViewById(R.id.preview_view);
        UVCCameraTextureView uvcCameraTextureView = (UVCCameraTextureView) (Object) findViewById(R.id.uvc_preview_view);
        if (!CameraController.isCameraMissing()) {
            cameraManager = new CameraController(getApplication());

            if (previewView != null) {
                previewView.setVisibility(View.VISIBLE);
            }
            if (uvcCameraTextureView != null) {
                uvcCameraTextureView.setVisibility(View.GONE);
            }
            viewfinderView.setCameraManager(cameraManager);
            ambientLightListener.start(cameraManager);
        } else {
            if (previewView != null) {
                previewView.setVisibility(View.GONE);
            }
            if (uvcCameraTextureView != null) {
                uvcCameraTextureView.setVisibility(View.VISIBLE);
                uvcCameraTextureView.setCallback(cameraViewCallback);
                // The texture view is the UVC path's surface; no SurfaceHolder callback reports it.
                hasSurface = true;
                if (cameraManager == null) {
                    cameraManager = new CameraController(getApplication());
                    cameraManager.initCamera(this, uvcCameraTextureView, usbConnectListener, uvcCameraCallback);
                }
                viewfinderView.setCameraManager(cameraManager);
            }
        }
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, "onResumInitalAfterAPPLoading isGetPhotoOCRResult=" + isGetPhotoOcrResult);
        }
        if (!isGetPhotoOcrResult) {
            initSurfaceViewPreview();
        }
        powerMonitor.registerPowerReceiver();
        scanState = 4;
    }

    /**
     * Finds the views of the current layout and wires their clicks to onClick. It must run after
     * every setContentView, because older references point at discarded views. Optional buttons
     * are skipped when absent, but the result text field and viewfinder must exist. The flashlight
     * icon is restored from flashlightOn, and the mode buttons from the saved OCR mode, which
     * defaults to character.
     */
    public final void bindViews() {
        View confirmButton = (Button) findViewById(R.id.btn_result_confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }
        View repeatButton = (Button) findViewById(R.id.btn_result_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        moreButton = (ImageButton) findViewById(R.id.more_button);
        if (moreButton != null) {
            moreButton.setOnClickListener(this);
        }
        flashlightButton = (ImageButton) findViewById(R.id.flashlight_button);
        if (flashlightButton != null) {
            flashlightButton.setOnClickListener(this);
            setFlashlightIcon(flashlightOn);
        }
        View historyButton = (ImageButton) findViewById(R.id.history_button);
        if (historyButton != null) {
            historyButton.setOnClickListener(this);
        }
        View handInputButton = findViewById(R.id.hand_input_button);
        if (handInputButton != null) {
            handInputButton.setOnClickListener(this);
        }
        resultEditText = (CustomSoftkeyboardEditText) findViewById(R.id.tv_result_content);
        resultEditText.setOnFocusListener(new PermissionResultCallback(this, 3));
        resultEditText.setOnFocusChangeListener(new ResultFocusListener(this, 1));
        imageSample = (ImageView) findViewById(R.id.image_sample);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setGestureChangedListener(this);
        resultView = findViewById(R.id.result_view);
        loadingView = findViewById(R.id.loading_view);
        actionView = findViewById(R.id.action_view);
        orientationButton = (ImageButton) findViewById(R.id.orientation_button);
        if (orientationButton != null) {
            orientationButton.setOnClickListener(this);
            updateOrientationButton();
        }
        modeCharacterOcrButton = (ImageButton) findViewById(R.id.mode_character_ocr_button);
        if (modeCharacterOcrButton != null) {
            modeCharacterOcrButton.setOnClickListener(this);
        }
        modeBarcodeOcrButton = (ImageButton) findViewById(R.id.mode_barcode_ocr_button);
        if (modeBarcodeOcrButton != null) {
            modeBarcodeOcrButton.setOnClickListener(this);
        }
        View takePictureButton = findViewById(R.id.take_picture_button);
        if (takePictureButton != null) {
            takePictureButton.setOnClickListener(this);
        }
        setOcrModeIndicator(PreferenceManager.getDefaultSharedPreferences(this).getInt("preferences_ocr_mode", OCR_MODE_CHARACTER));
    }

    /**
     * Everything is released before the superclass pause, so the camera, decode thread and
     * receivers are stopped whenever the screen is left; resumeCamera rebuilds them.
     */
    @Override
    public final void onPause() {
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, " onPause ");
        }
        releaseResources();
        super.onPause();
    }

    /**
     * On the built-in camera, with a surface, the camera opens now and the torch is turned back on
     * if flashlightOn is set; without a surface, surfaceCallback is registered to hear when one is
     * created. On the USB camera it acts only when hasSurface is set: it restores the torch,
     * creates the CaptureHandler if missing, and starts the preview when the camera is open and
     * the texture view exists.
     */
    public final void initSurfaceViewPreview() {
        if (DebugLog.enabled) {
            DebugLog.debug(TAG, " surfaceViewInit hasSurface=" + hasSurface);
        }
        if (!CameraController.isCameraMissing()) {
            SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();

            if (hasSurface) {
                if (surfaceHolder != null) {
                    initCamera(surfaceHolder);
                }
                if (flashlightOn) {
                    setFlashlightIcon(true);
                    if (cameraManager != null) {
                        cameraManager.setTorch(true);
                    }
                }
            } else {
                if (surfaceHolder != null) {
                    surfaceHolder.addCallback(surfaceCallback);
                }
            }
        } else {
            if (hasSurface) {
                if (DebugLog.enabled) {
                    DebugLog.debug(TAG, "surfaceViewInit hasSurface startPreviewForUVC");
                }

                if (flashlightOn) {
                    setFlashlightIcon(true);
                    if (cameraManager != null) {
                        cameraManager.setTorch(true);
                    }
                }
                if (captureHandler == null) {
                    captureHandler = new CaptureHandler(this, null, null, null, cameraManager);
                }
                UVCCameraTextureView usbCameraView = (UVCCameraTextureView) (Object) findViewById(R.id.uvc_preview_view);
                if (cameraManager != null && cameraManager.isUvcCameraOpened() && usbCameraView != null) {
                    if (DebugLog.enabled) {
                        DebugLog.debug(TAG, "surfaceViewInit hasSurface startPreviewForUVC  uvcCameraTextureView=" + usbCameraView);
                    }
                    cameraManager.startUvcPreview(usbCameraView);
                }
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * History opens the same way as the history button, with request code 47820 and
     * isGetPhotoOcrResult set. Settings opens PreferencesActivity without waiting for a result.
     * Other items go to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        int itemId = item.getItemId();
        if (itemId == R.id.menu_history) {
            isGetPhotoOcrResult = true;
            intent.setClassName(this, HistoryActivity.class.getName());
            startActivityForResult(intent, 47820);
        } else if (itemId == R.id.menu_settings) {
            intent.setClassName(this, PreferencesActivity.class.getName());
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Log tag for the DebugLog and Log calls in this activity.
     */
    private static final String TAG = "CaptureActivity";

}
