/*
 * Polls a remote advisor through a series of "invoke" actions and saves each XML reply under the
 * directory from getFieldString(-201). It keeps a rolling one-week merged event list in
 * currentEvents.xml, and builds a zipped report from a template when onChar is called. process
 * drives a poll in this order: load settings, validate the user, create the directory, fetch About
 * and verify the version, fetch the remaining sections, then merge events. latestEventTime is
 * shared by both constructors, fetchEvents and loadCurrentEvents. It is saved into fieldTable[20]
 * at the end of each poll, and the replay constructor reads it back from there.
 */
package hds.hitrack.dfmon;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

final class ReportCollector extends UcpBase
{
    /**
     * Log codes are formed as this base plus an offset, for example BASE_CODE + 100 gives 66100.
     */
    private final static int BASE_CODE = 66000;

    /**
     * Each index selects the same slot in invokeActionNames and actionDisplayNames. Events is 5
     * and chassis is 6 because those are their positions in the arrays, not the order the
     * constants are declared in.
     */
    private static int ABOUT_INDEX    = 0;
    private static int SERVERS_INDEX = 1;
    private static int ETHERNET_SWITCHES_INDEX = 2; 
    private static int FIBRE_SWITCHES_INDEX = 3;
    private static int STORAGE_SYSTEMS_INDEX = 4;
    private static int CHASSIS_INDEX = 6;
    private static int EVENTS_INDEX = 5;
    private static int EXTRA_INDEX = 7;

    /**
     * Each entry becomes the action segment of the request path built in fetchAction. It must stay
     * the same length and order as actionDisplayNames.
     */
    private final static String [] invokeActionNames =
    {
        "GetAbout", "GetAllServers", "GetAllEthernetSwitches", "GetAllFibrechannelSwitches", "GetAllStorageSystems", "GetEvents", "GetAllChassis"
    };

    /**
     * These names are used as directory names under the store directory, as report section names
     * in getEscapedField, and as the path read by verifyVersion.
     */
    private final static String [] actionDisplayNames =
    {
        "About", "Servers", "Ethernetswitches", "Fibrechannelswitches", "Storagesystems", "Events", "ChassisSystems"
    };
    
    /**
     * Once true, verifyVersion returns at once without asking the remote side again, for the life
     * of this instance.
     */
    private boolean versionVerified;
    /**
     * Set when the major version is above 2, or is 2 with a minor version of 5 or more.
     */
    private boolean newerVersion;
    /**
     * This file sits directly in the store directory and holds the merged, pruned event list that
     * is written by fetchEvents and read by loadCurrentEvents.
     */
    private static String currentEventsFileName = "currentEvents.xml";
    static String filePrefix = "UCPadv";

    private SimpleDateFormat dateTimeFormat;
    /**
     * Parses each event's CreatedDateTime text, which uses month-first order.
     */
    private SimpleDateFormat usDateTimeFormat;
    /**
     * Newest event time seen so far; it is the lower bound for the next events request.
     */
    private Date latestEventTime;

    //=================================================
    //  Constructor for new Device instances
    //=================================================
    ReportCollector(String ip, String userName, String password, String ext, String locale, String proxy)
    {
        super('\u023c', ip, userName, password, ext, locale, proxy);
        
        initialize();
        
        // 604800000 ms is 7 × 24 × 3600 × 1000, one week, so a new device first asks for the last
        // seven days of events.
        latestEventTime = new Date(new Date().getTime() - 604800000L);
    }

    //=================================================
    //  Constructor for replay
    //=================================================
    ReportCollector(RandomAccessFile inStream) throws IOException
    {
        super('\u023c', inStream);
        
        initialize();
        
        // The saved time must be set before loadCurrentEvents runs, because that method compares
        // stored events against it and may move it forward. The returned event tree is not kept
        // here.
        latestEventTime = new Date(fieldTable[20].getLong());
        loadCurrentEvents();
    }

    //====================================================================
    //  Common initialization code for replay and "fresh" contructors
    //====================================================================
    private void initialize()
    {
        ucpType = 2;
        dirName = filePrefix;
        versionVerified = false;
        newerVersion = false;
        
        dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        usDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    }

