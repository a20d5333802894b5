/*
 * Builds microcode update requests from XML case nodes, tracks their status changes and writes
 * them back as status or summary XML. The first constructor reads a new request from the center
 * and starts at Requested; the second rebuilds a stored summary and starts at Scheduled. setStatus
 * checks each change against STATUS_ORDER, unless the shared allowBackStatus option is on or the
 * request is still new. It then queues the new code, which getAttribute(13) drains in order.
 * hasStarted and isActive shift the local clock by timeDiff before comparing it with the window.
 */
package hds.hitrack.dfmon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

final class MicrocodeUpdateRequest {
	
	//
	// Configuration Options
	//
	private static long retentionDays = 30;
	private static long staleMinutes = 120;
	
	// Class attribute identifiers
	private static int ATTR_STATUS_CODE = 1;
	/**
	 * These ids are the case labels of getAttribute; 18 has no case there, so asking for it
	 * returns "Invalid - 18", though setField uses 18 for the message.
	 */
	private static int ATTR_DEVICE_TYPE_NAME = 2;
	private static int ATTR_DEVICE_TYPE_NUM = 3;
	private static int ATTR_REQUEST_SOURCE = 4;
	private static int ATTR_REASON = 5;
	private static int ATTR_REQUESTOR = 6;
	private static int ATTR_SERIAL = 7;
	private static int ATTR_CASE_ID = 8;
	private static int ATTR_CREATED = 9;
	private static int ATTR_UPDATED = 10;
	private static int ATTR_STATUS_DETAIL = 11;
	private static int ATTR_STATUS_NAME = 12;
	private static int ATTR_QUEUE_HEAD = 13;
	private static int ATTR_SITE_ID = 14;
	private static int ATTR_FLAG = 15;
	private static int ATTR_SR_ID = 16;
	private static int ATTR_SR_NAME = 17;
	private static int ATTR_UNUSED_18 = 18;
	private static int ATTR_ID = 19;
	private static int ATTR_FILENAME = 20;
	private static int ATTR_START = 21;
	private static int ATTR_END = 22;
	private static int ATTR_TIME_DIFF = 23;
	private static int ATTR_VERSION = 24;
	
	// Additional template attributes
	private static int ATTR_CASE = -1;
	/**
	 * These values serve both as status codes (7 Scheduled, 8 Applying, 12 Failed, 16 Cancelled)
	 * and as attribute ids (2 device name, 7 serial), depending on where they are used.
	 */
	private static int ATTR_KEY_ZERO = 0;
	private static int ATTR_KEY_ONE = 1;
	private static int ATTR_KEY_TWO = 2;
	private static int ATTR_KEY_THREE = 3;
	private static int ATTR_KEY_FOUR = 4;
	private static int ATTR_KEY_SEVEN = 7;
	private static int ATTR_KEY_EIGHT = 8;
	private static int ATTR_KEY_NINE = 9;
	private static int ATTR_KEY_TEN = 10;
	private static int ATTR_KEY_TWELVE = 12;
	private static int ATTR_KEY_FIFTEEN = 15;
	private static int ATTR_KEY_SIXTEEN = 16;
		
	// Status names and the forward order of status codes
	private static final String[] STATUS_NAMES = {
		"Requested", "Acknowledged", "Downloading", "Downloaded", "Notified", "", 
		"", "Scheduled", "Applying", "Success", "Busy", "", "Failed", "", "", "Cancelling", "Cancelled" };
	/**
	 * Gives each code a rank. A code missing from the list (10, 12, 15, 16) ranks 8 when it is the
	 * new status and 0 when it is the old one, so moving to or from Failed or Cancelled is never
	 * treated as backward.
	 */
	private static final int[] STATUS_ORDER = { 0, 1, 2, 3, 4, 7, 8, 9 };
	
	// State names and flags
	private static final String[] STEP_NAMES = {
		"Notified", "ne", "Generating",
		"Dumps prepared. Calling Home", "Call home completed successfully",
		"Failed to complete on time. Site no longer waiting", "Ignored because the subsystem is busy",
		"Generated", "Ignored because the subsystem is busy",
		"ne", "ne"
	};

