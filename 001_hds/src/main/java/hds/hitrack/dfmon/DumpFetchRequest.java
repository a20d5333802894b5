/*
 * Tracks one central dump-fetch request for a device, identified by serial and device type, from
 * creation through its status changes. Both constructors resolve the Device by scanning the device
 * list and refresh the shared options. setStatus then moves statusIndex through codes 0 to 10,
 * refusing backward moves unless the request is cancelled or the allowbackstatus option is set.
 * Each accepted status is queued, so getField(13) hands out one state message per call until it
 * returns the EOL marker. getField and setField map numeric field codes to the request's strings,
 * and fillRequest copies a subset of them into an XmlNode reply.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

final class DumpFetchRequest
{
  private static long STALE_AFTER_SECONDS = 30L;
  private static long RETRY_INTERVAL_SECONDS = 120L;
  /**
   * Field codes for getField and setField; those switch statements use the literal numbers, so
   * these values must stay in step with them.
   */
  private static int FIELD_COMMENT = 1;
  private static int FIELD_DEVICE_TYPE_NAME = 2;
  private static int FIELD_DEVICE_TYPE = 3;
  private static int FIELD_SOURCE = 4;
  private static int FIELD_MESSAGE = 5;
  private static int FIELD_REQUESTOR = 6;
  private static int FIELD_SERIAL = 7;
  private static int FIELD_CASE = 8;
  private static int FIELD_CREATED = 9;
  private static int FIELD_UPDATED = 10;
  private static int FIELD_STATUS_DETAIL = 11;
  private static int FIELD_STATUS = 12;
  private static int FIELD_NEXT_STATE_MESSAGE = 13;
  private static int FIELD_SITE_ID = 14;
  private static int FIELD_TERMINAL = 15;
  private static int FIELD_DEVICE_PROPERTY_37 = 16;
  private static int FIELD_DEVICE_PROPERTY_38 = 17;
  private static int FIELD_STATUS_MESSAGE = 18;
  /**
   * Status codes index STATUS_NAMES, STATE_MESSAGES and TERMINAL_STATES, so each array needs one
   * entry for every code from 0 to 10; NONE (-1) is rejected by setStatus.
   */
  private static int DFMON_REQUEST_STATUS_NONE = -1;
  private static int DFMON_REQUEST_STATUS_REQUESTED = 0;
  private static int DFMON_REQUEST_STATUS_ACKNOWLEDGED = 1;
  private static int DFMON_REQUEST_STATUS_GENERATING = 2;
  private static int DFMON_REQUEST_STATUS_TRANSPORTING = 3;
  private static int DFMON_REQUEST_STATUS_TRANSPORTED = 4;
  private static int DFMON_REQUEST_STATUS_FAILED = 5;
  private static int DFMON_REQUEST_STATUS_BUSY = 6;
  private static int DFMON_REQUEST_STATUS_GENERATED = 7;
  private static int DFMON_REQUEST_STATUS_JUST_GENERATED = 8;
  private static int DFMON_REQUEST_STATUS_ADMIN_CANCELLING = 9;
  private static int DFMON_REQUEST_STATUS_ADMIN_CANCELLED = 10;
  /**
   * Indexed by status code; code 8 (JUST_GENERATED) is reported as Skipped.
   */
  private static final String[] STATUS_NAMES = { "Requested", 
    "Acknowledged", "Generating", "Transferring", "Transferred", "Failed", 
    "Busy", "Generated", "Skipped", "Admin Cancelling", "Admin Cancelled" };
  
  // Forward order of the statuses used to detect backward state changes
  private static final int[] STATUS_ORDER = { 0, 1, 2, 7, 3, 4 };
  /**
   * getField(13) returns one of these for each queued status, indexed by status code rather than
   * by position in STATUS_ORDER.
   */
  private static final String[] STATE_MESSAGES = { "Notified", "ne", 
    "Generating", "Dumps prepared. Calling Home", 
    "Call home completed successfully", 
    "Failed to complete on time. Site no longer waiting", 
    "Ignored because the subsystem is busy", "Generated", 
    "Ignored because the subsystem is busy", "ne", "ne" };
  
  private static String EOL_MARKER = "EOL";
  /**
   * True for codes 4 and above; getField(15) reports it as whether the request has finished.
   */
  private static boolean[] TERMINAL_STATES = { false, false, false, false, true, 
    true, true, true, true, true, true };
  /**
   * Shared by every request and refreshed by loadOptions; lastOptionsRead starts at the epoch, the
   * oldest possible read time.
   */
  private static boolean allowBackStatus = false;
  private static String cdfOptions = "";
  private static Date lastOptionsRead = new Date(0L);
  private String serial;
  private int deviceType;
  private String requestor;
  private String message;
  private String comment;
  private String source;
  private String statusDetail;
  private int statusIndex;
  private Date createdTime;
  private Date updatedTime;
  private Device device;
  private int categoryIndex;
  private boolean handled = false;
  private String caseNumber;
  private String statusMessage;
  /**
   * Holds each status code accepted by setStatus, in order; getField(13) consumes them and cancel
   * empties the queue.
   */
  private LinkedList statusQueue;
  /**
   * Set by cancel and cleared by the next accepted status; while it is set, setStatus skips the
   * backward-move check.
   */
  private boolean cancelled;
  private String requestId;
  private int unusedField;
  
  /**
   * Builds a request with no XML source; updatedTime stays at the epoch until a status or field is
   * set, and device stays null if no device matches the serial and type.
   */
  DumpFetchRequest(String serial, int devtype, int category, String source)
  {
    this.serial = serial;
    deviceType = devtype;
    categoryIndex = category;
    findDevice();
    requestor = "";
    message = "";
    comment = "";
    caseNumber = "";
    requestId = "";
    statusDetail = "Initiated";
    this.source = source;
    statusQueue = new LinkedList();
    cancelled = false;
    statusIndex = DFMON_REQUEST_STATUS_REQUESTED;
    createdTime = new Date();
    updatedTime = new Date(0L);
    
    loadOptions();
  }
  
  /**
   * Builds a request from an incoming XML request; the category comes from the matched device, or
   * is 0 when none matches, and updatedTime is the same Date object as createdTime.
   */
  DumpFetchRequest(XmlNode request, String from)
  {
    Logger.log(400, "Dump Request: " + request.toString());
    serial = request.getValue("Serial");
    // The device type is derived from both the DeviceType and CategorySub1 values before
    // findDevice uses it.
    deviceType = CentralDumpFetch.getDeviceType(request.getValue("DeviceType"), request.getValue("CategorySub1"));
    findDevice();
    if (device != null) {
      categoryIndex = device.computeStatus(request);
    } else {
      categoryIndex = 0;
    }
    requestor = request.getValue("Requestor");
    message = request.getValue("Message");
    comment = "";
    statusMessage = "";
    // Trimmed so getField(8) and the start log show the case number without surrounding spaces.
    caseNumber = request.getValue("Case").trim();
    requestId = request.getValue("ID");
    statusDetail = "Initiated";
    source = from;
    statusQueue = new LinkedList();
    cancelled = false;
    statusIndex = DFMON_REQUEST_STATUS_REQUESTED;
    createdTime = new Date();
    updatedTime = createdTime;
    
    loadOptions();
  }
  
  /**
   * Writes the reply fields; through getField(14) and getField(2), SiteID reads NOT_SET and
   * DeviceType reads Unknown when no device was found.
   */
  final void fillRequest(XmlNode request)
  {
    request.setValue("ID", requestId);
    request.setValue("SiteID", getField(14));
    request.setValue("Serial", getField(7));
    request.setValue("DeviceType", getField(2));
    request.setValue("Category", "Dump");
    request.setValue("Status", STATUS_NAMES[statusIndex]);
    request.setValue("StatusDetail", statusDetail);
    request.setValue("Message", statusMessage);
  }
  
  /**
   * Dropping the queue makes getField(13) return the EOL marker at once, and the cancelled flag
   * lets the next setStatus move backward.
   */
  final void cancel()
  {
    cancelled = true;
    statusQueue.clear();
  }
  
  /**
   * Walks the devices from Device.lookupDevice through lookupDeviceFor until it reaches null, and
   * keeps the first one whose code equals deviceType and whose serial matches; the result, or null
   * when none matches, is also stored in the device field.
   */
  private Device findDevice()
  {
    for (Device d = Device.lookupDevice(); d != null; d = d.lookupDeviceFor()) {
      if (d.getDeviceCode() == deviceType)
      {
        String message = null;
        if (deviceType == 3)
        {
          // Type 3 devices are matched by the serial of one of their nodes
          Iterator it = ((HnasCluster)d).getNodes().iterator();
          while (it.hasNext())
          {
            HnasSmuNodeRecord node = (HnasSmuNodeRecord)it.next();
            // Node serials are compared without regard to case, while other device types need an
            // exact match on field 3.
            if (node.getPropertyValue(3).equalsIgnoreCase(serial))
            {
              device = d;
              return device;
            }
          }
        }
        else
        {
          message = d.getFieldString(3);
          if (message.equals(serial))
          {
            device = d;
            return device;
          }
        }
      }
    }
    device = null;
    return device;
  }
  
  /**
   * Maps a field code to its text; a code with no case returns "Invalid - " plus the code, so 99
   * gives "Invalid - 99". Both -1 and 8 return the case number.
   */
  final String getField(int field)
  {
    switch (field)
    {
    case 1: 
      return comment;
    case -1: 
      return caseNumber;
    case 8: 
      return caseNumber;
    case 2: 
      if (device != null) {
        return CentralDumpFetch.getDeviceName(deviceType);
      }
      return "Unknown";
    case 3: 
      return Integer.toString(deviceType);
    case 7: 
      return serial;
    case 14: 
      if (device != null) {
        return device.getFieldString(4);
      }
      return "NOT_SET";
    case 17: 
      if (device == null) {
        return "";
      }
      return device.getFieldString(-38);
    case 16: 
      if (device == null) {
        return "";
      }
      return device.getFieldString(-37);
    case 6: 
      return requestor;
    case 5: 
      return message;
    case 9: 
      return StringUtil.formatDate(createdTime, StringUtil.DATE_TIME_FORMAT);
    case 10: 
      return StringUtil.formatDate(updatedTime, StringUtil.DATE_TIME_FORMAT);
    case 4: 
      return source;
    case 11: 
      return statusDetail;
    case 12: 
      return STATUS_NAMES[statusIndex];
    case 15: 
      return Boolean.toString(TERMINAL_STATES[statusIndex]);
    case 13: 
      // Each call consumes one queued status: after setStatus(2) and then setStatus(7), successive
      // calls return Generating, Generated, then EOL.
      if (statusQueue.isEmpty()) {
        return EOL_MARKER;
      }
      return 
        STATE_MESSAGES[
        ((Integer)statusQueue.remove())
        .intValue()];
    }
    return "Invalid - " + field;
  }
  
  private int getDefaultPriority()
  {
    return 0;
  }
  
  /**
   * Uses the same serial:type form as keyOf, so a request can be matched to a Device or, for type
   * 3, to a cluster node.
   */
  final String getKey()
  {
    return serial + ":" + deviceType;
  }
  
  final Date getCreatedTime()
  {
    return createdTime;
  }
  
  final Date getUpdatedTime()
  {
    return updatedTime;
  }
  
  final boolean isHandled()
  {
    return handled;
  }
  
  static String keyOf(Device device)
  {
    return device.getFieldString(3) + ":" + device.getDeviceCode();
  }
  
  static String keyOf(HnasSmuNodeRecord node)
  {
    return node.getPropertyValue(3) + ":3";
  }
  
  final boolean isCancelled()
  {
    return cancelled;
  }
  
  /**
   * Rereads the CDFoptions setting only when a reload is due; the value is lowercased, so
   * allowbackstatus matches in any case and at any place in the string.
   */
  private static void loadOptions()
  {
    if (Settings.isReloadDue(lastOptionsRead))
    {
      lastOptionsRead = new Date();
      cdfOptions = Settings.getStringOrDefault("CDFoptions", cdfOptions);
      cdfOptions = cdfOptions.toLowerCase();
      allowBackStatus = cdfOptions.indexOf("allowbackstatus") >= 0;
    }
  }
  
  final void setState(int status) { setStatus(status); }

  final void setStatus(int ncstatus, String status, String message) { setStatusWithMessage(ncstatus, status, message); }

  /**
   * Ignores codes outside 0 to 10 and repeats of the current status. The forward check looks up
   * both codes in STATUS_ORDER: a new code not listed counts as position 6 and a current one as
   * position 0, so Failed, Busy and the cancel codes are always accepted and any status may follow
   * them. Example: moving from Transporting (3, position 4) to Generated (7, position 3) is logged
   * and rejected.
   */
  final void setStatus(int ncstatus)
  {
    if ((ncstatus < 0) || (ncstatus >= 11))
    {
      Logger.log(600, "Invalid DumpFetchRequest Center Status: " + ncstatus);
      return;
    }
    if (statusIndex == ncstatus) {
      return;
    }
    if ((!cancelled) && (!allowBackStatus))
    {
      int foundne = 0;
      int found = 6;
      for (int j = 0; j < 6; j++)
      {
        if (statusIndex == STATUS_ORDER[j]) {
          foundne = j;
        }
        if (ncstatus == STATUS_ORDER[j]) {
          found = j;
        }
      }
      if (found < foundne)
      {
        Logger.log(500, StringUtil.format("Backward StateChange from %s to %s", new Object[] { 
          STATE_MESSAGES[statusIndex], STATE_MESSAGES[ncstatus] }));
        return;
      }
    }
    // An accepted change clears cancelled, queues the code for getField(13), stamps updatedTime,
    // and resets detail and message before the switch sets the defaults for each status.
    statusIndex = ncstatus;
    cancelled = false;
    statusQueue.add(Integer.valueOf(statusIndex));
    Logger.log(100, StringUtil.format("Set DumpFetchStatus: %d=%s q[%d]", new Object[] {
      Integer.valueOf(ncstatus), STATUS_NAMES[ncstatus], Integer.valueOf(statusQueue.size()) }));
    updatedTime = new Date();
    statusDetail = "";
    statusMessage = "";
    switch (statusIndex)
    {
    case 5: 
      statusDetail = "RequestFailed";
      break;
    case 3: 
      statusMessage = "Dumps prepared. Transporting.";
      break;
    case 4: 
      statusMessage = "Transport completed successfully.";
      break;
    case 2: 
      statusMessage = "Notified.";
      break;
    case 1: 
      statusMessage = "Site Manager acknowledged request.";
      break;
    case 7: 
      statusMessage = "Ready";
      break;
    case 8: 
      statusDetail = "TwoHour";
      statusMessage = "A dump was transferred less than 2 hours ago.";
    }
  }
  
  /**
   * setStatus runs first because it resets statusDetail and statusMessage; the caller's values are
   * written afterwards even if setStatus rejected the code, and each setField call refreshes
   * updatedTime.
   */
  final void setStatusWithMessage(int ncstatus, String status, String message)
  {
    setStatus(ncstatus);
    setField(11, status);
    setField(18, message);
  }
  
  /**
   * A null argument keeps the current device.
   */
  final void setDevice(Device device)
  {
    if (device != null) {
      this.device = device;
    }
  }
  
  /**
   * A null value becomes an empty string; codes without a case change nothing, but updatedTime is
   * still refreshed.
   */
  final void setField(int field, String value)
  {
    if (value == null) {
      value = "";
    }
    switch (field)
    {
    case 1: 
      comment = value;
      break;
    case 8: 
      caseNumber = value;
      break;
    case 18: 
      statusMessage = value;
      break;
    case 6: 
      requestor = value;
      break;
    case 5: 
      message = value;
      break;
    case 4: 
      source = value;
      break;
    case 11: 
      statusDetail = value;
    }
    updatedTime = new Date();
  }
  
  final void markHandled()
  {
    handled = true;
  }
  
  /**
   * Only a request still at Requested queues a dump of its device; the log prints the case number
   * with an HDS prefix.
   */
  final void startCentralDump()
  {
    if (statusIndex == DFMON_REQUEST_STATUS_REQUESTED)
    {
      Logger.log(100, StringUtil.format("Central-Dump-Request Started From(%s) For(%s) Serial(%s) By(%s) Reason(%s) Comment(%s) SR(%s)", new Object[] { source, device
        .toString(), device.getFieldString(3), requestor, message == null ? "None" : message, comment == null ? "None" : comment, caseNumber == null ? "None" : "HDS" + caseNumber }));
      
      GenericDumpFetch.enqueue(device);
    }
  }
  
  @Override
  public final String toString()
  {
    return StringUtil.format("From:%s Started:%s Status:%s", new Object[] { source, 
      StringUtil.formatDate(createdTime, StringUtil.DATE_TIME_FORMAT), STATUS_NAMES[statusIndex] });
  }
}
