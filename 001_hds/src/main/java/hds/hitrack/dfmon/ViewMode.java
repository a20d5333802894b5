package hds.hitrack.dfmon;

/** Metrics display mode of SmuDumpPage (values of ReportMode4). */
final class ViewMode {
	static final int DEFAULT = ReportMode4.UNSET;
	static final int METRICS = ReportMode4.DISMETRICS;
	static final int PLAIN = ReportMode4.BASIC;

	private ViewMode() {
	}
}
