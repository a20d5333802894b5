package hds.hitrack.dfmon;

/**
 * Metrics display mode of the device pages, under the names each page uses; the values are
 * those of ReportMode4: unset until the first render reads "dismetrics" from the feature set.
 */
final class DisplayMode {
	static final int UNSET = ReportMode4.UNSET, INITIAL = UNSET, ONE = UNSET, AUTO = UNSET;
	static final int DISMETRICS = ReportMode4.DISMETRICS, TWO = DISMETRICS, SHOWN = DISMETRICS;
	static final int STANDARD = ReportMode4.BASIC, THREE = STANDARD, HIDDEN = STANDARD;

	private DisplayMode() {
	}
}
