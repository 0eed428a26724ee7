/*
 * Immutable value for one history row; text is taken from the result, so a null result yields null
 * text, which HistoryAdapter treats as the empty-history placeholder.
 */
package historydata;

import com.google.zxing.Result;

/** One history row; a null result is the placeholder of an empty history. */
public final class HistoryItem {
    public final Result result;
    public final String text;
    public final String display;
    public final String details;
    public final byte[] imageData;
    public final int id;

    public HistoryItem(Result result, String display, String details, byte[] image, int id) {
        this.result = result;
        this.text = result == null ? null : result.getText();
        this.display = display;
        this.details = details;
        this.imageData = image;
        this.id = id;
    }
}
