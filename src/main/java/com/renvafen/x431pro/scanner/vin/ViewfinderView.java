/*
 * Draws the scanning overlay over the camera preview and turns two-finger pinches into camera zoom
 * changes. onDraw scales the controller's framing rect to the canvas, dims everything around it,
 * draws corner marks, an animated scan line and a mode-dependent tip, then schedules itself again
 * in 10 ms; until setCameraManager supplies a controller it only keeps rescheduling. onTouchEvent
 * tracks each pointer as a pooled point keyed by pointer id. Pointer down and up events record a
 * baseline span, and move events compare the new span with it to adjust zoomLevel, which is
 * snapped to the nearest supported camera zoom ratio. Zooming uses the controller held by the
 * gesture listener, not the one used for drawing.
 */
package com.renvafen.x431pro.scanner.vin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

import java.util.List;

import app.vin.decode.DebugLog;
import app.vin.decode.GestureChangedListener;
import app.vin.decode.ScanPointPool;

import app.scan.camera.CameraController;

public final class ViewfinderView extends View {
    private static final String TAG = "ViewfinderView";

    /**
     * Active touch points keyed by pointer id; each value is a pooled ScanPointPool that is
     * recycled when its pointer lifts.
     */
    public final SparseArray pointers;
    public final Paint maskPaint;
    public final Resources resources;
    public final int maskColor;
    public final int cornerColor;
    public final int tipsColor;
    public final float scaledDensity;
    public final float density;
    public final SharedPreferences prefs;
    /**
     * Span between the first and last tracked pointers as of the last pointer down or up; 0 means
     * no pinch is in progress and disables zooming on move.
     */
    public double lastSpan;
    /**
     * Accumulated zoom factor; times 100 it is compared with the camera's zoom ratios, which the
     * Camera API gives in hundredths (100 means 1x).
     */
    public double zoomLevel;
    /**
     * Scan line animation step, cycling from 0 to 199; each step moves the line down 1/200 of the
     * frame height.
     */
    public float scanLineOffset;
    public String tipText;
    public final Bitmap scanLine;

    /**
     * Must be a CaptureActivity when set, because the move handler casts it to reach its camera
     * controller.
     */
    public GestureChangedListener gestureListener;

