package app.font;

import java.util.ArrayList;

import collection.PendingRequests;
import util.ResultCallback;

/**
 * In mode 0 the callback is a CallbackWithHandler given the result; in any other mode it is the
 * request key used to look up waiting callbacks.
 */
public final class FontRequestCallback implements ResultCallback {

    public final int mode;
    public final Object callback;

    public FontRequestCallback(int mode, Object callback) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void onResult(Object input) {
        switch (this.mode) {
            case 0: {
                FontResult result = (FontResult) input;
                // A null result is delivered as code -3.
                if (result == null) {
                    result = new FontResult(-3);
                }
                ((CallbackWithHandler) this.callback).onFontResult(result);
                return;
            }
            default: {
                // Hand the result to every callback waiting for the same request
                FontResult result = (FontResult) input;
                ArrayList callbacks;
                // The list is removed under the lock so no callback can join it after delivery
                // starts; the callbacks run outside the lock.
                synchronized (FontLoader.fetchLock) {
                    PendingRequests pendingRequests = FontLoader.pendingRequests;
                    callbacks = pendingRequests.getOrDefault((String) this.callback, null);
                    if (callbacks == null) {
                        return;
                    }
                    pendingRequests.remove((String) this.callback);
                }

                for (int i = 0; i < callbacks.size(); ++i) {
                    ((ResultCallback) callbacks.get(i)).onResult(result);
                }

                return;
            }
        }
    }
}