	// Additonal marker for end of the queue list
	private static String END_OF_LIST_MARKER = "EOL";

	/**
	 * Indexed by status like STATUS_NAMES, with 17 entries; true only for Scheduled, Success,
	 * Failed and Cancelled, and read through getAttribute(15).
	 */
	static private boolean[] STATUS_FLAGS = { false, false, false, false, false, false, false, true, false, true, false, false, true, false, false, false, true };

	// The date format
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	
	//
	// Properties for the microcode update request
	//
	private String serial;
	private int deviceType;
	private String version;
	private String filename;
	private int pendingCount;
	private Device matchedEntry;
	private String requestor;
	private String reason;
	private String comment;
	private String caseId;
	private String source;
	private String statusDetail;
	private String id;
	private String message;
	private Date createdTime;
	private Date startTime;
	private Date endTime;
	private Date updatedTime;
	/**
	 * Index into STATUS_NAMES and STATUS_FLAGS; setStatus keeps it within 0..16.
	 */
	private int status;
	/**
	 * Holds Integer status codes added by setStatus, removed one per getAttribute(13) call.
	 */
	private LinkedList statusQueue;
	/**
	 * While true, setStatus accepts any transition without the backward-order check.
	 */
	private boolean isNewRequest;
	private boolean cancelled = false;
	/**
	 * Milliseconds between local creation and the dump's generated time; subtracting it from the
	 * current time maps the local clock onto the device clock.
	 */
	private long timeDiff;
	
	//
	// Constructor
	//
	MicrocodeUpdateRequest(XmlNode caseEp, String source) {
		
		Logger.log(400, "Microcode Request: " + caseEp.toString());
		serial = caseEp.getValue("Serial");
		deviceType = CentralDumpFetch.getDeviceType(caseEp.getValue("DeviceType"), "");
		matchEntry();
		
		filename = caseEp.getValue("CategorySub2");
		requestor = caseEp.getValue("Requestor");
		reason = caseEp.getValue("Message");
		comment = "";
		message = "";
		// Only the first constructor trims the case id; the second keeps it as stored.
		caseId = caseEp.getValue("Case").trim();
		id = caseEp.getValue("ID");
		statusDetail = "Initiated";
		this.source = source;
		statusQueue = new LinkedList();
		isNewRequest = false;
		status = ATTR_KEY_ZERO;
		version = caseEp.getValue("CategorySub1");
		
		// CategorySub3 holds "start|end". With fewer than two parts or an unparsable date,
		// startTime or endTime stays null, and hasStarted, isActive and writeSummaryXml would then
		// fail on it.
		String[] tmp = caseEp.getValue("CategorySub3").split("\\|");
		if (tmp.length >= 2) {
			
			try {
				startTime = dateFormat.parse(tmp[0]);
				endTime = dateFormat.parse(tmp[1]);
			} catch (ParseException pe) { }
		}
		// The first part of CategorySub4, with any "GMT:" removed, is the dump's generated time.
		// If it does not parse, the constructor returns early, leaving createdTime and updatedTime
		// null, timeDiff 0 and the options not refreshed.
		String[] dates = caseEp.getValue("CategorySub4").split("\\|");
		String dumpTime = dates[0].replace("GMT:", "");
		Date generatedTime;
		try {
			
			generatedTime = dateFormat.parse(dumpTime);
		} catch (ParseException e) {
			
			return;
		}
		
		createdTime = new Date();
		// Example: created at 12:00:00 and generated at 11:58:30 gives timeDiff 90000.
		timeDiff = createdTime.getTime() - generatedTime.getTime();
		updatedTime = createdTime;
		
		refreshOptions();
	}
	
