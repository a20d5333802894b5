package hds.hitrack.dfmon;

/** The byte count field under the name the record classes use; see ByteCountFormatter. */
final class ByteCounter extends ByteCountFormatter {

    static final int UNIT_BYTES = DECIMAL_UNITS;
    static final int UNITS = BINARY_UNITS;

    ByteCounter(String name) {
        super(name);
    }

    ByteCounter(String name, int units) {
        super(name);
        setFormat(units);
    }
}
