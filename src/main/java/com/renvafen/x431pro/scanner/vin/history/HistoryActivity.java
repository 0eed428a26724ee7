/*
 * Lists saved scan results from the SQLite "history" table, newest first, and lets the user delete
 * one row from a context menu or every row after a confirmation dialog. onCreate builds the
 * HistoryManager and the list adapter, and loadHistory refills the adapter in onResume and after
 * each single delete. Every database access opens a new HistoryDbHelper on the manager's activity
 * and releases the database and cursor through HistoryManager.close in a finally block, so an
 * exception never leaves them open.
 */
package com.renvafen.x431pro.scanner.vin.history;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvafen.x431pro.scanner.vin.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;

import historydata.ClearHistoryListener;
import historydata.HistoryAdapter;
import historydata.HistoryDbHelper;
import historydata.HistoryItem;
import historydata.HistoryItemClickListener;
import historydata.HistoryManager;

/**
 * A history of captured barcodes and OCR results.
 */
public final class HistoryActivity extends AppCompatActivity {

    /**
     * Activity title read once in onCreate; loadHistory appends the row count to it, so it must
     * hold the plain title and never a counted one.
     */
    public CharSequence baseTitle;
    public HistoryManager historyStore;
    public HistoryAdapter historyAdapter;

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // The menu item id was set to the adapter position in onCreateContextMenu, so it serves
        // directly as the index into the adapter.
        int id = item.getItemId();
        HistoryItem item2 = (HistoryItem) this.historyAdapter.getItem(id);
        if (item2 != null) {
            HistoryManager store = this.historyStore;
            long itemId = item2.id;
            SQLiteOpenHelper helper = new HistoryDbHelper(store.activity);
            SQLiteDatabase database = null;
            try {
                database = helper.getWritableDatabase();
                // Deletes by the row's database id, not by list position; e.g. id 17 gives the
                // clause "id=17".
                database.delete("history", "id=".concat(String.format("%d", itemId)), null);
            } finally {
                HistoryManager.close(database, null);
            }
        }
        // Reloads even when no item was found, so the list and the counted title always match the
        // table afterwards.
        loadHistory();
        return true;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // With the preference on (the default), the screen is locked to the orientation it has
        // now: configuration portrait (1) maps to SCREEN_ORIENTATION_PORTRAIT (1) and landscape
        // (2) to SCREEN_ORIENTATION_LANDSCAPE (0); anything else, or the preference off, uses
        // SCREEN_ORIENTATION_SENSOR (4).
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preferences_orientation", true)) {
            switch (getResources().getConfiguration().orientation) {
                case 1:
                    setRequestedOrientation(1);
                    break;
                case 2:
                    setRequestedOrientation(0);
                    break;
                default:
                    setRequestedOrientation(4);
                    break;
            }
        } else {
            setRequestedOrientation(4);
        }
        this.historyStore = new HistoryManager(this);
        setContentView(R.layout.vin_history);
        ListView listView = (ListView) findViewById(R.id.list_view);
        this.historyAdapter = new HistoryAdapter(this);
        listView.setAdapter(this.historyAdapter);
        listView.setOnItemClickListener(new HistoryItemClickListener(this));
        registerForContextMenu(listView);
        // Taken after setContentView so it holds the activity's own title before any count is
        // added.
        this.baseTitle = getTitle();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        int position = ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position;
        // Rows whose text is null get no "clear one" entry; positions at or past the adapter count
        // skip this check and still get the entry.
        if (position < this.historyAdapter.getCount() && ((HistoryItem) this.historyAdapter.getItem(position)).text == null) {
            return;
        }
        contextMenu.add(0, position, position, R.string.vin_history_clear_one_history_text);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        HistoryManager store = this.historyStore;
        SQLiteOpenHelper helper = new HistoryDbHelper(store.activity);
        Cursor cursor = null;
        SQLiteDatabase database = null;
        boolean hasItems;
        try {
            database = helper.getReadableDatabase();
            // COUNT_COLUMN makes this a count query, so the single row's first column holds the
            // number of history rows.
            cursor = database.query("history", HistoryManager.COUNT_COLUMN, null, null, null, null, null);
            cursor.moveToFirst();
            hasItems = cursor.getInt(0) > 0;
        } finally {
            HistoryManager.close(database, cursor);
        }
        // The clear menu is inflated only when at least one row exists, so an empty history shows
        // no clear option.
        if (hasItems) {
            getMenuInflater().inflate(R.menu.vin_history, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.menu_history_clear_text) {
            return super.onOptionsItemSelected(menuItem);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.vin_msg_sure_for_deleta_all_history);
        builder.setCancelable(true);
        // Rows are removed only if the user confirms, through ClearHistoryListener.
        builder.setPositiveButton(R.string.vin_button_ok, new ClearHistoryListener(this));
        builder.setNegativeButton(R.string.vin_button_cancel, null);
        builder.show();
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadHistory();
    }

    public final void loadHistory() {
        HistoryManager store = this.historyStore;
        SQLiteOpenHelper helper = new HistoryDbHelper(store.activity);
        ArrayList<HistoryItem> items = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = helper.getReadableDatabase();
            // The column indexes read below follow the order of HistoryManager.COLUMNS: text,
            // display, format, timestamp, details, blob and id.
            cursor = database.query("history", HistoryManager.COLUMNS, null, null, null, null, "timestamp DESC");
            while (cursor.moveToNext()) {
                String text = cursor.getString(0);
                String display = cursor.getString(1);
                String format = cursor.getString(2);
                long timestamp = cursor.getLong(3);
                String details = cursor.getString(4);
                byte[] blob = cursor.getBlob(5);
                int id = cursor.getInt(6);
                // OCR entries have no barcode format
                Result result = new Result(text, null, null,
                        format.equals("OCR") ? null : BarcodeFormat.valueOf(format), timestamp);
                items.add(new HistoryItem(result, display, details, blob, id));
            }
        } finally {
            HistoryManager.close(database, cursor);
        }
        // The adapter is only refilled after the cursor and database are closed, using the rows
        // already copied into the local list.
        this.historyAdapter.clear();
        for (HistoryItem historyItem : items) {
            this.historyAdapter.add(historyItem);
        }
        // The title is set before any placeholder is added, so an empty history reads as, for
        // example, "History (0)".
        setTitle(this.baseTitle + " (" + this.historyAdapter.getCount() + ')');
        if (this.historyAdapter.isEmpty()) {
            // An empty history gets a single row with null fields and id -1 instead of an empty
            // list.
            HistoryItem historyItem = new HistoryItem(null, null, null, null, -1);
            HistoryAdapter historyAdapter = this.historyAdapter;
            historyAdapter.add(historyItem);
        }
    }
}
