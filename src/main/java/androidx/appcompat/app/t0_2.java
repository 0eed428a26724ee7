package androidx.appcompat.app;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import j.l_2;
import j.v_2;

/** A popup menu anchored to a view: a is its menu, b shows it, c_2 hears the picked item. */
public final class t0_2 {
    public final Object a;
    public final Object b;
    public PopupMenu.OnMenuItemClickListener c_2;

    public t0_2(Context context, View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.setOnMenuItemClickListener(item -> c_2 != null && c_2.onMenuItemClick(item));
        a = new l_2(popup.getMenu());
        b = new v_2(popup, anchor);
    }
}
