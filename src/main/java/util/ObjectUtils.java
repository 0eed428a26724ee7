/*
 * Two nulls compare equal; a null first argument matches only null.
 */
package util;

public final class ObjectUtils {
    /** Null-safe equals. */
    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
