package hds.hitrack.dfmon;

import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/** 
  * Methods common to the blade chassis devices (CB2500 and CB500).  Their events are read from
  * the failure detail log and kept in an event file; a dump of the device can be fetched on request
  * or automatically when an alarm is raised.
  *
 */
abstract class BladeDumpDevice extends ChassisDevice {
    /** Tag of the events section in the event file.
      */
    private static final String EVENTS_TAG = "events";

    /** Field indexes of the dump dates and the telnet ID, and the total field count.
      */
    static private int SLOT_MANUAL_DUMP = 21;
    static private int SLOT_AUTO_DUMP = 22;
    static private int SLOT_TELNET_ID = 23;
    /**
     * Field indexes run from 0 to 23. initFields fills 19 to 23, so SLOT_COUNT must stay one past the
     * highest index used.
     */
    static private int SLOT_COUNT = 24;

    /**
     *  Dump user, "Unknown" until a dump fetch has completed.
     */
    String dumpUser;

    /** Events loaded from the event file, if any.
      */
    private List historyEvents; // from event file

    /** New events captured for current fetch, if any
      */
    private List newEvents; // those captured during the most recent poll

    /**
     *  Fetcher for dump logs, created when a dump is first requested
     */
    private SymphonyDumpFetcher dumpFetcher;

    /**
     *  Date/time and event ID for most-recent entry in eventlog - used to filter out older events
     */
    private int lastEventId;
    private Date lastEventTime;

    /**
     *  Flag set true if local history has been modified but not written to the Event File
     */
    private boolean eventsDirty;  // event history file may need to be re-written

    /**
     *  Construct a new device.
     */
    BladeDumpDevice(
    char mfg,int device_code, String siteId,String alias,
     String ipAddress,String serial)
    {
        super(mfg,device_code,siteId,alias,ipAddress,serial);

        historyEvents = new LinkedList();

        lastEventId = 0;
        // Starting at the epoch means any dated poll report counts as newer, so the first poll
        // walks the failure detail log.
        lastEventTime = new Date(0);
    }

    /**
     *  Construct device and load settings from the device file.
     *
     */
    BladeDumpDevice(char mfg, RandomAccessFile f)  throws IOException {
        super(mfg,f);

        lastEventId = 0;
        lastEventTime = new Date(0);

        // loadSettings always sets historyEvents to a list, possibly empty, so later code can call
        // size() on it.
        loadSettings();
    }

    /**
     *  Do standard initialization and add remaining Fields specific to me
     */
    @Override
    final protected void initFields() {
        // Do base class initialization
        super.setDefaultType(SLOT_COUNT);

        // Indexes 21 to 23 must match SLOT_MANUAL_DUMP, SLOT_AUTO_DUMP and SLOT_TELNET_ID, which
        // the dump and telnet code reads through those constants.
        fieldTable[19] = new StringField("UserId",30);
        fieldTable[20] = new DateField("Last Major Poll", 0L);
        fieldTable[SLOT_MANUAL_DUMP] = new DateField("Last Manual Dump", 0L);
        fieldTable[SLOT_AUTO_DUMP] = new DateField("Last Auto Dump", 0L);
        fieldTable[SLOT_TELNET_ID] = new StringField("Telnet ID.",40);

        dumpUser = "Unknown";
    }

