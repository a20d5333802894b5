package hds.hitrack.dfmon;

/** Display modes of the hardware report pages. */
final class ReportConstants {
	static final int DEFAULT_MODE = 0;

	private ReportConstants() {
	}
}
