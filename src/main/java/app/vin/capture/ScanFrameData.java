/*
 * Plain mutable holder for one frame's scan values: a decode result, flags, source text, a scale
 * factor and a bitmap. It has no methods.
 */
package app.vin.capture;

import android.graphics.Bitmap;

import com.google.zxing.Result;

/** Per-frame scan data. */
public final class ScanFrameData {
    public Result result;
    public boolean isFlashOn;
    public boolean isMultiScan;
    public java.lang.String sourceText;
    public float scaleFactor;
    public android.graphics.Bitmap bitmap;
    public boolean isInverted;
}
