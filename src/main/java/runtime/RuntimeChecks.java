package runtime;

/** Vergelijkingen die ook met null overweg kunnen. */
public final class RuntimeChecks {

    private RuntimeChecks() {}

    /** Gelijk als beide null zijn, of als a.equals(b). */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
