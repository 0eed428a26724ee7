/*
 * Loads search suggestions through the context's content resolver and keeps one cursor at a time.
 * getSuggestions runs the query, and changeCursor takes ownership of the returned cursor,
 * unhooking and closing the previous one. convertToString reads the first text column of a row.
 */
package app.cursor;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

/** Search suggestions from a content provider, for the search view. */
public final class SearchSuggestionsAdapter extends CursorSource implements SuggestionAdapter {
    public final Context context;
    public final View searchView;
    public final Uri suggestionsUri;
    /**
     * One observer serves every cursor; changeCursor moves it from the old cursor to the new one,
     * so it is only ever registered on the current cursor.
     */
    public final CursorObserver observer = new CursorObserver(this);

    public SearchSuggestionsAdapter(Context context, View searchView, Uri suggestionsUri, boolean autoRequery) {
        this.context = context;
        this.searchView = searchView;
        this.suggestionsUri = suggestionsUri;
        this.autoRequery = autoRequery;
    }

    /** The suggestion's text. */
    public CharSequence convertToString(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        // A column missing from the cursor gives index -1, so a cursor without the text column
        // yields null instead of throwing.
        return column < 0 ? null : cursor.getString(column);
    }

    /** The provider's suggestions for the query, given as a selection argument. */
    public Cursor getSuggestions(Uri uri, String query) {
        return context.getContentResolver().query(uri, null, null, new String[]{query}, null);
    }

    /** Swaps the cursor in and closes the old one. */
    public void changeCursor(Cursor newCursor) {
        Cursor old = cursor;
        // Passing the current cursor again does nothing; without this check the cursor that is
        // kept would be closed.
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
