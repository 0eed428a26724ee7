package androidx.activity.result;

/** Names and numbers of the scan states and front-light modes. */
public final class a_2 {
    /** CaptureHandler's state for the log. */
    public static String f(int state) {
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

    /** The front-light mode's number: ON 1, AUTO 2, OFF 3. */
    public static int g(String mode) {
        switch (mode) {
            case "ON":
                return 1;
            case "AUTO":
                return 2;
            case "OFF":
                return 3;
            default:
                throw new IllegalArgumentException("No front light mode " + mode);
        }
    }
}
