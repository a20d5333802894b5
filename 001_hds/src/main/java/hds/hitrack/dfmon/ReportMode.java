package hds.hitrack.dfmon;

/** Metrics display mode of DeviceReport and HcpCsDetailReport (values of ReportMode4). */
final class ReportMode {
	static final int DEFAULT = ReportMode4.UNSET, UNCHECKED = DEFAULT;
	static final int DISMETRICS = ReportMode4.DISMETRICS, SHOW_METRICS = DISMETRICS;
	static final int STANDARD = ReportMode4.BASIC, HIDE_METRICS = STANDARD;

	private ReportMode() {
	}
}
