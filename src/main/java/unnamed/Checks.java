package unnamed;

/** Checks used by the channel handlers. */
public final class Checks {
    private Checks() {
    }

    /** Throws for a property read before it was set. */
    public static void throwUninitialized(String property) {
        throw new IllegalStateException("lateinit property " + property + " has not been initialized");
    }

    public static boolean areEqual(Object a, Object b) {
        // null equals only null; otherwise the equals of a decides.
        return a == null ? b == null : a.equals(b);
    }
}
