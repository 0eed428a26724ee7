/*
 * Keyboard view that draws the default keys, then paints over every KEYCODE_CANCEL key with a
 * finish background and a white centred label, and over every KEYCODE_DELETE key with a delete
 * background and a centred icon. onDraw picks the keys and drawSpecialKey draws each one in the
 * key's own coordinates, moving the canvas to the key and back. A key that carries both codes is
 * drawn only as the finish key.
 */
package com.renvafen.x431pro.scanner.vin.softkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.renvafen.x431pro.scanner.vin.R;

import java.util.List;

/**
 * 车牌键盘，汉字软键盘
 */
public class PlateKeyboardView extends KeyboardView {

    // 画笔
    public final Paint paint = new Paint();

    /**
     * Converts sp to pixels for label text; with scaledDensity 2.0, 16sp becomes (int)(32 + 0.5) =
     * 32 px.
     */
    public final float scaledDensity;

    public PlateKeyboardView(Context context, AttributeSet attrset) {
        super(context, attrset);
        this.paint.setAntiAlias(true);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setAlpha(255);
        this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The default drawing runs first, so the special keys drawn next cover their stock look.
        super.onDraw(canvas);

        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (Keyboard.Key key : keys) {
            if (key.codes != null) {
                boolean canResult = false;
                for (int i = 0; i < key.codes.length; i++) {
                    if (key.codes[i] == Keyboard.KEYCODE_CANCEL) { //确认
                        drawSpecialKey(key, canvas, Keyboard.KEYCODE_CANCEL); //绘制完成按钮
                        canResult = true;
                        break;
                    }
                }
                // A key already drawn as the finish key skips the delete check, so it is never
                // drawn twice.
                if (canResult) {
                    continue;
                }
                if (key.codes != null) {
                    for (int j = 0; j < key.codes.length; j++) {
                        if (key.codes[j] == Keyboard.KEYCODE_DELETE) { //删除
                            drawSpecialKey(key, canvas, Keyboard.KEYCODE_DELETE);
                            break;
                        }
                    }
                }

            }
        }
    }

    public final void drawSpecialKey(Keyboard.Key key, Canvas canvas, int keycode) {
        // The key's current state lets the StateListDrawable pick its pressed or normal image.
        final int[] currentState = key.getCurrentDrawableState();
        if (keycode == Keyboard.KEYCODE_DELETE) { //删除键图片
            StateListDrawable delDrawable = (StateListDrawable) getResources().getDrawable(R.drawable.select_keybord_delete);
            delDrawable.setBounds(0, 0, key.width, key.height);
            // Moves the origin to the key's top-left corner, padding included, so bounds starting
            // at 0,0 fit the key; the two translations at the end undo this, and without them
            // every later key would draw offset.
            canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());
            delDrawable.setState(currentState);
            delDrawable.draw(canvas);
            // Centres the icon: a 100 px wide key with a 40 px icon gives transX = 30; delete keys
            // must have an icon, since key.icon is read here without a check.
            int transX = (key.width - key.icon.getIntrinsicWidth()) / 2;
            int transY = (key.height - key.icon.getIntrinsicHeight()) / 2;
            canvas.translate(transX, transY);
            Drawable icon = key.icon;
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), key.icon.getIntrinsicHeight());
            key.icon.draw(canvas);
            //回复起点
            canvas.translate(-transX, -transY);
            canvas.translate(-(key.x + getPaddingLeft()), -(key.y + getPaddingTop()));

        } else if (keycode == Keyboard.KEYCODE_CANCEL) { //文本
            StateListDrawable finishDrawable = (StateListDrawable) getResources().getDrawable(R.drawable.select_keybord_finish);
            finishDrawable.setBounds(0, 0, key.width, key.height);
            canvas.translate(key.x + getPaddingLeft(), key.y + getPaddingTop());
            finishDrawable.setState(currentState);
            finishDrawable.draw(canvas);
            paint.setColor(Color.WHITE);
            String keyLabel = key.label.toString();
            // Both branches use the same 16sp size; only the typeface changes, bold for labels
            // longer than one character on keys with fewer than two codes.
            if (key.label.length() > 1 && key.codes.length < 2) {
                paint.setTextSize((int) (16 * scaledDensity + 0.5f));
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                paint.setTextSize((int) (16 * scaledDensity + 0.5f));
                paint.setTypeface(Typeface.DEFAULT);
            }
            // With centre alignment x is the key's middle; the baseline sits below the centre by
            // (textSize - descent) / 2, e.g. height 80, size 32 and descent 8 give y = 40 + 12 =
            // 52.
            canvas.drawText(keyLabel, key.width / 2, (key.height / 2) + (paint.getTextSize() - paint.descent()) / 2, paint);
            canvas.translate(-(key.x + getPaddingLeft()), -(key.y + getPaddingTop()));
        }
    }
}
