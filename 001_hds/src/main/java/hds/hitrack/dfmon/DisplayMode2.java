package hds.hitrack.dfmon;

/** Metrics display mode of the fibre switch pages (values of ReportMode4). */
final class DisplayMode2 {
	static final int UNSET = ReportMode4.UNSET;
	static final int METRICS = ReportMode4.DISMETRICS, METRICS_SHOWN = METRICS;
	static final int STANDARD = ReportMode4.BASIC, METRICS_HIDDEN = STANDARD;

	private DisplayMode2() {
	}
}
