/*
 * Robolectric tests cover the capture activity's scanning paths on a 360x640dp xhdpi screen, with
 * PictureCamera shadowing the camera. The paths are OCR on preview frames, barcode reading at each
 * display rotation, still pictures after autofocus, the result screen's confirm, retry and back
 * buttons, bulk mode, camera and OCR-engine start-up failures, framing rectangles, and how the
 * capture handler reacts to failures. Each test launches through VinHost, puts a rendered image in
 * front of the camera with show, and waits until the result view turns visible or the next frame
 * is requested. historyRow reads the newest saved row back, so the tests can check what a scan
 * stored.
 */
package com.renvafen.x431pro.scanner.vin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.scan.camera.CameraController;
import app.vin.decode.CaptureHandler;

import java.io.File;

import java.util.EnumSet;

import historydata.HistoryDbHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PictureCamera.class)
public class ScanTest {
    /**
     * A 17-character VIN that the keyboard and library tests reuse as well.
     */
    static final String VIN = "1HGCM82633A004352";

    static boolean resultShown(CaptureActivity activity) {
        return activity.resultView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the newest row by id as its text, its format, and either "image" or null depending
     * on whether a picture blob was saved. It returns null when the table is empty. The try block
     * closes both the database and the cursor.
     */
    static String[] historyRow(Activity activity) {
        try (SQLiteDatabase db = new HistoryDbHelper(activity).getReadableDatabase();
             Cursor cursor = db.query("history", new String[]{"text", "format", "image"}, null, null, null, null, "id DESC")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new String[]{cursor.getString(0), cursor.getString(1), cursor.getBlob(2) == null ? null : "image"};
        }
    }

    @Test
    public void ocrFrameShowsVinSavesHistoryAndBeeps() {
        VinHost host = VinHost.launch(true);
        CaptureActivity activity = host.activity;
        int[] size = host.shownSize();
        // The image is rendered at the shown preview size, so the VIN text fills the frame that is
        // decoded.
        host.show(VinHost.textImage(VIN, size[0], size[1]));
        VinHost.waitFor(() -> resultShown(activity));
        assertEquals(VIN, activity.resultEditText.getText().toString());
        assertEquals(View.VISIBLE, activity.imageSample.getVisibility());
        assertNotNull(activity.imageSample.getDrawable());
        assertEquals(VIN, historyRow(activity)[0]);
        assertEquals("OCR", historyRow(activity)[1]);
        assertEquals("image", historyRow(activity)[2]);
        assertTrue(EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
                .contains(shadowOf(activity.beepManager.mediaPlayer).getState()));
    }

    @Test
    public void ocrFrameWithoutVinAsksForNextFrame() {
        VinHost host = VinHost.launch(true);
        CaptureActivity activity = host.activity;
        int[] size = host.shownSize();
        host.show(VinHost.textImage("NO VIN", size[0], size[1]));
        // The preview handler is null while the frame is being decoded. The test treats it turning
        // non-null as the next frame being requested after the failed read.
        assertEquals(null, activity.cameraManager.previewHandler.handler);
        VinHost.waitFor(() -> activity.cameraManager.previewHandler.handler != null);
        assertNotNull(activity.cameraManager.previewHandler.handler);
        assertFalse(resultShown(activity));
        // A failed read leaves no history row.
        assertEquals(null, historyRow(activity));
    }

    @Test
    public void barcodeModeReadsVinAtEachRotation() throws Exception {
        for (int rotation : new int[]{0, 90, 180, 270}) {
            // Each pass launches at a different rotation and checks that the camera's display
            // orientation follows it.
            VinHost host = VinHost.launch(true, rotation);
            CaptureActivity activity = host.activity;
            activity.findViewById(R.id.mode_barcode_ocr_button).performClick();
            assertEquals(rotation, activity.cameraManager.displayOrientation);
            int[] size = host.shownSize();
            // Rotation 270 uses CODE_39 and the others CODE_128, so both formats are covered.
            host.show(VinHost.barcodeImage(VIN, rotation == 270 ? BarcodeFormat.CODE_39 : BarcodeFormat.CODE_128, size[0], size[1]));
            VinHost.waitFor(() -> resultShown(activity));
            assertEquals("rotation " + rotation, VIN, activity.resultEditText.getText().toString());
            // Each activity is torn down before the next rotation launches a new one.
            host.controller.pause().stop().destroy();
        }
    }

    @Test
    public void barcodeThatIsNoVinCountsAsFailureAndScanningGoesOn() throws Exception {
        VinHost host = VinHost.launch(true);
        CaptureActivity activity = host.activity;
        activity.findViewById(R.id.mode_barcode_ocr_button).performClick();
        int[] size = host.shownSize();
        // Dropping the first character leaves a 16-character barcode that decodes but is no VIN.
        // That counts as a failure and scanning continues, and after switching to character OCR
        // the full VIN is read from text.
        host.show(VinHost.barcodeImage(VIN.substring(1), BarcodeFormat.CODE_128, size[0], size[1]));
        VinHost.waitFor(() -> activity.cameraManager.previewHandler.handler != null);
        assertFalse(resultShown(activity));
        activity.findViewById(R.id.mode_character_ocr_button).performClick();
        host.show(VinHost.textImage(VIN, size[0], size[1]));
        VinHost.waitFor(() -> resultShown(activity));
        assertEquals(VIN, activity.resultEditText.getText().toString());
    }

    @Test
    public void stillPictureIsReadAfterAutofocus() {
        VinHost host = VinHost.launch(true);
        CaptureActivity activity = host.activity;
        int[] size = host.shownSize();
        int rotation = activity.cameraManager.displayOrientation;
        // The shown image is turned into the sensor's orientation for the current rotation, and
        // its width and height are passed to jpeg in swapped order.
        int[] sensor = VinHost.sensor(VinHost.textImage(VIN, size[0], size[1]), size[0], size[1], rotation);
        PictureCamera.jpeg = VinHost.jpeg(sensor, size[1], size[0]);
        // The click only starts autofocus and shows the loading view. The picture is taken after
        // the test fires the autofocus callback, when PictureCamera delivers the JPEG.
        activity.findViewById(R.id.take_picture_button).performClick();
        VinHost.idle();
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        shadowOf(activity.cameraManager.camera).invokeAutoFocusCallback(true, activity.cameraManager.camera);
        VinHost.waitFor(() -> resultShown(activity));
        assertEquals(VIN, activity.resultEditText.getText().toString());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        // For a still picture the holder's resultText keeps a .jpg file name.
        assertTrue(activity.scanResultHolder.resultText.endsWith(".jpg"));
        assertEquals(VIN, historyRow(activity)[0]);
    }

    /** A VIN read from a preview frame, on the result screen. */
    static VinHost scanned() {
        VinHost host = VinHost.launch(true);
        int[] size = host.shownSize();
        host.show(VinHost.textImage(VIN, size[0], size[1]));
        VinHost.waitFor(() -> resultShown(host.activity));
        return host;
    }

    @Test
    public void confirmReturnsVinAndUpdatesItsHistoryRow() {
        CaptureActivity activity = scanned().activity;
        // The holder's timestamp equals the history row id, and confirming must update that row
        // rather than add a second one, so the count stays 1.
        long id = activity.scanResultHolder.timestamp;
        activity.findViewById(R.id.btn_result_confirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("vin_scan_result", result.getAction());
        assertEquals(VIN, result.getStringExtra("result"));
        // The result intent carries an empty colour and a path ending in vin_recognize.jpg.
        assertEquals("", result.getStringExtra("resultColor"));
        assertTrue(result.getStringExtra("resultPath").endsWith("vin_recognize.jpg"));
        try (SQLiteDatabase db = new HistoryDbHelper(activity).getReadableDatabase();
             Cursor cursor = db.query("history", new String[]{"id"}, null, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(id, cursor.getLong(0));
        }
    }

    @Test
    public void confirmChecksLengthAndEmptyReturnsEmptyResult() {
        CaptureActivity activity = scanned().activity;
        // Nine characters fail the length check, so a toast appears and the activity stays open.
        // Empty text is accepted and returns RESULT_OK with an empty result.
        activity.resultEditText.setText("1HGCM8263");
        activity.findViewById(R.id.btn_result_confirm).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.vin_msg_recognize_result_error_tips), ShadowToast.getTextOfLatestToast());
        activity.resultEditText.setText("");
        activity.findViewById(R.id.btn_result_confirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void retryAndBackGoBackToScanningThenBackCancels() {
        VinHost host = scanned();
        CaptureActivity activity = host.activity;
        // Retry hides the result, shows the action view and restarts the preview, which the wait
        // confirms by the next frame being requested.
        activity.findViewById(R.id.btn_result_repeat).performClick();
        VinHost.waitFor(() -> activity.cameraManager.previewHandler.handler != null);
        assertFalse(resultShown(activity));
        assertEquals(View.VISIBLE, activity.actionView.getVisibility());
        assertTrue(activity.cameraManager.isPreviewing());

        int[] size = host.shownSize();
        host.show(VinHost.textImage(VIN, size[0], size[1]));
        VinHost.waitFor(() -> resultShown(activity));
        // The first back from the result screen is consumed and returns to scanning. The second
        // back, from scanning, finishes the activity with RESULT_CANCELED.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(resultShown(activity));
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void bulkModeToastsAndScansOn() {
        // The preference is committed before launch, so the activity reads bulk mode when it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(VinHost.app()).edit().putBoolean("preferences_bulk_mode", true).commit();
        VinHost host = VinHost.launch(true);
        CaptureActivity activity = host.activity;
        int[] size = host.shownSize();
        host.show(VinHost.textImage(VIN, size[0], size[1]));
        // In bulk mode the VIN shows in a toast, the result screen stays hidden, and the next
        // frame is requested.
        VinHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(VIN));
        assertFalse(resultShown(activity));
        VinHost.waitFor(() -> activity.cameraManager.previewHandler.handler != null);
        assertNotNull(activity.cameraManager.previewHandler.handler);
    }

    /** The camera service refuses: the camera is in use elsewhere. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Every open fails, so the activity cannot get a camera at start-up.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraThatCannotOpenShowsDialogWhoseOkFinishes() {
        // The failed open must bring up a dialog with the camera error message, and its positive
        // button finishes the activity.
        CaptureActivity activity = VinHost.launch(true).activity;
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.vin_msg_camera_framework_bug), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VinHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ocrEngineThatCannotStartShowsDialogWhoseCancelFinishes() throws Exception {
        // The engine's folder can't be made, so its template file is missing.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "androidWT").createNewFile());
        // A nonzero initialState records that the engine failed to start, and cancelling the
        // dialog that follows finishes the activity.
        CaptureActivity activity = VinHost.launch(true).activity;
        assertTrue(activity.initialState != 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.vin_wentong_failed_noInit_function), shadowOf(dialog).getMessage().toString());
        dialog.cancel();
        VinHost.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void framingRectsFollowTheScreenAndManualSize() {
        CameraController controller = VinHost.launch(true).activity.cameraManager;
        // The screen rect is centred on y = 640, 18 pixels in from each side. The expected preview
        // rect is the same box with x scaled by two thirds and y halved.
        assertEquals(new Rect(18, 512, 702, 768), controller.getFramingRect());
        assertEquals(new Rect(12, 256, 468, 384), controller.getFramingRectInPreview(90));
        // The requested width of 2000 is cut to the full 720 the screen rect spans, and the 200
        // height stays centred on 640. In the preview it becomes 100 high, centred on 320.
        controller.setManualFramingRect(2000, 200);
        assertEquals(new Rect(0, 540, 720, 740), controller.getFramingRect());
        assertEquals(new Rect(0, 320 - 50, 480, 320 + 50), controller.getFramingRectInPreview(90));
    }

    @Test
    public void captureHandlerFollowsScanMode() {
        CaptureActivity activity = VinHost.launch(true).activity;
        CaptureHandler handler = activity.captureHandler;
        // Mode 0 stops without asking for a frame.
        activity.cameraManager.previewHandler.handler = null;
        sendFailure(handler, 0);
        assertEquals(null, activity.cameraManager.previewHandler.handler);
        assertFalse(resultShown(activity));
        // Mode 1 asks for the next frame.
        sendFailure(handler, 1);
        assertNotNull(activity.cameraManager.previewHandler.handler);
        assertFalse(resultShown(activity));
        // Mode 2, a still picture, shows the failure on the result screen.
        sendFailure(handler, 2);
        assertTrue(resultShown(activity));
        assertEquals("", activity.resultEditText.getText().toString());
        assertFalse(activity.scanResultHolder.resultReady);
    }

    /**
     * Builds a vin_decode_failed message with the scan mode in its data and sends it to the
     * handler. Idling then processes it before the caller asserts.
     */
    static void sendFailure(CaptureHandler handler, int scanMode) {
        Message message = Message.obtain(handler, R.id.vin_decode_failed);
        Bundle bundle = new Bundle();
        bundle.putInt("scan_mode", scanMode);
        message.setData(bundle);
        message.sendToTarget();
        VinHost.idle();
    }
}
