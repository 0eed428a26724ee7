package j;

import android.view.Menu;

/** The menu of a t0_2. */
public final class l_2 {
    public final Menu menu;

    public l_2(Menu menu) {
        this.menu = menu;
    }
}
