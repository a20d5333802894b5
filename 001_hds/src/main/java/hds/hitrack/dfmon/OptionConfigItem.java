package hds.hitrack.dfmon;

/** One of a fixed list of words, matched without regard to case. */
final class OptionConfigItem extends ConfigValue {
    private final String[] options;

    OptionConfigItem(String name, String defaultValue, String... options) {
        super(name, defaultValue);
        this.options = options;
    }

    @Override
    String getType() {
        return "enum";
    }

    String[] getOptions() {
        return options.clone();
    }

    @Override
    String check(String text) {
        for (String o : options)
            if (o.equalsIgnoreCase(text)) return o;
        return null;
    }
}
