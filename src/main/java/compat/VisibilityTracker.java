/*
 * Remembers, for views held weakly as keys, whether each was last seen as shown. On every global
 * layout before API 28, it sends a state-change event with 16 when a view becomes shown or 32 when
 * it becomes hidden. It adds itself as a layout listener when a view attaches and removes itself
 * on detach.
 */
package compat;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 适用于API &lt; 28，当View的实际可见性变化时发送无障碍事件（可见时为16，不可见时为32）。
 */
public final class VisibilityTracker
        implements ViewTreeObserver.OnGlobalLayoutListener, View.OnAttachStateChangeListener {
    public final WeakHashMap visibilityByView = new WeakHashMap();

    public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT < 28) {

            for (Map.Entry entry : (Set<Map.Entry>) visibilityByView.entrySet()) {
                View o = (View) entry.getKey();
                boolean wasShown = ((Boolean) entry.getValue());
                // Shown means isShown plus a window visibility of VISIBLE; the stored value
                // changes only on a transition, so each transition fires one event.
                boolean isShown = o.isShown() && o.getWindowVisibility() == 0 /* VISIBLE */;
                if (wasShown != isShown) {
                    ViewAccessibilityEvents.notifyStateChanged(o, isShown ? 16 : 32);
                    visibilityByView.put(o, isShown);
                }
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        v.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
