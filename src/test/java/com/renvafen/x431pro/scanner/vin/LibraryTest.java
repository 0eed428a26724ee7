/*
 * Robolectric tests cover the scanner's helper classes: font loading through a content provider,
 * the font callback's handoff, search suggestions with their filter and cursor observer, view
 * accessibility properties and clickable-span actions, Pair equality, ManagerFactory, and VIN
 * parsing from an image file. RowsProvider answers queries for every authority that
 * installProvider registers. Its static columns, rows and query count are shared by all its
 * instances, so each test assigns columns and rows before anything queries them. Tests that render
 * images reuse VinHost's text renderer and convert its luma output to ARGB pixels.
 */
package com.renvafen.x431pro.scanner.vin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.FontsContract.Columns;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kernal.vinparseengine.VinParseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.cursor.SearchSuggestionsAdapter;
import app.cursor.SuggestionFilter;
import app.factory.ManagerFactory;
import app.font.CallbackWithHandler;
import app.font.FontLoader;
import app.font.FontRequest;
import app.font.FontRequestCallback;
import app.font.FontResult;
import compat.ViewAccessibilityDelegate;
import compat.ViewPropertyAdapter;
import res.Ids;
import util.Pair;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    /** A font the machine has: tesseract ships it. */
    static final File FONT = new File("/usr/share/tesseract-ocr/5/tessdata/pdf.ttf");

    /** A provider of the host: answers the rows it is given and serves FONT for every file. */
    public static class RowsProvider extends ContentProvider {
        /**
         * Static, so every provider instance built by installProvider answers from the same table.
         * A test sets columns first and then rows with the same number of values.
         */
        static Object[][] rows = {};
        static String[] columns = {};
        /**
         * Counts every query call. The font test compares it before and after a repeated request
         * to show that the repeat was answered without a query.
         */
        static int queries;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row's last value is matched against the first selection argument, and a null
            // argument array keeps every row. For example, argument "sans" keeps only the row
            // ending in "sans".
            queries++;
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                if (args == null || row[row.length - 1].equals(args[0])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode and URI are ignored, and the same file is always opened read-only.
            return ParcelFileDescriptor.open(FONT, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Creating the provider with this info gives it its authority, and registering the same info
     * with the shadow package manager lets lookups by authority and package name find it.
     */
    static void installProvider(String authority, String packageName) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = packageName;
        info.name = RowsProvider.class.getName();
        Robolectric.buildContentProvider(RowsProvider.class).create(info);
        shadowOf(VinHost.app().getPackageManager()).addOrUpdateProvider(info);
    }

    /**
     * All requests go to authority "fonts.test"; only the package, the query and the cache key
     * vary, and only the result code is returned.
     */
    static int code(String key, String packageName, String query) {
        return FontLoader.getFont(key, VinHost.app(), new FontRequest("fonts.test", packageName, query), 0).code;
    }

    @Test
    public void fontLoaderBuildsCachesAndReportsItsCodes() {
        installProvider("fonts.test", "com.test.fonts");
        RowsProvider.columns = new String[]{Columns._ID, Columns.FILE_ID, Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE, "query"};
        // The second row carries RESULT_CODE -2, so a request for "broken" finds a row the
        // provider itself marks as failed.
        RowsProvider.rows = new Object[][]{{1, 7, 400, 0, 0, "sans"}, {2, 8, 400, 0, -2, "broken"}};
        FontResult font = FontLoader.getFont("sans-key", VinHost.app(), new FontRequest("fonts.test", "com.test.fonts", "sans"), 0);
        assertEquals(0, font.code);
        assertNotNull(font.typeface);
        // The second getFont with the same key must return the identical typeface without raising
        // the query count.
        int asked = RowsProvider.queries;
        assertSame(font.typeface, FontLoader.getFont("sans-key", VinHost.app(), new FontRequest("fonts.test", "com.test.fonts", "sans"), 0).typeface);
        assertEquals(asked, RowsProvider.queries);
        // Expected codes: a query matching no row gives 1, a row marked failed gives -3, a package
        // that does not match the registered provider gives -2, and an authority with no provider
        // gives -1.
        assertEquals(1, code("none-key", "com.test.fonts", "nothing"));
        assertEquals(-3, code("broken-key", "com.test.fonts", "broken"));
        assertEquals(-2, code("other-key", "com.other.fonts", "sans"));
        assertEquals(-1, FontLoader.getFont("k", VinHost.app(), new FontRequest("no.such.fonts", "x", "sans"), 0).code);
    }

    @Test
    public void fontRequestCallbackHandsResultsOn() {
        List<Object> got = new ArrayList<>();
        // A null result goes through the handler-backed callback. Idling runs the task posted to
        // the main looper, and the consumer receives a FontResult with code -3.
        new FontRequestCallback(0, new CallbackWithHandler(got::add, new Handler(Looper.getMainLooper()))).onResult(null);
        VinHost.idle();
        assertEquals(-3, ((FontResult) got.get(0)).code);
        // Two consumers wait under "key" in pendingRequests. The keyed callback must hand the same
        // result object to both, raising the list from 1 entry to 3, and remove the key.
        ArrayList<util.ResultCallback> waiting = new ArrayList<>();
        waiting.add(got::add);
        waiting.add(got::add);
        FontLoader.pendingRequests.put("key", waiting);
        FontResult result = new FontResult(1);
        new FontRequestCallback(1, "key").onResult(result);
        assertEquals(3, got.size());
        assertSame(result, got.get(2));
        assertNull(FontLoader.pendingRequests.get("key"));
    }

    @Test
    public void suggestionsFollowTheTypedTextAndKeepTheCursorOnNull() {
        installProvider("suggest.test", "com.test.suggest");
        RowsProvider.columns = new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, "query"};
        // The last column "query" is what RowsProvider matches, so filtering for "1HG" returns
        // only the first row.
        RowsProvider.rows = new Object[][]{{1, "1HGCM82633A004352", "1HG"}, {2, "JH4KA7561PC008269", "JH4"}};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View searchView = new View(activity);
        activity.setContentView(searchView);
        SearchSuggestionsAdapter adapter = new SearchSuggestionsAdapter(activity, searchView, Uri.parse("content://suggest.test/search_suggest_query"), true);
        SuggestionFilter filter = new SuggestionFilter(adapter);
        filter.filter("1HG");
        // The cursor arrives after filtering completes, so the test polls until the adapter holds
        // one.
        VinHost.waitFor(() -> adapter.cursor != null);
        adapter.cursor.moveToFirst();
        assertEquals("1HGCM82633A004352", filter.convertResultToString(adapter.cursor));
        Cursor held = adapter.cursor;
        // While the search view is gone, publishing new results keeps the held cursor. Once the
        // view is visible, the new cursor replaces it and the old one is closed.
        searchView.setVisibility(View.GONE);
        filter.publishResults("JH4", filter.performFiltering("JH4"));
        assertSame(held, adapter.cursor);
        searchView.setVisibility(View.VISIBLE);
        filter.publishResults("JH4", filter.performFiltering("JH4"));
        assertNotSame(held, adapter.cursor);
        assertTrue(held.isClosed());
    }

    @Test
    public void cursorObserverRequeriesOnlyWhileAutoRequeryIsOn() {
        int[] requeries = {0};
        // Counts requery calls, so the test can see whether a change notification reached the
        // cursor.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"}) {
            @Override
            @SuppressWarnings("deprecation")
            public boolean requery() {
                requeries[0]++;
                return super.requery();
            }
        };
        Uri uri = Uri.parse("content://suggest.test/changes");
        cursor.setNotificationUri(VinHost.app().getContentResolver(), uri);
        // The adapter starts with autoRequery off, so the first notification must not cause a
        // requery. After autoRequery is switched on, one notification causes exactly one requery,
        // and dataValid stays true.
        SearchSuggestionsAdapter adapter = new SearchSuggestionsAdapter(VinHost.app(), null, uri, false);
        adapter.changeCursor(cursor);
        VinHost.app().getContentResolver().notifyChange(uri, null);
        VinHost.idle();
        assertEquals(0, requeries[0]);
        adapter.autoRequery = true;
        VinHost.app().getContentResolver().notifyChange(uri, null);
        VinHost.idle();
        assertEquals(1, requeries[0]);
        assertTrue(adapter.dataValid);
    }

    @Test
    public void accessibilityPropertiesReportOnlyRealChanges() {
        int[] events = {0};
        // Counts every accessibility event the view sends, so the test can check that only real
        // changes are reported.
        TextView view = new TextView(VinHost.app()) {
            @Override
            public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
                events[0]++;
                super.sendAccessibilityEventUnchecked(event);
            }
        };
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // Enabling the accessibility manager is needed for the view to send events at all.
        shadowOf((AccessibilityManager) VinHost.app().getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        // The second argument picks the property: 2 is the heading flag, 1 the pane title and 0
        // screen-reader focusability, as the getters checked below show.
        ViewPropertyAdapter heading = new ViewPropertyAdapter(View.generateViewId(), 2);
        ViewPropertyAdapter paneTitle = new ViewPropertyAdapter(View.generateViewId(), 1);
        ViewPropertyAdapter focusable = new ViewPropertyAdapter(View.generateViewId(), 0);
        heading.set(view, true);
        paneTitle.set(view, "Result");
        focusable.set(view, true);
        VinHost.idle();
        // The platform's setters report each change once; set adds no second event.
        int reported = events[0];
        // Flipping heading from true to false is a real change and must add exactly one event.
        heading.set(view, false);
        VinHost.idle();
        assertEquals(reported + 1, events[0]);
        heading.set(view, true);
        assertTrue(view.isAccessibilityHeading());
        assertEquals("Result", view.getAccessibilityPaneTitle());
        assertTrue(view.isScreenReaderFocusable());
        assertEquals(Boolean.TRUE, heading.get(view));
        // valuesDiffer treats true and Boolean.TRUE as equal, and null as equal to false.
        // Different strings differ.
        assertFalse(heading.valuesDiffer(true, Boolean.TRUE));
        assertFalse(heading.valuesDiffer(null, false));
        assertTrue(paneTitle.valuesDiffer("a", "b"));
    }

    @Test
    public void clickableSpanActionClicksTheStoredSpanWhileItIsInTheText() {
        boolean[] clicked = {false};
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                clicked[0] = true;
            }
        };
        TextView view = new TextView(VinHost.app());
        SpannableString text = new SpannableString("VIN 1HGCM82633A004352");
        text.setSpan(span, 0, 3, 0);
        view.setText(text);
        ViewAccessibilityDelegate delegate = new ViewAccessibilityDelegate();
        // The delegate's adapter becomes the view's accessibility delegate. Spans are found
        // through the tag stored under Ids.tag_accessibility_clickable_spans, keyed by the same id
        // (5) that the action's bundle carries.
        view.setAccessibilityDelegate(delegate.adapter);
        SparseArray<WeakReference<ClickableSpan>> spans = new SparseArray<>();
        spans.put(5, new WeakReference<>(span));
        view.setTag(Ids.tag_accessibility_clickable_spans, spans);
        Bundle args = new Bundle();
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", 5);
        assertTrue(view.performAccessibilityAction(Ids.accessibility_action_clickable_span, args));
        assertTrue(clicked[0]);
        clicked[0] = false;
        // After the text is replaced, the stored span is no longer in the text, so the action
        // returns false and does not click.
        view.setText("VIN");
        assertFalse(view.performAccessibilityAction(Ids.accessibility_action_clickable_span, args));
        assertFalse(clicked[0]);
    }

    @Test
    public void pairComparesRectsByValueAndFactoryMakesNewManagers() {
        // The Rects are separate objects with the same coordinates, so equality and hashCode must
        // compare their values. A Pair whose second Rect is null is not equal.
        Pair a = new Pair(new Rect(1, 2, 3, 4), new Rect(5, 6, 7, 8));
        Pair b = new Pair(new Rect(1, 2, 3, 4), new Rect(5, 6, 7, 8));
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertFalse(a.equals(new Pair(new Rect(1, 2, 3, 4), null)));
        ManagerFactory factory = new ManagerFactory();
        // Each create call must return a new object rather than a shared one.
        assertNotSame(factory.create(), factory.create());
    }

    @Test
    public void vinParseAnswersFieldsFromTheVinOrEmptyValues() throws Exception {
        File image = new File(VinHost.app().getCacheDir(), "vin.png");
        // The VIN is rendered as 600x120 luma pixels, written as a PNG in the cache directory, and
        // parsed by its path.
        int[] luma = VinHost.textImage(ScanTest.VIN, 600, 120);
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(toArgb(luma), 600, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<HashMap<String, String>> info = new VinParseInfo().getVinParseInfo(image.getPath());
        // The parse yields 28 single-entry maps. The test expects the first and fifth to be filled
        // from the VIN, while the second stays empty.
        assertEquals(28, info.size());
        assertEquals("美国", info.get(0).get("产地"));
        assertEquals("2003", info.get(4).get("年款"));
        assertEquals("", info.get(1).get("品牌"));

        try (FileOutputStream out = new FileOutputStream(image)) {
            // An image with no text must still give every map, each holding an empty value.
            Bitmap.createBitmap(toArgb(VinHost.textImage("", 600, 120)), 600, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (HashMap<String, String> field : new VinParseInfo().getVinParseInfo(image.getPath())) {
            assertEquals("", field.values().iterator().next());
        }
    }

    /**
     * Multiplying a luma value by 0x010101 copies it into the red, green and blue bytes, and the
     * OR sets alpha to opaque. For example, luma 0x80 becomes 0xFF808080. Values outside 0 to 255
     * would spill into the neighbouring channel.
     */
    static int[] toArgb(int[] luma) {
        int[] argb = new int[luma.length];
        for (int i = 0; i < luma.length; i++) {
            argb[i] = 0xFF000000 | luma[i] * 0x010101;
        }
        return argb;
    }
}
