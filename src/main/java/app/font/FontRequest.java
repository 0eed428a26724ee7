/*
 * Immutable description of a font request: FontProvider resolves providerAuthority, compares the
 * owner package with providerPackage, and passes query as the selection argument.
 */
package app.font;

/** Which provider to ask (its authority and package) and what for. */
public final class FontRequest {
    public final String providerAuthority;
    public final String providerPackage;
    public final String query;

    public FontRequest(String providerAuthority, String providerPackage, String query) {
        this.providerAuthority = providerAuthority;
        this.providerPackage = providerPackage;
        this.query = query;
    }
}
