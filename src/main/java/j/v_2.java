package j;

import android.view.View;
import android.widget.PopupMenu;

/** Shows a t0_2's popup at its anchor f; b() tells whether it is showing. */
public final class v_2 {
    public final PopupMenu popup;
    public final View f;
    public boolean showing;

    public v_2(PopupMenu popup, View anchor) {
        this.popup = popup;
        this.f = anchor;
        popup.setOnDismissListener(menu -> showing = false);
    }

    public boolean b() {
        return showing;
    }

    public void d(int x, int y, boolean useOffsets, boolean showTitle) {
        popup.show();
        showing = true;
    }
}
