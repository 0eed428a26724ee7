package androidx.appcompat.app;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A pair of a count or status (a) and an object (b): the ScanPointPool's free slots, an alert
 * dialog builder over its e_2 params, or a font provider's answer.
 */
public final class i_2 {
    public int a;
    public Object b;
    public Context context;

    /** The point pool: b holds up to 10 free slots, a counts them. */
    public i_2() {
        this.b = new Object[10];
    }

    public i_2(Context context) {
        this.context = context;
        this.b = new e_2();
    }

    public i_2(int a, Object b) {
        this.a = a;
        this.b = b;
    }

    /** Builds the dialog from the params. */
    public AlertDialog a() {
        e_2 params = (e_2) b;
        return new AlertDialog.Builder(context)
                .setTitle(params.d)
                .setMessage(params.f)
                .setPositiveButton(params.g, params.h)
                .setNegativeButton(params.i, params.j)
                .setCancelable(params.k)
                .create();
    }
}
