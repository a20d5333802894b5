/*
 * Builds lookup tables that turn TraceState, NasMode, TraceLevel and PollLevel constants into
 * small case numbers, indexed by the constant's value minus one. Each table is sized from its
 * class's values() count, and a constant that is missing at run time leaves its slot at 0.
 * traceLevelMap has three slots, but only LEVEL_LOW (1) and LEVEL_MEDIUM (2) are filled, so the
 * LEVEL_HIGH slot stays 0. pollLevelMap maps MODE_FAST, MODE_NORMAL and MODE_SLOW (1, 2, 3) to 1,
 * 2 and 3.
 */
package hds.hitrack.dfmon;

final class ModeSwitchMap4 {
	/* SYNTHETIC */static final int[] pollLevelMap;
	/* SYNTHETIC */static final int[] traceLevelMap;
	/* SYNTHETIC */static final int[] nasModeMap;
	/* SYNTHETIC */static final int[] traceStateMap;
	static {

		traceStateMap = new int[TraceState.values().length];

		try {
			traceStateMap[TraceState.IDLE - 1] = 1;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			traceStateMap[TraceState.STARTING - 1] = 2;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			traceStateMap[TraceState.WAITING - 1] = 3;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			traceStateMap[TraceState.FAILED - 1] = 4;
		} catch (NoSuchFieldError ignored) {
		}

		nasModeMap = new int[NasMode.values().length];

		try {
			nasModeMap[NasMode.FIRST - 1] = 1;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			nasModeMap[NasMode.SECOND - 1] = 2;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			// NasMode.FOURTH gets case 3; NasMode.THIRD has no entry here.
			nasModeMap[NasMode.FOURTH - 1] = 3;
		} catch (NoSuchFieldError ignored) {
		}

		traceLevelMap = new int[TraceLevel.values().length];

		try {
			traceLevelMap[TraceLevel.LEVEL_LOW - 1] = 1;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			traceLevelMap[TraceLevel.LEVEL_MEDIUM - 1] = 2;
		} catch (NoSuchFieldError ignored) {
		}

		pollLevelMap = new int[PollLevel.values().length];

		try {
			pollLevelMap[PollLevel.MODE_FAST - 1] = 1;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			pollLevelMap[PollLevel.MODE_NORMAL - 1] = 2;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			pollLevelMap[PollLevel.MODE_SLOW - 1] = 3;
		} catch (NoSuchFieldError ignored) {
		}

	}
}