    /**
     *  Builds the alarm report from the new and the history events.
     */
    @Override
    final AlarmReport buildResult() {
         AlarmReport result = new AlarmReport();

         // Reset email alarm record in case there is a problem with the XML and
         // so none of the alarms below are set
         
         label="";

         renameFileToChassisSerial();

         // Report the first new event with an alarm severity and add it to the description
 
         if (newEvents != null && newEvents.size() > 0) {
             // Only the first alarm among the new events raises the alarm and goes into the
             // description; later alarms in this poll are not reported here.
             Iterator it = newEvents.iterator();
             while (it.hasNext()) {
                 EventRecord dr = (EventRecord) it.next();
                 if (dr.isAlarm()) {
                     result.sendEmail = true;
                     String detail = dr.getDescription();
                     result.addDetail(detail);
                     appendDescription(detail);
                     break;
                 }
             }
         }
 
        // For older events, only the detail of the first alarm event is added
        if (historyEvents != null) {
            // History alarms add a detail line but never set sendEmail, so old events alone do
            // not trigger an automatic dump.
            Iterator it = historyEvents.iterator();
            while (it.hasNext()) {
                EventRecord dr = (EventRecord) it.next();
                if (dr.isAlarm()) {
                    result.addDetail(dr.getDescription());
                     break;
                 }
             }
         }

        // If Email-worthy event and we haven't done a dump in the last 24 hours, go ahead and start one.

        if (result.sendEmail) {
            // 86400000 ms is 24 hours, so this is the moment one day before now.
            Date secondsAgo = new Date(new Date().getTime() - 86400000L);
            // Either a manual or an automatic dump within the last 24 hours suppresses a new
            // automatic dump.
            if (getDate2(SLOT_MANUAL_DUMP).before(secondsAgo) &&
                getDate2(SLOT_AUTO_DUMP).before(secondsAgo)) {
                // The auto dump date is stamped only when the fetcher accepted the request, so a
                // rejected request does not hold off the next attempt for a day.
                if (startDumpFetch(true)) {
                    setDate2(SLOT_AUTO_DUMP);
                }
            }
         }
 
        return result;
     }

    /**
     *  Compare two firmware version strings.
     *
     *  Return 0 if the strings represent the same firmware rev, negative value if firm1 is a less recent
     *  revision as compared to firm2.
     */
    static int compareFirmwareCheck(String firm1, String firm2) 
    {
        // A null firm1 becomes "null", which is only four characters long and so ends in the -1
        // branch below.
        if (firm1 == null) firm1 = "null";

        // Both strings need at least 7 characters

        if (firm1.length() < 7 || firm2.length() < 7) {
            Logger.log(33565,StringUtil.format("Invalid FirmwareCheck(%s, %s)",
                firm1,firm2));
            // Malformed input compares as older, so the caller sees firm1 as the less recent
            // revision.
            return -1;
        }
        
        int diff;
        // The first character is compared by its character code before anything else.
        if ((diff = firm1.charAt(0) - firm2.charAt(0)) != 0) return diff;

        // Now compare the hexadecimal build number

        int bn1=0,bn2=1;
        // A parse failure is only logged. If firm1 fails, the defaults 0 and 1 give a build
        // difference of -1. If only firm2 fails, bn2 stays 1.
        try {
            // Characters 1 to 4 are a hex build number, so "X00A0-a" against "X00B0-a" gives
            // 0x00A0 - 0x00B0 = 160 - 176 = -16. Character 5 is never compared.
            bn1 = Integer.parseInt(firm1.substring(1,5),16);
            bn2 = Integer.parseInt(firm2.substring(1,5),16);
        } catch (NumberFormatException e) {
            Logger.log(33565,
                StringUtil.format("Invalid FirmwareCheck - %s / %s",
                    firm1,firm2));
        }

        if ((diff = bn1 - bn2) != 0) return diff; 
        // Character 6 is the last one compared, which is why both strings need at least 7
        // characters.
        return firm1.charAt(6) - firm2.charAt(6);
    }

    /**
     *   Load events from the parsed event XML.
     */
    static private List loadChassisXml(XmlParser parser)
    {
        LinkedList result = new LinkedList();
        // Every failure path returns an empty list rather than null, so callers can use size() and
        // get(0) directly.
        if (parser.parse() == null) return result;

        XmlNode unitNode = parser.getRoot();

        // The root element must be "unit", the same element onStart writes around the events
        // section.
        if (! "unit".equals(unitNode.name)) {
            Logger.log(33503,"Events File Top XML Not 'unit': " +
                (unitNode == null ? "null" : unitNode.name));
            return result;
        }

        XmlNode eventsNode = unitNode.getChild(EVENTS_TAG);
        if (eventsNode == null) {
            Logger.log(33503,"No Events in Events File");
            return result;
        }

        XmlNode eventNodes[] = eventsNode.getChildren("eventDetail");
        for (XmlNode eventNode : eventNodes) {
            EventRecord dr;
            // Records that are not valid are dropped here and never reach the history.
            if ((dr = new EventRecord(eventNode)).isValid()) {
                if (ConfigManager.isDebugEnabled(4096)) {
                    Logger.log(33463,"Add Event: " + dr.eventId);
                }
                // loadSettings takes the first entry as the latest known event, so the order
                // insert leaves the list in matters.
                EventRecord.insert(result,dr);
            }

        }

        return result;
    }

