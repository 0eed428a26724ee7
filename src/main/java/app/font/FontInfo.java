/*
 * Immutable record of one font row from FontProvider: the URI to open, the index inside a
 * collection file, weight, italic flag and the row's own result code.
 */
package app.font;

import android.net.Uri;

/** One font file a provider answered, with its own result code. */
public final class FontInfo {
    public final Uri uri;
    public final int ttcIndex;
    public final int weight;
    public final boolean italic;
    public final int resultCode;

    public FontInfo(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
        this.uri = uri;
        this.ttcIndex = ttcIndex;
        this.weight = weight;
        this.italic = italic;
        this.resultCode = resultCode;
    }
}
