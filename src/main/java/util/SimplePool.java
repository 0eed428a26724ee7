/*
 * Fields only; poolSize must stay within the array's 10 slots.
 */
package util;

/** A pool of up to 10 reusable objects: items holds the free ones, poolSize counts them. */
public final class SimplePool {
    public int poolSize;
    public final Object[] items = new Object[10];
}