     /**
      * Load the saved events file
      * and initialize a) lastEventId and b) lastEventTime
      */

    private void loadSettings() {
        if ((historyEvents = loadChassisXml(new XmlParser(getXmlFilePath(3)))).size() > 0) {
            // The first history entry supplies the ID and time that later polls use to stop
            // walking the log.
            EventRecord good = (EventRecord) historyEvents.get(0);
            lastEventTime = good.eventTime;
            lastEventId = good.eventId;
        }
    }
 
    /**
     *  Strip the events at the end of the history list which are no longer recent.
     */

    private void initCollections() {
        if (historyEvents == null || historyEvents.size() < 0) return;
        ListIterator it = historyEvents.listIterator(historyEvents.size());
        while (it.hasPrevious()) {
            EventRecord dr = (EventRecord) it.previous();
            if (!dr.isRecent()) {
                it.remove();
                eventsDirty = true;
            } else {
                break;
            }
        }  
    }

    /**
     *  Start dump fetch if not already in progress.
     *
     *  With maybe false nothing is started: returns true if no fetcher exists yet, else false.
     *  A request is rejected (return false) while a fetch is running.
     *
     * Returns true if the command was accepted.
     */

    final boolean startDumpFetch(boolean maybe) {

        // Create the fetcher only when a dump is actually requested

        if (dumpFetcher == null) {

            // With maybe false this is only a probe. No fetcher yet means nothing is running.
            if (maybe == false) return true;

            // Any model string other than the two matched below falls back to 500.
            int modelNumber = 500;
            String x = getFieldString(-31);
            // These strings must match what each subclass returns from getFieldString(-31).
            if (x.equals("CB 500")) modelNumber = 500;
            else if (x.equals("CB 2500")) modelNumber = 2500;

            dumpFetcher = new SymphonyDumpFetcher(modelNumber,this);
        }

        // isReady() true is treated as a fetch still running, and any new request is refused.
        if (dumpFetcher.isReady()) {
            if (maybe) Logger.log(33500,
                "Currently Fetching Dump - This Request Rejected"); 
            return false;
        }

        if (maybe) dumpFetcher.startThread(); // go for it!

        // A probe (maybe false) against an idle existing fetcher returns false.
        return maybe;

    }

    /**
     *  Called when a dump fetch has completed: resets the dump fetcher
     * and records its result text, shown as the previous fetch result.
     */

    final void setDumpFetchStatus(String userField1) {
        // Dropping the fetcher lets the next request build a new one.
        dumpFetcher = null;
        dumpUser = userField1;
    }

   /**
    *  Return the dump availability status for the telnet ID of this device
    */
   @Override
   final String getDisplayStatus() {
        String dumpId;
        if ((dumpId = getFieldString(SLOT_TELNET_ID)) == null ||
                dumpId.length() <= 0) return "No Dump User Defined";

        // Look up dump user ID and confirm its type and that it is not 'None'

        Credentials dumpLogin;
        // The telnet ID must name credentials of type 9 whose first field is not "none" in any
        // letter case.
        if ((dumpLogin = SecurityRegistry.findCredentials(dumpId)) == null ||
             dumpLogin.getType() != 9 ||
             dumpLogin.getField(0).equalsIgnoreCase("none"))
            return "No Dump User Defined";

       return "Available";
   }

