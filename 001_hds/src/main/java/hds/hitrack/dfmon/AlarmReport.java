package hds.hitrack.dfmon;

/**
 * What one poll of a device found wrong: counts of errors and warnings and their texts joined by
 * ", " (detail and summary are the same text). deviceAlarm (SNMP devices) and sendEmail (chassis
 * devices) ask for the alarm to be reported at once.
 */
final class AlarmReport {
	int errors;
	int warnings;
	int itemCount;
	boolean deviceAlarm;
	boolean sendEmail;
	final StringBuilder detail = new StringBuilder();
	final StringBuilder summary = detail;

	private void item(String text) {
		itemCount++;
		if (detail.length() > 0) detail.append(", ");
		detail.append(text);
	}

	/** Adds an error. */
	void addAlarm(String text) {
		errors++;
		item(text);
	}

	void addFailure(String text) {
		addAlarm(text);
	}

	void addMessage(String text) {
		addAlarm(text);
	}

	void addNote(String text) {
		addAlarm(text);
	}

	void addLine(String text) {
		addAlarm(text);
	}

	void addWarning(String text) {
		warnings++;
		item(text);
	}

	/** Adds a text (an event description) that counts as an item but not as an error. */
	void addDetail(String text) {
		item(text);
	}

	void addText(String text) {
		item(text);
	}
}
