package androidx.appcompat.app;

/**
 * A pair of a count or status (a) and an object (b): the ScanPointPool's free slots or a font
 * provider's answer.
 */
public final class i_2 {
    public int a;
    public Object b;

    /** The point pool: b holds up to 10 free slots, a counts them. */
    public i_2() {
        this.b = new Object[10];
    }

    public i_2(int a, Object b) {
        this.a = a;
        this.b = b;
    }
}