   /**
    * Get all the events which we know about, new events first, then the history events.
    */
   final List getAllEvents() {
       List result;
       if (newEvents == null || newEvents.size() <= 0) {
           // With no new events the history list itself is returned, not a copy, so changes made
           // by the caller reach historyEvents.
           result = historyEvents;
       } else {
           // The new events come first, then the history, both in their stored order.
           result = new LinkedList();
           for (Iterator it1 = newEvents.iterator(); it1.hasNext();) {
               result.add((EventRecord) it1.next());
           }

           for (Iterator it1 = historyEvents.iterator(); it1.hasNext();) {
               result.add((EventRecord) it1.next());
           }
       }
       return result;
   }

   /**
    * Get the descriptions of all alarm events, new ones first, separated by commas.
    */

   @Override
   final String getExtraInfo() {
       // Unlike buildResult, every alarm is listed here, joined by ", ".
       StringBuilder result = new StringBuilder();
       if (newEvents != null && newEvents.size() > 0) {

           for (Iterator it = newEvents.iterator(); it.hasNext();) {
               EventRecord dr = (EventRecord) it.next();

               if (dr.isAlarm()) {
                   String detail = dr.getDescription();
                   if (result.length() > 0) result.append(", ");
                   result.append(detail);
               }
           }
       }

       if (historyEvents != null) {
           for (Iterator it = historyEvents.iterator(); it.hasNext();) {
               EventRecord dr = (EventRecord) it.next();

               if (dr.isAlarm()) {
                   String detail = dr.getDescription();
                   if (result.length() > 0) result.append(", ");
                   result.append(detail);
               }
           }
       }

       return result.toString();
   }

    /**
     *
     *  Common handling for all dump-type devices for Poll action.  Retrieves the events
     *  which are newer than the last known event; the new events become newEvents.
     */

