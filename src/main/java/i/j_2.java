package i;

import android.content.Context;
import android.view.MenuInflater;

import j.l_2;

/** Inflates a menu resource into an l_2. */
public final class j_2 {
    public final Context context;

    public j_2(Context context) {
        this.context = context;
    }

    public void inflate(int menuRes, l_2 menu) {
        new MenuInflater(context).inflate(menuRes, menu.menu);
    }
}
