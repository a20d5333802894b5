/*
 * Integer poll modes 1 to 3; values() returns a copy, so callers cannot change the shared array.
 */
package hds.hitrack.dfmon;

final class PollLevel {

	public final static int MODE_FAST = 1;
	public final static int MODE_NORMAL = 2;
	public final static int MODE_SLOW = 3;
	private final static int[] values = { MODE_FAST, MODE_NORMAL, MODE_SLOW };

	public static int[] values() {
		return values.clone();
	}
}
