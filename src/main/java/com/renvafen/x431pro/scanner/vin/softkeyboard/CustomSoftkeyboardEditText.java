/*
 * Input box for the custom plate keyboard: a touch focuses the field, hides the system input
 * method and opens the keyboard popup held by the capture activity's PlateKeyboardUtil. Before
 * showing the popup, the touch handler copies the sample image and the current result text into
 * the popup, then posts a ResultViewResizer with the screen height. The popup only opens after
 * setOnFocusListener has been given a PermissionResultCallback, because the handler casts the
 * listener to that class to reach the activity. The other overrides only pass through to EditText.
 */
package com.renvafen.x431pro.scanner.vin.softkeyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.renvafen.x431pro.scanner.vin.R;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

import app.vin.decode.DebugLog;

import app.vin.capture.PermissionResultCallback;

import plate.PermissionResultListener;
import plate.PlateKeyboardUtil;
import plate.ResultViewResizer;

/**
 * 该控件只能用在做软键盘的输入框
 */
public class CustomSoftkeyboardEditText extends EditText {
    /**
     * Stays null until setOnFocusListener is called; while null, a touch only focuses the field
     * and no keyboard opens.
     */
    public PermissionResultListener focusListener = null;

    public CustomSoftkeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    final public boolean onTouchEvent(MotionEvent event) {
        // 这里主要是为了当获取焦点后，屏蔽输入法与光标，而输入法会屏蔽掉点击事件，为了能延续后面的事件,手动设为true
        final boolean flag = true;
        super.onTouchEvent(event);
        requestFocus();
        requestFocusFromTouch();
        // Read once into a local so that one touch event uses the same listener throughout.
        PermissionResultListener listener = focusListener;
        if (listener != null) {
            // 隐藏系统输入法，弹出自定义键盘
            CaptureActivity activity = ((PermissionResultCallback) listener).activity;
            ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(getWindowToken(), 2);
            // The popup, its views and the host activity all come from the same PlateKeyboardUtil
            // instance.
            PlateKeyboardUtil keyboardUtil = activity.plateKeyboardUtil;
            PopupWindow popupWindow = keyboardUtil.popup;
            // Filling and showing happen only while the popup is hidden, so further taps on an
            // open keyboard do not reset its text or cursor.
            if (!popupWindow.isShowing()) {
                Activity hostActivity = keyboardUtil.activity;
                ImageView imageSample = (ImageView) hostActivity.findViewById(R.id.image_sample);
                if (imageSample != null) {
                    Drawable drawable = imageSample.getDrawable();
                    if (DebugLog.enabled) {
                        DebugLog.debug("PlateKeyboardUtil", " imageSampleDrawable " + drawable + (drawable != null && drawable.getBounds().isEmpty()));
                    }
                    // The sample is shown only when the drawable exists and has non-empty bounds;
                    // otherwise the view is hidden and cleared so no earlier image stays on it.
                    if (drawable != null && !drawable.getBounds().isEmpty()) {
                        keyboardUtil.sampleImage.setVisibility(View.VISIBLE);
                        keyboardUtil.sampleImage.setImageDrawable(drawable);
                    } else {
                        keyboardUtil.sampleImage.setVisibility(View.GONE);
                        keyboardUtil.sampleImage.setImageDrawable(null);
                    }
                }
                // The popup's input field copies the result field's text, so both share one length
                // and the same selection index is valid in both.
                keyboardUtil.inputContent.setText(keyboardUtil.resultContent.getEditableText().toString());
                int length = keyboardUtil.resultContent.getEditableText().length();
                // The cursor goes before the last character: "AB12" (length 4) gives index 3, and
                // an empty field gives 0.
                keyboardUtil.resultContent.setSelection(length == 0 ? 0 : length - 1);
                keyboardUtil.inputContent.setSelection(length == 0 ? 0 : length - 1);
                Display defaultDisplay = hostActivity.getWindowManager().getDefaultDisplay();
                float density = hostActivity.getResources().getDisplayMetrics().density;
                // Screen height is read before the popup is shown and handed to ResultViewResizer,
                // which runs only once keyboardLayout handles the posted task.
                int height = defaultDisplay.getHeight();
                popupWindow.showAtLocation(keyboardUtil.decorView, Gravity.BOTTOM, 0, 0);
                if (Build.VERSION.SDK_INT < 24) {
                    popupWindow.update();
                }
                keyboardUtil.keyboardLayout.post(new ResultViewResizer(keyboardUtil, height));
            }
        }
        return flag;
    }

    /**
     * The listener must be a PermissionResultCallback, since onTouchEvent casts it to that class
     * to reach the capture activity.
     */
    public void setOnFocusListener(PermissionResultListener formFocusListener) {
        this.focusListener = formFocusListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        super.setOnTouchListener(onTouchListener);
    }

    @Override
    final public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    final public void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    final public void onTextChanged(CharSequence text, int start,
            int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

}
