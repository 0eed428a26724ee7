/*
 * Single-method callback that receives one untyped result object.
 */
package util;

public interface ResultCallback {
    void onResult(Object result);
}