    //================================================
    //  Get and verify the version of the UCP-Advisor
    //================================================
    private boolean verifyVersion()
    {
        // A verified version is cached, so later polls skip the remote read.
        if (versionVerified)
        {
            return true;
        }
        
        // If the XML does not load, this "0" splits into one element, split[1] throws, and the
        // catch below logs the failure, leaving verification false.
        String releaseString = "0";
        String path = actionDisplayNames[ABOUT_INDEX];

        try
        {
            String xmlStr = readPropertiesXml(path, true);
            XmlFile propertiesXml = new XmlFile(xmlStr.getBytes());

            if (propertiesXml.isLoaded())
            {
                XmlNode releaseXml = propertiesXml.getRoot().getChild("Version");
                releaseString = releaseXml.value;
            }
            
            // Example: "2.4" gives major 2 and minor 4, which is verified but not newer; "1.2" is
            // verified; "1.1" fails; "3.0" is verified and newer. Missing or non-numeric parts
            // throw into the catch.
            String [] split = releaseString.split("\\.");
            int minorVersion = Integer.parseInt(split[1]);
            
            int majorVersion = Integer.parseInt(split[0]);

            // Below major 2, the version passes only when the minor is 2 or more. Any major of 2
            // or higher passes.
            if (majorVersion < 2)
            {
                if (minorVersion >= 2)
                {
                    versionVerified = true;
                }
            }
            else
            {
                versionVerified = true;
                
                if (majorVersion > 2)
                {
                    newerVersion = true;
                }
                else if (minorVersion >= 5) 
                {
                    newerVersion = true;
                }
            }   
            
            if (versionVerified)
            {
                Logger.log(BASE_CODE + 100, "UCP Advisor Version Verified: " + releaseString);
            }
            else
            {
                Logger.log(BASE_CODE + 500, "UCP Advisor Version Failed Verification: " + releaseString);
            }
        }
        catch (Exception e)
        {
            Logger.log(BASE_CODE + 600, "FAILED TO READ UCP ADVISOR VERSION '" + releaseString + "' - " + e);
        }

        // Reached both for a too-old version and for any exception above, so either case reports
        // the same error.
        if (!versionVerified)
        {
            String note = "UCP Advisor Version must be >= 2.0";
            reportError("Invalid Version", note);
        }
        
        return versionVerified;
    }

    //======================================================================
    //  Collect the serial numbers of all UCP Advisor devices and pass
    //  them with the prefix to purgeDirectory.
    //======================================================================
    static void exportEvents(String zipPrefix)
    {
        // Stays null when no device matches, and is passed to purgeDirectory as null in that case.
        List <String> filesToInclude = null;
        Device device = Device.firstDevice();
        
        while (device != null)
        {
            // Keeps only devices whose type code, masked with 0xFF0, equals 416, and collects each
            // one's field 3 string.
            if ((device.getTypeCode() & 0xFF0) == 416)
            {
                if (filesToInclude == null)
                {
                    filesToInclude = new LinkedList <String> ();
                }

                filesToInclude.add(device.getFieldString(3));
            }
            
            device = device.nextDevice();
        }

        purgeDirectory(filesToInclude, zipPrefix);
    }

    /**
     * Returns 0 when time, Description, EventId and TargetId all match. Otherwise it orders by
     * HTMtimestamp, then by numeric EventId, where equal ids give 1. Example: same time, ids 7 and
     * 7, different descriptions gives 1. Any missing child or non-numeric value is caught and
     * returns -2.
     */
    private static int compareEvents(XmlNode event1, XmlNode event2)
    {
        int result = -2;
        
        try
        {
            long event1Time = Long.parseLong(event1.findChild("CreatedTime").findChild("HTMtimestamp").value);
            String event1Description = event1.findChild("Description").value;
            String event1Id = event1.findChild("EventId").value;
            String event1TargetId = event1.findChild("TargetId").value;
            
            long event2Time = Long.parseLong(event2.findChild("CreatedTime").findChild("HTMtimestamp").value);
            String event2Description = event2.findChild("Description").value;
            String event2Id = event2.findChild("EventId").value;
            String event2TargetId = event2.findChild("TargetId").value;
    
            if (   event1Time == event2Time
                && event1Description.equals(event2Description)
                && event1Id.equals(event2Id)
                && event1TargetId.equals(event2TargetId))
            {
                result = 0;
            }
            else
            {
                if (event1Time < event2Time)
                {
                    result = -1;
                }
                else if (event1Time > event2Time)
                {
                    result = 1;
                }
                else if (Integer.parseInt(event1Id) >= Integer.parseInt(event2Id))
                {
                    result = 1;
                }
                else
                {
                    result = -1;
                }
            }
        }
        catch (Exception e)
        {
            Logger.log(BASE_CODE + 500, "Event Comparison Failure: " + e);
        }
        
        return result;
    }


