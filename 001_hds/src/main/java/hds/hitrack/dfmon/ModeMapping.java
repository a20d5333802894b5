package hds.hitrack.dfmon;

/** Maps each one-based ReportMode4 value to the case of the page's metrics switch. */
final class ModeMapping {
	static final int[] modes = new int[ReportMode4.values().length];

	static {
		modes[ReportMode4.UNSET - 1] = 1;
		modes[ReportMode4.DISMETRICS - 1] = 2;
		modes[ReportMode4.BASIC - 1] = 3;
	}
}