    /**
     * Source of the framing rect and screen resolution that onDraw scales to the canvas.
     */
    public CameraController cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointers = new SparseArray(10);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        maskPaint = new Paint(1);
        resources = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        maskColor = resources.getColor(R.color.vin_viewfinder_mask);
        cornerColor = resources.getColor(R.color.vin_viewfinder_corner);
        tipsColor = resources.getColor(R.color.vin_viewfinder_tips);
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        density = context.getResources().getDisplayMetrics().density;
        DebugLog.debug(TAG, " density=" + density);
        lastSpan = 0.0;
        zoomLevel = 0.0;
        gestureListener = null;
        scanLineOffset = 0;
        // The scan line bitmap is decoded once here and stretched into a new rect on every frame.
        scanLine = BitmapFactory.decodeResource(getResources(), R.drawable.viewfinder_scan_line);
    }

    public void setCameraManager(CameraController cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void setGestureChangedListener(GestureChangedListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Masking with 255 drops the pointer index bits, so 0, 1 and 2 are down, up and move, and
        // extra fingers arrive as 5 (pointer down) and 6 (pointer up).
        int action = motionEvent.getAction() & 255;
        SparseArray pointers = this.pointers;
        switch (action) {
            case 0: {
                int pointerId = motionEvent.getPointerId(0);
                float curX = motionEvent.getX(0);
                float curY = motionEvent.getY(0);
                motionEvent.getPressure(0);
                // First finger down: a pooled point starts at the touch position.
                pointers.put(pointerId, ScanPointPool.obtain(curX, curY));
                break;
            }
            case 1: {
                // Last finger lifted: its point is removed and returned to the pool, and the break
                // leads to the lastSpan reset at the end.
                int pointerId = motionEvent.getPointerId(0);
                ScanPointPool point = (ScanPointPool) pointers.get(pointerId);
                pointers.remove(pointerId);
                point.recycle();
                break;
            }
            case 2: {
                // Each moved pointer pushes its previous position into its point's ring buffer and
                // then takes the new coordinates.
                for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                    ScanPointPool point = (ScanPointPool) pointers.get(motionEvent.getPointerId(i));
                    float lastPoint_x = point.x;
                    float lastPoint_y = point.y;
                    int posIndex = point.count;
                    PointF[] posBuffer = point.points;

                    // Store the previous position in the ring buffer
                    PointF posPoint = posBuffer[posIndex];
                    posPoint.x = lastPoint_x;
                    posPoint.y = lastPoint_y;
                    // count is the next write slot and wraps at the buffer length, overwriting the
                    // oldest position.
                    point.count = (posIndex + 1) % posBuffer.length;

                    int curIndex = point.size;
                    // size counts stored positions and stops growing at 20.
                    if (curIndex < 20) {
                        point.size = curIndex + 1;
                    }

                    float curX = motionEvent.getX(i);
                    float curY = motionEvent.getY(i);
                    motionEvent.getPressure(i);
                    point.x = curX;
                    point.y = curY;
                }

                // SparseArray keeps keys sorted, so the span is measured between the pointers with
                // the smallest and largest ids, not necessarily the fingers that moved.
                int size = pointers.size();
                double span;
                if (size >= 2) {
                    ScanPointPool first = (ScanPointPool) pointers.valueAt(0);
                    ScanPointPool last = (ScanPointPool) pointers.valueAt(size - 1);
                    float dx = last.x - first.x;
                    float dy = last.y - first.y;
                    span = Math.sqrt(dy * dy + dx * dx);
                } else {
                    span = 0.0;
                }

                // Zoom changes only once a pinch baseline exists. lastSpan is not updated on move,
                // so each move event adds a quarter of the relative change from that baseline:
                // lastSpan 200 and span 300 add (300 - 200) / (200 * 4) = 0.125 to zoomLevel.
                if (lastSpan != 0.0 && gestureListener != null) {
                    double distance = (span - lastSpan) / (lastSpan * 4.0);
                    zoomLevel += distance;

                    CameraController cameraManager = ((CaptureActivity) gestureListener).cameraManager;

                    // Without a usable camera the zoom tracking restarts from 0.
                    if (cameraManager != null && !CameraController.isCameraMissing()) {
                        Camera mCamera = cameraManager.camera;

                        Camera.Parameters parameters = mCamera.getParameters();
                        if (parameters.isZoomSupported()) {
                            List<Integer> zoomRatios = parameters.getZoomRatios();
                            DebugLog.info("CameraConfiguration", "Zoom ratios: " + zoomRatios);
                            int maxZoom = parameters.getMaxZoom();
                            Integer selectedZoomRatio = null;

                            // The ratio list is used only when it holds exactly one entry per zoom
                            // index from 0 to maxZoom.
                            if (zoomRatios != null && !zoomRatios.isEmpty() && zoomRatios.size() == 1 + maxZoom) {

                                // tcd is zoomLevel in the ratios' hundredths; zoomLevel 1.5 gives
                                // 150, so ratios [100, 120, 150, 200] select index 2.
                                double tcd = zoomLevel * 100.0;
                                double td = Double.POSITIVE_INFINITY;
                                selectedZoomRatio = 0;

                                // Pick the zoom index whose ratio is closest to the requested level
                                double targetZoomRatio, ratioMultiplier;
                                for (int i = 0; i < zoomRatios.size(); i++) {
                                    ratioMultiplier = zoomRatios.get(i);
                                    targetZoomRatio = Math.abs(ratioMultiplier - tcd);
                                    if (targetZoomRatio < td) {
                                        td = targetZoomRatio;
                                        selectedZoomRatio = i;
                                    }
                                }

                                // The chosen ratio is only logged; the index is what gets applied.
                                double chosenZoomRatio = zoomRatios.get(selectedZoomRatio);

                                chosenZoomRatio /= 100.0;
                                DebugLog.info("CameraConfiguration", "Chose zoom ratio of " + chosenZoomRatio);
                            } else {
                                Log.w("CameraConfiguration", "Invalid zoom ratios!");
                            }

                            if (selectedZoomRatio != null) {
                                zoomRatios = parameters.getZoomRatios();
                                // When the nearest index is at either end of the range, zoomLevel
                                // is pulled back to that ratio so pinching past the limit does not
                                // keep accumulating; at index 0 with ratio 100 it becomes 1.0.
                                if (selectedZoomRatio == 0 || selectedZoomRatio == (zoomRatios.size() - 1)) {
                                    zoomLevel = zoomRatios.get(selectedZoomRatio) / 100.0;
                                }
                                // setZoom is skipped when the camera is already at the chosen
                                // index.
                                if (parameters.getZoom() == selectedZoomRatio) {
                                    DebugLog.info("CameraConfiguration", "Zoom is already set to " + selectedZoomRatio);
                                } else {
                                    DebugLog.info("CameraConfiguration", "Setting zoom to " + selectedZoomRatio);
                                    parameters.setZoom(selectedZoomRatio);
                                }
                            } else {
                                // Unusable ratio lists reset zoom tracking to 0.
                                zoomLevel = 0;
                            }

                        } else {
                            DebugLog.info("CameraConfiguration", "Zoom is not supported");
                            zoomLevel = 0;
                        }

                        // Parameters are written back whenever a camera is present, whether or not
                        // zoom changed.
                        mCamera.setParameters(parameters);

                    } else {
                        zoomLevel = 0;
                    }
                }
                return true;
            }
            case 5:
            case 6: {
                // Another finger going down adds a pooled point for it.
                if (action == 5) {
                    int actionIndex = motionEvent.getActionIndex();
                    int index = motionEvent.getPointerId(actionIndex);
                    float actionX = motionEvent.getX(actionIndex);
                    float actionY = motionEvent.getY(actionIndex);
                    motionEvent.getPressure(actionIndex);
                    pointers.put(index, ScanPointPool.obtain(actionX, actionY));
                } else {
                    // A finger other than the last lifted: its point is removed and recycled
                    // before the span is recomputed over the pointers left.
                    int index = motionEvent.getPointerId(motionEvent.getActionIndex());
                    ScanPointPool position = (ScanPointPool) pointers.get(index);
                    pointers.remove(index);
                    position.recycle();
                }
                int size = pointers.size();
                // Fewer than two remaining pointers end the pinch, so moves stop zooming.
                if (size < 2) {
                    lastSpan = 0.0;
                    return true;
                }
                ScanPointPool scanPointPool0 = (ScanPointPool) pointers.valueAt(0);
                ScanPointPool scanPointPool1 = (ScanPointPool) pointers.valueAt(size - 1);
                float a = scanPointPool1.x - scanPointPool0.x;
                float b = scanPointPool1.y - scanPointPool0.y;
                // This becomes the baseline that later move events compare against.
                lastSpan = Math.sqrt(b * b + a * a);
                return true;
            }
            default:
                return true;
        }
        // Reached only from the down and up cases, so a fresh touch or a full lift clears any
        // pinch baseline.
        lastSpan = 0.0;
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        CameraController cameraManager = this.cameraManager;
        if (cameraManager == null) {
            // No controller yet: try drawing again in 10 ms.
            postInvalidateDelayed(10L);
            return;
        }

        // Scale the framing rect from the screen resolution to the canvas and center it
        Rect frame = null;
        // The controller is locked while its framing rect and screen resolution are read together.
        synchronized (cameraManager) {
            Rect framingRect = cameraManager.getFramingRect();
            if (framingRect != null) {
                Point screenResolution = cameraManager.config.screenResolution;
                if (screenResolution != null) {
                    // The frame is scaled by canvas size over screen size, then centered; a
                    // 600x300 rect on a 1080x1920 screen and canvas stays 600x300 at left 240, top
                    // 810.
                    int frameWidth = framingRect.width() * width / screenResolution.x;
                    int frameHeight = framingRect.height() * height / screenResolution.y;
                    int frameLeft = (width - frameWidth) / 2;
                    int frameTop = (height - frameHeight) / 2;
                    frame = new Rect(frameLeft, frameTop, frameWidth + frameLeft, frameHeight + frameTop);
                }
            }
        }
        // Framing rect or screen resolution not ready yet: retry in 10 ms.
        if (frame == null) {
            postInvalidateDelayed(10L);
            return;
        }

        // The right and bottom mask bands start one dp past the frame, leaving that strip
        // undimmed.
        int boundarySize = (int) (1 * density);

        // Draw the exterior (i.e. outside the framing rect)
        maskPaint.setColor(maskColor);
        // Four bands dim the top, left, right and bottom of the canvas around the frame.
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + boundarySize, maskPaint);
        canvas.drawRect(frame.right + boundarySize, frame.top, width, frame.bottom + boundarySize, maskPaint);
        canvas.drawRect(0, frame.bottom + boundarySize, width, height, maskPaint);

        // Corner
        maskPaint.setColor(cornerColor);
        // Each corner is an L with 25 dp arms, 5 dp thick.
        int lineWidth = (int) (25.0F * density);
        int lineStrokeWidth = (int) (5.0F * density);
        // Horizontal arms come first; the vertical arms below start under them so the two bars do
        // not overlap.
        canvas.drawRect(frame.left, frame.top, frame.left + lineWidth, frame.top + lineStrokeWidth, maskPaint);
        canvas.drawRect(frame.right - lineWidth, frame.top, frame.right, frame.top + lineStrokeWidth, maskPaint);
        canvas.drawRect(frame.left, frame.bottom - lineStrokeWidth, frame.left + lineWidth, frame.bottom, maskPaint);
        canvas.drawRect(frame.right - lineWidth, frame.bottom - lineStrokeWidth, frame.right, frame.bottom, maskPaint);

        canvas.drawRect(frame.left, frame.top + lineStrokeWidth, frame.left + lineStrokeWidth, frame.top + lineWidth, maskPaint);
        canvas.drawRect(frame.right - lineStrokeWidth, frame.top + lineStrokeWidth, frame.right, frame.top + lineWidth, maskPaint);
        canvas.drawRect(frame.left, frame.bottom - lineWidth, frame.left + lineStrokeWidth, frame.bottom - lineStrokeWidth, maskPaint);
        canvas.drawRect(frame.right - lineStrokeWidth, frame.bottom - lineWidth, frame.right, frame.bottom - lineStrokeWidth, maskPaint);

        int scanLineHeight = (int) (2 * density);
        // The line's top moves down offset/200 of the frame height; offset 100 on a 300 px frame
        // puts it at 150.
        int speed = (int) (scanLineOffset * frame.height() / 200);
        int top = speed;
        int bottom = scanLine.getHeight() + top;
        // The line's bottom is clamped to the frame height when the bitmap would reach the bottom
        // edge.
        if ((bottom + 1) >= frame.height()) {
            bottom = frame.height();
        }

        // The bitmap is stretched into a rect shifted 2 dp left of the frame.
        Rect scanLineRect = new Rect(frame.left - scanLineHeight,
                frame.top + top,
                frame.right - scanLineHeight,
                frame.top + bottom);

        // Advance one animation step per frame, wrapping back to 0 after 199.
        scanLineOffset = (scanLineOffset + 1) % 200;
        canvas.drawBitmap(scanLine, null, scanLineRect, maskPaint);

        // Text
        canvas.save();
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(tipsColor);
        Typeface font = Typeface.create("System", Typeface.BOLD);
        textPaint.setTypeface(font);
        textPaint.setStyle(Paint.Style.FILL);
        // 16 sp converted to pixels and rounded.
        int textSize = (int) (16 * scaledDensity + 0.5f);
        textPaint.setTextSize(textSize);

        // OCR mode 1, also the default when the preference is unset, selects the
        // character-detection tip; any other value selects the barcode tip.
        String ocrMode = prefs.getInt("preferences_ocr_mode", 1) == 1
                ? resources.getString(R.string.vin_ocr_mode_character_detect_msg_viewfinder_tips)
                : resources.getString(R.string.vin_ocr_mode_barcode_detect_msg_viewfinder_tips);

        tipText = ocrMode;
        // The tip is laid out centered across the full canvas width.
        StaticLayout staticTxt = new StaticLayout(tipText, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        float txtX = 0;
        float txtY = frame.bottom + 10 * density;
        // The canvas is moved 10 dp below the frame for drawing the tip, and restore undoes the
        // move.
        canvas.translate(txtX, txtY);
        staticTxt.draw(canvas);
        canvas.restore();
        // Requests the next frame for the frame area in 10 ms, which keeps the scan line moving.
        postInvalidateDelayed(10, frame.left, frame.top, frame.right, frame.bottom);
    }
}
