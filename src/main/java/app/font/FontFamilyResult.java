/*
 * Immutable pair of a status code and a font array; FontProvider leaves fonts null when the status
 * is 1.
 */
package app.font;

/** A font provider's answer: status 0 with its fonts, or status 1 for another package's provider. */
public final class FontFamilyResult {
    public final int statusCode;
    public final FontInfo[] fonts;

    public FontFamilyResult(int statusCode, FontInfo[] fonts) {
        this.statusCode = statusCode;
        this.fonts = fonts;
    }
}
