/*
 * Writes one scan per call into the history table through a fresh HistoryDbHelper connection that
 * is closed before returning; the static column arrays give the projections readers use, and close
 * releases a cursor and a database, either of which may be absent.
 */
package historydata;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.zxing.Result;

import result.ParsedResultHolder;

/** Saves scans into the history table. */
public final class HistoryManager {
    public static final String[] ID_COLUMNS = {"id"};
    /** The order every reader indexes by. */
    public static final String[] COLUMNS = {"text", "display", "format", "timestamp", "details", "image", "id"};
    public static final String[] COUNT_COLUMN = {"COUNT(1)"};

    public final Activity activity;

    public HistoryManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Closes the cursor before its database; either argument may be null.
     */
    public static void close(SQLiteDatabase database, Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
        if (database != null) {
            database.close();
        }
    }

    /** Returns the new row's id; a result without a barcode format is stored as "OCR". */
    public long saveHistory(Result result, ParsedResultHolder parsedResult, byte[] image) {
        ContentValues values = new ContentValues();
        values.put("text", result.getText());
        values.put("display", parsedResult.result.getDisplayResult());
        // Example: a barcode read as CODE_128 stores "CODE_128", and a format-less OCR read stores
        // "OCR".
        values.put("format", result.getBarcodeFormat() == null ? "OCR" : result.getBarcodeFormat().toString());
        values.put("timestamp", result.getTimestamp());
        values.put("details", "");
        values.put("image", image);
        SQLiteDatabase database = null;
        try {
            database = new HistoryDbHelper(activity).getWritableDatabase();
            // Returns the row id from insert; the finally block closes the database even if
            // opening or inserting throws.
            return database.insert("history", null, values);
        } finally {
            close(database, null);
        }
    }
}
