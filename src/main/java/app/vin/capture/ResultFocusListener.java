/*
 * When the result field gains focus, this hides the soft keyboard from that field's window; losing
 * focus does nothing.
 */
package app.vin.capture;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

/** Focus listener of the result field: the plate keyboard takes the system keyboard's place. */
public final class ResultFocusListener implements View.OnFocusChangeListener {
    public final CaptureActivity activity;
    public final int kind;

    public ResultFocusListener(CaptureActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Flags 0 put no condition on hiding, so the keyboard goes away whether it was opened
        // implicitly or on request.
        if (hasFocus) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
