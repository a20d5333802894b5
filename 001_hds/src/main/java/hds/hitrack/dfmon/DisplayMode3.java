package hds.hitrack.dfmon;

/** Metrics display mode of AutomatorDetailPage (values of ReportMode4). */
final class DisplayMode3 {
	static final int DEFAULT_MODE = ReportMode4.UNSET;
	static final int METRICS_MODE = ReportMode4.DISMETRICS;
	static final int NO_METRICS_MODE = ReportMode4.BASIC;

	private DisplayMode3() {
	}
}