	//
	// Constructor
	//
	MicrocodeUpdateRequest(XmlNode caseEp) {
		
		serial = caseEp.getValue("Serial");
		deviceType = CentralDumpFetch.getDeviceType(caseEp.getValue("DeviceType"), "");
		matchEntry();
		
		Logger.log(401, "Microcode Request: " + caseEp.toString());
		id = caseEp.getValue("ID");
		caseId = caseEp.getValue("Case");
		// Reads back the value writeSummaryXml wrote; text that is not a number makes parseLong
		// throw NumberFormatException.
		timeDiff = Long.parseLong(caseEp.getValue("TimeDiff"));
		statusQueue = new LinkedList();
		// Starts at Scheduled with isNewRequest true, so the first setStatus may move in either
		// direction.
		status =  ATTR_KEY_SEVEN;
		isNewRequest = true;
		version = caseEp.getValue("Version");
		filename = caseEp.getValue("Filename");
		comment = "";
		message = "";
		statusDetail = "Scheduled";
		
		try {
			startTime = dateFormat.parse(caseEp.getValue("StartTime"));
			endTime = dateFormat.parse(caseEp.getValue("EndTime"));
		} catch (ParseException pe) { }
		createdTime = new Date();
		updatedTime = createdTime;
		refreshOptions();
	}
	
	//
	// Writes the status fields for this object to the given root node
	//
	final void writeStatusXml(XmlNode root) {
		
		// Write out the important fields
		root.setValue("ID", id);
		root.setValue("SiteID", getAttribute(ATTR_SITE_ID));
		root.setValue("Serial", getAttribute(ATTR_KEY_SEVEN));
		root.setValue("DeviceType", getAttribute(ATTR_KEY_TWO));
		// Reported as a cancel only when markCancelled was called and the status is Failed.
		if (cancelled && status == ATTR_KEY_TWELVE) {
		  root.setValue("Category", "MicrocodeCancel");
		} else {
		  root.setValue("Category", "MicrocodeUpdate");
		}
		if (status == ATTR_KEY_SIXTEEN) {
		  // A cancelled request is reported with the "Acknowledged" status name
      root.setValue("Status", STATUS_NAMES[1]);
    } else {
	   root.setValue("Status", STATUS_NAMES[status]);
    }
		root.setValue("StatusDetail", statusDetail);
		root.setValue("Message", message);
	}
	
	//
	// Writes the summary fields for this object to the given root node
	//
	final void writeSummaryXml(XmlNode root) {
		
		// Write out the important fields
		root.setValue("ID", id);
		root.setValue("SiteID", getAttribute(ATTR_SITE_ID));
		root.setValue("Serial", getAttribute(ATTR_KEY_SEVEN));
		root.setValue("DeviceType", getAttribute(ATTR_KEY_TWO));
		// Uses the same pattern the second constructor parses, so a summary can be rebuilt from
		// this output; it needs startTime and endTime set.
		root.setValue("StartTime", dateFormat.format(startTime));
		root.setValue("EndTime", dateFormat.format(endTime));
		root.setValue("TimeDiff", getAttribute(ATTR_TIME_DIFF));
		root.setValue("Case", getAttribute(ATTR_CASE_ID));
		root.setValue("Version", version);
		root.setValue("Filename", filename);
	}

	final void resetQueue(){
		// Drops queued codes not yet read and lets the next setStatus skip the order check.
		isNewRequest = true;
		statusQueue.clear();
	}
	
	public final boolean hasStarted(){	
		Date date = new Date();
		long now = date.getTime();
		// Example: with timeDiff 90000 and a local time of 12:10:00, the device time is 12:08:30;
		// the request has started once that is at or past startTime.
		long generated = now - timeDiff;
		long timeUntilStart = generated - startTime.getTime();
		if(timeUntilStart < 0){
			return false;
		}else{
			return true;
		}
	}
	
	public final boolean isActive(){
		Date date = new Date();
		long now = date.getTime();
		long generated = now - timeDiff;
		// Active strictly before endTime on the device clock; at endTime or later it returns
		// false.
		long timeUntilEnd = generated - endTime.getTime();
		if(timeUntilEnd >= 0){
			return false;
		}else{
			return true;
		}
	}
	
	//
	// Looks up the Monitor device corresponding to this request
	//
	private Device matchEntry() {
		
		// Walks the device list, takes the first entry whose code and field 3 equal deviceType and
		// serial, and caches it in matchedEntry.
		for (Device entry = Device.lookupDevice(); entry != null; entry = entry.lookupDeviceFor()) {
			if (entry.getDeviceCode() == deviceType && entry.getFieldString(3).equals(serial)) { 
			
				matchedEntry = entry;
				return entry;
			}
		}
		matchedEntry = null;
		return matchedEntry;
	}

