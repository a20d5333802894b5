package hds.hitrack.dfmon;

/** Maps each one-based ReportMode4 value to the case of the page's metrics switch. */
final class ModeActions {
	static final int[] modeCodes = new int[ReportMode4.values().length];

	static {
		modeCodes[ReportMode4.UNSET - 1] = 1;
		modeCodes[ReportMode4.DISMETRICS - 1] = 2;
		modeCodes[ReportMode4.BASIC - 1] = 3;
	}
}
