package hds.hitrack.dfmon;

/** Metrics display mode of HdidDetailPage (values of ReportMode4). */
final class DeviceModes {
	static final int UNSET = ReportMode4.UNSET;
	static final int DISMETRICS = ReportMode4.DISMETRICS;
	static final int STANDARD = ReportMode4.BASIC;

	private DeviceModes() {
	}
}
