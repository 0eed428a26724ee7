package androidx.appcompat.app;

import android.content.DialogInterface;

/** Alert dialog params: title, message, both buttons and whether it can be cancelled. */
public final class e_2 {
    public CharSequence d;
    public CharSequence f;
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    public CharSequence i;
    public DialogInterface.OnClickListener j;
    public boolean k = true;
}
