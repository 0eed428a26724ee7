/*
 * Robolectric tests drive the capture activity's manual-entry path. A click on the hand-input
 * button releases the camera and shows an empty result screen, a tap on the result field opens the
 * plate keyboard popup, and the tests feed key codes straight into the keyboard's listener. The
 * helpers only work in order (handInput, then openKeyboard, then keys), because each one needs the
 * screen state the previous one left. The assertions check that typed text reaches both the result
 * field and the popup's own input field, how delete and province codes edit it, how back and
 * rotation close the popup, and which colours the keyboard view draws.
 */
package com.renvafen.x431pro.scanner.vin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import plate.PlateKeyboardUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardTest {
    /**
     * Clicks the hand-input button and then idles, so the posted work has finished and the
     * returned activity's fields can be read at once.
     */
    static CaptureActivity handInput(VinHost host) {
        host.activity.findViewById(R.id.hand_input_button).performClick();
        VinHost.idle();
        return host.activity;
    }

    /** The user touches the result field, which brings up the plate keyboard. */
    static PlateKeyboardUtil openKeyboard(CaptureActivity activity) {
        // A down and an up event at the same time and at point (5, 5) make one tap near the
        // field's top-left corner. Idling afterwards lets the popup open before the keyboard
        // object is read from the activity.
        long now = SystemClock.uptimeMillis();
        activity.resultEditText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.resultEditText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        VinHost.idle();
        return activity.plateKeyboardUtil;
    }

    /**
     * Calls the listener directly, skipping touch handling in the keyboard view. Each code goes in
     * as the primary code and as a one-element code array, and a character such as '1' is passed
     * as its char value.
     */
    static void keys(PlateKeyboardUtil keyboard, int... codes) {
        for (int code : codes) {
            keyboard.keyListener.onKey(code, new int[]{code});
        }
    }

    @Test
    public void handInputReleasesCameraAndShowsEmptyResult() {
        VinHost host = VinHost.launch(true);
        // The camera is taken before hand input because afterwards the activity's cameraManager is
        // null, so the released camera could no longer be reached.
        Camera camera = host.activity.cameraManager.camera;
        CaptureActivity activity = handInput(host);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(activity.cameraManager);
        assertEquals(View.VISIBLE, activity.resultView.getVisibility());
        assertEquals("", activity.resultEditText.getText().toString());
    }

    @Test
    public void touchShowsKeyboardWithTheFieldsTextAndClosingRestoresTheResultView() {
        CaptureActivity activity = handInput(VinHost.launch(true));
        // The text is set before the keyboard opens, so the test can check that the popup copies
        // the field's current text.
        activity.resultEditText.setText("1HG");
        PlateKeyboardUtil keyboard = openKeyboard(activity);
        assertTrue(keyboard.popup.isShowing());
        assertEquals("1HG", keyboard.inputContent.getText().toString());
        // While the popup shows, the result view has a fixed positive height. The cancel key
        // closes the popup and puts the height back to MATCH_PARENT.
        assertTrue(activity.resultView.getLayoutParams().height > 0);
        keys(keyboard, Keyboard.KEYCODE_CANCEL);
        assertFalse(keyboard.popup.isShowing());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.resultView.getLayoutParams().height);
    }

    @Test
    public void keysTypeDeleteAndProvinceIntoBothFieldsThenConfirmReturnsTheVin() {
        CaptureActivity activity = handInput(VinHost.launch(true));
        PlateKeyboardUtil keyboard = openKeyboard(activity);
        // Trace: '1', 'H' and 'X' give "1HX", delete removes the X to leave "1H", and code 3009
        // appends the character that the later test asserts gb2312FromDigits("3009") returns. Both
        // fields therefore read "1H京".
        keys(keyboard, '1', 'H', 'X', Keyboard.KEYCODE_DELETE, 3009);
        assertEquals("1H京", activity.resultEditText.getText().toString());
        assertEquals("1H京", keyboard.inputContent.getText().toString());
        // Deleting the province character leaves "1H", and the 15 characters that follow complete
        // the 17-character VIN, so the text equals ScanTest.VIN.
        keys(keyboard, Keyboard.KEYCODE_DELETE);
        for (char c : "GCM82633A004352".toCharArray()) {
            keys(keyboard, c);
        }
        // The popup's own confirm button closes it and leaves the text in the result field. The
        // result screen's confirm then returns that text as the "result" extra with RESULT_OK.
        keyboard.keyboardLayout.findViewById(R.id.btn_input_confirm).performClick();
        assertFalse(keyboard.popup.isShowing());
        assertEquals(ScanTest.VIN, activity.resultEditText.getText().toString());
        activity.findViewById(R.id.btn_result_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ScanTest.VIN, shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void deleteAtCursorZeroAndMirrorOnlyWhileInputShows() {
        CaptureActivity activity = handInput(VinHost.launch(true));
        PlateKeyboardUtil keyboard = openKeyboard(activity);
        keys(keyboard, 'A');
        // Both cursors sit at 0, so delete has no character before it and the text stays "A" in
        // both fields.
        activity.resultEditText.setSelection(0);
        keyboard.inputContent.setSelection(0);
        keys(keyboard, Keyboard.KEYCODE_DELETE);
        assertEquals("A", activity.resultEditText.getText().toString());
        assertEquals("A", keyboard.inputContent.getText().toString());
        // Once the popup's input area is hidden, keys go to the result field only. With its cursor
        // still at 0, 'B' is inserted before 'A' to give "BA", while the popup field keeps "A".
        keyboard.inputArea.setVisibility(View.GONE);
        keys(keyboard, 'B');
        assertEquals("BA", activity.resultEditText.getText().toString());
        assertEquals("A", keyboard.inputContent.getText().toString());
        assertEquals("京", PlateKeyboardUtil.gb2312FromDigits("3009"));
    }

    @Test
    public void backClosesOnlyTheKeyboardAndRotationClosesIt() {
        VinHost host = VinHost.launch(true);
        CaptureActivity activity = handInput(host);
        PlateKeyboardUtil keyboard = openKeyboard(activity);
        // Back returns true because it was consumed by closing the popup. The activity does not
        // finish, and the result screen stays visible.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(keyboard.popup.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.resultView.getVisibility());

        // Reopening reuses the same keyboard object, which is why the earlier reference reports
        // that it is showing again.
        openKeyboard(activity);
        assertTrue(keyboard.popup.isShowing());
        // Both the display rotation and the configuration orientation change, so the activity sees
        // a real landscape turn. The change closes the popup and sets pendingOrientationChange.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.controller.configurationChange(landscape);
        assertFalse(keyboard.popup.isShowing());
        assertTrue(activity.pendingOrientationChange);
    }

    @Test
    public void keyboardViewDrawsDeleteIconAndFinishKey() {
        CaptureActivity activity = handInput(VinHost.launch(true));
        PlateKeyboardUtil keyboard = openKeyboard(activity);
        View view = keyboard.keyboardView;
        // The width is fixed at 320 and the height is left unspecified, so the keyboard picks its
        // own height. Layout then gives the view the size used for the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (Keyboard.Key key : keyboard.keyboard.getKeys()) {
            // Key coordinates do not include the view's padding, so padding is added before
            // sampling. The delete key is checked at its centre, where its icon is drawn, and the
            // cancel key one pixel inside its top-left corner, where only its background shows.
            int centre = bitmap.getPixel(key.x + view.getPaddingLeft() + key.width / 2, key.y + view.getPaddingTop() + key.height / 2);
            int corner = bitmap.getPixel(key.x + view.getPaddingLeft() + 1, key.y + view.getPaddingTop() + 1);
            if (key.codes[0] == Keyboard.KEYCODE_DELETE) {
                assertEquals(0xFFC62828, centre);
            } else if (key.codes[0] == Keyboard.KEYCODE_CANCEL) {
                assertEquals(0xFF2E7D32, corner);
            }
        }
    }
}
