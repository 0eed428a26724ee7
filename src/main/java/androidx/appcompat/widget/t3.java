package androidx.appcompat.widget;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import app.cursor.CursorObserver;
import app.cursor.CursorSource;
import app.cursor.SuggestionAdapter;

/** Search suggestions from a content provider, for the search view k. */
public final class t3 extends CursorSource implements SuggestionAdapter {
    public final Context context;
    public final View k;
    public final Uri l;
    public final CursorObserver observer = new CursorObserver(this);

    public t3(Context context, View searchView, Uri suggestionsUri, boolean autoRequery) {
        this.context = context;
        this.k = searchView;
        this.l = suggestionsUri;
        this.autoRequery = autoRequery;
    }

    /** The suggestion's text. */
    public CharSequence c(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        return column < 0 ? null : cursor.getString(column);
    }

    /** The provider's suggestions for the query, given as a selection argument. */
    public Cursor g(Uri uri, String query) {
        return context.getContentResolver().query(uri, null, null, new String[]{query}, null);
    }

    /** Swaps the cursor in and closes the old one. */
    public void b(Cursor newCursor) {
        Cursor old = cursor;
        if (newCursor == old) {
            return;
        }
        if (old != null) {
            old.unregisterContentObserver(observer);
            old.close();
        }
        cursor = newCursor;
        dataValid = newCursor != null;
        if (newCursor != null) {
            newCursor.registerContentObserver(observer);
        }
    }
}
