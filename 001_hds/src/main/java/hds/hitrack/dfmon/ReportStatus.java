package hds.hitrack.dfmon;

import java.util.Date;

/** Where an outbound report stands: its label, the page status code of that label and since when. */
final class ReportStatus {
	final String label;
	final int code;
	final Date time;

	ReportStatus(String label, int code, Date time) {
		this.label = label;
		this.code = code;
		this.time = time;
	}
}
