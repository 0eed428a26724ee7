/*
 * A typeface always comes with code 0; the int constructor leaves typeface null and keeps whatever
 * code it is given.
 */
package app.font;

import android.graphics.Typeface;

/** A built typeface (code 0), or the code of why there is none. */
public final class FontResult {
    public final Typeface typeface;
    public final int code;

    public FontResult(Typeface typeface) {
        this.typeface = typeface;
        this.code = 0;
    }

    public FontResult(int code) {
        this.typeface = null;
        this.code = code;
    }
}
