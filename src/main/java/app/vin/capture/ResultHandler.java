/*
 * A Handler bound to the main looper, so results are shown on the UI thread whichever thread sends
 * them. It forwards success and failure messages to CaptureHandler's static display methods
 * together with this activity, and ignores any other message id.
 */
package app.vin.capture;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvafen.x431pro.scanner.vin.R;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

import app.vin.decode.CaptureHandler;

/** Shows results that did not come from the live decoder: history picks and hand input. */
public final class ResultHandler extends Handler {
    public final CaptureActivity activity;

    public ResultHandler(CaptureActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.vin_decode_succeeded) {
            CaptureHandler.sendDecodeSuccess(message, activity);
        } else if (message.what == R.id.vin_decode_failed) {
            CaptureHandler.sendDecodeFailure(message, activity, false);
        }
    }
}
