/*
 * Three fixed integer codes 1 to 3, where values() hands out a fresh copy of the shared array so
 * callers cannot change it.
 */
package hds.hitrack.dfmon;

final class Severity {
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int THREE = 3;
	private static final int[] VALUES = {1, 2, 3};

	public static int[] values() {
		return VALUES.clone();
	}

	private Severity(String name, int ordinal) {
	}

}
