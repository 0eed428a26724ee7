/*
 * Delivers a font result to a callback on the thread of a given handler; onFontResult only posts,
 * so the callback runs later and never on the caller's thread.
 */
package app.font;

import android.os.Handler;

import util.ResultCallback;

/** Hands a font result to its callback on its handler. */
public final class CallbackWithHandler {
    public final ResultCallback callback;
    public final Handler handler;

    public CallbackWithHandler(ResultCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public void onFontResult(FontResult result) {
        handler.post(() -> callback.onResult(result));
    }
}
