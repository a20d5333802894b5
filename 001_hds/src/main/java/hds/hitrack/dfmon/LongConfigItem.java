/*
 * Holds a configuration setting whose text must parse as a long inside the inclusive range set at
 * construction. check returns the text again in normal form, for example "7" for "007", and null
 * when the text is not a number or lies outside the range.
 */
package hds.hitrack.dfmon;

/** A whole number between minValue and maxValue. */
final class LongConfigItem extends ConfigValue {
    final long minValue;
    final long maxValue;

    LongConfigItem(String name, long defaultValue, long minValue, long maxValue) {
        super(name, Long.toString(defaultValue));
        this.minValue = minValue;
        this.maxValue = maxValue;
        setFlags(0x80000);
    }

    @Override
    String getType() {
        return "value";
    }

    @Override
    String check(String text) {
        try {
            long v = Long.parseLong(text);
            return v >= minValue && v <= maxValue ? Long.toString(v) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
