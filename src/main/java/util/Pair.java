package util;

import android.graphics.Rect;

/**
 * Immutable pair. The constructor only accepts Rects, but the fields are typed Object.
 */
public final class Pair {
    public final Object first;
    public final Object second;

    public Pair(Rect first, Rect second) {
        this.first = first;
        this.second = second;
    }

    /**
     * <p>Determines whether two {@code Pair}s are equal by
     * comparing the two values.
     *
     * @param o an object
     * @return true if the values of both the first and second value are equal
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair other = (Pair) o;
        return ObjectUtils.equals(other.first, first) && ObjectUtils.equals(other.second, second);
    }

    /**
     * <p>Computes a hash code from
     * the two values. This allows {@code Pair}s to
     * be used in hashed collections, including {@link java.util.HashMap}.
     *
     * @return an integer as a hash code representing the pair's value
     */
    @Override
    public int hashCode() {
        // A null member hashes to 0.
        int hashFirst = first == null ? 0 : first.hashCode();
        int hashSecond = second == null ? 0 : second.hashCode();
        // XOR is symmetric, so (a, b) and (b, a) share a hash, and a pair of two equal values
        // hashes to 0. Equal pairs still hash alike only while ObjectUtils.equals agrees with each
        // value's own equals.
        return hashFirst ^ hashSecond;
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
