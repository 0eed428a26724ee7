package androidx.fragment.app;

public final class c0_2 {
    /** The 1-based scan state as 0-based. */
    public static int a(int state) {
        return state - 1;
    }
}
