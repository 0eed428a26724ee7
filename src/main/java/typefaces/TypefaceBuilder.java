/*
 * Picks the FontInfo closest to a requested style, copies its content URI into a temporary cache
 * file and loads a Typeface from that file; the shared instance holds no state, and any failure
 * yields null.
 */
package typefaces;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.font.FontInfo;

/** Builds a typeface from the provider's font that best matches the style. */
public final class TypefaceBuilder {
    public static final TypefaceBuilder instance = new TypefaceBuilder();

    /** Null when there is no font or its file can't be read. */
    public Typeface buildTypeface(Context context, FontInfo[] fonts, int style) {
        FontInfo best = null;
        int bestScore = Integer.MAX_VALUE;
        // Bold maps to weight 700; anything else maps to 400.
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        for (FontInfo font : fonts) {
            // Weight distance is doubled so that an italic mismatch (1) only breaks ties: for
            // bold, an upright 600 font scores 200 and an italic 700 font scores 1. Strict
            // less-than keeps the first of equal scores.
            int score = Math.abs(font.weight - weight) * 2 + (font.italic == italic ? 0 : 1);
            if (score < bestScore) {
                bestScore = score;
                best = font;
            }
        }
        if (best == null) {
            return null;
        }
        File file = null;
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(best.uri, "r")) {
            if (pfd == null) {
                return null;
            }
            // Created only after the descriptor opened, so the finally block deletes it in every
            // later outcome.
            file = File.createTempFile("font", ".ttf", context.getCacheDir());
            try (InputStream in = new FileInputStream(pfd.getFileDescriptor());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return Typeface.createFromFile(file);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }
}
