/*
 * Subclasses supply the platform accessors and a difference test; get and set choose between that
 * platform path and a view tag under tagKey by comparing SDK_INT with minSdk, so the value is
 * still kept on older devices.
 */
package property;

import android.os.Build;
import android.view.View;

import compat.ViewAccessibilityEvents;

/** A view property read through the platform from minSdk on, and kept in a view tag below it. */
public abstract class ViewTagProperty {
    public final int tagKey;
    public final Class valueType;
    public final int contentChangeType;
    public final int minSdk;

    public ViewTagProperty(int tagKey, Class type, int contentChangeType, int minSdk) {
        this.tagKey = tagKey;
        this.valueType = type;
        this.contentChangeType = contentChangeType;
        this.minSdk = minSdk;
    }

    public abstract Object getValue(View view);

    public abstract void setValue(View view, Object value);

    public abstract boolean valuesDiffer(Object value1, Object value2);

    public Object get(View view) {
        if (Build.VERSION.SDK_INT >= minSdk) {
            return getValue(view);
        }
        Object value = view.getTag(tagKey);
        // A tag of another type, or no tag at all, reads as null.
        return valueType.isInstance(value) ? value : null;
    }

    /** Sets the value only when it differs; below minSdk it reports the change itself. */
    public void set(View view, Object value) {
        // The current value comes from get, so the comparison uses whichever store the device's
        // level selects.
        if (!valuesDiffer(get(view), value)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= minSdk) {
            setValue(view, value);
        } else {
            view.setTag(tagKey, value);
            ViewAccessibilityEvents.notifyStateChanged(view, contentChangeType);
        }
    }
}
