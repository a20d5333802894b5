package LanneDor;

/**
 * Text tests used by the schema and entry records.
 */
class DeviceLookup {
    /** True for null, "" or whitespace only. */
    static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /** Case-insensitive equality; two nulls are the same. */
    static boolean sameText(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
