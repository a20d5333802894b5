package hds.hitrack.dfmon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * One "eventDetail" entry of a CR 2x0 chassis event log. The ID child holds the dictionary entry
 * (Event: Description, Cause, Action) and the Hitrack_ALERT mark; toXml writes the same form back.
 */
final class Cr220Event {
	private static final String TIME_PATTERN = "yyyy/MM/dd HH:mm:ss";

	int eventId;
	Date eventTime = new Date(0);
	final XmlNode node;
	private boolean complete;

	Cr220Event(XmlNode node) {
		this.node = node;
		try {
			eventId = Integer.parseInt(value(node, "eventId").trim());
			eventTime = new SimpleDateFormat(TIME_PATTERN).parse(value(node, "dateTime").trim());
			complete = node.getChild("ID") != null;
		} catch (NumberFormatException | ParseException e) {
			complete = false;
		}
	}

	private static String value(XmlNode parent, String name) {
		XmlNode c = parent == null ? null : parent.getChild(name);
		return c == null || c.value == null ? "" : c.value;
	}

	private XmlNode entry() {
		XmlNode id = node.getChild("ID");
		return id == null ? null : id.getChild("Event");
	}

	/** Adds the event to a list kept newest first, once. */
	static void addEvent(List list, Cr220Event event) {
		if (list == null) return;
		ListIterator it = list.listIterator();
		while (it.hasNext()) {
			Cr220Event e = (Cr220Event) it.next();
			if (e.eventId == event.eventId && e.eventTime.equals(event.eventTime)) return;
			if (e.eventTime.before(event.eventTime)) {
				it.previous();
				break;
			}
		}
		it.add(event);
	}

	boolean isComplete() {
		return complete;
	}

	/** An event marked for alerting (Hitrack_ALERT "x") with a dictionary description. */
	boolean isActive() {
		return "x".equalsIgnoreCase(value(node.getChild("ID"), "Hitrack_ALERT").trim()) && getDescription().length() > 0;
	}

	boolean isRecent() {
		return System.currentTimeMillis() - eventTime.getTime() < EventRecord.RECENT_MS;
	}

	String getTime() {
		return new SimpleDateFormat(TIME_PATTERN).format(eventTime);
	}

	String getDescription() {
		return value(entry(), "Description");
	}

	String toXml() {
		XmlNode id = node.getChild("ID");
		XmlNode ev = entry();
		return "<eventDetail>" + EventRecord.tag("eventId", String.valueOf(eventId))
			+ EventRecord.tag("dateTime", getTime()) + "<ID><Event>"
			+ EventRecord.tag("Description", value(ev, "Description")) + EventRecord.tag("Cause", value(ev, "Cause"))
			+ EventRecord.tag("Action", value(ev, "Action")) + "</Event>"
			+ EventRecord.tag("Hitrack_ALERT", value(id, "Hitrack_ALERT")) + "</ID></eventDetail>\r\n";
	}
}