    /**
     * Returns false only when the remote fetch gives null. Otherwise it writes the reply to a file
     * named from the display name inside a same-named subdirectory of the store directory.
     */
    private boolean fetchAction(int index)
    {
        String invoke = "system/services/hitrack/actions/" + invokeActionNames[index] + "/invoke";
        String xmlStr = fetchRemote(invoke);
        
        if (xmlStr == null)
        {
            return false;
        }
        
        String dirName = actionDisplayNames[index];
        String filePath = getFieldString(-201) + File.separator + dirName;
        String fileName = ByteUtils.toFileName(dirName);
        
        // Keeps the raw events reply apart from the merged currentEvents.xml that fetchEvents
        // maintains.
        if ("Events".equals(fileName))
        {
            fileName = "EventsList";
        }

        writeXmlFile(filePath, fileName, xmlStr);
        return true;
    }


    //======================================================================
    //  Map a field index to its report section name
    //======================================================================
    @Override
    final String getEscapedField(int fieldName)
    {
        // Indexes 0 to 5 and the codes -300 to -304 map to the same section names. Index 1 has no
        // negative alias, chassis has no mapping, and any other value gives "Not-Found:" followed
        // by the number.
        String escaped = null;
        
        switch (fieldName)
        {
        case -300:
        case 0:
            escaped = actionDisplayNames[ABOUT_INDEX];
            break;

        case 1:
            escaped = actionDisplayNames[SERVERS_INDEX];
            break;
            
        case -301:
        case 2:
            escaped = actionDisplayNames[ETHERNET_SWITCHES_INDEX];
            break;
            
        case -302:
        case 3:
            escaped = actionDisplayNames[FIBRE_SWITCHES_INDEX];
            break;
            
        case -303:
        case 4:
            escaped = actionDisplayNames[STORAGE_SYSTEMS_INDEX];
            break;
            
        case -304:
        case 5:
            escaped = actionDisplayNames[EVENTS_INDEX];
            break;
            
        default:
            escaped = "Not-Found:" + fieldName;
        }
        
        return escaped;
    }

    @Override
    protected final String getJsonDetail(boolean includeHistory)
    {
        // Detail rendering is handed entirely to UcpDeviceReport, built over this device.
        return (new UcpDeviceReport(this, includeHistory)).renderDetail();
    }