    @Override
    final boolean fetchFailureDetail() 
    {
        // The dirty flag is reset each poll and set again only if the history is trimmed or new
        // events arrive.
        eventsDirty = false;

        // Strip the events which are no longer recent from the end of the history list
 
        if (historyEvents != null && historyEvents.size() >= 0) {
            // The walk starts at the end of the list and stops at the first recent event, so only
            // a trailing run of old events is removed.
            ListIterator it = historyEvents.listIterator(historyEvents.size());
            while (it.hasPrevious()) {
                EventRecord dr = (EventRecord) it.previous();
                if (!dr.isRecent()) {
                    it.remove();
                    eventsDirty = true;
                } else {
                    break;
                }
            }  
        }
 
        // Cleared first so that a poll that exits early reports no new events.
        newEvents = null;
        
        if (chassisInfo == null) return true;

        // Nothing to fetch unless the report is newer than the last known event

        if (chassisInfo.getLatestEventTime().after(lastEventTime) == false)
           return true;
         
        // Start at the most recent Event ID of the Failure Detail log and work backwards until
        // we hit a known one.

        String eventId = chassisInfo.getField(15);
        int t=0;
        try {
          // A non-numeric event ID fails the poll without touching the stored ID or time.
          t = Integer.parseInt(eventId);
        } catch (NumberFormatException e) {
            Logger.log(33561,"Invalid EventID: " + eventId);
            return false;
        }

        LinkedList nextEvents = new LinkedList();

        // The newest entry is fetched with the report's timestamp. This call replaces newEvents
        // with what it loaded.
        if (fetchFailureDetail(t,chassisInfo.getField(16)) == false) return false;

        // Go through all newly obtained events and add them to 'nextEvents'
        for (Iterator it = newEvents.iterator(); it.hasNext();) {
            EventRecord dr = (EventRecord) it.next();
            if (dr.isValid()) EventRecord.insert(nextEvents,dr);
        }

        // Event IDs run backwards from 32 down to 1 and then wrap around

        for (int i=0,j = t; i < 31; i++) {
            // IDs wrap from 1 back to 32. With t = 3 the walk visits 2, 1, 32, 31 and so on, and
            // the 31 steps reach every other ID once.
            if (--j <= 0) j = 32;

             // Quit when we get back to last ID we fetched or there is no more data

            if (j == lastEventId ||
                fetchFailureDetail(j,StringUtil.formatDate(new Date(1),StringUtil.TIMESTAMP_FORMAT)) == false) break;

             // Each step's fetch overwrites newEvents, so its valid records are merged into
             // nextEvents at once.
             for (Iterator it = newEvents.iterator(); it.hasNext(); ) {
                 EventRecord dr = (EventRecord) it.next();
                 if (dr.isValid()) EventRecord.insert(nextEvents,dr);
             }
        }

        // If we got any new events, reset the timer and Id

        if (nextEvents.size() > 0) {
            // The first merged entry is taken as the newest and becomes the stopping point for the
            // next poll.
            lastEventId = ((EventRecord) nextEvents.get(0)).eventId;
            lastEventTime = ((EventRecord) nextEvents.get(0)).eventTime;
            // newEvents now holds every valid event gathered across the whole walk.
            newEvents =  nextEvents;
            eventsDirty = true;
        }
        
        // Recorded only when the poll ends without error, whether or not new events were found.
        statusLog.record("FD");
        return true;
    }
    /**
     *  Get an entry from the Failure Detail Log and load its events into newEvents.
     */
    private boolean fetchFailureDetail(int targetIndex,String timeStamp) {
        RpcMessage request = new RpcMessage("hitrack.failureDetail.get");
        request.addValue(buildHeader());
        RpcStruct paramList = new RpcStruct("params");

        paramList.addMember(new RpcInt4("type",1));
        paramList.addMember(new RpcInt4("mode",1));
        paramList.addMember(new RpcInt4("targetIndex",targetIndex));
        paramList.addMember(new RpcString("timeStamp",timeStamp));
        request.addValue(paramList);
            // A failed send leaves newEvents as it was before this call.
            if (sendRequest(request) == false) {
            statusText = "Request failed";
            return false;
        }

        RpcStruct hdlm = rpcResponse.getFirstStruct();
        if (hdlm == null) {
            statusText = "No RPC structure!";
            return false;
        }

        RpcStruct header = hdlm.getStruct("header");
        if (header == null) {
            statusText = "No Header";
            return false;
        }

        // A nonzero return code ends the fetch with no statusText set here.
        if (checkReturnCode(header) != 0)
          return false;

        RpcStruct params = hdlm.getStruct("params");
        if (params == null) {
            statusText = "No Params";
            return false;
        }

        String rawXml = params.getString("xml");
        int p1,p2;
        // If "</unit>" is missing, p2 is -1, so any found "<unit>" gives p1 > p2 and the reply is
        // rejected.
        if ((p1 = rawXml.indexOf("<unit>")) > (p2 = rawXml.indexOf("</unit>")) || p1 < 0 ) {
            statusText = "No CDATA! " + rawXml;
            return false;
        }
        // Adding 7 keeps the closing "</unit>" tag, which is 7 characters long. Text outside the
        // unit element is dropped.
        String cleanXml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n" + rawXml.substring(p1,p2+7);

        if (ConfigManager.isDebugEnabled(4096)) {
            Logger.log(33464,"Failuredetail=" + cleanXml);
        }

        // A parse failure yields an empty list here, not null.
        newEvents = loadChassisXml(new XmlParser(cleanXml.getBytes()));

        return true;
    }

      /**
        * Start the fetch and log whether it was accepted.
        */
     
       @Override
       final void performDumpFetch2(GenericDumpFetch info) {
           Logger.log(33100,"Fetch Started? " + startDumpFetch(true));
       }
    
   /** Generate XML text for the Configuration Report containing the chassis configuration,
    * the new events (for 'I' requests) and the event history.
    */

    @Override
    final String getReportType(char requestType) {
        StringBuilder xml = new StringBuilder(5000);

        xml.append("<?xml version=\"1.0\"?>\r\n");
        xml.append("<Report>\r\n");

        appendReport(xml, hideIpAddresses, requestType);

        xml.append("<ChassisConfig>\r\n");
        xml.append(getEscapedField(1));
        xml.append("</ChassisConfig>\r\n");

        // New and/or recent events

        if (requestType == 'I' && newEvents != null && newEvents.size() > 0) {
            // New events are included only for 'I' requests.
            xml.append("<NewEvents>\r\n");
            for (Iterator it1 = newEvents.iterator(); it1.hasNext();) {
                EventRecord dr = (EventRecord) it1.next();
                xml.append(dr.toXml());
            }
            xml.append("</NewEvents>\r\n");
        }

        // History events

        xml.append("<EventsHistory>\r\n");
        // The history section comes from getEscapedField(3), not from the historyEvents list.
        xml.append(getEscapedField(3));
        xml.append("</EventsHistory>\r\n");
        xml.append("</Report>\r\n");   

        return xml.toString();
    }


