package hds.hitrack.dfmon;

/**
 * One configuration item: its name, its default and the value set in the file or on a console
 * page (null while the default applies). Subclasses check and normalise the values they accept.
 */
class ConfigValue {
    final String name;
    private final String defaultValue;
    private String value;
    private int flags;

    ConfigValue(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    String getType() {
        return "text";
    }

    final String getValue() {
        return value != null ? value : defaultValue;
    }

    final String getDefaultValue() {
        return defaultValue;
    }

    final boolean isSet() {
        return value != null;
    }

    final int getFlags() {
        return flags;
    }

    final ConfigValue setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    /** The value as stored, or null when this item does not accept the text. */
    String check(String text) {
        return text;
    }

    /** Sets the value; a value the item does not accept is logged and leaves it unchanged. */
    final void setValue(String text) {
        String v = check(text == null ? "" : text.trim());
        if (v == null) {
            Logger.log(12532, "Invalid value for " + name + ": '" + text + "'");
            return;
        }
        value = v;
        ConfigManager.changed();
    }

    final void set(String text) {
        setValue(text);
    }

    final void clear() {
        setValue("");
    }

    /** Back to the default. */
    final void reset() {
        value = null;
        ConfigManager.changed();
    }

    /** Takes the value read from the file, without checking it (validateConfig checks). */
    final void load(String text) {
        value = text;
    }
}
