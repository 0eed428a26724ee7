/*
 * Forwards accessibility event setup, node-info setup and action handling to a wrapped platform
 * View.AccessibilityDelegate. When no delegate is given, one shared default delegate is used. The
 * DelegateAdapter built in the constructor receives this instance. For actions, the wrapped
 * delegate is tried first. Only when it fails on the clickable-span action id, and arguments were
 * given, does the code look up a span stored under a view tag. It clicks that span only if it
 * still appears in the host's current node text.
 */
package compat;

import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import accessibility.ActionWrapper;
import accessibility.NodeInfoWrapper;
import res.Ids;

/**
 * Wraps a {@link View.AccessibilityDelegate} and additionally handles clicks on clickable spans.
 */
public class ViewAccessibilityDelegate {
    /**
     * Shared by every instance created with the no-argument constructor.
     */
    public static final View.AccessibilityDelegate DEFAULT_DELEGATE = new View.AccessibilityDelegate();
    public final View.AccessibilityDelegate delegate;
    public final DelegateAdapter adapter;

    public ViewAccessibilityDelegate() {
        this(DEFAULT_DELEGATE);
    }

    public ViewAccessibilityDelegate(View.AccessibilityDelegate delegate) {
        this.delegate = delegate;
        this.adapter = new DelegateAdapter(this);
    }

    public void initializeAccessibilityEvent(View host, AccessibilityEvent event) {
        delegate.onInitializeAccessibilityEvent(host, event);
    }

    public void initializeNodeInfo(View host, NodeInfoWrapper info) {
        delegate.onInitializeAccessibilityNodeInfo(host, info.nodeInfo);
    }

    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        // The tag holds the list of custom actions; a missing tag is treated as an empty list, so
        // the loop below runs zero times.
        List list = (List) host.getTag(Ids.tag_accessibility_actions);
        if (list == null) {
            list = Collections.emptyList();
        }

        // Looks up the matching custom action; the result is not used.
        for (int i = 0; i < list.size(); i++) {
            ActionWrapper customAction =
                    (ActionWrapper) list.get(i);
            int id;
            // AccessibilityAction.getId exists only from API 21; below that every entry gets id 0.
            if (Build.VERSION.SDK_INT >= 21) {
                id = ((AccessibilityNodeInfo.AccessibilityAction) customAction.action).getId();
            } else {
                customAction.getClass();
                id = 0;
            }
            if (id == action) {
                break;
            }
        }
        boolean succeeds = AccessibilityActionHelper.performAccessibilityAction(delegate, host, action, args);
        // Returns early when the delegate handled the action, when the action is not the
        // clickable-span action, or when no arguments came with it; only a failed clickable-span
        // action with arguments goes on to the span lookup.
        if (succeeds || action != Ids.accessibility_action_clickable_span || args == null) {
            return succeeds;
        }
        // A missing span id key yields -1, which is then looked up in the sparse array like any
        // other key.
        int spanId = args.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", -1);
        SparseArray spans = (SparseArray) host.getTag(Ids.tag_accessibility_clickable_spans);
        if (spans != null) {
            // Spans are held weakly, so a span that has been collected leaves null here and the
            // method returns the delegate's false result.
            Reference reference = (WeakReference) spans.get(spanId);
            if (reference != null) {
                ClickableSpan span = (ClickableSpan) reference.get();
                if (span != null) {
                    // The span is clicked only if it is still among the ClickableSpans of the
                    // host's current node text; text that is not Spanned leaves textSpans null, so
                    // nothing is clicked.
                    CharSequence text = host.createAccessibilityNodeInfo().getText();
                    ClickableSpan[] textSpans = null;
                    if (text instanceof Spanned) {
                        textSpans = ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
                    }
                    for (int i = 0; (textSpans != null && i < textSpans.length); i++) {
                        if (span.equals(textSpans[i])) {
                            span.onClick(host);
                            return true;
                        }
                    }
                }
            }
        }
        return succeeds;
    }
}
