package androidx.appcompat.widget;

import android.widget.PopupWindow;

import plate.PlateKeyboardUtil;

/** The keyboard popup's dismiss listener: restores the result view. */
public final class z2 implements PopupWindow.OnDismissListener {
    public final int kind;
    public final PlateKeyboardUtil owner;

    public z2(int kind, PlateKeyboardUtil owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        owner.onCancel(null);
    }
}
