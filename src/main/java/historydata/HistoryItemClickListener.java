/*
 * Handles a tap in the history list by looking the row up in the activity's historyAdapter,
 * returning its database id as a long ITEM_NUMBER extra with RESULT_OK, and closing the list.
 */
package historydata;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.renvafen.x431pro.scanner.vin.history.HistoryActivity;

/** Returns the tapped row's id as ITEM_NUMBER. */
public final class HistoryItemClickListener implements AdapterView.OnItemClickListener {
    public final HistoryActivity activity;

    public HistoryItemClickListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position argument, not the view id argument, selects the row.
        HistoryItem item = activity.historyAdapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra("ITEM_NUMBER", (long) item.id);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
