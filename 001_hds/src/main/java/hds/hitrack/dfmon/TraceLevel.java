/*
 * Integer trace levels 1 to 3; values() returns a copy, so callers cannot change the shared array.
 */
package hds.hitrack.dfmon;

final class TraceLevel {
	public final static int LEVEL_LOW = 1;
	public final static int LEVEL_MEDIUM = 2;
	public final static int LEVEL_HIGH = 3;
	private final static int[] values = { LEVEL_LOW, LEVEL_MEDIUM, LEVEL_HIGH };

	public static int[] values() {
		return values.clone();
	}
}
