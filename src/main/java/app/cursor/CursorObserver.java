/*
 * Re-runs the cursor held by a CursorSource whenever its content changes, storing in dataValid
 * whether the requery succeeded; changes the app makes itself are delivered too.
 */
package app.cursor;

import android.database.ContentObserver;
import android.os.Handler;

public final class CursorObserver extends ContentObserver {

    public final CursorSource source;

    public CursorObserver(CursorSource source) {
        // new Handler() binds to the calling thread's Looper, so onChange runs on the thread that
        // built this observer.
        super(new Handler());
        this.source = source;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (this.source.autoRequery && this.source.cursor != null && !this.source.cursor.isClosed()) {
            this.source.dataValid = this.source.cursor.requery();
        }
    }
}
