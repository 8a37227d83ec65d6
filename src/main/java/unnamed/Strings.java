package unnamed;

/** String checks used by the channel handlers. */
public final class Strings {
    private Strings() {
    }

    public static boolean isBlank(String text) {
        // text must not be null. trim removes only chars up to U+0020, so a no-break space counts
        // as text.
        return text.trim().isEmpty();
    }

    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
