package hds.hitrack.dfmon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * An HX Event is one event read from a device report.
 */
class HxEvent {
	/** Error Key Base for this class - 90XXX */
	private static final int ERROR_BASE = 90000;

	/** Mask for the low byte of the status field. */
	private static int BYTE_MASK = 0xFF;
	/**
	 * appendFields uses the literal values 1 (new) and 2 (reported) in the low status byte.
	 */
	private static int STATUS_NEW = 1;
	private static int STATUS_REPORTED = 2;


	// symbolic constants:

	private static int COL_DATE = 1;
	/**
	 * The column numbers here match the cases in getColumn.
	 */
	private static int COL_REPORT_ON = 2;
	private static int COL_NODE_ID = 3;
	private static int COL_SEVERITY = 4;
	private static int COL_SOURCE = 5;
	private static int COL_UNIT = 6;
	private static int COL_DESC = 7;
	private static int COL_SERIAL = 8;
	private static int COL_MONITOR_DATE = 9;


	// fields:
	private String date;
	/** Monitor date: when the event was monitored. */
	private String monitorDate;
	private String reportOn;
	private String clusterNodeId;
	private String severity;
	private String source;
	private String unit;
	protected String description;
	private String serialNumber;

	/** Event timestamp: */
	private Date timestamp;



	/** The status field holds flags or codes for the event. */
	private int status;

	/**
	 * Constructor: 
	 * Read an event from its parsed Event element.
	 * @param node XmlNode result from the parser, the entire Event element.
	 */
	HxEvent(XmlNode node) {
		date = getChildValue(node, "Date");
		reportOn = getChildValue(node, "ReportOn");
		clusterNodeId = getChildValue(node, "ClusterNodeId");
		severity = getChildValue(node, "Severity");
		source = getChildValue(node, "Source");
		unit = getChildValue(node, "Unit");
		description = getChildValue(node, "Desc");
		serialNumber = getChildValue(node, "SerialNumber");
		
		// convert date to timestamp reference
		synchronized(DATE_FORMAT) {
			try { timestamp = DATE_FORMAT.parse(date); }
			catch (ParseException pe) {
				// An unparseable date gets the current time, so the event sorts as the newest.
				timestamp = new Date();
			}
		}
		
		// if this field is missing use the current date. if this field is present use it.
		String sMonitorDate = getChildValue(node, "MonitorDate");
		// A MonitorDate of 6 characters or fewer counts as missing and is replaced by the current
		// time.
		if (sMonitorDate != null && sMonitorDate.length() > 6)
			monitorDate = sMonitorDate;
		else
			monitorDate = StringUtil.formatDate(new Date(),StringUtil.DATE_TIME_FORMAT);
		
		// assume good status until we see otherwise
		status = 0;
		try {
			String sStatus = getChildValue(node,"Status");
			// Status is hex, so "1A" gives 26. A bad value leaves status at 0.
			if (sStatus != null) status = Integer.parseInt(sStatus,16);
		}
		catch ( Exception e ) { }
	}
	
	/** Date format used by the constructor. */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
	
	/**
	 * Add an event to a list so that its chronological order is maintained. Caller
	 * is responsible for synchronization. Newest events go toward the front of the
	 * list and older ones toward the end.
	 * 
	 * @param list List in which this event should be added
	 * @param event HXEvent to be added to the list
	 * @return boolean true if list size was changed due to this method.
	 */
	static boolean addChronological(List list, HxEvent event) {
		// A null list is logged and the event is not added.
		if (list == null) {
			Logger.log( 90601 , "HXEvent.addChronological List Empty !");
			return false;
		}
		if (list.isEmpty()) list.add(event);
		else {
			ListIterator iter = list.listIterator();
			while (iter.hasNext()) {
				int i = iter.nextIndex();
				HxEvent oExist = (HxEvent)iter.next();
				// compare this event to nodes in the final list.
				if (event.isSameEvent(oExist)) {
					return false;
				}
				else if (event.timestamp.after(oExist.timestamp)) {
					list.add(i,event);
					return true;
				}
			}
			list.add(event);
		}
		return true;
	}