    //===================================================
    //  Poll the UCP-Advisor and store its reports
    //===================================================
    @Override
    protected final int process(FileStoreDevice c)
    {
        // Stored before any remote call so that later steps of this poll use this context.
        pollContext = c;
        
        loadSettings();

        // onStart is called before every return in this method, including this early failure.
        if (!validateUser())
        {
            onStart();
            return 3;
        }
        
        String filePath = getFieldString(-201);
        File file = new File(filePath);

        // Results are 1 for full success, 2 for partial success or no access, and 3 for a failure
        // that stops the poll.
        int result = 1;
        
        if (!file.exists())
        {
            if (!file.mkdirs())
            {
                String message = "FAILED TO CREATE DIRECTORY: " + filePath;
                Logger.log(BASE_CODE + 607, message);
                onStart();
                
                message = "Unable to create FileStore Directories";
                reportError("FileStore Not Accessible", message);
                
                return 3;
            }

            Logger.log(BASE_CODE + 109, "Created directory: " + filePath);
        }
        
        boolean fetchSucceeded = false;
        boolean fetchFailed = false;
        
        // About comes first. Only when it arrives are appliance info read and the version checked.
        // A failed version check returns 3 before any other fetch, while a failed About fetch just
        // counts as a failure and the poll goes on.
        if (fetchAction(ABOUT_INDEX))
        {
            fetchSucceeded = true;
            readApplianceInfo();
        
            if (!verifyVersion())
            {
                onStart();
                return 3;
            }
        }
        else
        {
            fetchFailed = true;
        }
        
        // Each remaining fetch is independent: any success sets fetchSucceeded and any failure
        // sets fetchFailed, so the two flags together classify the poll.
        if (fetchAction(CHASSIS_INDEX))
        {
            fetchSucceeded = true;
        }
        else
        {
            fetchFailed = true;
        }
            
        if (fetchAction(SERVERS_INDEX))
        {
            fetchSucceeded = true;
        }
        else
        {
            fetchFailed = true;
        }
            
        if (fetchAction(ETHERNET_SWITCHES_INDEX))
        {
            fetchSucceeded = true;
        }
        else
        {
            fetchFailed = true;
        }
            
        if (fetchAction(FIBRE_SWITCHES_INDEX))
        {
            fetchSucceeded = true;
        }
        else
        {
            fetchFailed = true;
        }
            
        if (fetchAction(STORAGE_SYSTEMS_INDEX))
        {
            fetchSucceeded = true;
        }
        else
        {
            fetchFailed = true;
        }

        if (fetchEvents(latestEventTime))
        {
            fetchSucceeded = true;
        }
        else
        {
            fetchFailed = true;
        }
        
        // Example: About fails and all others succeed gives 2, "Partial Success" and flag 8 only.
        // When every fetch succeeds, the result is 1 with flags 9 and 8. When nothing succeeds,
        // the result is 2, "No Access" and no flag.
        if (fetchSucceeded)
        {
            if (fetchFailed)
            {
                result = 2;
                statusText = "Partial Success";
            }
            else
            {
                result = 1;
                statusText = "Okay";
                setStatusFlag(9);
            }
            
            setStatusFlag(8);
        }
        else
        {
            result = 2;
            statusText = "No Access";
        }

        // Saves the possibly advanced latestEventTime so that a replayed instance resumes the
        // event window from it.
        AddressField lastPolled = ((AddressField)fieldTable[20]);
        lastPolled.setLong(latestEventTime.getTime());
        
        onStart();

        return result;
    }

    //===========================================================================
    //  Build the report zip file from the XML template
    //===========================================================================
    @Override
    protected final void onChar(char k)
    {
        // Disabled devices write nothing, not even an empty zip.
        if (!isEnabled())
        {
            //--------------------------------------------------------------------------
            //  If the device is NOT enabled, there is nothing to report
            //--------------------------------------------------------------------------
            return;
        }
        
        String fileNameTemplate = "<siteid>_<serial>_<timestamp>_<unique>_ucpAdvisor.zip";
        DumpWriter outStream = new DumpWriter(this, fileNameTemplate, k);
        
        try
        {
            // Mirrors the display names, but swaps the Events entry for the merged
            // currentEvents.xml so the report uses the pruned, de-duplicated list instead of the
            // raw EventsList reply.
            String [] dirList = new String [invokeActionNames.length];
            
            for (int i = 0;i < invokeActionNames.length;++i)
            {
                if (actionDisplayNames[i].equals("Events"))
                {
                    dirList[i] = "currentEvents.xml";
                }
                else
                {
                    dirList[i] = actionDisplayNames[i];
                }
            }
            
            // The same variable is reused to name the XML entry inside the zip.
            fileNameTemplate = "<siteid>_<serial>_<timestamp>_<unique>_ucpAdvisorConfig.xml";
            String header = null;
            String templatePath = "UCPadvTemplate.xml";
            
            outStream.startEntry(fileNameTemplate, header);
            String csvString = buildReport(k, dirList, templatePath);
            // getBytes without a charset uses the platform default encoding.
            byte [] csvBytes = csvString.getBytes();
            outStream.write(csvBytes, 0, csvBytes.length);

            //---------------------------------
            //  Insert the Log(s) File
            //---------------------------------
            outStream.writeHeader(deviceIndex, periodicType, 0);
        }
        catch (IOException e)
        {
            Logger.log(BASE_CODE + 610, "FAILED TO CREATE REPORT ZIPFILE - " + e);
        }
        
        // Runs even after an IOException, so the writer is always finished.
        outStream.finish();
    }

