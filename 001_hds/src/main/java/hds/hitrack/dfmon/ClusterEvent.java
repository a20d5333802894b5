package hds.hitrack.dfmon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One line of an HNAS cluster event log: "[node] code severity yyyy-MM-dd HH:mm:ss [zone] text".
 * Format 1 (a single-node, compact cluster) has no node column. Fields: 1 code, 2 severity,
 * 3 timestamp, 4 time zone, 7 text, 8 node. The line is kept as read, so the history file holds
 * the log's own lines.
 */
final class ClusterEvent {
	/** how far back the event history file reaches */
	static final long TIME_WINDOW_MS = 60L * 24 * 60 * 60 * 1000;
	private static final long STALE_MS = 60L * 60 * 1000;
	private static final Pattern LINE = Pattern.compile(
		"^\\s*(?:(\\S+)\\s+)?(\\d+)\\s+(\\S+)\\s+(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})(?:\\s*([+-]\\d{2}:?\\d{2}))?\\s*(.*)$");

	final String line;
	private final String[] fields = new String[9];
	Date timestamp = new Date(0);
	boolean valid;

	ClusterEvent(String line, int format) {
		this.line = line == null ? "" : line;
		java.util.Arrays.fill(fields, "");
		Matcher m = LINE.matcher(this.line);
		if (!m.matches() || (format == 1) != (m.group(1) == null)) return;
		try {
			timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(m.group(4));
		} catch (ParseException e) {
			return;
		}
		fields[1] = m.group(2);
		fields[2] = m.group(3);
		fields[3] = m.group(4);
		fields[4] = m.group(5) == null ? "" : m.group(5);
		fields[7] = m.group(6).trim();
		fields[8] = m.group(1) == null ? "" : m.group(1);
		valid = true;
	}

	String getField(int i) {
		return i >= 0 && i < fields.length ? fields[i] : "";
	}

	boolean isAfter(Date d) {
		return timestamp.after(d);
	}

	boolean isBefore(Date d) {
		return timestamp.before(d);
	}

	boolean isNotBefore(Date d) {
		return !timestamp.before(d);
	}

	/** True while the event is at or after d, i.e. the walk back has not yet passed d. */
	boolean matchesTime(Date d) {
		return !timestamp.before(d);
	}

	/** True when the event is more than an hour older than now. */
	boolean isStale(Date now) {
		return now.getTime() - timestamp.getTime() > STALE_MS;
	}

	/** Severe and critical events start an event-triggered diagnostic. */
	boolean isDiagnostic() {
		String s = fields[2].toLowerCase();
		return s.startsWith("sev") || s.startsWith("crit");
	}

	boolean isSameAs(ClusterEvent other) {
		return other != null && timestamp.equals(other.timestamp) && fields[1].equals(other.fields[1])
			&& fields[7].equals(other.fields[7]) && fields[8].equals(other.fields[8]);
	}

	String toXml() {
		return "<Event Code=\"" + esc(fields[1]) + "\" Severity=\"" + esc(fields[2]) + "\" Time=\""
			+ esc(fields[3] + fields[4]) + "\" Node=\"" + esc(fields[8]) + "\">" + esc(fields[7]) + "</Event>\r\n";
	}

	/** Appends the event as an ErrorList entry. */
	void appendTo(StringBuilder sb) {
		sb.append("<Error Code=\"").append(esc(fields[1])).append("\" Severity=\"").append(esc(fields[2]))
			.append("\" Time=\"").append(esc(fields[3])).append("\">").append(esc(fields[7])).append("</Error>\r\n");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The events of a table keyed by time (ms) to lists of events, newest first. */
	static LinkedList flatten(HashMap byTime) {
		List keys = new ArrayList(byTime.keySet());
		Collections.sort(keys, Collections.reverseOrder());
		LinkedList out = new LinkedList();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			out.addAll((List) byTime.get(it.next()));
		}
		return out;
	}

	static List toSortedList(HashMap byTime) {
		return flatten(byTime);
	}
}
