/*
 * Builds ZXing decode hints once in the constructor. When started, the thread runs a message loop
 * whose VinDecodeHandler receives frames and pictures from CaptureHandler. handler stays null
 * until run creates it and handlerInitLatch is counted down right after, which is why callers
 * await the latch before reading handler.
 */
package app.vin.decode;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** 解码线程：在自己的 Looper 上创建解码 handler */
public final class DecodeThread extends Thread {

    public final CaptureActivity activity;
    public final CountDownLatch handlerInitLatch;
    public VinDecodeHandler handler;
    public final EnumMap<DecodeHintType, Object> hints;

    public DecodeThread(CaptureActivity activity,
                 Collection<BarcodeFormat> decodeFormats,
                 Map<DecodeHintType, ?> baseHints,
                 String characterSet,
                 ViewfinderResultPointCallback resultPointCallback) {

        this.activity = activity;
        handlerInitLatch = new CountDownLatch(1);

        // Hints start as a copy of baseHints, and the entries put below override the same keys
        // from it.
        hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }

        // 未指定格式时按设置项组合
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
            if (prefs.getBoolean("preferences_decode_1D_product", true)) {
                decodeFormats.addAll(DecodeFormats.PRODUCT_FORMATS);
            }
            if (prefs.getBoolean("preferences_decode_1D_industrial", true)) {
                decodeFormats.addAll(DecodeFormats.INDUSTRIAL_FORMATS);
            }
            if (prefs.getBoolean("preferences_decode_QR", true)) {
                decodeFormats.addAll(DecodeFormats.QR_CODE_FORMATS);
            }
            if (prefs.getBoolean("preferences_decode_Data_Matrix", true)) {
                decodeFormats.addAll(DecodeFormats.DATA_MATRIX_FORMATS);
            }
            if (prefs.getBoolean("preferences_decode_Aztec", false)) {
                decodeFormats.addAll(DecodeFormats.AZTEC_FORMATS);
            }
            if (prefs.getBoolean("preferences_decode_PDF417", false)) {
                decodeFormats.addAll(DecodeFormats.PDF417_FORMATS);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        // A null character set leaves any CHARACTER_SET hint from baseHints in place.
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }

        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        DebugLog.info("DecodeThread", "Hints: " + hints);
    }

    @Override
    public void run() {
        // Looper.prepare gives this thread a message queue before the handler is created.
        // countDown comes after creation, so a caller whose await returns normally sees a non-null
        // handler, and loop then processes messages until the looper quits.
        Looper.prepare();
        handler = new VinDecodeHandler(activity, hints);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
