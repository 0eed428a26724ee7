/*
 * Shifts scan state numbers down by one, for example state 3 gives index 2, with no range check.
 */
package app.vin.capture;

public final class ScanState {
    /** The 1-based scan state as 0-based. */
    public static int ordinal(int state) {
        return state - 1;
    }
}
