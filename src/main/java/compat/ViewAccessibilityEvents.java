/*
 * Sends an accessibility event straight from a view, skipping the platform's own dispatch checks,
 * and only when the accessibility manager exists and is enabled.
 */
package compat;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public final class ViewAccessibilityEvents {
    /** Sends a change event of the given content change type while accessibility is on. */
    public static void notifyStateChanged(View view, int changeType) {
        AccessibilityManager manager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager == null || !manager.isEnabled()) {
            return;
        }
        // Change types 16 and 32 go out as window-state changes; every other type goes out as a
        // content change.
        AccessibilityEvent event = AccessibilityEvent.obtain(changeType == 16 || changeType == 32
                ? AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED : AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setContentChangeTypes(changeType);
        view.sendAccessibilityEventUnchecked(event);
    }
}
