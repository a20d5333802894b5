package hds.hitrack.dfmon;

/** Phases that ComponentTypeMapping numbers; constants start at 1 like the other int kinds. */
final class Phase {
	static final int FIRST = 1, SECOND = 2, THIRD = 3, FOURTH = 4;
	private static final int[] VALUES = {FIRST, SECOND, THIRD, FOURTH};

	static int[] values() {
		return VALUES.clone();
	}

	private Phase() {
	}
}
