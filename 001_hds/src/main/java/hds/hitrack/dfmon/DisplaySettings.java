package hds.hitrack.dfmon;

/**
 * How the device pages show values. Byte counts are shown the way ByteCountFormatter shows them
 * unless a field is set to binary units, and that is base 10.
 */
final class DisplaySettings {
	static final int BASE10_UNITS = 1;

	static int getFlags() {
		return BASE10_UNITS; // ByteCountFormatter's default base is 1000
	}

	private DisplaySettings() {
	}
}
