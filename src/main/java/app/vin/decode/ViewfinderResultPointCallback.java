/*
 * Receives candidate result points from the decoder, which DecodeThread registers through the
 * NEED_RESULT_POINT_CALLBACK hint, and draws nothing for them.
 */
package app.vin.decode;

import com.renvafen.x431pro.scanner.vin.ViewfinderView;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ViewfinderResultPointCallback implements ResultPointCallback {

    public final ViewfinderView viewfinder;

    public ViewfinderResultPointCallback(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        // 候选点不在取景框上标记
    }
}
