/*
 * When the plate keyboard popup closes, however that happens, hands control to owner.onCancel with
 * a null argument so the owner runs its cancel handling.
 */
package plate;

import android.widget.PopupWindow;

/** The keyboard popup's dismiss listener: restores the result view. */
public final class KeyboardDismissListener implements PopupWindow.OnDismissListener {
    public final int kind;
    public final PlateKeyboardUtil owner;

    public KeyboardDismissListener(int kind, PlateKeyboardUtil owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        owner.onCancel(null);
    }
}
