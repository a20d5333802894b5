package hds.hitrack.dfmon;

/** Metrics display mode of DeviceHtmlPage (values of ReportMode4). */
final class ReportMode2 {
	static final int INITIAL = ReportMode4.UNSET;
	static final int WITH_METRICS = ReportMode4.DISMETRICS;
	static final int WITHOUT_METRICS = ReportMode4.BASIC;

	private ReportMode2() {
	}
}
