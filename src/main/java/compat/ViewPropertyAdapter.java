/*
 * Reads, writes and compares one of three per-view accessibility properties, chosen by the type
 * code: 0 is screen-reader-focusable, 1 is pane title, and any other value is heading. Every call
 * is routed through ViewPropertyAccessors. Type 1 is declared to the superclass as CharSequence,
 * the others as Boolean.
 */
package compat;

import android.text.TextUtils;
import android.view.View;

import property.ViewTagProperty;

/**
 * 按类型读写View的无障碍属性（0、2为Boolean，1为CharSequence）。
 */
public final class ViewPropertyAdapter extends ViewTagProperty {
    public final int type;

    public ViewPropertyAdapter(int property, int type) {
        // The type picks both the value class and the second numeric argument passed to the
        // superclass: 8 for type 1, 0 for the others.
        super(property, (type == 1) ? CharSequence.class : Boolean.class, (type == 1) ? 8 : 0, 28);
        this.type = type;
    }

    @Override
    public Object getValue(View view) {
        switch (type) {
            case 0:
                return ViewPropertyAccessors.isScreenReaderFocusable(view);
            case 1:
                return ViewPropertyAccessors.getAccessibilityPaneTitle(view);
            default:
                return ViewPropertyAccessors.isAccessibilityHeading(view);
        }
    }

    @Override
    public void setValue(View view, Object value) {
        switch (type) {
            case 0:
                ViewPropertyAccessors.setScreenReaderFocusable(view, ((Boolean) value));
                return;
            case 1:
                ViewPropertyAccessors.setAccessibilityPaneTitle(view, ((CharSequence) value));
                return;
            default:
                ViewPropertyAccessors.setAccessibilityHeading(view, ((Boolean) value));
        }
    }

    @Override
    public boolean valuesDiffer(Object value1, Object value2) {
        switch (type) {
            case 0: {
                Boolean first = (Boolean) value1;
                Boolean second = (Boolean) value2;
                // A null Boolean counts as false, so null and FALSE are not a difference, while
                // null and TRUE are.
                return !((first != null && first.booleanValue()) == (second != null && second.booleanValue()));
            }
            case 1:
                // TextUtils.equals treats two nulls as equal and otherwise compares content, so
                // equal text held in different CharSequence classes is not a difference.
                return !TextUtils.equals((CharSequence) value1, (CharSequence) value2);
            default: {
                Boolean first = (Boolean) value1;
                Boolean second = (Boolean) value2;
                return !((first != null && first.booleanValue()) == (second != null && second.booleanValue()));
            }
        }
    }
}