	//
	// Getters
	//
	final String getAttribute(int attributeId) {
		
		switch(attributeId) {
			case -1:
				return caseId;
			case 1:
				return comment;
			case 2:
				// Without a matched device the name is "Unknown", even when deviceType is known.
				return matchedEntry != null ? CentralDumpFetch.getDeviceName(deviceType) : "Unknown";
			case 3:
				return Integer.toString(deviceType);
			case 4:
				return source;
			case 5:
				return reason;
			case 6: 
				return requestor;
			case 7:
				return serial;
			case 8:
				return caseId;
			case 9:
				return ByteUtils.formatDate(createdTime, ByteUtils.TIMESTAMP_FORMAT);
			case 10:
				return ByteUtils.formatDate(updatedTime, ByteUtils.TIMESTAMP_FORMAT);
			case 11:
				return statusDetail;
			case 12:
				return STATUS_NAMES[status];
			case 13:
				// Each call removes the head of the queue, so repeated calls return queued status
				// names oldest first, then "EOL" once the queue is empty.
				return statusQueue.isEmpty() ? END_OF_LIST_MARKER :
						STATUS_NAMES[((Integer)statusQueue.remove()).intValue()];
			case 14:
				return matchedEntry != null ? matchedEntry.getFieldString(4) : "NOT_SET";
			case 15:
				return Boolean.toString(STATUS_FLAGS[status]);
			case 16: 
				return matchedEntry == null ? "" : matchedEntry.getFieldString(-37);
			case 17:
				return matchedEntry == null ? "" : matchedEntry.getFieldString(-38);
			case 19:
				return id;
			case 20:
				return filename;
			case 21:
				return ByteUtils.formatDate(startTime, ByteUtils.TIMESTAMP_FORMAT);
			case 22:
				return ByteUtils.formatDate(endTime, ByteUtils.TIMESTAMP_FORMAT);
			case 23:
				return Long.toString(timeDiff);
			case 24:
				return version;
	
			default:
				return "Invalid - " + attributeId;
		}		
	}
	
	//
	// Return a brief key describing the given device
	//
	static String describeEntry(Device entry) {
		
		return entry.getFieldString(3) + ":" + entry.getDeviceCode();
	}
	
	private int getDefaultCode() {

	    return 0;
	}
	
	final String getKey() {
	
		return serial + ":" + deviceType;
	}
	
	final String getId() {
	
		return id;
	}
	
	private Date getCreatedTime() {
	
		return createdTime;
	}
	
	final Date getUpdatedTime() {
	
		return updatedTime;
	}

	final boolean isNewRequestFlag() {
	
		return isNewRequest;
	}
	
	final boolean isCancelled() {
	
		return cancelled;
	}
	
	final void setState(int status) { setStatus(status); }

	final void setStatus(int state, String detail, String msg) { updateStatus(state, detail, msg); }

	final String getField(int attributeId) { return getAttribute(attributeId); }

	/**
	 * A request run from the schedule (Scheduled, then Applying) is performed; one just received
	 * from the center is only tested.
	 */
	final boolean isImmediate() { return status == ATTR_KEY_SEVEN || status == ATTR_KEY_EIGHT; }

