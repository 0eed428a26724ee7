/*
 * Adapts the platform's View.AccessibilityDelegate callbacks to a ViewAccessibilityDelegate. Event
 * setup and action handling pass straight through, and node info is wrapped in a new
 * NodeInfoWrapper on each call. Only these three callbacks are overridden; all others keep the
 * platform behaviour.
 */
package compat;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import accessibility.NodeInfoWrapper;

/** The platform delegate that hands each call to its ViewAccessibilityDelegate. */
public final class DelegateAdapter extends View.AccessibilityDelegate {
    public final ViewAccessibilityDelegate compat;

    public DelegateAdapter(ViewAccessibilityDelegate compat) {
        this.compat = compat;
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        compat.initializeAccessibilityEvent(host, event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        // The wrapper holds the platform's own info object, so changes made through it land on
        // that info.
        compat.initializeNodeInfo(host, new NodeInfoWrapper(info));
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        return compat.performAccessibilityAction(host, action, args);
    }
}
