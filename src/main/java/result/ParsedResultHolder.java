/*
 * Immutable holder that carries one ZXing ParsedResult reference, set once at construction.
 */
package result;

import com.google.zxing.client.result.ParsedResult;

public final class ParsedResultHolder {
    public final ParsedResult result;

    public ParsedResultHolder(ParsedResult result) {

        this.result = result;
    }
}
