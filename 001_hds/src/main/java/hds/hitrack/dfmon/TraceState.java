package hds.hitrack.dfmon;

/** Run states of a trace collection (NasTraceEntry); the switch maps index them by constant - 1. */
final class TraceState {
	static final int IDLE = 1, STARTING = 2, WAITING = 3, RUNNING = 4, COMPLETE = 5, FAILED = 6;
	private static final int[] VALUES = {IDLE, STARTING, WAITING, RUNNING, COMPLETE, FAILED};

	static int[] values() {
		return VALUES.clone();
	}

	private TraceState() {
	}
}
