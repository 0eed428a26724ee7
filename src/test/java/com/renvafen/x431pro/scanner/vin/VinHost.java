/*
 * Drives CaptureActivity under Robolectric the way the device would. It registers a back camera at
 * a chosen sensor angle, binds the recognition service through its real binder, launches the
 * activity, answers its permission request and fires the preview surface's callbacks. Tests then
 * feed pictures as the user sees them: textImage and barcodeImage draw luma images, sensor turns
 * them into the camera's own orientation, nv21 packs them into a frame and deliverFrame hands that
 * frame to the preview callback. waitFor covers work that finishes on other threads.
 */
package com.renvafen.x431pro.scanner.vin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import com.kernal.smartvisionocr.RecogService;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Plays the Android host's part for CaptureActivity: camera, service binding, permissions, surface. */
public final class VinHost {
    public final ActivityController<CaptureActivity> controller;
    public final CaptureActivity activity;

    private VinHost(ActivityController<CaptureActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches as the system would and answers the permission request; granted opens the camera. */
    public static VinHost launch(boolean grant) {
        return launch(grant, 90);
    }

    /** cameraOrientation is how far the back camera's sensor is turned from the screen. */
    public static VinHost launch(boolean grant, int cameraOrientation) {
        // Camera id 0 becomes the back camera, and the angle set here is what Camera.getCameraInfo
        // reports for it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = cameraOrientation;
        ShadowCamera.addCameraInfo(0, info);
        // Every media source reports a 150 ms length and no preparation delay; without a provider
        // the shadow player rejects sources it has no information for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        Application app = app();
        Intent serviceIntent = new Intent(app, RecogService.class);
        // The service is created once just to take its binder; registering that binder for the
        // intent makes the activity's bindService connect straight to it.
        IBinder binder = Robolectric.buildService(RecogService.class, serviceIntent).create().get().onBind(serviceIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, RecogService.class), binder);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, CaptureActivity.class.getName());
        // setup runs create, start, postCreate, resume and visible, so a permission request made
        // during any of them is on record below.
        VinHost host = new VinHost(Robolectric.buildActivity(CaptureActivity.class, launcher).setup());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // Nothing is asked for once every permission was granted before.
        if (request != null) {
            // Every requested permission gets the same answer; a grant is also recorded on the
            // shadow application so later permission checks agree with the result.
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grant) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            // The permission dialog covers the activity while it asks.
            host.controller.pause();
            host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            host.controller.resume();
        }
        idle();
        if (grant) {
            host.createSurface();
        }
        return host;
    }

    /** The preview surface comes up. */
    public void createSurface() {
        SurfaceView surfaceView = activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        // The callbacks are copied to an array first, so one that adds or removes callbacks during
        // surfaceCreated can't disturb the loop.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as shown, width and height in the displayed orientation. */
    public int[] shownSize() {
        android.graphics.Point res = activity.cameraManager.config.cameraResolution;
        // The sides swap for a quarter-turned display: resolution 1920 x 1080 at orientation 90
        // gives {1080, 1920}, while 0 or 180 keeps {1920, 1080}.
        return activity.cameraManager.displayOrientation % 180 == 0 ? new int[]{res.x, res.y} : new int[]{res.y, res.x};
    }

    /** The camera sees the shown image, given in luma values at shownSize. */
    public void show(int[] shown) {
        int[] size = shownSize();
        // shown must be shownSize's width by height; sensor uses the same displayOrientation to
        // turn it back into the layout the camera delivers.
        deliverFrame(nv21(sensor(shown, size[0], size[1], activity.cameraManager.displayOrientation)));
    }

    /** The camera hands one preview frame to whoever asked for it. */
    public void deliverFrame(byte[] nv21) {
        shadowOf(activity.cameraManager.camera).invokePreviewCallback(nv21);
    }

    /** Runs the main looper until the condition holds (the decoder works on its own thread). */
    public static void waitFor(BooleanSupplier condition) {
        // The loop runs at most 400 rounds of 25 ms, about 10 s; on timeout it returns quietly, so
        // callers must assert the condition afterwards.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // idleFor also moves the paused looper's clock 25 ms on, so delayed messages come due
            // alongside the real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /** A w x h white image, as the screen shows it, with dark text across its middle; luma values. */
    public static int[] textImage(String text, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextSize(40);
        // Size 40 is set only to measure the text, then scaled so it spans three quarters of the
        // width: text measuring 200 px on a 400 px image gets 40 * 400 * 0.75 / 200 = 60.
        paint.setTextSize(40 * w * 0.75f / paint.measureText(text));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, w / 2f, h / 2f + paint.getTextSize() / 3, paint);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Integer luma is 0.299 R + 0.587 G + 0.114 B, counted in thousandths; white gives 255
            // and black 0.
            pixels[i] = (Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000;
        }
        return pixels;
    }

    /** A w x h white image with the barcode across its middle; luma values. */
    public static int[] barcodeImage(String text, BarcodeFormat format, int w, int h) throws WriterException {
        // Asks for four fifths of the width and a twelfth of the height, e.g. 512 x 40 on 640 x
        // 480; the matrix is then centred by its actual size.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, w * 4 / 5, h / 12);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 255);
        int left = (w - matrix.getWidth()) / 2;
        int top = (h - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    pixels[(top + y) * w + left + x] = 0;
                }
            }
        }
        return pixels;
    }

    /** The sensor's luma that the camera turns clockwise by rotation degrees to show the image. */
    public static int[] sensor(int[] shown, int w, int h, int rotation) {
        int[] image = shown;
        // (360 - rotation) % 360 / 90 clockwise quarter turns undo a clockwise rotation: 90 gives
        // 3 turns, 270 gives 1 and 0 gives none.
        for (int turn = 0; turn < (360 - rotation) % 360 / 90; turn++) {
            int[] turned = new int[image.length];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // One clockwise quarter turn: pixel (x, y) of the w-wide image lands at row x,
                    // column h - 1 - y of the h-wide result, so the top-left corner becomes the
                    // top-right.
                    turned[x * h + (h - 1 - y)] = image[y * w + x];
                }
            }
            image = turned;
            int t = w;
            w = h;
            h = t;
        }
        return image;
    }

    /** An NV21 frame of the sensor's luma, without colour. */
    public static byte[] nv21(int[] luma) {
        // NV21 is a full Y plane followed by interleaved V and U at quarter size, hence 1.5 bytes
        // per pixel; 128 in every chroma byte means no colour.
        byte[] frame = new byte[luma.length * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < luma.length; i++) {
            frame[i] = (byte) luma[i];
        }
        return frame;
    }

    public static byte[] jpeg(int[] luma, int w, int h) {
        int[] argb = new int[luma.length];
        for (int i = 0; i < luma.length; i++) {
            argb[i] = Color.rgb(luma[i], luma[i], luma[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
