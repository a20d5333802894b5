package LanneDor;

/**
 * A Property element of a parsed entity type: its Name and documentation.
 */
class Monitor extends DeviceFibreRecord {
    Monitor(String prefix, ComponentReader reader, int level) {
        super(prefix, reader, level);
    }
}
