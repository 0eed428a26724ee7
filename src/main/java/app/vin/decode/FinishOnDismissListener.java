/*
 * Finishes the given activity when the dialog it listens to is cancelled or any of the dialog's
 * buttons is clicked, whichever button it is.
 */
package app.vin.decode;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 弹窗关标监听：点击取消/关闭 → 结束 Activity。
 */
public final class FinishOnDismissListener implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    public final Activity activity;

    public FinishOnDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

}
