/*
 * Robolectric tests of scan history end to end: rows saved through HistoryManager are listed
 * newest first, deleted singly or all at once, picked back into the capture screen as a still
 * result, and trimmed to the newest 2000 on launch. Helpers save two scans, open the list for a
 * result, and read rows and context menus through the adapter.
 */
package com.renvafen.x431pro.scanner.vin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;
import com.renvafen.x431pro.scanner.vin.history.HistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import historydata.HistoryDbHelper;
import result.ParsedResultHolder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
    /**
     * Second VIN, saved with the older timestamp, so it is listed below ScanTest.VIN.
     */
    static final String OLD = "JH4KA7561PC008269";

    /** Two scans as CaptureActivity saves them: an OCR read, then a newer barcode read. */
    static long[] saveTwo(CaptureActivity activity) {
        // A null barcode format makes saveHistory store "OCR"; timestamps 1000 and 2000 fix the
        // list order.
        Result ocr = new Result(OLD, null, null, null, 1000L);
        Result barcode = new Result(ScanTest.VIN, null, null, BarcodeFormat.CODE_128, 2000L);
        // Ids come back in save order, so index 0 is the older OCR row.
        return new long[]{
                activity.historyManager.saveHistory(ocr, new ParsedResultHolder(ResultParser.parseResult(ocr)), new byte[]{1, 2}),
                activity.historyManager.saveHistory(barcode, new ParsedResultHolder(ResultParser.parseResult(barcode)), null)};
    }

    /** The history button opens the list for result 47820. */
    static ActivityController<HistoryActivity> openHistory(CaptureActivity activity) {
        activity.findViewById(R.id.history_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(47820, started.requestCode);
        // The list is built from the exact started intent, so its result can later be routed back
        // with the same request.
        return Robolectric.buildActivity(HistoryActivity.class, started.intent).setup();
    }

    static String rowText(HistoryActivity history, int position) {
        ListView list = history.findViewById(R.id.list_view);
        // Passing no recycled view forces a fresh row; the row itself is cast to TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    static int contextItems(HistoryActivity history, int position) {
        ContextMenu menu = new ContextMenuBuilder(history);
        ListView list = history.findViewById(R.id.list_view);
        // Calls onCreateContextMenu directly with menu info for the position and counts the items
        // the activity adds.
        history.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
        return menu.size();
    }

    @Test
    public void listShowsScansNewestFirstWithCountAndPlaceholderWhenEmpty() {
        CaptureActivity activity = VinHost.launch(true).activity;
        saveTwo(activity);
        HistoryActivity history = openHistory(activity).get();
        // Position 0 holds the newer barcode scan and position 1 the OCR one; the title ends with
        // the row count in parentheses.
        assertEquals(ScanTest.VIN, rowText(history, 0));
        assertEquals(OLD, rowText(history, 1));
        assertTrue(history.getTitle().toString().endsWith(" (2)"));
        assertEquals(1, contextItems(history, 0));

        // Selecting menu item id 0 deletes the top row: the OLD row moves to position 0 and the
        // count drops to 1.
        history.onContextItemSelected(new RoboMenuItem(0));
        assertEquals(OLD, rowText(history, 0));
        assertTrue(history.getTitle().toString().endsWith(" (1)"));
        history.onContextItemSelected(new RoboMenuItem(0));
        assertTrue(history.getTitle().toString().endsWith(" (0)"));
        // With no rows the adapter still holds one placeholder row, which shows the empty-history
        // text and offers no context items.
        assertEquals(1, history.historyAdapter.getCount());
        assertEquals(history.getString(R.string.vin_history_empty), rowText(history, 0));
        assertEquals(0, contextItems(history, 0));
    }

    @Test
    public void pickedRowIsShownAsStillResultAndConfirmUpdatesIt() {
        VinHost host = VinHost.launch(true);
        CaptureActivity activity = host.activity;
        long[] ids = saveTwo(activity);
        // Picked through More → History, the row stays: the list covers the capture screen, and
        // on return no preview scans underneath the picked row.
        ControlsTest.pickMoreItem(activity, R.id.menu_history);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        HistoryActivity fromMenu = Robolectric.buildActivity(HistoryActivity.class, started.intent).setup().get();
        // Capture is paused while the list is on top and resumed only after the result has been
        // delivered.
        host.controller.pause();
        // Tapping position 0 returns the id of the newest row, ScanTest.VIN.
        shadowOf((ListView) fromMenu.findViewById(R.id.list_view)).performItemClick(0);
        shadowOf(activity).receiveResult(started.intent, shadowOf(fromMenu).getResultCode(), shadowOf(fromMenu).getResultIntent());
        host.controller.resume();
        VinHost.idle();
        assertEquals(ScanTest.VIN, activity.resultEditText.getText().toString());
        assertFalse(activity.cameraManager.isPreviewing());
        // Repeat returns to scanning before the list is opened again through the history button.
        activity.findViewById(R.id.btn_result_repeat).performClick();

        HistoryActivity history = openHistory(activity).get();
        ListView list = history.findViewById(R.id.list_view);
        // Position 1 is the older OCR row, so ITEM_NUMBER must equal the first saved id.
        shadowOf(list).performItemClick(1);
        assertTrue(history.isFinishing());
        Intent picked = shadowOf(history).getResultIntent();
        assertEquals(ids[0], picked.getLongExtra("ITEM_NUMBER", -1));

        shadowOf(activity).receiveResult(history.getIntent(), shadowOf(history).getResultCode(), picked);
        VinHost.idle();
        assertEquals(View.VISIBLE, activity.resultView.getVisibility());
        assertEquals(OLD, activity.resultEditText.getText().toString());
        // isGetPhotoOcrResult stays set while the picked row is on screen.
        assertTrue(activity.isGetPhotoOcrResult);

        // Confirming hands the text back as the activity's "result" extra and rewrites that row's
        // timestamp to a current time above the saved 1000.
        activity.findViewById(R.id.btn_result_confirm).performClick();
        assertEquals(OLD, shadowOf(activity).getResultIntent().getStringExtra("result"));
        try (SQLiteDatabase db = new HistoryDbHelper(activity).getReadableDatabase();
             Cursor cursor = db.query("history", new String[]{"timestamp"}, "id=?", new String[]{"" + ids[0]}, null, null, null)) {
            cursor.moveToFirst();
            assertTrue(cursor.getLong(0) > 1000L);
        }
    }

    @Test
    public void backingOutOfTheListGoesBackToScanning() {
        CaptureActivity activity = VinHost.launch(true).activity;
        HistoryActivity history = openHistory(activity).get();
        // The flag is raised as soon as the list opens, before any row is chosen.
        assertTrue(activity.isGetPhotoOcrResult);
        history.onBackPressed();
        // A null result intent stands for backing out; the capture screen clears the flag and
        // hides the result view.
        shadowOf(activity).receiveResult(history.getIntent(), shadowOf(history).getResultCode(), null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(history).getResultCode());
        assertFalse(activity.isGetPhotoOcrResult);
        assertEquals(View.GONE, activity.resultView.getVisibility());
    }

    @Test
    public void pickedRowThatIsGoneGoesBackToScanning() {
        VinHost host = VinHost.launch(true);
        CaptureActivity activity = host.activity;
        saveTwo(activity);
        HistoryActivity history = openHistory(activity).get();
        host.controller.pause();
        shadowOf((ListView) history.findViewById(R.id.list_view)).performItemClick(0);
        // The row is deleted between the pick and the delivery of the result, so ITEM_NUMBER
        // points at no row.
        try (SQLiteDatabase db = new HistoryDbHelper(activity).getWritableDatabase()) {
            db.delete("history", null, null);
        }
        shadowOf(activity).receiveResult(history.getIntent(), shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        host.controller.resume();
        VinHost.idle();
        // An id with no row falls back to scanning: the flag is cleared, the result view hidden
        // and the preview running.
        assertFalse(activity.isGetPhotoOcrResult);
        assertEquals(View.GONE, activity.resultView.getVisibility());
        assertTrue(activity.cameraManager.isPreviewing());
    }

    @Test
    public void clearShowsOnlyWithRowsAndDeletesEveryRow() {
        CaptureActivity activity = VinHost.launch(true).activity;
        // A fresh list with no rows offers no clear item in its options menu.
        assertNull(shadowOf(openHistory(activity).get()).getOptionsMenu().findItem(R.id.menu_history_clear_text));
        saveTwo(activity);
        HistoryActivity history = openHistory(activity).get();
        assertNotNull(shadowOf(history).getOptionsMenu().findItem(R.id.menu_history_clear_text));
        // The clear item asks for confirmation; only the positive button deletes, after the looper
        // drains.
        assertTrue(shadowOf(history).clickMenuItem(R.id.menu_history_clear_text));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VinHost.idle();
        assertTrue(history.getTitle().toString().endsWith(" (0)"));
        // Once the list is empty, the clear item leaves the menu again.
        assertNull(shadowOf(history).getOptionsMenu().findItem(R.id.menu_history_clear_text));
    }

    @Test
    public void startKeepsTheNewest2000Rows() {
        try (SQLiteDatabase db = new HistoryDbHelper(VinHost.app()).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            // Inserts 2001 rows with timestamps 0 to 2000; one ContentValues is reused, and each
            // pass overwrites the same three keys.
            for (int i = 0; i <= 2000; i++) {
                values.put("text", "V" + i);
                values.put("format", "OCR");
                values.put("timestamp", (long) i);
                db.insert("history", null, values);
            }
        }
        // Launching the capture screen prunes the history before the checks.
        VinHost.launch(true);
        try (SQLiteDatabase db = new HistoryDbHelper(VinHost.app()).getReadableDatabase();
             Cursor cursor = db.query("history", new String[]{"MIN(timestamp)", "COUNT(1)"}, null, null, null, null, null)) {
            cursor.moveToFirst();
            // Only the oldest row, timestamp 0, was removed, which leaves 2000 rows starting at 1.
            assertEquals(1, cursor.getLong(0));
            assertEquals(2000, cursor.getInt(1));
        }
    }
}
