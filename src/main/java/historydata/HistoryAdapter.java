/*
 * Turns each HistoryItem into one inflated list row and reuses recycled row views; an item whose
 * text is null gets the empty-history string instead of its display column.
 */
package historydata;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvafen.x431pro.scanner.vin.R;

/** One row a history item: its display text, or a short line for the placeholder. */
public final class HistoryAdapter extends ArrayAdapter<HistoryItem> {
    public HistoryAdapter(Activity activity) {
        super(activity, R.layout.vin_history_item);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated against parent without attaching, so the list adds the row itself; later
            // calls get this view back to reuse.
            view = LayoutInflater.from(getContext()).inflate(R.layout.vin_history_item, parent, false);
        }
        HistoryItem item = getItem(position);
        TextView title = view.findViewById(R.id.history_title);
        if (item.text == null) {
            title.setText(R.string.vin_history_empty);
        } else {
            title.setText(item.display);
        }
        return view;
    }
}
