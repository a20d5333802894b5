package hds.hitrack.dfmon;

/** NAS modes that ModeSwitchMap4 indexes by constant - 1. */
final class NasMode {
	static final int FIRST = 1, SECOND = 2, THIRD = 3, FOURTH = 4;
	private static final int[] VALUES = {FIRST, SECOND, THIRD, FOURTH};

	static int[] values() {
		return VALUES.clone();
	}

	private NasMode() {
	}
}
