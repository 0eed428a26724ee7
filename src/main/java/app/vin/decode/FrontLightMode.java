/*
 * Turns a front-light preference string into its number. The match is case-sensitive, an unknown
 * string throws IllegalArgumentException, and null throws NullPointerException from the switch.
 */
package app.vin.decode;

/** Numbers of the front-light modes. */
public final class FrontLightMode {
    /** The front-light mode's number: ON 1, AUTO 2, OFF 3. */
    public static int number(String mode) {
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