    //=========================================================
    //  Fetch the Events since the given time via the
    //  "system/services/hitrack/actions/GetEvents/invoke"
    //  request, merge them into the current events and
    //  drop events older than one week.
    //=========================================================
    private boolean fetchEvents(Date lastEventTime)
    {
        // added counts inserted events. deleted counts fetched events older than the window.
        // discarded counts duplicates plus stored events purged at the end.
        int discarded = 0;
        int deleted = 0;
        int added = 0;
        
        //----------------------------------------------------------
        //  Never ask for events older than one week
        //----------------------------------------------------------
        Date earliestEventTime = new Date(new Date().getTime() - 604800000L);
        
        // Example: if the last event was ten days ago, the request starts seven days ago instead.
        if (lastEventTime.before(earliestEventTime))
        {
            lastEventTime = earliestEventTime;
        }
        
        // Date and time are joined with %20, the URL-encoded space, inside the query string.
        String fromDateTime = "fromDateTime=" + ByteUtils.dateFormat.format(lastEventTime) + "%20" + ByteUtils.timeFormat.format(lastEventTime);
        
        String invoke = "system/services/hitrack/actions/GetEvents/invoke?" + fromDateTime;
        
        String xmlStr = fetchRemote(invoke);
        
        if (xmlStr == null)
        {
            return false;
        }
        
        //-----------------------------------------------------------
        //  Report is returned without an XML header; Add it...
        //-----------------------------------------------------------
        String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n";
        XmlFile eventsXml = new XmlFile((xmlHeader + xmlStr).getBytes());
        
        if (!eventsXml.isLoaded())
        {
            return false;
        }

        // The stored list is pruned to the past week while loading, and latestEventTime may move
        // forward.
        XmlNode currentEvents = loadCurrentEvents();
        XmlNode fetchedEventsList = eventsXml.getRoot();

        if (fetchedEventsList == null)
        {
            return false;
        }
        
        // Fetched children arrive as "Element"; each is retagged "Event" and loses its index
        // attribute so it matches the stored entries.
        XmlNode [] fetchedEvents = fetchedEventsList.getChildren("Element");
        Logger.log(BASE_CODE + 100, ByteUtils.format("Collected %d Events From invoke?%s", fetchedEvents.length, ByteUtils.displayFormat.format(lastEventTime)));
        
        Date timeStamp;
        
        String key = "HTMtimestamp";
        
        XmlNode [] existingEvents;
        
        String timestampString;
        
        for (XmlNode fetchedEvent : fetchedEvents)
        {
            //--------------------------------------
            //  Add an HTM timestamp to the event...
            //--------------------------------------
            fetchedEvent.tag = "Event";
            fetchedEvent.removeAttribute("index");
            // The epoch-millisecond text is added as an HTMtimestamp child, which the merge, purge
            // and load steps all read back. An event whose date does not parse is skipped without
            // being counted.
            timeStamp = new Date(0);
            XmlNode createdTime = fetchedEvent.getChild("CreatedTime");
            XmlNode createdDateTime = createdTime.getChild("CreatedDateTime");
            timestampString = createdDateTime.value;
            
            try
            {
                timeStamp = usDateTimeFormat.parse(timestampString);
                XmlNode htmTimestamp = new XmlNode(key);
                htmTimestamp.value = Long.toString(timeStamp.getTime());
                createdTime.addChild(htmTimestamp);
            }
            catch (ParseException e)
            {
                Logger.log(BASE_CODE + 500, "Failed to parse timestamp: " + timestampString + " - " + e);
                continue;
            }
            
            // Counted as deleted and never inserted, so the list never gains events outside the
            // window.
            if (timeStamp.before(earliestEventTime))
            {
                deleted++;
                continue;
            }

            if (timeStamp.after(latestEventTime))
            {
                latestEventTime = timeStamp;
            }
            
            // The list is re-read for each fetched event because earlier insertions change it.
            // Stored events are kept newest first.
            existingEvents = currentEvents.getChildren("Event");
            boolean addEvent = true;
            long eventTime = timeStamp.getTime();
            String eventId = fetchedEvent.getChild("Id").value;
            
            // The event is placed before the first stored event that is older. Example: stored
            // times 500, 300, 100 and a fetched 400 gives 500, 400, 300, 100. Same time and same
            // Id counts as a duplicate. Same time with a different Id keeps scanning.
            for (XmlNode currentEvent : existingEvents)
            {
                long currentEventTime;
                
                try
                {
                    currentEventTime = Long.parseLong(currentEvent.getChild("CreatedTime").getChild("HTMtimestamp").value);
                }
                catch (NumberFormatException e)
                {
                    // A stored timestamp that cannot be parsed counts as 0, so any fetched event
                    // sorts ahead of it.
                    currentEventTime = 0;
                }

                if (eventTime > currentEventTime)
                {
                    currentEvents.insertBefore(fetchedEvent, currentEvent);
                    added++;
                    addEvent = false;
                    break;
                }
                else if (eventTime == currentEventTime)
                {
                    if (eventId.equals(currentEvent.getChild("Id").value))
                    {
                        discarded++;
                        addEvent = false;
                        break;
                    }
                }
            }
            
            // Reached when the list is empty or the event is not newer than any stored one, so it
            // goes at the end.
            if (addEvent)
            {
                currentEvents.appendChild(fetchedEvent, false);
                added++;
            }
        }
        
        //----------------------------------------------
        //  Purge Events more than a week old...
        //----------------------------------------------
        existingEvents = currentEvents.getChildren("Event");
        long currentEventTime;
        
        // Stored events older than one week, including those whose timestamp cannot be parsed, are
        // removed and counted as discarded.
        for (XmlNode currentEvent : existingEvents)
        {
            try
            {
                currentEventTime = Long.parseLong(currentEvent.getChild("CreatedTime").getChild("HTMtimestamp").value);
            }
            catch (NumberFormatException e)
            {
                currentEventTime = 0;
            }

            if (currentEventTime < earliestEventTime.getTime())
            {
                currentEvents.removeChild(currentEvent);
                discarded++;
            }
        }
        
        String message = ByteUtils.format("Events: %d Added, %d Deleted (%d Discarded)", added, deleted, discarded);
        Logger.log(BASE_CODE + 100, message);

        try
        {
            // Rewrites the whole merged tree behind the XML header, and closes the writer in
            // finally. A write failure is only logged, and the method still returns true.
            BufferedWriter writer = new BufferedWriter(new FileWriter(getFieldString(-201) + File.separator + currentEventsFileName));
            try
            {
                writer.write(xmlHeader);
                writer.write(currentEvents.toString());
            }
            finally
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            Logger.log(BASE_CODE + 603, "FAILED TO WRITE CURRENT EVENTS - " + e);
        }
        
        return true;
    }

