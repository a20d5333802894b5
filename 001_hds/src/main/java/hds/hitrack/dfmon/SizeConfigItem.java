package hds.hitrack.dfmon;

/** A size in bytes written as a number with an optional k, m or g suffix ("500k"), between min and max. */
final class SizeConfigItem extends ConfigValue {
    private final long min;
    private final long max;

    SizeConfigItem(String name, String defaultValue, String min, String max) {
        super(name, defaultValue);
        this.min = toBytes(min);
        this.max = toBytes(max);
    }

    @Override
    String getType() {
        return "size";
    }

    /** Bytes of a size text; -1 when it is not one. */
    static long toBytes(String text) {
        String t = text.trim().toLowerCase();
        int shift = t.endsWith("k") ? 10 : t.endsWith("m") ? 20 : t.endsWith("g") ? 30 : 0;
        try {
            long n = Long.parseLong(shift == 0 ? t : t.substring(0, t.length() - 1).trim());
            return n < 0 ? -1 : n << shift;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    String check(String text) {
        long n = toBytes(text);
        return n >= min && n <= max ? text.trim().toLowerCase() : null;
    }

    void parse(String text) {
        setValue(text);
    }

    long getSize() {
        return toBytes(getValue());
    }
}
