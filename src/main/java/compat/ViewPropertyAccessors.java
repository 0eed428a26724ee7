/*
 * Static one-line pass-throughs to View's screen-reader focus, pane title and heading properties.
 * The View methods do not exist on older platforms, so callers must check the SDK level first, or
 * the calls fail at run time.
 */
package compat;

import android.view.View;

/** The platform's accessibility property getters and setters (API 28). */
public final class ViewPropertyAccessors {
    public static boolean isScreenReaderFocusable(View view) {
        return view.isScreenReaderFocusable();
    }

    public static void setScreenReaderFocusable(View view, boolean focusable) {
        view.setScreenReaderFocusable(focusable);
    }

    public static CharSequence getAccessibilityPaneTitle(View view) {
        return view.getAccessibilityPaneTitle();
    }

    public static void setAccessibilityPaneTitle(View view, CharSequence title) {
        view.setAccessibilityPaneTitle(title);
    }

    public static boolean isAccessibilityHeading(View view) {
        return view.isAccessibilityHeading();
    }

    public static void setAccessibilityHeading(View view, boolean heading) {
        view.setAccessibilityHeading(heading);
    }
}
