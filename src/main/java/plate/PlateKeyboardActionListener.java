/*
 * Handles keys from the plate keyboard view by editing the owner's result field at its cursor, and
 * also the input field when the input area is visible. Cancel hides the popup, and delete removes
 * one character before each cursor. Codes above 500 are turned into Chinese characters by the
 * owner's digit decoder, and other codes are inserted as their char. The remaining callbacks do
 * nothing.
 */
package plate;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;

public final class PlateKeyboardActionListener implements KeyboardView.OnKeyboardActionListener {
    public final PlateKeyboardUtil owner;

    public PlateKeyboardActionListener(PlateKeyboardUtil owner) {
        this.owner = owner;
    }

    public void onKey(int primaryCode, int[] keyCodes) {
        Editable editable = owner.resultContent.getText(); // 获取EditText的文字
        int start = owner.resultContent.getSelectionStart();
        Editable inputEdit = null;
        int inputStart = 0;
        // The input field is edited only while its area is visible; otherwise inputEdit stays null
        // and only the result field changes.
        if (owner.inputArea.getVisibility() == View.VISIBLE) {
            inputEdit = owner.inputContent.getText();
            inputStart = owner.inputContent.getSelectionStart();
        }
        if (primaryCode == Keyboard.KEYCODE_CANCEL) {// 隐藏

            owner.hidePopup();
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {// 回退
            if (editable != null && editable.length() > 0) {
                // A cursor at 0, or a selection start of -1 when there is no selection, deletes
                // nothing.
                if (start > 0) {
                    editable.delete(start - 1, start);
                }
            }
            if (inputEdit != null && inputEdit.length() > 0) {
                if (inputStart > 0) {
                    inputEdit.delete(inputStart - 1, inputStart);
                }
            }
        } else if (primaryCode > 500) {// 汉字（GB2312区位码）
            try {
                // The decimal code is passed as a digit string, e.g. 1601 becomes "1601", and
                // split into row and column digits by gb2312FromDigits; any exception here is only
                // printed.
                editable.insert(start, PlateKeyboardUtil.gb2312FromDigits(String.valueOf(primaryCode)));
                if (inputEdit != null) {
                    inputEdit.insert(inputStart, PlateKeyboardUtil.gb2312FromDigits(String.valueOf(primaryCode)));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {// 普通字符
            // Codes up to 500 are cast straight to a char, so the key code is the character's
            // UTF-16 value.
            editable.insert(start, Character.toString((char) primaryCode));
            if (inputEdit != null) {
                inputEdit.insert(inputStart, Character.toString((char) primaryCode));
            }
        }
    }

    public void onPress(int primaryCode) {
    }

    public void onRelease(int primaryCode) {
    }

    public void onText(CharSequence text) {
    }

    public void swipeDown() {
    }

    public void swipeLeft() {
    }

    public void swipeRight() {
    }

    public void swipeUp() {
    }
}
