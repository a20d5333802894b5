package hds.hitrack.dfmon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * One "eventDetail" entry of a CB500 / CB2500 chassis event log, read from the device's unit XML
 * or from the saved history file, which toXml writes in the same form.
 */
final class EventRecord {
	/** events older than this are dropped from the history */
	static final long RECENT_MS = 30L * 24 * 60 * 60 * 1000;
	private static final String TIME_PATTERN = "yyyy/MM/dd HH:mm:ss";

	int eventId;
	Date eventTime = new Date(0);
	String eventCode = "";
	String source = "";
	String factor = "";
	String detail = "";
	String severity = "";
	private boolean valid;

	EventRecord(XmlNode node) {
		try {
			eventId = Integer.parseInt(child(node, "eventId").trim());
			eventTime = new SimpleDateFormat(TIME_PATTERN).parse(child(node, "dateTime").trim());
			valid = true;
		} catch (NumberFormatException | ParseException e) {
			valid = false;
		}
		eventCode = child(node, "eventCode");
		source = child(node, "source");
		factor = child(node, "factor");
		detail = child(node, "detail");
		severity = child(node, "severity");
	}

	private static String child(XmlNode node, String name) {
		XmlNode c = node == null ? null : node.getChild(name);
		return c == null || c.value == null ? "" : c.value;
	}

	/**
	 * Adds the event to a list kept newest first; an event already in the list (same id and
	 * time) is not added again.
	 */
	static void insert(List list, EventRecord event) {
		if (list == null) return;
		ListIterator it = list.listIterator();
		while (it.hasNext()) {
			EventRecord e = (EventRecord) it.next();
			if (e.eventId == event.eventId && e.eventTime.equals(event.eventTime)) return;
			if (e.eventTime.before(event.eventTime)) {
				it.previous();
				break;
			}
		}
		it.add(event);
	}

	boolean isValid() {
		return valid;
	}

	/** Error, critical and fatal events raise an alarm. */
	boolean isAlarm() {
		String s = severity.toLowerCase();
		return s.startsWith("err") || s.startsWith("crit") || s.startsWith("fatal") || s.startsWith("alarm");
	}

	boolean isRecent() {
		return System.currentTimeMillis() - eventTime.getTime() < RECENT_MS;
	}

	String getTimestamp() {
		return new SimpleDateFormat(TIME_PATTERN).format(eventTime);
	}

	/** First line of the detail text. */
	String getSummary() {
		int p = detail.indexOf('\n');
		return p < 0 ? detail : detail.substring(0, p);
	}

	String getDescription() {
		return getTimestamp() + " " + eventCode + " " + source + ": " + getSummary();
	}

	String toXml() {
		return "<eventDetail>" + tag("eventId", String.valueOf(eventId)) + tag("dateTime", getTimestamp())
			+ tag("eventCode", eventCode) + tag("source", source) + tag("factor", factor)
			+ tag("detail", detail) + tag("severity", severity) + "</eventDetail>\r\n";
	}

	static String tag(String name, String value) {
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			+ "</" + name + ">";
	}
}
