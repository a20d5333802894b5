package hds.hitrack.dfmon;

/** Maps each one-based ReportMode4 value to the case of the page's metrics switch. */
final class ModeSwitchMap2 {
	static final int[] modeOrdinals = new int[ReportMode4.values().length];

	static {
		modeOrdinals[ReportMode4.UNSET - 1] = 1;
		modeOrdinals[ReportMode4.DISMETRICS - 1] = 2;
		modeOrdinals[ReportMode4.BASIC - 1] = 3;
	}
}
