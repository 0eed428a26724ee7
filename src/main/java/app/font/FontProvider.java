/*
 * Resolves a font provider by authority, checks that it belongs to the expected package, then
 * queries it and turns each row into a FontInfo. A missing provider throws NameNotFoundException,
 * a package mismatch returns status 1 without querying, and otherwise the status is 0 with zero or
 * more fonts, including zero when the query gives no cursor.
 */
package app.font;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.FontsContract.Columns;

import java.util.ArrayList;

/** Asks a font provider for a font family. */
public final class FontProvider {
    /**
     * Answers (status, FontInfo[]): status 1 when the provider with the authority belongs to
     * another package than the request names, else 0 with the rows the provider answers.
     */
    public static FontFamilyResult getFontFamily(Context context, FontRequest request) throws PackageManager.NameNotFoundException {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(request.providerAuthority, 0);
        if (info == null) {
            throw new PackageManager.NameNotFoundException("No package found for authority: " + request.providerAuthority);
        }
        if (!info.packageName.equals(request.providerPackage)) {
            return new FontFamilyResult(1, null);
        }
        // The base content URI is built from the authority alone; file rows get their URIs under a
        // "file" child path of it.
        Uri uri = new Uri.Builder().scheme("content").authority(request.providerAuthority).build();
        Uri fileBaseUri = uri.buildUpon().appendPath("file").build();
        ArrayList<FontInfo> fonts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{Columns._ID, Columns.FILE_ID,
                        Columns.TTC_INDEX, Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE},
                "query = ?", new String[]{request.query}, null);
        if (cursor != null) {
            try {
                int fileIdColumn = cursor.getColumnIndex(Columns.FILE_ID);
                int ttcColumn = cursor.getColumnIndex(Columns.TTC_INDEX);
                int weightColumn = cursor.getColumnIndex(Columns.WEIGHT);
                int italicColumn = cursor.getColumnIndex(Columns.ITALIC);
                int resultColumn = cursor.getColumnIndex(Columns.RESULT_CODE);
                while (cursor.moveToNext()) {
                    // When a file id column exists, the URI is the file base with that id
                    // appended; otherwise it is the base URI with the row's _ID appended.
                    Uri fontUri = fileIdColumn < 0
                            ? ContentUris.withAppendedId(uri, cursor.getLong(cursor.getColumnIndex(Columns._ID)))
                            : ContentUris.withAppendedId(fileBaseUri, cursor.getLong(fileIdColumn));
                    // Absent columns fall back to defaults: collection index 0, weight 400, not
                    // italic, and result code 0. A row counts as italic only when its value is
                    // exactly 1.
                    fonts.add(new FontInfo(fontUri,
                            ttcColumn < 0 ? 0 : cursor.getInt(ttcColumn),
                            weightColumn < 0 ? 400 : cursor.getInt(weightColumn),
                            italicColumn >= 0 && cursor.getInt(italicColumn) == 1,
                            resultColumn < 0 ? 0 : cursor.getInt(resultColumn)));
                }
            } finally {
                // Closing in finally means a failing row read does not leave the cursor open.
                cursor.close();
            }
        }
        return new FontFamilyResult(0, fonts.toArray(new FontInfo[0]));
    }
}
