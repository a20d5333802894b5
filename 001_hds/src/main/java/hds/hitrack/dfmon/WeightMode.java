package hds.hitrack.dfmon;

/**
 * Trace weight display of DebugTraceSettingsPage: UNSET is 0 so that the static field starts
 * unset and is read once from the "traceweight" feature.
 */
final class WeightMode {
	static final int UNSET = 0;
	static final int TRACEWEIGHT = 1;
	static final int DEFAULT = 2;

	private WeightMode() {
	}
}
