/*
 * Runs search-suggestion queries on the Filter's worker thread and hands the resulting cursor to
 * the adapter when results are published. performFiltering queries only while the search view and
 * its window are both visible, and turns a failed query into an empty result. publishResults swaps
 * in the new cursor only when it differs from the one the adapter already holds.
 */
package app.cursor;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

/**
 * The adapter must be both a SearchSuggestionsAdapter and a CursorSource, since both casts are
 * made on it.
 */
public final class SuggestionFilter extends Filter {

    public final SuggestionAdapter adapter;

    public SuggestionFilter(SuggestionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        Cursor cursor = (Cursor) resultValue;
        return ((SearchSuggestionsAdapter) this.adapter).convertToString(cursor);
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        SearchSuggestionsAdapter target = (SearchSuggestionsAdapter) this.adapter;
        // A null constraint is queried as an empty string.
        String query = constraint == null ? "" : constraint.toString();
        Cursor cursor = null;
        if (target.searchView.getVisibility() == View.VISIBLE && target.searchView.getWindowVisibility() == View.VISIBLE) {
            try {
                cursor = target.getSuggestions(target.suggestionsUri, query);
                if (cursor != null) {
                    // Calling getCount inside the try means an exception it throws lands in the
                    // catch below, still on the filtering thread, instead of surfacing later when
                    // the cursor is used.
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        }
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = ((CursorSource) this.adapter).cursor;
        // A null result (hidden view or failed query) leaves the current cursor in place rather
        // than clearing it, and the same cursor is not swapped in twice.
        if (results.values != null && results.values != oldCursor) {
            ((SearchSuggestionsAdapter) this.adapter).changeCursor((Cursor) results.values);
        }
    }
}