	/**
	 * Append my fields as XML elements.
	 * @param sb StringBuilder to append to.
	 * @param newReport boolean flag indicates if this event is one that has just been read or not.
	 */
	protected final void appendFields(StringBuilder sb,boolean newReport) {
		sb.append(StringUtil.xmlElement("Date", date));
		sb.append(StringUtil.xmlElement("MonitorDate", monitorDate));
		sb.append(StringUtil.xmlElement("ReportOn", reportOn));
		sb.append(StringUtil.xmlElement("ClusterNodeId", clusterNodeId));
		sb.append(StringUtil.xmlElement("Severity", severity));
		sb.append(StringUtil.xmlElement("Source", source));
		sb.append(StringUtil.xmlElement("Unit", unit));
		sb.append(StringUtil.xmlElement("Desc", description));
		sb.append(StringUtil.xmlElement("Serial", serialNumber));
		if (newReport) {
			// This has a side effect: after the low byte is written as reported, a later
			// new-report call prints "No".
			sb.append(StringUtil.xmlElement("NewReport",(status & BYTE_MASK) == 1 ? "Yes" : "No"));
			setStatusBits(BYTE_MASK, 2); // mark as reported
		} else {
			sb.append(StringUtil.xmlElement("Status", Integer.toHexString(status)));
		}
	}

	/**
	 * Age of this event in whole hours.
	 */
	final int getAgeHours() {
		Date now = new Date();
		// Integer division truncates, so 90 minutes gives 1 hour. A future timestamp gives a
		// negative age.
		long lHourDiff = (now.getTime() - timestamp.getTime()) / 3600000;
		return (int)lHourDiff;
	}

	/**
	 * Compare date, node, severity, source, unit and description with another event.
	 * @return boolean true if all of them are equal.
	 */
	private boolean isSameEvent(HxEvent oOther) {
		if (oOther == null) return false;
		// ReportOn, serial, monitor date and status are not compared, so events that differ only
		// in those count as the same.
		if ( 
				!date.equals(oOther.date) 
				||
				!clusterNodeId.equals(oOther.clusterNodeId) 
				|| 
				!severity.equals(oOther.severity) 
				|| 
				!source.equals(oOther.source) 
				|| 
				!unit.equals(oOther.unit) 
				|| 
				!description.equals(oOther.description) 
		)
			return false;
		return true;
	}

	/**
	 * Get the severity code.
	 * @return 2 for Warning or Error. 4 otherwise.
	 */
	final int getSeverityCode() {
		// The match is case-insensitive, so "WARNING" and "Error" both give 2.
		if (isAlarm()) return 2;
		return 4;
	}

	/**
	 * Get a field by column index. */
	final String getColumn(int idx) {
		switch(idx) {
			case 1:	return date;
			case 2:	return reportOn;
			case 3:	return clusterNodeId;
			case 4:	return severity;
			case 5:	return source;
			case 6:	return unit;
			case 7:	return description;
			case 8:	return serialNumber;
			case 9:	return monitorDate;
			default:				return "HX_Event Row Invalid: " + idx;
		}
	}
	
	/**
	 * Parse a column as an integer.
	 * @param idx int column requested
	 * @return int parsed out of the column requested, 0 if not numeric.
	 */
	private int getIntColumn(int idx) {
		// Non-numeric text, including the error text from an invalid index, gives 0.
		try { return Integer.parseInt(getColumn(idx)); } 
		catch (NumberFormatException nfe) { return 0; }
	}

	/**
	 * Protected Convenience method for subclasses.
	 * @param node XmlNode
	 * @param sName String element name
	 * @return String child element value
	 */
	protected static String getChildValue(XmlNode node, String sName) {
		if (node == null) return "";
		XmlNode nodeChild = node.getChild(sName);
		// A missing child gives "" rather than null.
		if (nodeChild == null) return "";
		return nodeChild.value;
	}

	/**
	 * True if the severity is warning or error.
	 */
	final boolean isAlarm() {
		if (!("warning".equalsIgnoreCase(severity) || "error".equalsIgnoreCase(severity))) return false;
		return true;
	}

	/**
	 * Replace the low status byte with the given flags.
	 * @param iReset int not used; the low byte is always cleared
	 * @param iVal int bitmap of flags to turn on
	 */
	final void setStatusBits(int iReset, int iVal) { 
		// iReset is ignored. Only the low byte is replaced and the higher bits are kept, so 0x0301
		// with iVal 2 becomes 0x0302.
		status &= ~0xFF;
		status |= iVal;
	}

	/** 
	 * Convert this HX_Event to an XML string.
	 * @param newReport boolean flag indicates if this event is one that has just been read or not.
	 */
	String toXml(boolean newReport) {
		StringBuilder sb = new StringBuilder();
		// Lines end in CRLF.
		sb.append("<Event>\r\n");
		appendFields(sb,newReport);
		sb.append("</Event>\r\n");
		return sb.toString();
	}
}
