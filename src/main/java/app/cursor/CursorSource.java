/*
 * Base state for cursor-backed adapters: the current cursor and two flags that subclasses set and
 * read.
 */
package app.cursor;

import android.database.Cursor;

/** Holds a cursor and whether its data is valid; requeried on change while autoRequery is on. */
public abstract class CursorSource {
    public boolean autoRequery;
    public Cursor cursor;
    public boolean dataValid;
}