    /**
     * Returns a new empty "Events" root when the file is missing or does not load. Otherwise it
     * drops events older than one week, treating a timestamp that cannot be parsed as epoch 0 so
     * it is dropped. It raises latestEventTime to the newest remaining timestamp, so that field
     * must already be set before the call.
     */
    private XmlNode loadCurrentEvents()
    {
        Date oldestEvent = new Date(new Date().getTime() - 604800000L);
        
        XmlFile eventsXml = new XmlFile(getFieldString(-201) + File.separator + currentEventsFileName);

        if (!eventsXml.isLoaded())
        {
            return new XmlNode("Events");
        }
        
        XmlNode events = eventsXml.getRoot();
        XmlNode event;
        XmlNode [] timestamps = events.getChildren("Event");
        String timestampString;
        Date timestamp;
        
        for (XmlNode element : timestamps)
        {
            event = element;
            timestampString = event.getChild("CreatedTime").getChild("HTMtimestamp").value;
            timestamp = new Date(0);

            try
            {
                timestamp = new Date(Long.parseLong(timestampString));
            }
            catch (NumberFormatException e)
            {
                timestamp = new Date(0);
            }
            
            if (timestamp.before(oldestEvent))
            {
                events.removeChild(event);
            }

            // This check also runs for events just removed, but any of them is older than the
            // window and will not be newer than latestEventTime once that is at least a week back.
            if (timestamp.after(latestEventTime))
            {
                latestEventTime = timestamp;
            }
        }
        
        return events;
    }
}
