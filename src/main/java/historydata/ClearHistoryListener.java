/*
 * A dialog click handler that empties the history table through a writable database, closes it,
 * then refreshes the activity's list and options menu.
 */
package historydata;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.renvafen.x431pro.scanner.vin.history.HistoryActivity;

/** Deletes every history row, then reloads the list. */
public final class ClearHistoryListener implements DialogInterface.OnClickListener {
    public final HistoryActivity activity;

    public ClearHistoryListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SQLiteDatabase database = null;
        try {
            database = new HistoryDbHelper(activity.historyStore.activity).getWritableDatabase();
            database.delete("history", null, null);
        } finally {
            // Closing in finally releases the database even when delete throws.
            HistoryManager.close(database, null);
        }
        // The reload runs after the close, so the list reads the emptied table.
        activity.loadHistory();
        activity.invalidateOptionsMenu();
    }
}
