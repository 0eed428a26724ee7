package androidx.activity.result;

import android.os.Handler;

import app.font.FontResult;
import util.ResultCallback;

/** Hands a font result to its callback on its handler. */
public final class b_2 {
    public final ResultCallback callback;
    public final Handler handler;

    public b_2(ResultCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public void e(FontResult result) {
        handler.post(() -> callback.onResult(result));
    }
}