	final void setStatus(int newStatus) {
	
		// Perform sanity check
		if (newStatus < 0 || newStatus >= STATUS_NAMES.length) {
			
			Logger.log(602, "Invalid MicrocodeUpdateRequest Center Status: " + newStatus);
			return;
		}
		// Setting the current status again neither queues it nor touches updatedTime.
		if (status  == newStatus) {
			
			return;
		}	
		if (!isNewRequest) {

				// Example: from Downloaded (rank 3) to Acknowledged (rank 1), newState < oldState,
				// so the change is logged and rejected.
				if (!allowBackStatus) {
					int newState = 8;
					int oldState = 0;
					for (int i = 0; i < 8; ++i) {
						if (status == STATUS_ORDER[i]) {
							oldState = i;
						}
						if (newStatus == STATUS_ORDER[i]) {
							newState = i;
						}
					}
					if (newState < oldState) {
						Logger.log(503, ByteUtils.format("Backward StateChange from %s to %s", STATUS_NAMES[status], STATUS_NAMES[newStatus]));
						return;
					}
				}
		} 
		
		status = newStatus;			
		isNewRequest = false;
		
		// Queue and log the change
		statusQueue.add(Integer.valueOf(status));
		Logger.log(104, ByteUtils.format("Set MicrocodeUpdateStatus: %d=%s q[%d]", status, STATUS_NAMES[status], statusQueue.size()));
			
		updatedTime = new Date();
		// Clears detail and message first, so statuses without a case below leave both empty.
		statusDetail = "";
  	message = "";
		switch(status) {
		case 0:
			break;
		case 1:
		  message = "Monitor acknowledged request to upgrade version to " + version;
		  break;
    case 4:
      statusDetail = "Request";
      message = "Notified.";
      break;
		case 8:
		  statusDetail = "Starting";
		  message = "Starting microcode upgrade.";
		  break;
		case 9:
		  statusDetail = "Success";
		  message = "Completed microcode upgrade.";
		  break;
    case 12:
      statusDetail = "RequestFailed";
      break;
    case 16:
      statusDetail = "Cancellation";
      message = "Monitor acknowledged request to cancel the microcode upgrade to " + version;
      break;
		default:
		  break;
		}
	}
	
	final void updateStatus(int state, String detail, String msg) {
	
		// setStatus may reject the code, yet detail, msg and the cleared new flag are still
		// applied.
		setStatus(state);
		isNewRequest = false;
		statusDetail = detail;
		message = msg;
	}

	final void markCancelled() {
	
		cancelled = true;			
	}
	
	private void setMatchedEntry(Device deviceTemplate) {
	
		if (deviceTemplate != null) matchedEntry = deviceTemplate;
	}
	
	private void setField(int index, String val) {
	
		// Null becomes an empty string, and updatedTime is refreshed even when index matches no
		// case.
		if (val == null) {
			
			val = "";
		}
		switch(index) {
			case 1:
				comment = val;
				break;
			case 4:
				source = val;
				break;
			case 5:
				reason = val;
				break;
			case 6: 
				requestor = val;
				break;
			case 8:
				caseId = val;
				break;
			case 11:
				statusDetail = val;
				break;
			case 18:
				message = val;
				break;
		}
		updatedTime = new Date();
	}	
	
	final void startUpdate() {
		
	        // Dereferences matchedEntry, so it needs a device found by matchEntry; caseId is
	        // logged with a prefix.
	        Logger.log(105, ByteUtils.format(
				"Central-Microcode-Update Started From(%s) For(%s) Serial(%s) By(%s) Reason(%s) Comment(%s) SR(%s)", 
				source, 
				matchedEntry.toString(), 
				matchedEntry.getFieldString(3), 
				requestor, 
				reason == null ? "None" : reason, 
				comment == null ? "None" : comment,
				caseId == null ? "None" : "ACME" + caseId
			));
	        
		GenericMicrocodeUpdate.enqueue(matchedEntry);
	}

  /**
   * Starts at the epoch, so the first check by any request reads the options.
   */
  private static Date lastOptionsRead = new Date(0L);
  private static boolean allowBackStatus = false;
  private static String cdfOptions = "";

  private static void refreshOptions() {
    
    // Static and shared by all requests. The option string is reread only when
    // Settings.isBeforeLoad passes for the last read time, and it is lowercased so
    // "allowbackstatus" matches in any case.
    if (Settings.isBeforeLoad(lastOptionsRead)) { 
        lastOptionsRead = new Date();
        
        cdfOptions = Settings.getStringOrDefault("CDFoptions", cdfOptions).toLowerCase();

        allowBackStatus = cdfOptions.indexOf("allowbackstatus") >= 0;
    }
  }
	
	@Override
	public final String toString() {
		
		// createdTime is null after the first constructor's early return; formatting then depends
		// on ByteUtils.formatDate.
		return ByteUtils.format("From:%s Started:%s Status:%s", source, ByteUtils.formatDate(createdTime, ByteUtils.TIMESTAMP_FORMAT), STATUS_NAMES[status]);
	}
}
