package hds.hitrack.dfmon;

/** Maps each one-based ReportMode4 value to the case of the page's metrics switch. */
final class DisplayModeSwitch {
	static final int[] cases = new int[ReportMode4.values().length];
	static final int[] MAP = cases;

	static {
		cases[ReportMode4.UNSET - 1] = 1;
		cases[ReportMode4.DISMETRICS - 1] = 2;
		cases[ReportMode4.BASIC - 1] = 3;
	}
}
