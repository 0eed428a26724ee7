/*
 * Re-exports three generated R.id values under the same names as plain int constants of this
 * package.
 */
package res;

import com.renvafen.x431pro.scanner.vin.R;

/** Resource ids, so that View.setTag takes them as keys. */
public final class Ids {
    public static final int tag_accessibility_actions = R.id.tag_accessibility_actions;
    public static final int tag_accessibility_clickable_spans = R.id.tag_accessibility_clickable_spans;
    public static final int accessibility_action_clickable_span = R.id.accessibility_action_clickable_span;
}
