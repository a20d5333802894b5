/*
 * Accepts a time of day as plain minutes or as hours:minutes and stores it as minutes after
 * midnight; text outside 0 to 1439 or not numeric gives null, so setValue logs it and keeps the
 * old value.
 */
package hds.hitrack.dfmon;

/** A time of day, kept as minutes after midnight; set as minutes or as hours:minutes. */
final class DailyTimeConfigItem extends ConfigValue {
    DailyTimeConfigItem(String name, int defaultMinutes) {
        super(name, Integer.toString(defaultMinutes));
    }

    @Override
    String getType() {
        return "tod";
    }

    int getMin() {
        return 0;
    }

    int getMax() {
        return 24 * 60 - 1;
    }

    @Override
    String check(String text) {
        try {
            int colon = text.indexOf(':');
            // For example "9:30" gives 9 * 60 + 30 = 570; text without a colon is read as minutes.
            int minutes = colon < 0 ? Integer.parseInt(text)
                    : Integer.parseInt(text.substring(0, colon).trim()) * 60 + Integer.parseInt(text.substring(colon + 1).trim());
            return minutes >= getMin() && minutes <= getMax() ? Integer.toString(minutes) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
