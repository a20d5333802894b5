package LanneDor;

/**
 * A NavigationProperty element of a parsed entity type: its Name and documentation.
 */
class HmDevice extends DeviceFibreRecord {
    HmDevice(String prefix, ComponentReader reader, int level) {
        super(prefix, reader, level);
    }
}
