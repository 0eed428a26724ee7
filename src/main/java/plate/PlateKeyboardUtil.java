/*
 * Builds a popup holding a custom plate keyboard and an input area for the capture activity, and
 * keeps it in step with the activity's result views. The constructor creates the popup and then
 * calls initViews. initViews looks up the result views, inflates the keyboard layout, wires the
 * confirm button and key listener, and sizes the keyboard to the real screen metrics. Hiding the
 * popup, by confirm or by the cancel key, restores the result view to match-parent size. When the
 * input area is visible, it also copies the input text into the result field. A static helper
 * turns digit strings into GB2312 characters.
 */
package plate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.vin.decode.DebugLog;

import com.renvafen.x431pro.scanner.vin.R;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;
import com.renvafen.x431pro.scanner.vin.softkeyboard.PlateKeyboardView;

/**
 * 描    述: 界面显示处理
 */
public final class PlateKeyboardUtil implements View.OnClickListener,
        DialogInterface.OnCancelListener {
    public final Activity activity; // 传入需要软键盘的界面
    /**
     * Created during field initialization with this instance, so key presses reach the edit fields
     * and the hidePopup method that initViews sets up later.
     */
    public final PlateKeyboardActionListener keyListener = new PlateKeyboardActionListener(this);// 监听键盘回调
    public final View decorView;
    public final PopupWindow popup; // 键盘的弹窗
    public final Handler handler;
    public PlateKeyboard keyboard; // 键盘
    public PlateKeyboardView keyboardView; // 键盘显示
    public View keyboardLayout; // 包含键盘的布局
    public RelativeLayout resultView;
    public ViewGroup.LayoutParams resultLayoutParams;
    public EditText resultContent;// EditText输出
    public EditText inputContent;// EditText输出
    public View inputMethodView;
    public View inputArea;
    public ImageView sampleImage;
    public View resultDetailView;

    public PlateKeyboardUtil(CaptureActivity activity) {
        this.activity = activity;
        handler = new Handler();
        decorView = activity.getWindow().getDecorView();
        decorView.findViewById(android.R.id.content);

        keyboardLayout = null;

        popup = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOnDismissListener(new KeyboardDismissListener(2, this));

        // Must run after the popup exists, because initViews sets the popup's content view.
        initViews();
    }

    /**
     * 取消键盘，并将指定EditText中的内容复制到另一个EditText中
     */
    public void onClick(View v) {
        hidePopup();
    }

    public void hidePopup() {
        // Each step checks its own condition, so calling this when the popup is already closed
        // still resets the result layout and copies the text.
        if (popup.isShowing()) {
            popup.dismiss();
        }
        if (resultView != null) {
            // -1 is MATCH_PARENT, so the result view fills its parent again; resultLayoutParams is
            // non-null whenever resultView is, because initViews sets both together.
            resultLayoutParams.width = -1;
            resultLayoutParams.height = -1;
            resultView.setLayoutParams(resultLayoutParams);
        }
        if (inputArea != null && inputArea.getVisibility() == View.VISIBLE) {
            // Overwrites the result field with the input field's text, so edits made in the input
            // area take precedence.
            resultContent.setText(inputContent.getEditableText().toString());
        }
    }

    public void initViews() {
        Activity activity = this.activity;
        resultContent = activity.findViewById(R.id.tv_result_content);
        resultDetailView = activity.findViewById(R.id.result_detail_view);
        resultView = activity.findViewById(R.id.result_view);
        resultLayoutParams = null;
        if (resultView != null) {
            resultLayoutParams = resultView.getLayoutParams();
        }

        if (keyboardLayout != null) {
            keyboardLayout = null;
        }

        // Inflated without a parent, so the root's XML layout params are not applied; the popup
        // width and height set below decide its size.
        keyboardLayout = LayoutInflater.from(activity).inflate(R.layout.vin_plate_input, null);

        inputMethodView = keyboardLayout.findViewById(R.id.input_method_view);

        inputArea = keyboardLayout.findViewById(R.id.input_view);
        sampleImage = keyboardLayout.findViewById(R.id.land_image_sample);
        inputContent = keyboardLayout.findViewById(R.id.tv_input_content);

        View inputConfirm = keyboardLayout.findViewById(R.id.btn_input_confirm);
        if (inputConfirm != null) {
            inputConfirm.setOnClickListener(this);
        }
        // 键盘视图
        keyboardView = keyboardLayout.findViewById(R.id.plate_keyboard_view);

        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);

        keyboardView.setOnKeyboardActionListener(keyListener);

        if (keyboard != null) {
            keyboard = null;
        }
        DisplayMetrics screenMetrics = new DisplayMetrics();
        // getRealMetrics reports the full physical display, including system decoration areas, so
        // the keyboard is sized to the whole screen.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(screenMetrics);
        if (DebugLog.enabled) {
            DebugLog.debug("PlateKeyboardUtil", String.format(" real DisplayMetrics width %d, height %d", screenMetrics.widthPixels, screenMetrics.heightPixels));
        }

        // 使用自定义键盘
        keyboard = new PlateKeyboard(activity, screenMetrics.widthPixels, screenMetrics.heightPixels);
        keyboardView.setKeyboard(keyboard);


        // Each initViews call replaces the popup content with the freshly inflated layout.
        popup.setContentView(keyboardLayout);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Dialog cancel restores the result view size but, unlike hidePopup, leaves the popup and the
     * text as they are.
     */
    public void onCancel(DialogInterface dialog) {
        if (resultView != null) {
            resultLayoutParams.width = -1;
            resultLayoutParams.height = -1;
            resultView.setLayoutParams(resultLayoutParams);
        }
    }

    /**
     * 把数字字符串翻译为汉字
     *
     * @param primaryCode 数字字符串
     * @return 汉字
     */
    public static String gb2312FromDigits(String primaryCode) {
        // For a four-digit string such as "1601", the first two digits give 16 + 0xA0 = 0xB0 and
        // the remaining digits give 1 + 0xA0 = 0xA1. The two bytes are then decoded as GB2312.
        byte[] stores = new byte[2];
        String str = "";
        for (int i = 0; i < primaryCode.length(); i += 4) {
            stores[0] = (byte) (Integer.parseInt(primaryCode.substring(i, i + 2)) + 0xA0);
            stores[1] = (byte) (Integer.parseInt(primaryCode.substring(i + 2, primaryCode.length())) + 0xA0);
            String code = "";
            try {
                // A decoding failure is only printed, and the empty code then adds nothing to the
                // result.
                code = new String(stores, "GB2312");
            } catch (Exception e) {
                e.printStackTrace();
            }
            str += code;
        }
        return str;
    }
}
