/*
 * Holds one action object in a final field, set once by the constructor.
 */
package accessibility;

/** Wraps a platform AccessibilityAction. */
public final class ActionWrapper {
    public final Object action;

    public ActionWrapper(Object action) {
        this.action = action;
    }
}
