/*
 * Three codes 1 to 3: only ONE is public and constant, stateB and stateC are mutable statics, and
 * values() returns a fresh copy.
 */
package hds.hitrack.dfmon;

final class RetryState {
	public static final int ONE = 1;
	private static int stateB = 2;
	private static int stateC = 3;
	private static final int[] VALUES = {1, 2, 3};

	public static int[] values() {
		return VALUES.clone();
	}

	private RetryState(String name, int ordinal) {
	}

}
