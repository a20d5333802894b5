/*
 * Builds tables indexed by constant value minus one: the six TraceState constants map to case
 * numbers 1 to 6 in the order IDLE, COMPLETE, FAILED, STARTING, WAITING, RUNNING, and PollLevel 1
 * to 3 maps to 1 to 3. The tables are sized from each class's values() count, and a constant
 * missing at run time leaves its slot at 0.
 */
package hds.hitrack.dfmon;

final class StateSwitchMap {
	/* SYNTHETIC */static final int[] pollLevelMap;
	/* SYNTHETIC */static final int[] traceStateMap;

	static {

		traceStateMap = new int[TraceState.values().length];

		try {
			traceStateMap[TraceState.IDLE - 1] = 1;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			traceStateMap[TraceState.COMPLETE - 1] = 2;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			traceStateMap[TraceState.FAILED - 1] = 3;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			traceStateMap[TraceState.STARTING - 1] = 4;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			traceStateMap[TraceState.WAITING - 1] = 5;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			traceStateMap[TraceState.RUNNING - 1] = 6;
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
