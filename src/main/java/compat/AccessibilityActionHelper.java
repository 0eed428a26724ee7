/*
 * Static pass-through that has the given platform delegate perform an accessibility action on the
 * host and returns its answer.
 */
package compat;

import android.os.Bundle;
import android.view.View;

public final class AccessibilityActionHelper {
    public static boolean performAccessibilityAction(View.AccessibilityDelegate delegate, View host, int action, Bundle args) {
        return delegate.performAccessibilityAction(host, action, args);
    }
}
