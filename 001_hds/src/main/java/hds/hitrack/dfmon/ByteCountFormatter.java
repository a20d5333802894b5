package hds.hitrack.dfmon;

/**
 * A byte count, stored in eight bytes and shown scaled ("1.5 GB"); text in either form sets it.
 * Pages also use one alone to reformat values: set (add/append) the text, then format().
 */
class ByteCountFormatter extends IntField {

    static final int DECIMAL_UNITS = 0;
    static final int BINARY_UNITS = 1;
    private static final String[] UNITS_TEXT = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
    private int base = 1000;
    private boolean active;

    ByteCountFormatter(String name) {
        super(name, 0L, 8);
    }

    @Override
    FieldType getFieldType() {
        return FieldType.typeLong;
    }

    void setFormat(int units) {
        base = units == BINARY_UNITS ? 1024 : 1000;
    }

    /** Takes "123", "123 bytes" or "1.5 GB"; active tells if the last text was a count. */
    @Override
    void setFromString(String text) {
        active = false;
        if (text == null)
            return;
        String t = text.trim().toUpperCase().replace(",", "");
        int i = 0;
        while (i < t.length() && (Character.isDigit(t.charAt(i)) || t.charAt(i) == '.'))
            i++;
        if (i == 0)
            return;
        try {
            double v = Double.parseDouble(t.substring(0, i));
            String unit = t.substring(i).trim();
            for (int u = UNITS_TEXT.length - 1; u > 0; u--)
                if (unit.startsWith(UNITS_TEXT[u].substring(0, 1)) && !unit.startsWith("BYTE")) {
                    v *= Math.pow(unit.contains("I") ? 1024 : base, u);
                    break;
                }
            setValue(Math.round(v));
            active = true;
        } catch (NumberFormatException ex) {
            // not a count: the value stays
        }
    }

    void add(String text) { setFromString(text); }
    void append(String text) { setFromString(text); }

    boolean isActive() {
        return active;
    }

    int compareValue(ByteCountFormatter other) {
        return Long.compare(getValue(), other.getValue());
    }

    String format() {
        double v = getValue();
        int u = 0;
        while (Math.abs(v) >= base && u < UNITS_TEXT.length - 1) {
            v /= base;
            u++;
        }
        String unit = u > 0 && base == 1024 ? UNITS_TEXT[u].charAt(0) + "iB" : UNITS_TEXT[u];
        return u == 0 ? getValue() + " " + unit : String.format(java.util.Locale.ROOT, "%.1f %s", v, unit);
    }

    @Override
    public String toString() {
        return format();
    }
}