    /**
     *  Write the event history file if there are new events or the history has changed.
     */
    @Override
    final protected void onStart() {

        // The file is rewritten only when there are new events or the history was trimmed.
        if ((newEvents == null || newEvents.size() <= 0) && eventsDirty == false) return;

        FileWriter w = null;
        try {
            w = new FileWriter(getXmlFilePath(3));
            // listCount is summed before the new events are merged into the history.
            int count = 0;
            if (newEvents != null) count += newEvents.size();
            if (historyEvents != null) count += historyEvents.size();
            w.write("<?xml version=\"1.0\" ?>\r\n");
            w.write("<unit>\r\n");
            w.write("<" + EVENTS_TAG + " listCount=\"" + count + "\">\r\n");

            // Merging first means the file holds the new and the old events as one list.
            if (newEvents != null) for (Iterator it = newEvents.iterator(); it.hasNext();) {
                EventRecord dr = (EventRecord) it.next();
                EventRecord.insert(historyEvents,dr);
            }
            if (historyEvents != null) for (Iterator it = historyEvents.iterator(); it.hasNext();) {
                EventRecord dr = (EventRecord) it.next();
                w.write(dr.toXml());
            }
            w.write("</" + EVENTS_TAG + ">\r\n</unit>\r\n");
            // The writer is set to null after closing so the finally block closes it only when an
            // exception cut the write short.
            w.close();
            w = null;
        } catch (IOException e) { 
            // A write failure is logged, not thrown, so polling continues with the in-memory
            // lists.
            Logger.log(33662,"FAILED TO RE_WRITE EVENT FILE: " + e);
        } finally {
              if (w != null) try { w.close(); } catch (Exception e) {};
        }
    }

    /**
     *  Add the telnet ID property to the base script.
     */

    @Override
    final protected String getExtraScript(String script) {
        return super.getExtraScript(script) + script + propertyNames[17] + "=\"" +
             getFieldString(SLOT_TELNET_ID) + "\";\r\n";
    }

    /**
     *  Add the management address and the telnet ID to the device specific settings.
     */

    @Override
    protected final XmlElement getExtraReport() {
        XmlElement report = new XmlElement("deviceSpecificSetting");

        // The first character of each property name is cut off

        NetworkAddress fooX = getInterface(1);
        report.add(propertyNames[6].substring(1),
            StringUtil.escape(fooX.getAddress()));
        report.add(propertyNames[17].substring(1),
            StringUtil.escape(getFieldString(SLOT_TELNET_ID)));

        return report;
    }


    private void writeEventFile() {

        FileWriter w = null;
        try {
            w = new FileWriter(getXmlFilePath(3));
            int count = 0;
            if (newEvents != null) count += newEvents.size();
            if (historyEvents != null) count += historyEvents.size();
            w.write("<?xml version=\"1.0\" ?>\r\n");
            w.write("<unit>\r\n");
            w.write("<" + EVENTS_TAG + " listCount=\"" + count + "\">\r\n");

            if (newEvents != null) for (Iterator it = newEvents.iterator(); it.hasNext();) {
                EventRecord dr = (EventRecord) it.next();
                EventRecord.insert(historyEvents,dr);
            }
            if (historyEvents != null) for (Iterator it = historyEvents.iterator(); it.hasNext();) {
                EventRecord dr = (EventRecord) it.next();
                w.write(dr.toXml());
            }
            w.write("</" + EVENTS_TAG + ">\r\n</unit>\r\n");
            w.close();
            w = null;
        } catch (IOException e) { 
            Logger.log(33662,"FAILED TO RE_WRITE EVENT FILE: " + e);
        } finally {
              if (w != null) try { w.close(); } catch (Exception e) {};
        }

    }
} // end class BladeDumpDevice
