/*
 * Maps CaptureHandler's state numbers 1 to 3 to names for logging; any other number gives the
 * string "null", not a null reference.
 */
package app.vin.decode;

/** Names of CaptureHandler's states. */
public final class CaptureState {
    /** CaptureHandler's state for the log. */
    public static String name(int state) {
        switch (state) {
            case 1:
                return "PREVIEW";
            case 2:
                return "SUCCESS";
            case 3:
                return "DONE";
            default:
                return "null";
        }
    }
}
