/*
 * Looks up a typeface for a font request by checking a shared cache keyed by the request string,
 * and on a miss asks FontProvider for the font family and builds a typeface from its entries. The
 * outcome comes back as a FontResult holding either the typeface or a nonzero code. The lock and
 * pending-request map are shared static state: FontRequestCallback takes fetchLock, removes the
 * waiters listed under a request key, and then hands the same result to each of them. getFont
 * itself never uses the executor or the lock.
 */
package app.font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import collection.PendingRequests;
import collection.TypefaceCache;
import typefaces.TypefaceBuilder;

public abstract class FontLoader {

    /**
     * Shared by all callers; only successfully built typefaces are stored here.
     */
    public static final TypefaceCache typefaceCache = new TypefaceCache(16);
    public static final ThreadPoolExecutor executor;

    static {
        FontThreadFactory threadFactory = new FontThreadFactory();
        // Core size 0, maximum 1 and an unbounded deque mean queued tasks run one at a time on at
        // most one worker thread, which exits after 10000 ms idle.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(0, 1, 10000, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), threadFactory);
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
        fetchLock = new Object();
        pendingRequests = new PendingRequests();
    }

    public static final Object fetchLock;
    public static final PendingRequests pendingRequests;

    public static FontResult getFont(String requestBytes, Context context, FontRequest request, int style) {
        // A cache hit returns at once, without contacting the font provider.
        Typeface typeface = (Typeface) typefaceCache.get(requestBytes);
        if (typeface != null) {
            return new FontResult(typeface);
        }

        try {
            FontFamilyResult result = FontProvider.getFontFamily(context, request);
            FontInfo[] fontInfos = result.fonts;
            int statusCode = result.statusCode;
            int exception;
            // Status 0 leads to checking each font, status 1 maps to -2, and any other status maps
            // to -3.
            if (statusCode == 0) {
                // No fonts at all is reported as 1
                exception = 1;
                if (fontInfos != null && fontInfos.length != 0) {
                    int len = fontInfos.length;
                    exception = 0;

                    // The first font with a nonzero resultCode decides the outcome: codes [0, 2,
                    // -5] give 2, and [0, -5] gives -3, since every negative code becomes -3.
                    for (int i = 0; i < len; ++i) {
                        FontInfo fontInfo = fontInfos[i];
                        exception = fontInfo.resultCode;
                        if (exception != 0) {
                            if (exception < 0) {
                                exception = -3;
                            }
                            break;
                        }
                    }
                }
            } else if (statusCode == 1) {
                exception = -2;
            } else {
                exception = -3;
            }

            if (exception != 0) {
                return new FontResult(exception);
            } else {
                typeface = TypefaceBuilder.instance.buildTypeface(context, fontInfos, style);
                if (typeface != null) {
                    // Only reached when every font reported 0; a failure is not cached, so the
                    // next call asks the provider again.
                    typefaceCache.put(requestBytes, typeface);
                    return new FontResult(typeface);
                } else {
                    return new FontResult(-3);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(-1);
        }
    }
}
