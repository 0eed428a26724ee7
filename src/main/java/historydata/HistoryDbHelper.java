/*
 * Opens the vin_history.db SQLite file at schema version 1 and creates the single history table
 * that HistoryManager writes to.
 */
package historydata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The scan history table. */
public final class HistoryDbHelper extends SQLiteOpenHelper {
    public HistoryDbHelper(Context context) {
        super(context, "vin_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, display TEXT, "
                + "format TEXT, timestamp INTEGER, details TEXT, image BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, with all saved scans, and rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS history");
        onCreate(db);
    }
}
