/*
 * Polls a server over its Redfish REST interface, saves each resource group as an XML file in a
 * folder named after the serial number, and builds reports and AHS log downloads from that data.
 * process drives each poll: it reloads the shared static settings, resolves the credentials,
 * creates the folder and calls pollSystemInfo. pollSystemInfo may rename the folder to the
 * reported serial and then runs one poll method per group, built on pollCollection, listMembers
 * and fetchResource. writeErrorState then reads the saved events back against ErrorList.xml and
 * returns 1, 4 or 6. Every file path comes from field 3, so all reads and writes follow the serial
 * number.
 */
package hds.hitrack.dfmon;

import ipworks.Http;
import ipworks.IPWorksException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;

/**
 * One instance per monitored device record. The character passed to super is the record type this
 * class is stored under, and both constructors must call initSettings before touching fieldTable.
 */
final class HpeDumpCollector extends DeviceBase {
    /**
     * Middle segment of every device folder path, between fileStoreRoot and the serial number, in
     * getFieldString(-201), readXmlFile and isSerialFolderName.
     */
    static String vendorName = "HPE";
    /**
     * Number of setting fields handed to setDefaultType. Field indexes used in this class, such as
     * 3, 18 and 19, must stay below it.
     */
    private static int settingCount = 20;
    /**
     * Index of the field that initSettings replaces with a 30-character UserId string field. Its
     * text selects the credentials in ensureSecurityInterface and getDisplayStatus.
     */
    private static int userIdSetting = 19;
    /**
     * Shared by every instance and starting at epoch zero, so the first process or refreshSettings
     * call after startup always reloads the static settings.
     */
    private static Date configLoadedTime = new Date(0);
    /**
     * Default of 360 that is replaced by the PollMajorInterval setting whenever the settings are
     * reloaded.
     */
    private static int dumpPollMajorInterval = 60 * 6;
    /**
     * Same number as the getFieldString case that returns the device folder. The code passes the
     * literal -201 rather than this field, and -202 below matches the data.xml case in the same
     * way.
     */
    private static int fileStoreDirKey = -201;
    private static int dataFileKey = -202;
    private static String dataFolderName = "data";
    private static String fileStoreRoot = "FileStore";
    private static String libraryFolder = "library";
    /**
     * Passed to buildXmlDocument when a report is built and reloaded from the HideIPaddresses
     * setting.
     */
    private static boolean hideIpAddresses = false;
    private static String hiddenIpText = "(masked)";
    private static int unusedCounter;
    /**
     * Given to every HttpEventHandler that createHttpClient builds for AHS downloads.
     */
    private static final int httpTimeoutMs = 90000;
    /**
     * Skeleton of the report tree. Its top-level children (ChassisList, FirmwareList, MemoryList,
     * PCISlotList, ProcessorList, SmartStorage, StorageList, EventList) match the root tags of the
     * files the poll methods write. Element is the node name that array entries carry in the
     * parsed responses (see listMembers), and each rename attribute gives such a node a specific
     * name for applyTemplate.
     */
    private static final String reportTemplate = "<Report>" +
            "<ChassisList>" +
            "<Chassis>" +
            "<Links>" +
            "<ManagedBy>" +
            "<Element rename=\"Link\">" +
            "</Element>" +
            "</ManagedBy>" +
            "<ComputerSystems>" +
            "<Element rename=\"Link\">" +
            "</Element>" +
            "</ComputerSystems>" +
            "</Links>" +
            "<Oem>" +
            "<Hpe>" +
            "<SmartStorageBattery>" +
            "<Element rename=\"Battery\">" +
            "</Element>" +
            "</SmartStorageBattery>" +
            "</Hpe>" +
            "</Oem>" +
            "<DevicesList>" +
            "<Device>" +
            "<DeviceInstances>" +
            "<Element rename=\"DeviceInstance\">" +
            "</Element>" +
            "</DeviceInstances>" +
            "</Device>" +
            "</DevicesList>" +
            "<PowerObject>" +
            "<PowerControl>" +
            "<Element rename=\"Control\">" +
            "</Element>" +
            "</PowerControl>" +
            "<PowerSupplies>" +
            "<Element rename=\"PowerSupply\">" +
            "</Element>" +
            "</PowerSupplies>" +
            "<Redundancy>" +
            "<Element rename=\"RedundancyItem\">" +
            "<RedundancySet>" +
            "<Element rename=\"Set\">" +
            "</Element>" +
            "</RedundancySet>" +
            "</Element>" +
            "</Redundancy>" +
            "</PowerObject>" +
            "<ThermalObject>" +
            "<Fans>" +
            "<Element rename=\"Fan\">" +
            "</Element>" +
            "</Fans>" +
            "<Temperatures>" +
            "<Element rename=\"Temperature\">" +
            "</Element>" +
            "</Temperatures>" +
            "</ThermalObject>" +
            "</Chassis>" +
            "</ChassisList>" +
            "<FirmwareList>" +
            "<Firmware rename=\"FirmwareItem\">" +
            "<Oem>" +
            "<Hpe>" +
            "<Targets>" +
            "<Element rename=\"Target\">" +
            "</Element>" +
            "</Targets>" +
            "</Hpe>" +
            "</Oem>" +
            "</Firmware>" +
            "</FirmwareList>" +
            "<MemoryList>" +
            "<Memory>" +
            "<MemoryMedia>" +
            "<Element rename=\"Media\">" +
            "</Element>" +
            "</MemoryMedia>" +
            "<Oem>" +
            "<Hpe>" +
            "<Attributes>" +
            "<Element rename=\"Attribute\">" +
            "</Element>" +
            "</Attributes>" +
            "</Hpe>" +
            "</Oem>" +
            "<OperatingMemoryModes>" +
            "<Element rename=\"Mode\">" +
            "</Element>" +
            "</OperatingMemoryModes>" +
            "</Memory>" +
            "</MemoryList>" +
            "<PCISlotList>" +
            "<PCISlot>" +
            "<Status rename=\"PCISlotStatus\">" +
            "<OperationalStatus>" +
            "<Element rename=\"OpStatus\">" +
            "</Element>" +
            "</OperationalStatus>" +
            "</Status>" +
            "</PCISlot>" +
            "</PCISlotList>" +
            "<ProcessorList>" +
            "<Processor>" +
            "<Oem>" +
            "<Hpe>" +
            "<Cache rename=\"CacheList\">" +
            "<Element rename=\"Cache\">" +
            "<CurrentSRAMType>" +
            "<Element rename=\"Type\">" +
            "</Element>" +
            "</CurrentSRAMType>" +
            "<SupportedSRAMType>" +
            "<Element rename=\"Type\">" +
            "</Element>" +
            "</SupportedSRAMType>" +
            "</Element>" +
            "</Cache>" +
            "<Characteristics>" +
            "<Element rename=\"Characteristic\">" +
            "</Element>" +
            "</Characteristics>" +
            "<MicrocodePatches>" +
            "<Element rename=\"Patch\">" +
            "</Element>" +
            "</MicrocodePatches>" +
            "</Hpe>" +
            "</Oem>" +
            "</Processor>" +
            "</ProcessorList>" +
            "<SmartStorage>" +
            "<ArrayControllerList>" +
            "<ArrayController>" +
            "<DiskDriveList>" +
            "<DiskDrive>" +
            "<DiskDriveStatusReasons>" +
            "<Element rename=\"Reason\">" +
            "</Element>" +
            "</DiskDriveStatusReasons>" +
            "</DiskDrive>" +
            "</DiskDriveList>" +
            "<UnconfiguredDriveList>" +
            "<UnconfiguredDrive>" +
            "<DiskDriveStatusReasons>" +
            "<Element rename=\"Reason\">" +
            "</Element>" +
            "</DiskDriveStatusReasons>" +
            "</UnconfiguredDrive>" +
            "</UnconfiguredDriveList>" +
            "</ArrayController>" +
            "</ArrayControllerList>" +
            "</SmartStorage>" +
            "<StorageList>" +
            "<Storage>" +
            "<Drives>" +
            "<Element rename=\"Drive\">" +
            "</Element>" +
            "</Drives>" +
            "<StorageControllers>" +
            "<Element rename=\"StorageController\">" +
            "</Element>" +
            "</StorageControllers>" +
            "</Storage>" +
            "</StorageList>" +
            "<EventList>" +
            "<Event>" +
            "<Oem>" +
            "<Hpe>" +
            "<Categories>" +
            "<Element rename=\"Category\">" +
            "</Element>" +
            "</Categories>" +
            "</Hpe>" +
            "</Oem>" +
            "</Event>" +
            "</EventList>" +
            "</Report>";
    /**
     * Parsed once when the class loads. The XML declaration is prepended because the template
     * string itself has none.
     */
    private static XmlNode reportTemplateTree = new XmlParser(
            ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" + reportTemplate).getBytes()).root();
    /**
     * Set on every process call. Nothing in this class reads it back.
     */
    private FileStoreDevice pollListener;
    /**
     * Credentials resolved by ensureSecurityInterface. Fields 1 and 2 supply the HTTP user and
     * password, and every fetchResource call passes the whole object to HttpRequest.
     */
    private SecurityTelnet securityInterface;
    private HttpRequest httpSession;
    private Http httpClient;
    /**
     * Set to null by createHttpClient when setup fails. The AHS paths check it for null to decide
     * whether a download can proceed.
     */
    private HttpEventHandler httpEventHandler;
    private String pendingText;
    private String pendingNote;
    private boolean busyFlag;
    /**
     * Raised by markDumpAvailable and cleared by fetchAhsLog. process calls fetchAhsLog only while
     * it is true.
     */
    protected boolean dumpPending = false;
    /**
     * Makes fetchAhsLog return at once while it is true. It is reset on each return path inside
     * the method that follows a started download.
     */
    protected boolean ahsFetchInProgress = false;
    /**
     * Day count written into the AHS download link. initState sets it to 365, setRecentDays
     * changes it, and a successful performDumpFetch2 or runAhsFetch resets it to 365.
     */
    private int ahsRecentDays;
    /**
     * Compared with the current time to enforce the two-hour gap in performDumpFetch2 and
     * runAhsFetch. fetchAhsLog sets it but does not check it.
     */
    protected Date lastAhsFetchTime;
    protected Date lastFetchDone = new Date(0);
    /**
     * Known errors, each an Error node with Trigger and Failure attributes. It is loaded from
     * ErrorList.xml when a stored record is read and saved back by writeErrorState.
     */
    private XmlNode errorList;
    /**
     * Error nodes queued during one writeErrorState pass. process recreates the list right before
     * each pass, so it must never be used before the first poll.
     */
    private List pendingErrors;
    private String productModel = "HA800";

    /**
     * Creates a new record: it fills the initial fields, reserves a slot under DataStore.lock,
     * schedules the first poll and writes the record while still holding the lock.
     */
    HpeDumpCollector(String description, String userName, String serviceProcessor, String dataStore,
                     String passwordKey, String referenceName) {
        super('\u0147');
        initSettings();
        // Null and all-blank keys both end up as NOT_SET. For example, "  " trims to an empty
        // string and fails the length test.
        if (passwordKey != null) {
            passwordKey = passwordKey.trim();
        }
        if (passwordKey == null || passwordKey.length() <= 0) {
            passwordKey = "NOT_SET";
        }
        // Interface 1 wraps this key. Its id goes into field 14, and getExtraScript later reads
        // the host of interface 1.
        portA = new NetworkAddress(passwordKey, 1);
        // Taking the lock covers finding free space and writing the record, so another writer
        // cannot take the same slot in between.
        synchronized (DataStore.lock) {
            position = DataStore.findSpace(entryType);
            // A TMP prefix marks a serial that has not been read from the server yet. getTransport
            // returns null while field 3 still starts with it.
            if (serviceProcessor == null) {
                serviceProcessor = "TMP" + getDeviceId();
            }
            fieldTable[0].setValue(description);
            fieldTable[1].setValue(userName);
            fieldTable[3].setValue(serviceProcessor);
            fieldTable[4].setValue(dataStore);
            // Index 19 is the UserId field created by initSettings, so referenceName becomes the
            // credential key that ensureSecurityInterface looks up.
            fieldTable[19].setValue(referenceName);
            fieldTable[5].setValue("New Entry");
            ((AddressField) fieldTable[14]).setValue(portA.getId());
            ((IntField) fieldTable[7]).setValue(12373);
            // The first poll is scheduled 2000 after creation, in whatever unit pollTimer uses.
            pollTimer.schedule(this, 2000);
            DataStore.writeRecord(this);
        }
        // Runs after the lock is released. It fills in defaults that are not part of the stored
        // fields.
        initState();
    }

    /**
     * Rebuilds a record from its stored form. The fields are read in table order, the next poll is
     * scheduled from field 18, and the saved error list is loaded.
     */
    HpeDumpCollector(RandomAccessFile file) throws IOException {
        super('\u0147');
        initSettings();
        // The fields must be read in the same order and count as they are written, because each
        // readFrom consumes the next bytes of the file.
        for (int i = 0; i < fieldTable.length; i++) {
            fieldTable[i].readFrom(file);
        }
        pollTimer.schedule(this, (int) fieldTable[18].getValue());
        XmlParser parser;
        XmlNode root;
        // This has to come after the fields are read, because readXmlFile builds the path from
        // field 3.
        errorList = (root = (parser = new XmlParser(readXmlFile("ErrorList.xml", true).getBytes())).root());
        initState();
    }

    /**
     * Shared by both constructors. It gives every record an HTTP session, a 365-day AHS window, an
     * epoch AHS timestamp so the first fetch is not blocked, and a non-null error list.
     */
    private void initState() {
        // Covers stored records whose serial field is empty, giving them the same TMP placeholder
        // that the creating constructor uses.
        if (getFieldString(3).length() <= 0)
            setFieldValue(3, "TMP" + getDeviceId());
        httpSession = new HttpRequest();
        httpSession.setTimeout(180);
        ahsRecentDays = 365;
        lastAhsFetchTime = new Date(0);
        // The creating constructor never loads a list, so its records always start with an empty
        // ErrorList node.
        if (errorList == null)
            errorList = new XmlNode("ErrorList");
    }

    /**
     * Sets up the default field table and then swaps in the UserId field at index 19. It must run
     * before any fieldTable access, which is why each constructor calls it first.
     */
    private void initSettings() {
        super.setDefaultType(settingCount);
        fieldTable[userIdSetting] = new StringField("UserId", 30);
        busyFlag = false;
    }

    /**
     * Turns the saved event list into a state number, merges the queued error nodes into errorList
     * and saves ErrorList.xml. It needs pendingErrors to be non-null, which process ensures.
     */
    private int writeErrorState() {
        XmlNode root;
        List eventStates;
        eventStates = new LinkedList();
        eventStates.add(Integer.valueOf(processEventLog()));
        int stateResult = 1;
        // The state starts at 1, becomes 4 if any entry is 4, and becomes 6 if any entry is 6. The
        // 6 loop runs second, so it wins. For example, entries [4, 6] give 6 and [4] gives 4.
        for (int i = 0; i < eventStates.size(); i++) {
            if (((Integer) eventStates.get(i)).equals(4)) {
                stateResult = 4;
            }
        }
        for (int i = 0; i < eventStates.size(); i++) {
            if (((Integer) eventStates.get(i)).equals(6)) {
                stateResult = 6;
            }
        }
        // These are the nodes that processErrorInfo queued and recordError did not remove later in
        // the same pass.
        for (Object pendingError : pendingErrors) {
            root = (XmlNode) pendingError;
            errorList.addElement(root);
        }
        // Saved under the device folder of the current serial, which is also where the constructor
        // reads it back from.
        writeXmlFile(getFieldString(-201) + File.separator + "ErrorList.xml", "ErrorList", errorList.toString());
        return stateResult;
    }

    /**
     * Reads EventList.xml as written by pollEvents, tags each event with an HTMStatus attribute,
     * and writes the file back. The returned state reflects the flagged events.
     */
    private int processEventLog() {
        XmlNode eventList;
        // If pollEvents failed during this poll, this is still the previous poll's file.
        eventList = new XmlParser(readXmlFile("EventList.xml", true).getBytes()).root();
        int resultState = 1;
        for (XmlNode event : eventList.children("Event")) {
            String report = event.child("Severity").text;
            XmlNode hpeNode = event.child("Oem").child("Hpe");
            String report2 = hpeNode.child("Severity").text;
            String eventNumber = hpeNode.child("EventNumber").text;
            String errorSum = "Event " + eventNumber + ": " + event.child("Message").text;

            // An event counts as flagged if its top-level Severity is Critical or Warning, or its
            // Oem Severity is Critical or Caution. For example, top-level "OK" with Oem "Caution"
            // is flagged.
            if (report.equals("Critical") || report.equals("Warning") || report2.equals("Critical") || report2.equals("Caution")) {
                statusText = "Caution/Critical Event(s)";
                resultState = recordError(resultState, errorSum, statusText);
                // resultState carries over from one event to the next. Once one flagged event
                // yields 6, every later flagged event also returns 6 from recordError and is
                // tagged New Error.
                if (resultState == 6) {
                    event.setAttribute("HTMStatus", "New Error");
                } else if (resultState == 4) {
                    event.setAttribute("HTMStatus", "Reported");
                }
            } else {
                // Unflagged events whose key is already in errorList are tagged Expired, and their
                // stored node is queued in pendingErrors.
                if (processErrorInfo(errorSum)) {
                    event.setAttribute("HTMStatus", "Expired");
                } else {
                    event.setAttribute("HTMStatus", "OK");
                }
            }
        }
        // Rewriting the file keeps the HTMStatus attributes, so the report built by onChar shows
        // them.
        writeXmlFile(getFieldString(-201) + File.separator + "EventList.xml", "EventList", eventList.toString());
        return resultState;
    }

    /**
     * Looks up the event key in errorList. An unknown key is added as a new Error node and gives
     * state 6. A known key gives 6 only if the incoming severity is already 6, and 4 otherwise.
     */
    private int recordError(int severity, String source, String report) {
        int resultState;
        resultState = severity;
        XmlNode entry = null;
        // The scan does not stop at the first match, so with duplicate Trigger values the last
        // matching node is the one used.
        for (XmlNode candidate : errorList.children("Error")) {
            if (candidate.attribute("Trigger").equals(source)) {
                entry = candidate;
            }
        }
        // Unknown key: for example "Event 7: Fan removed" becomes Trigger, with statusText as
        // Failure, and the new node is added to errorList right away.
        if (entry == null) {
            resultState = 6;
            entry = new XmlNode("Error");
            entry.setAttribute("Trigger", source);
            entry.setAttribute("Failure", report);
            errorList.addChild(entry);
            // Builds a comma-separated list. Starting from an empty label, two new keys give
            // "Event 7: A, Event 9: B".
            label = (label.length() > 0) ? label + ", " + source : source;
        } else {
            // A known key that is flagged again is taken back out of pendingErrors, so
            // writeErrorState does not pass it to addElement in this pass.
            resultState = (severity == 6) ? 6 : 4;
            for (Iterator queued = pendingErrors.iterator(); queued.hasNext(); ) {
                XmlNode queuedNode = (XmlNode) queued.next();
                if (queuedNode.attribute("Trigger").equals(source)) {
                    queued.remove();
                }
            }
        }
        return resultState;
    }

    /**
     * Returns true when some Error node has this key as its Trigger, and queues the last such node
     * for writeErrorState.
     */
    private boolean processErrorInfo(String eventKey) {
        boolean expected = false;
        XmlNode match = null;
        for (XmlNode candidate : errorList.children("Error")) {
            if (candidate.attribute("Trigger").equals(eventKey)) {
                expected = true;
                match = candidate;
            }
        }
        if (expected) {
            pendingErrors.add(match);
        }
        return expected;
    }

    /**
     * Builds a list of the field-3 values of every device whose status bits, masked with 0xff0,
     * equal 80. The list is passed to purgeDirectory together with the dump path.
     */
    static void sendToAgents(String dumpPath) {
        List keepList = null;
        for (DeviceBase current = (DeviceBase) firstDevice(); current != null; current = (DeviceBase) current.nextDevice()) {
            // Masking keeps bits 4 to 11. For example, status 0x05A gives 0x050, which is 80, so
            // it is kept, while 0x150 gives 336 and is skipped.
            if ((current.getStatusBits() & 0xff0) != 80) continue;
            if (keepList == null) {
                keepList = new LinkedList();
            }
            keepList.add(current.getFieldString(3));
        }
        // keepList stays null when no device matches.
        purgeDirectory(keepList, dumpPath);
    }

    /**
     * Downloads the AHS log for process when dumpPending is set. Unlike performDumpFetch2 and
     * runAhsFetch, it has no two-hour gate and no request status to update.
     */
    private void fetchAhsLog() {
        // Guards against overlapping downloads on this instance.
        if (ahsFetchInProgress) {
            return;
        }
        // A null result here, from a failed fetch, takes the else branch at the end, which logs
        // the failure and drops the pending flag.
        String priorAhs = fetchResource("/redfish/v1/managers/1/activehealthsystem/");
        if (priorAhs != null) {
            String extRef = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
                    "<Ahs>\r\n" +
                    priorAhs +
                    "</Ahs>\r\n";
            XmlParser parser;
            XmlNode rootNode;
            String path;
            parser = new XmlParser(extRef.getBytes());
            rootNode = parser.root();
            // With ahsRecentDays at 365, a link ending "=7" becomes "=365". A link ending "=14"
            // would become "=1365", because only one character is removed.
            path = rootNode.child("Links").child("RecentWeek").child("extref").text;
            // the last character of the link is replaced by the number of days to fetch
            path = path.substring(0, path.length() - 1) + Integer.toString(ahsRecentDays);
            IpAddressPort address = new IpAddressPort(getFieldValue("ip1"), 443);
            String uri = String.format("https://%s:%d%s", address.host, address.port, path);
            createHttpClient();
            // The flag and timestamps are set before the client is checked, so the timestamp is
            // updated even when the client cannot be built.
            ahsFetchInProgress = true;
            lastAhsFetchTime = new Date();
            dumpPending = false;
            if (httpEventHandler == null) {
                ahsFetchInProgress = false;
                return;
            }
            int statusCode = 0;
            // The local file is the device folder plus vendorName, serial and the current date in
            // yyyyMMdd form, with an .ahs suffix.
            String ahsLogDownload = getFieldString(-201) + File.separator + "HPE_" + getFieldString(3) +
                    "_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".ahs";
            try {
                // The credentials come from securityInterface, which process has already resolved
                // before this method runs.
                httpClient.setUser(securityInterface.getFieldText(1));
                httpClient.setPassword(securityInterface.getFieldText(2));
                httpClient.setLocalFile(ahsLogDownload);
                httpClient.get(uri);
                statusCode = httpEventHandler.getStatusCode();
            } catch (IPWorksException ewe) {
                Logger.log(90604, "FAILED TO GET URI '" + uri + "' - " + ewe);
                ahsFetchInProgress = false;
                return;
            }
            // Only status 200 counts as success. Any other code logs the status line and leaves no
            // DumpWriter entry.
            if (statusCode != 200) {
                Logger.log(90604, "AHS Log Fetch Status: " + httpClient.getStatusLine());
                ahsFetchInProgress = false;
                return;
            }
            // The DumpWriter is pointed at the downloaded file and given a header, so the download
            // is handed on as a dump of type D.
            DumpWriter ahsFile = new DumpWriter(this,
                    "<siteid>_<serial>_<timestamp>_<unique>_hitachi_HPE_ahsLog.ahs",
                    'D');
            ahsFile.setPath(ahsLogDownload);
            ahsFile.writeLine(0, "AHS Log Fetch Request");
            ahsFile.writeHeader(deviceIndex, periodicType, 0);
            ahsFile.close();
            ahsFetchInProgress = false;
            lastFetchDone = new Date();
        } else {
            // No AHS resource: the request is dropped instead of retried on the next poll, because
            // dumpPending is cleared.
            Logger.log(90604, "Unable to access AHS");
            dumpPending = false;
        }
    }

    /**
     * Fetches the first member of the Systems collection, writes About.xml with selected
     * properties, updates the serial and folder if the server reports a different serial, and then
     * polls every resource group. It returns false only when the collection is empty or a step
     * before the group polls throws.
     */
    private boolean pollSystemInfo() {
        String membersJson;
        List memberPaths;
        String dirPath;
        try {
            memberPaths = listMembers("/redfish/v1/Systems/");
            // listMembers returns an empty list when the collection cannot be fetched, which lands
            // in the false branch.
            if (memberPaths.size() > 0) {
                // Only the first system is used. Its path, with a trailing slash, is the base for
                // the per-system groups below.
                dirPath = (String) memberPaths.get(0);
                dirPath = dirPath.endsWith("/") ? dirPath : dirPath + "/";
                membersJson = fetchResource(dirPath);
                String propertiesXml =
                        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
                                "<About>\r\n" +
                                membersJson +
                                "</About>\r\n";
                XmlParser aboutParser = new XmlParser(propertiesXml.getBytes());
                XmlNode aboutRoot = aboutParser.root();
                XmlNode elemReport = new XmlNode("About");
                // Only these twelve properties are copied from the system resource into the About
                // node.
                String[] propertyTags = new String[]{
                        "BiosVersion",
                        "HostName",
                        "IndicatorLED",
                        "Manufacturer",
                        "Model",
                        "Name",
                        "PowerState",
                        "SKU",
                        "SerialNumber",
                        "Status",
                        "SystemType",
                        "UUID",
                };
                for (String property : propertyTags) {
                    elemReport.addChild(aboutRoot.child(property));
                }
                // The serial check below reads this file back, so it has to be written first.
                writeXmlFile(getFieldString(-201) + File.separator + "About.xml", "About", elemReport.toString());
                try {
                    // Runs before the group polls so that their files are written into the folder
                    // named after the new serial. A failure here is only logged and polling goes
                    // on.
                    String serial = getFieldString(3);
                    String aboutJson = readXmlFile("About.xml", true);
                    XmlParser xmlParser = new XmlParser(aboutJson.getBytes());
                    XmlNode documentRoot = xmlParser.root();
                    XmlNode serialNode = documentRoot.findChild("SerialNumber");
                    if (!serial.equals(serialNode.text)) {
                        // A serial that does not resolve to a direct child of the vendor folder is
                        // rejected before field 3 changes. See isSerialFolderName.
                        if (!isSerialFolderName(serialNode.text)) {
                            throw new IOException("Serial number is not a folder name: " + serialNode.text);
                        }
                        // The old folder path is captured before field 3 changes, because
                        // getFieldString(-201) is derived from it.
                        File sourceDir = new File(getFieldString(-201));
                        setFieldValue(3, serialNode.text);
                        File targetDir = new File(getFieldString(-201));
                        // If the rename fails, field 3 keeps the new serial anyway, so later files
                        // go to the new path.
                        if (sourceDir.renameTo(targetDir)) {
                            Logger.log(90112, "Serial Number changed from " + serial + " to " + getFieldString(3));
                        } else {
                            Logger.log(90613, "FAILED TO CHANGE SERIAL NUMBER FROM " + serial + " to " + getFieldString(3));
                        }
                    }
                } catch (Exception e) {
                    Logger.log(90614, "FAILED TO SET SERIAL - " + e);
                }
                // Each group poll catches and logs its own errors, and their return values are
                // ignored, so one failed group does not stop the rest or change the result.
                pollChassis("/redfish/v1/Chassis/");
                pollEthernet(dirPath + "EthernetInterfaces");
                pollFirmware("/redfish/v1/UpdateService/FirmwareInventory");
                pollMemory(dirPath + "Memory");
                pollNetworkInterfaces(dirPath + "NetworkInterfaces");
                pollPciDevices(dirPath + "PCIDevices");
                pollPciSlots(dirPath + "PCISlots");
                pollProcessors(dirPath + "Processors");
                pollSmartStorage(dirPath + "SmartStorage");
                pollStorage(dirPath + "Storage");
                pollUsbDevices(dirPath + "USBDevices");
                pollUsbPorts(dirPath + "USBPorts");
                pollEvents(dirPath + "LogServices/IML/Entries");
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception up to this point, such as a parse error on the system resource, makes
            // the whole poll fail, and process returns 2.
            Logger.log(90602, "FAILED TO GET SYSTEM INFO " + e);
            return false;
        }
        return true;
    }

    /**
     * Fetches one BIOS resource and saves it as Bios.xml. A null fetch makes writeXmlFile throw on
     * data.substring; the exception lands in the catch and the method returns false.
     */
    private boolean pollBiosInfo(String biosPath) {
        boolean success;
        String properties;
        success = false;
        try {
            biosPath = biosPath.endsWith("/") ? biosPath : biosPath + "/";
            properties = fetchResource(biosPath);
            success = true;
            String propertiesFile = getFieldString(-201) + File.separator + "Bios.xml";
            // writeXmlFile skips the Bios wrapper only when the fetched text already starts with a
            // Bios tag.
            writeXmlFile(propertiesFile, "Bios", properties);
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET BIOS INFO " + e);
            return false;
        }
        return success;
    }

    /**
     * Builds ChassisList.xml. Each chassis holds its own data, its Devices collection, its network
     * adapters with their functions and ports, and its Power and Thermal resources, under the
     * names that reportTemplate expects.
     */
    private boolean pollChassis(String memberPath) {
        String buffer;
        List chasisMemberPaths;
        String memberData;
        List networkMemberPaths;
        boolean status;
        status = false;
        try {
            // The collection is listed once here. After that the parameter is reused as the path
            // of each network adapter.
            memberPath = memberPath.endsWith("/") ? memberPath : memberPath + "/";
            chasisMemberPaths = listMembers(memberPath);
            StringBuilder chassisXml = new StringBuilder();
            for (int i = 0; i < chasisMemberPaths.size(); i++) {
                // Member links may come with or without a trailing slash. Adding one keeps the
                // sub-paths such as "Devices" and "Power" correctly joined.
                buffer = ((String) chasisMemberPaths.get(i)).endsWith("/") ?
                        (String) chasisMemberPaths.get(i) : ((String) chasisMemberPaths.get(i)) + "/";
                memberData = fetchResource(buffer);
                chassisXml.append("<Chassis>\r\n");
                chassisXml.append(memberData);
                // A chassis without a Devices collection still gets an empty DevicesList, because
                // pollCollection always writes its opening and closing tags.
                chassisXml.append(pollCollection(buffer + "Devices", "DevicesList", "Device"));
                networkMemberPaths = listMembers(buffer + "NetworkAdapters");
                chassisXml.append("<NetworkAdapterList>\r\n");
                for (int j = 0; j < networkMemberPaths.size(); j++) {
                    memberPath = ((String) networkMemberPaths.get(j)).endsWith("/") ?
                            (String) networkMemberPaths.get(j) : ((String) networkMemberPaths.get(j)) + "/";
                    String networkMember = fetchResource(memberPath);
                    chassisXml.append("<NetworkAdapter>\r\n");
                    chassisXml.append(networkMember);
                    chassisXml.append(pollCollection(memberPath + "NetworkDeviceFunctions", "NetworkDeviceFunctionList", "NetworkDeviceFunction"));
                    chassisXml.append(pollCollection(memberPath + "NetworkPorts", "NetworkPortList", "NetworkPort"));
                    chassisXml.append("</NetworkAdapter>\r\n");
                }
                chassisXml.append("</NetworkAdapterList>\r\n");
                String power = fetchResource(buffer + "Power");
                // Power and Thermal are fetched as single resources and wrapped in PowerObject and
                // ThermalObject, the names used in reportTemplate.
                chassisXml.append("<PowerObject>\r\n" + power + "</PowerObject>\r\n");
                String thermal = fetchResource(buffer + "Thermal");
                chassisXml.append("<ThermalObject>\r\n" + thermal + "</ThermalObject>\r\n");
                chassisXml.append("</Chassis>\r\n");
            }
            // The data starts with a Chassis tag, not ChassisList. For example, characters 1 to 11
            // are "Chassis>\r\n<", so writeXmlFile adds the ChassisList wrapper.
            buffer = getFieldString(-201) + File.separator + "ChassisList.xml";
            writeXmlFile(buffer, "ChassisList", chassisXml.toString());
            status = true;
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET CHASSIS INFO " + e);
            return false;
        }
        return status;
    }

    /**
     * Saves the system's EthernetInterfaces collection as EthernetInterfaceList.xml.
     * pollCollection already emits the root tag, so writeXmlFile adds no second wrapper.
     */
    private boolean pollEthernet(String memberPath) {
        String network;
        String dirName;
        boolean success;
        success = false;
        try {
            dirName = pollCollection(memberPath, "EthernetInterfaceList", "EthernetInterface");
            network = dirName;
            success = true;
            String listFile = getFieldString(-201) + File.separator + "EthernetInterfaceList.xml";
            writeXmlFile(listFile, "EthernetInterfaceList", network);
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET ETHERNET INTERFACE INFO " + e);
            return false;
        }
        return success;
    }

    /**
     * Reads the event log entries collection, which includes the entries themselves, keeps only
     * entries from the last 14 days, sorts them newest first, and writes EventList.xml for
     * processEventLog and the reports.
     */
    private boolean pollEvents(String memberPath) {
        XmlNode eventsRoot;
        XmlNode[] entries;
        String members;
        String memberPathWithSlash;
        try {
            memberPathWithSlash = memberPath.endsWith("/") ? memberPath : memberPath + "/";
            // Unlike pollCollection, the entries are not fetched one by one; they are read
            // directly from the Members array of this single response.
            members = fetchResource(memberPathWithSlash);

            // On a null fetch, EventList.xml is left as it is, so processEventLog reads the
            // previous poll's events.
            if (members == null) {
                return false;
            }
            members = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
                    "<Events>\r\n" +
                    members +
                    "</Events>\r\n";
            XmlParser parser = new XmlParser(members.getBytes());
            XmlNode parsedData = parser.root();
            // Each array entry appears as an Element node, the same layout that listMembers relies
            // on.
            entries = parsedData.child("Members").children("Element");
            eventsRoot = new XmlNode("EventList");
            // The cutoff is fourteen days back from now. An entry whose Created time equals the
            // cutoff is kept, because only times strictly before it are dropped.
            Instant expirationInstant = Instant.now().minus(14, ChronoUnit.DAYS);
            for (XmlNode current : entries) {
                // Renaming to Event lets processEventLog and the reportTemplate EventList path
                // find these nodes.
                current.name = "Event";
                // Created must be text that Instant.parse accepts, and Id must be an integer.
                // Otherwise an exception ends the method before the file is written.
                Instant created = Instant.parse(current.child("Created").text);
                if (!created.isBefore(expirationInstant)) {
                    // keep the list newest first; equal timestamps are ordered by descending id
                    boolean inserted = false;
                    for (XmlNode item : eventsRoot.children("Event")) {
                        Instant possibleDate =
                                Instant.parse(item.child("Created").text);
                        int id = Integer.parseInt(current.child("Id").text);
                        int possibleId = Integer.parseInt(item.child("Id").text);
                        // For example, with equal Created times, an entry with Id 7 meets an
                        // existing entry with Id 5, satisfies id >= possibleId, and is merged at
                        // that position.
                        if (created.isAfter(possibleDate) ||
                                (!created.isAfter(possibleDate) && !created.isBefore(possibleDate) && id >= possibleId)) {
                            eventsRoot.mergeChild(current, item);
                            inserted = true;
                            break;
                        }
                    }
                    // Entries older than every existing one, or the first entry, are appended at
                    // the end.
                    if (!inserted) {
                        eventsRoot.addChild(current, false);
                    }
                }
            }
            // The list is written even when no entries are recent enough, so the file then holds
            // an empty EventList.
            String fileName = getFieldString(-201) + File.separator + "EventList.xml";
            writeXmlFile(fileName, "EventList", eventsRoot.toString());
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET EVENTS " + e);
            return false;
        }
        return true;
    }

    /**
     * Saves the firmware inventory collection as FirmwareList.xml. A fetch failure inside
     * pollCollection just leaves the list empty, while an exception is logged and returns false.
     */
    private boolean pollFirmware(String memberPath) {
        boolean success;
        String xml;
        success = false;
        try {
            xml = pollCollection(memberPath, "FirmwareList", "Firmware");
            success = true;
            String fileName = getFieldString(-201) + File.separator + "FirmwareList.xml";
            writeXmlFile(fileName, "FirmwareList", xml);
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET FIRMWARE INFO " + e);
            return false;
        }
        return success;
    }

    /**
     * Saves the system's Memory collection as MemoryList.xml, following the same pattern as the
     * other single-collection polls.
     */
    private boolean pollMemory(String memberPath) {
        String xml;
        boolean ok;
        ok = false;
        try {
            xml = pollCollection(memberPath, "MemoryList", "Memory");
            ok = true;
            String fileName = getFieldString(-201) + File.separator + "MemoryList.xml";
            writeXmlFile(fileName, "MemoryList", xml);
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET MEMORY INFO " + e);
            return false;
        }
        return ok;
    }

    /**
     * Builds MemoryDomainList.xml, with each domain followed by its MemoryChunks collection.
     * pollSystemInfo does not call this method.
     */
    private boolean pollMemoryDomains(String memberPath) {
        String fileName;
        boolean status;
        status = false;
        try {
            List memoryDomains = listMembers(memberPath);
            StringBuilder memoryList = new StringBuilder();
            memoryList.append("<MemoryDomainList>\r\n");
            for (int i = 0; i < memoryDomains.size(); i++) {
                String domainPath = ((String) memoryDomains.get(i)).endsWith("/") ?
                        (String) memoryDomains.get(i) : ((String) memoryDomains.get(i)) + "/";
                String domainXml = fetchResource(domainPath);
                memoryList.append("<MemoryDomain>\r\n");
                memoryList.append(domainXml);
                memoryList.append(pollCollection(domainPath + "MemoryChunks", "MemoryChunkList", "MemoryChunk"));
                memoryList.append("</MemoryDomain>\r\n");
            }
            memoryList.append("</MemoryDomainList>\r\n");
            fileName = getFieldString(-201) + File.separator + "MemoryDomainList.xml";
            writeXmlFile(fileName, "MemoryDomainList", memoryList.toString());
            status = true;
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET MEMORY DOMAIN INFO " + e);
            return false;
        }
        return status;
    }

    /**
     * Builds NetworkInterfaceList.xml. Each interface is followed by its NetworkDeviceFunctions
     * and NetworkPorts collections, in the same layout as the network adapters in pollChassis.
     */
    private boolean pollNetworkInterfaces(String interfacesPath) {
        String fileName;
        boolean status;
        status = false;
        try {
            List networkInterfaces = listMembers(interfacesPath);
            StringBuilder interfaceList = new StringBuilder();
            interfaceList.append("<NetworkInterfaceList>\r\n");
            for (int i = 0; i < networkInterfaces.size(); i++) {
                // The parameter is listed once above and reused here as the path of each
                // interface, so the original value is gone after the first iteration.
                interfacesPath = ((String) networkInterfaces.get(i)).endsWith("/") ?
                        (String) networkInterfaces.get(i) : ((String) networkInterfaces.get(i)) + "/";
                String interfaceXml = fetchResource(interfacesPath);
                interfaceList.append("<NetworkInterface>\r\n");
                interfaceList.append(interfaceXml);
                interfaceList.append(pollCollection(interfacesPath + "NetworkDeviceFunctions", "NetworkDeviceFunctionList", "NetworkDeviceFunction"));
                interfaceList.append(pollCollection(interfacesPath + "NetworkPorts", "NetworkPortList", "NetworkPort"));
                interfaceList.append("</NetworkInterface>\r\n");
            }
            interfaceList.append("</NetworkInterfaceList>\r\n");
            fileName = getFieldString(-201) + File.separator + "NetworkInterfaceList.xml";
            writeXmlFile(fileName, "NetworkInterfaceList", interfaceList.toString());
            status = true;
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET NETWORK INTERFACE " + e);
            return false;
        }
        return status;
    }

    /**
     * Saves the PCIDevices collection as PCIDeviceList.xml. The root tag comes from
     * pollCollection.
     */
    private boolean pollPciDevices(String memberPath) {
        String fileName;
        boolean status;
        String devicesXml;
        status = false;
        try {
            devicesXml = pollCollection(memberPath, "PCIDeviceList", "PCIDevice");
            status = true;
            fileName = getFieldString(-201) + File.separator + "PCIDeviceList.xml";
            writeXmlFile(fileName, "PCIDeviceList", devicesXml);
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET PCI DEVICE INFO " + e);
            return false;
        }
        return status;
    }

    /**
     * Saves the PCISlots collection as PCISlotList.xml, whose root matches the PCISlotList path in
     * reportTemplate.
     */
    private boolean pollPciSlots(String memberPath) {
        String xml;
        boolean status;
        status = false;
        try {
            xml = pollCollection(memberPath, "PCISlotList", "PCISlot");
            status = true;
            String fileName = getFieldString(-201) + File.separator + "PCISlotList.xml";
            writeXmlFile(fileName, "PCISlotList", xml);
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET PCI SLOT INFO " + e);
            return false;
        }
        return status;
    }

    /**
     * Saves the Processors collection as ProcessorList.xml, whose root matches the ProcessorList
     * path in reportTemplate.
     */
    private boolean pollProcessors(String memberPath) {
        String xml;
        boolean status;
        status = false;
        try {
            xml = pollCollection(memberPath, "ProcessorList", "Processor");
            status = true;
            String fileName = getFieldString(-201) + File.separator + "ProcessorList.xml";
            writeXmlFile(fileName, "ProcessorList", xml);
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET PROCESSOR INFO " + e);
            return false;
        }
        return status;
    }

    /**
     * Builds SmartStorage.xml from the storage root resource, then its ArrayControllers (each with
     * disk, logical drive, enclosure and unconfigured drive collections), then its HostBusAdapters
     * with their disk drives.
     */
    private boolean pollSmartStorage(String smartStoragePath) {
        String storageFile;
        List memberPaths;
        String storageMemberXml;
        boolean status;
        status = false;
        try {
            StringBuilder storageReport = new StringBuilder();
            storageFile = smartStoragePath.endsWith("/") ? smartStoragePath : smartStoragePath + "/";
            // The root resource's own text goes first, so writeXmlFile adds the SmartStorage
            // wrapper unless this text already begins with that tag.
            storageMemberXml = fetchResource(storageFile);
            storageReport.append(storageMemberXml);
            // A missing collection gives an empty list, which leaves an empty ArrayControllerList.
            memberPaths = listMembers(storageFile + "ArrayControllers");
            storageReport.append("<ArrayControllerList>\r\n");
            for (int i = 0; i < memberPaths.size(); i++) {
                smartStoragePath = ((String) memberPaths.get(i)).endsWith("/") ?
                        (String) memberPaths.get(i) : ((String) memberPaths.get(i)) + "/";
                String controllerXml = fetchResource(smartStoragePath);
                storageReport.append("<ArrayController>\r\n");
                storageReport.append(controllerXml);
                storageReport.append(pollCollection(smartStoragePath + "DiskDrives", "DiskDriveList", "DiskDrive"));
                storageReport.append(pollCollection(smartStoragePath + "LogicalDrives", "LogicalDriveList", "LogicalDrive"));
                storageReport.append(pollCollection(smartStoragePath + "StorageEnclosures", "StorageEnclosureList", "StorageEnclosure"));
                storageReport.append(pollCollection(smartStoragePath + "UnconfiguredDrives", "UnconfiguredDriveList", "UnconfiguredDrive"));
                storageReport.append("</ArrayController>\r\n");
            }
            storageReport.append("</ArrayControllerList>\r\n");
            // The parameter was reused for member paths, so this listing uses storageFile, which
            // still holds the normalized root path.
            memberPaths = listMembers(storageFile + "HostBusAdapters");
            storageReport.append("<HostBusAdapterList>\r\n");
            for (int i = 0; i < memberPaths.size(); i++) {
                smartStoragePath = ((String) memberPaths.get(i)).endsWith("/") ?
                        (String) memberPaths.get(i) : ((String) memberPaths.get(i)) + "/";
                String hbaXml = fetchResource(smartStoragePath);
                storageReport.append("<HostBusAdapter>\r\n");
                storageReport.append(hbaXml);
                storageReport.append(pollCollection(smartStoragePath + "DiskDrives", "DiskDriveList", "DiskDrive"));
            }
            storageReport.append("</HostBusAdapterList>\r\n");
            // storageFile is reused again, now for the output file path.
            storageFile = getFieldString(-201) + File.separator + "SmartStorage.xml";
            writeXmlFile(storageFile, "SmartStorage", storageReport.toString());
            status = true;
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET SMART STORAGE INFO " + e);
            return false;
        }
        return status;
    }

    /**
     * Builds StorageList.xml, with each storage member followed by its Volumes collection.
     */
    private boolean pollStorage(String storagePath) {
        String storageFile;
        List memberPaths;
        String memberXml;
        boolean status;
        status = false;
        try {
            StringBuilder storageReport;
            storageReport = new StringBuilder();
            memberPaths = listMembers(storagePath);
            storageReport.append("<StorageList>\r\n");
            for (int i = 0; i < memberPaths.size(); i++) {
                storagePath = ((String) memberPaths.get(i)).endsWith("/") ?
                        (String) memberPaths.get(i) : ((String) memberPaths.get(i)) + "/";
                memberXml = fetchResource(storagePath);
                storageReport.append("<Storage>\r\n");
                storageReport.append(memberXml);
                storageReport.append(pollCollection(storagePath + "Volumes", "VolumeList", "Volume"));
                storageReport.append("</Storage>\r\n");
            }
            storageReport.append("</StorageList>\r\n");
            storageFile = getFieldString(-201) + File.separator + "StorageList.xml";
            writeXmlFile(storageFile, "StorageList", storageReport.toString());
            status = true;
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET STORAGE INFO " + e);
            return false;
        }
        return status;
    }

    /**
     * Saves the USBDevices collection as USBDeviceList.xml.
     */
    private boolean pollUsbDevices(String memberPath) {
        String fileName;
        String data;
        boolean ok;
        ok = false;
        try {
            data = pollCollection(memberPath, "USBDeviceList", "USBDevice");
            ok = true;
            fileName = getFieldString(-201) + File.separator + "USBDeviceList.xml";
            writeXmlFile(fileName, "USBDeviceList", data);
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET USB DEVICE INFO " + e);
            return false;
        }
        return ok;
    }

    /**
     * Saves the USBPorts collection as USBPortList.xml.
     */
    private boolean pollUsbPorts(String memberPath) {
        String name;
        boolean ok;
        ok = false;
        try {
            name = pollCollection(memberPath, "USBPortList", "USBPort");
            ok = true;
            String propertiesFile = getFieldString(-201) + File.separator + "USBPortList.xml";
            writeXmlFile(propertiesFile, "USBPortList", name);
        } catch (Exception e) {
            Logger.log(90602, "FAILED TO GET USB PORT INFO " + e);
            return false;
        }
        return ok;
    }

    /**
     * Available only when the UserId field names credentials of type 10. getTransport requires
     * exactly this text.
     */
    @Override
    final String getDisplayStatus() {
        String status;
        Credentials credentials = SecurityRegistry.findCredentials(getFieldString(userIdSetting));
        if (credentials == null || credentials.getType() != 10) {
            status = "No Dump User Defined";
        } else {
            status = "Available";
        }
        return status;
    }

    /**
     * The same code, 18, is passed to CentralDumpFetch.getDeviceLabel in getTransport.
     */
    @Override
    final int getDeviceCode() {
        return 18;
    }

    /**
     * Parses ErrorList.xml from the current device folder. It uses the same read path as the
     * stored-record constructor.
     */
    private XmlNode loadErrorList() {
        String eventFileName = readXmlFile("ErrorList.xml", true);
        XmlParser eventParser = new XmlParser(eventFileName.getBytes());
        return eventParser.root();
    }

    /**
     * Negative ids are computed values; every other id goes to the stored fields. The folder for
     * -201 is fileStoreRoot, vendorName and field 3 joined by File.separator, so with serial "S1"
     * it ends in vendorName then "S1".
     */
    @Override
    final String getFieldString(int fieldId) {
        switch (fieldId) {
            case -31:
                return productModel;
            case -30:
                return "Server";
            case -201:
                // This is recomputed on every call, so changing field 3 or fileStoreRoot
                // immediately moves every later file read and write.
                return fileStoreRoot + File.separator + vendorName + File.separator + getFieldString(3);
            case -202:
                return getFieldString(-201) + File.separator + "data.xml";
            case -11:
                return "Server";
            case -10:
                return "Hitachi Advanced Server HA800";
        }
        return super.getFieldString(fieldId);
    }

    /**
     * Returns one XML fragment for a Redfish collection. For example, two members under
     * ("…/Memory", "MemoryList", "Memory") give a MemoryList element with two Memory children,
     * each holding one member's fetched text.
     */
    private String pollCollection(String sourcePath, String collectionName, String entryName) {
        List members;
        String collXml;
        StringBuilder result;
        int i;
        result = new StringBuilder();
        sourcePath = sourcePath.endsWith("/") ? sourcePath : sourcePath + "/";
        // A collection that cannot be fetched gives no members, so the result is just the opening
        // and closing collection tags.
        members = listMembers(sourcePath);
        result.append("<" + collectionName + ">\r\n");
        for (i = 0; i < members.size(); i++) {
            String memberPath = ((String) members.get(i)).endsWith("/") ?
                    (String) members.get(i) : ((String) members.get(i)) + "/";
            collXml = fetchResource(memberPath);
            result.append("<" + entryName + ">\r\n" + collXml + "</" + entryName + ">\r\n");
        }
        result.append("</" + collectionName + ">\r\n");
        collXml = result.toString();
        return collXml;
    }

    /**
     * Returns the link of each collection member in response order, taken from the _odata_id child
     * of every Element under Members. A null fetch returns an empty list.
     */
    private List listMembers(String memberPath) {
        XmlNode[] members;
        int i;
        List memberList = new LinkedList();
        String fullPath = memberPath.endsWith("/") ? memberPath : memberPath + "/";
        String members1 = fetchResource(fullPath);
        if (members1 == null) {
            return memberList;
        }
        members1 = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
                "<Collection>\r\n" +
                members1 +
                "</Collection>\r\n";
        XmlParser parser = new XmlParser(members1.getBytes());
        XmlNode root = parser.root();
        XmlNode membersNode = root.child("Members");
        // Members must exist in the response. The code calls children on it without checking.
        members = membersNode.children("Element");
        for (i = 0; i < members.length; i++) {
            XmlNode curNode = members[i];
            memberList.add(curNode.child("_odata_id").text);
        }
        return memberList;
    }

    /**
     * Same idea as listMembers, but it uses getJson instead of getJsonSanitized, applies the tag
     * character replacement itself, and reads the _odata.id child.
     */
    private List listLinks(String linkUri) {
        List linkList = new LinkedList();
        XmlNode[] links;
        int i;
        HttpRequest localSession = new HttpRequest();
        localSession.setTimeout(180);
        IpAddressPort address = new IpAddressPort(getFieldValue("ip1"), 443);
        String uri = String.format("https://%s:%d%s", address.host, address.port, linkUri);
        String jsonPage = localSession.getJson(uri, securityInterface);
        if (jsonPage == null) {
            return linkList;
        } else {
            // The same replacement as in fetchResource. For example, a tag such as "<@x>" becomes
            // "<_x>", while '@' in text outside tags is left as it is.
            jsonPage = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
                    "<Links>\r\n" +
                    jsonPage.replaceAll("[@#{}&()](?=[^<>]*>)", "_") +
                    "</Links>\r\n";
            XmlParser parser = new XmlParser(jsonPage.getBytes());
            XmlNode root = parser.root();
            XmlNode rootNode = root.child("Members");
            links = rootNode.children("Element");
            for (i = 0; i < links.length; i++) {
                XmlNode curNode = links[i];
                linkList.add(curNode.child("_odata.id").text);
            }
        }
        return linkList;
    }

    /**
     * Returns the node that registers this device for central dump acquisition, or null until the
     * feature is on, a real serial has been read and credentials are available.
     */
    @Override
    final XmlNode getTransport() {
        if (!Settings.getBoolean("CentralDumpAcquisition")) {
            return null;
        }
        // A TMP serial is the placeholder from the constructor or initState, replaced only when
        // pollSystemInfo reads the real one.
        if (getFieldString(3).startsWith("TMP")) {
            return null;
        }
        if (!getDisplayStatus().equals("Available")) {
            return null;
        }
        XmlNode port = new XmlNode("Systems");
        port.setAttribute("Serial", getFieldString(3));
        port.setAttribute("DeviceType", CentralDumpFetch.getDeviceLabel(18));
        port.setAttribute("Polling", "Dump");
        return port;
    }

    /**
     * Returns the whole file with a real XML declaration put in front and lines joined with CRLF.
     * On any IOException it logs and returns an empty string, without the declaration.
     */
    private String readXmlFile(String fileName, boolean addXmlPi) {
        boolean success = false;
        StringBuilder stringbuffer = new StringBuilder();
        // The declaration is needed because writeXmlFile writes only a comment line instead of
        // one.
        stringbuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
        BufferedReader reader = null;
        try {
            // The same path as getFieldString(-201) plus the file name, built inline.
            String fullName = fileStoreRoot + File.separator + vendorName + File.separator +
                    getFieldString(3) + File.separator + fileName;
            reader = new BufferedReader(new FileReader(fullName));
            String line;
            while ((line = reader.readLine()) != null) {
                stringbuffer.append(line);
                stringbuffer.append("\r\n");
            }
            success = true;
        } catch (IOException e) {
            Logger.log(90608, "FAILED TO READ PROPERTIES(XML): " + fileName + " - " + e);
        }
        // The reader is closed on both success and failure, and errors from close are ignored.
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        if (success) {
            return stringbuffer.toString();
        } else {
            return "";
        }
    }

    /**
     * Resolves the UserId field to credentials of type 10 and stores them. Otherwise it marks the
     * device as not monitored and returns false, which makes process return 3.
     */
    private boolean ensureSecurityInterface() {
        boolean okay = false;
        Credentials credentials = SecurityRegistry.findCredentials(getFieldString(userIdSetting));
        if (credentials == null || credentials.getType() != 10) {
            setNotMonitored("Invalid User ID", "A valid Remote-User ID must be defined.");
        } else {
            // Type 10 credentials are handled as SecurityTelnet, which supplies the user and
            // password fields for the AHS download.
            securityInterface = (SecurityTelnet) credentials;
            okay = true;
        }
        return okay;
    }

    /**
     * Builds a new Http client and event handler on every call, replacing any earlier pair. On
     * failure it leaves httpEventHandler null as the only signal to callers.
     */
    private void createHttpClient() {
        boolean result = false;
        httpClient = new Http();
        httpEventHandler = new HttpEventHandler(httpTimeoutMs, 4096);
        try {
            // The runtime license key comes from Settings.buildKey(1). An IPWorksException from
            // this or the config calls skips the rest of the setup.
            httpClient.setRuntimeLicense(Settings.buildKey(1));
            httpClient.config("UseDaemonThreads=true");
            httpClient.config("GUIAvailable=false");
            httpClient.addHttpEventListener(httpEventHandler);
            httpEventHandler.enableResetOnServer();
            result = true;
        } catch (IPWorksException iwe) {
            Logger.log(90602, "AHS: Error: " + iwe);
        } catch (TooManyListenersException tmle) {
            Logger.log(90602, "AHS: TOO MANY LISTENERS");
        }
        // Both caught failures end here, so the handler is dropped whichever step failed.
        if (!result) {
            Logger.log(90503, "Failed to build HTTPS client");
            httpEventHandler = null;
        }
    }

    /**
     * Makes a GET request for one REST path on host field ip1 at port 443 using a fresh
     * HttpRequest, and returns the sanitized text with the tag character replacement applied, or
     * null.
     */
    private String fetchResource(String uriPath) {
        HttpRequest localSession = new HttpRequest();
        localSession.setTimeout(180);
        // A null path or the literal text "null" (in any case) returns null without a request.
        // Such a value can come from a missing link.
        if (uriPath == null || "null".equalsIgnoreCase(uriPath)) {
            return null;
        }
        String restUri;
        IpAddressPort address = new IpAddressPort(getFieldValue("ip1"), 443);
        restUri = String.format("https://%s:%d%s", address.host, address.port, uriPath);
        String json = localSession.getJsonSanitized(restUri, securityInterface);
        if (json == null) {
            return null;
        }
        // characters that are not valid in XML tag names are replaced inside tags
        return json.replaceAll("[@#{}&()](?=[^<>]*>)", "_");
    }

    /**
     * Delegates to a detail page object constructed with this device and the emit flag.
     */
    @Override
    protected final String getJsonDetail(boolean emit) {
        HpeDetailPage detail = new HpeDetailPage(this, emit);
        return detail.buildDocument();
    }

    /**
     * Downloads the AHS log for a central dump request, if one exists. Each outcome is reported to
     * the request: 8 when blocked by the two-hour gap, 5 with a reason on failure, 2 before the
     * download and 7 after it.
     */
    @Override
    final void performDumpFetch2(GenericDumpFetch rec) {
        DumpFetchRequest req = CentralDumpFetch.instance.findDumpRequest(this);
        // Credentials are resolved here only when no poll has done it yet.
        if (securityInterface == null)
            if (!ensureSecurityInterface()) {
                Logger.log(90507, "SecurityInterface does not exist");
                if (req != null)
                    req.setStatusWithMessage(5, "LogonFailed", "SecurityInterface does not exist");
                return;
            }
        // 7200000 ms is two hours. lastAhsFetchTime starts at epoch zero in initState, so the first
        // request always passes this gate.
        if (((new Date()).getTime() - lastAhsFetchTime.getTime()) < 7200000L) {
            Logger.log(90504, "No AHS Log Fetch within 2 hours of " + StringUtil.formatDate(lastAhsFetchTime, StringUtil.DATE_FORMAT));
            if (req != null)
                req.setStatus(8);
            return;
        }
        // The AHS resource supplies the RecentWeek link that the download URI is built from.
        String priorAhs = fetchResource("/redfish/v1/managers/1/activehealthsystem/");
        if (priorAhs == null) {
            Logger.log(90604, "Unable to access AHS");
            if (req != null)
                req.setStatusWithMessage(5, "DumpFailed", "Unable to access Active Health System");
            return;
        }
        String extRef = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
                "<Ahs>\r\n" +
                priorAhs +
                "</Ahs>\r\n";
        // The timestamp is set before the download, so a failed download still blocks another
        // attempt for two hours.
        lastAhsFetchTime = new Date();
        XmlParser parser = new XmlParser(extRef.getBytes());
        XmlNode rootNode = parser.root();
        String path = rootNode.child("Links").child("RecentWeek").child("extref").text;
        // The last character of the link is replaced with the day count. For example, "=7" becomes
        // "=365".
        path = path.substring(0, path.length() - 1) + Integer.toString(ahsRecentDays);
        IpAddressPort address = new IpAddressPort(getFieldValue("ip1"), 443);
        String uri = String.format("https://%s:%d%s", address.host, address.port, path);
        // A new client is built for each request, and a null handler means setup failed.
        createHttpClient();
        if (httpEventHandler == null) {
            if (req != null)
                req.setStatusWithMessage(5, "DumpFailed", "Failed to build HTTPS client");
            return;
        }
        int statusCode = 0;
        // Unlike fetchAhsLog, the file name starts with a fixed model prefix instead of
        // vendorName.
        String ahsLogDownload = getFieldString(-201) + File.separator + "HA800" + "_" + getFieldString(3) +
                "_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".ahs";
        // Status 2 is set only after every check has passed, right before the network transfer.
        if (req != null)
            req.setStatus(2);
        try {
            httpClient.setUser(securityInterface.getFieldText(1));
            httpClient.setPassword(securityInterface.getFieldText(2));
            httpClient.setLocalFile(ahsLogDownload);
            httpClient.get(uri);
            statusCode = httpEventHandler.getStatusCode();
        } catch (IPWorksException ewe) {
            Logger.log(90604, "FAILED TO GET URI '" + uri + "' - " + ewe);
            if (req != null)
                req.setStatusWithMessage(5, "DumpFailed", "AHS Log Fetch Status: " + ewe.getMessage());
            return;
        }
        // A non-200 reply is reported to the request with the server's status line.
        if (statusCode != 200) {
            String text = "AHS Log Fetch Status: " + httpClient.getStatusLine();
            Logger.log(90604, text);
            if (req != null)
                req.setStatusWithMessage(5, "DumpFailed", text);
            return;
        }
        // The name pattern here also contains <srnum>, which the pattern in fetchAhsLog does not.
        DumpWriter ahsFile = new DumpWriter(this,
                "<siteid>_<serial>_<timestamp>_<unique>_hitachi_HPE_ahsLog<srnum>.ahs",
                'D');
        ahsFile.setPath(ahsLogDownload);
        // The writer is flushed only for request-driven fetches, before the line and header are
        // added.
        if (req != null)
            ahsFile.flush();
        ahsFile.writeLine(0, "AHS Log Fetch Request");
        ahsFile.writeHeader(deviceIndex, periodicType, 0);
        ahsFile.close();
        Logger.log(90100, "AHS Log Collection Completed Successfully");
        if (req != null)
            req.setStatus(7);
        // The day count set by setRecentDays applies to one successful fetch only. After a failure
        // it remains for the next attempt.
        ahsRecentDays = 365;
    }


    /**
     * Runs the same sequence as performDumpFetch2, with the same gate, status updates, file name
     * and final reset of the day count, but without taking a request argument.
     */
    private void runAhsFetch() {
        DumpFetchRequest req = CentralDumpFetch.instance.findDumpRequest(this);
        if (securityInterface == null)
            if (!ensureSecurityInterface()) {
                Logger.log(90507, "SecurityInterface does not exist");
                if (req != null)
                    req.setStatusWithMessage(5, "LogonFailed", "SecurityInterface does not exist");
                return;
            }
        // With lastAhsFetchTime at epoch zero from initState, the first call always gets past this
        // check.
        if (((new Date()).getTime() - lastAhsFetchTime.getTime()) < 7200000L) {
            Logger.log(90504, "No AHS Log Fetch within 2 hours of " + StringUtil.formatDate(lastAhsFetchTime, StringUtil.DATE_FORMAT));
            if (req != null)
                req.setStatus(8);
            return;
        }
        String priorAhs = fetchResource("/redfish/v1/managers/1/activehealthsystem/");
        if (priorAhs == null) {
            Logger.log(90604, "Unable to access AHS");
            if (req != null)
                req.setStatusWithMessage(5, "DumpFailed", "Unable to access Active Health System");
            return;
        }
        String extRef = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
                "<Ahs>\r\n" +
                priorAhs +
                "</Ahs>\r\n";
        // Set before the download, exactly as in performDumpFetch2.
        lastAhsFetchTime = new Date();
        XmlParser parser = new XmlParser(extRef.getBytes());
        XmlNode rootNode = parser.root();
        String path = rootNode.child("Links").child("RecentWeek").child("extref").text;
        path = path.substring(0, path.length() - 1) + Integer.toString(ahsRecentDays);
        IpAddressPort address = new IpAddressPort(getFieldValue("ip1"), 443);
        String uri = String.format("https://%s:%d%s", address.host, address.port, path);
        createHttpClient();
        if (httpEventHandler == null) {
            if (req != null)
                req.setStatusWithMessage(5, "DumpFailed", "Failed to build HTTPS client");
            return;
        }
        int statusCode = 0;
        String ahsLogDownload = getFieldString(-201) + File.separator + "HA800" + "_" + getFieldString(3) +
                "_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".ahs";
        if (req != null)
            req.setStatus(2);
        try {
            httpClient.setUser(securityInterface.getFieldText(1));
            httpClient.setPassword(securityInterface.getFieldText(2));
            httpClient.setLocalFile(ahsLogDownload);
            httpClient.get(uri);
            statusCode = httpEventHandler.getStatusCode();
        } catch (IPWorksException ewe) {
            Logger.log(90604, "FAILED TO GET URI '" + uri + "' - " + ewe);
            if (req != null)
                req.setStatusWithMessage(5, "DumpFailed", "AHS Log Fetch Status: " + ewe.getMessage());
            return;
        }
        if (statusCode != 200) {
            String text = "AHS Log Fetch Status: " + httpClient.getStatusLine();
            Logger.log(90604, text);
            if (req != null)
                req.setStatusWithMessage(5, "DumpFailed", text);
            return;
        }
        DumpWriter ahsFile = new DumpWriter(this,
                "<siteid>_<serial>_<timestamp>_<unique>_hitachi_HPE_ahsLog<srnum>.ahs",
                'D');
        ahsFile.setPath(ahsLogDownload);
        if (req != null)
            ahsFile.flush();
        ahsFile.writeLine(0, "AHS Log Fetch Request");
        ahsFile.writeHeader(deviceIndex, periodicType, 0);
        ahsFile.close();
        Logger.log(90100, "AHS Log Collection Completed Successfully");
        if (req != null)
            req.setStatus(7);
        // Reset only on success, so a custom day count survives a failed attempt.
        ahsRecentDays = 365;
    }

    /**
     * One poll cycle. It returns 3 when credentials or the folder are missing, 2 when
     * pollSystemInfo fails, and otherwise the 1, 4 or 6 state from writeErrorState. Every path
     * calls onStart first, so the record is saved whatever the result.
     */
    @Override
    protected final int process(FileStoreDevice poller) {
        this.pollListener = poller;
        // The static settings are reloaded only when the configuration has been loaded since
        // configLoadedTime. The stamp is shared by every instance of this class.
        if (Settings.isBeforeLoad(configLoadedTime)) {
            configLoadedTime = new Date();
            fileStoreRoot = Settings.getStringOrDefault("FileStore", fileStoreRoot);
            dumpPollMajorInterval = Settings.getIntOrDefault("PollMajorInterval", dumpPollMajorInterval);
            hideIpAddresses = Settings.getBoolean("HideIPaddresses");
            hiddenIpText = Settings.getStringOrDefault("HiddenIPText", hiddenIpText);
        }
        // Credentials are checked on every poll, so changes to the UserId field or its credentials
        // take effect on the next cycle.
        if (!ensureSecurityInterface()) {
            onStart();
            return 3;
        }
        // This local hides the static fileStoreRoot and holds the full device folder for the
        // current serial.
        String fileStoreRoot = getFieldString(-201);
        File theDir = new File(fileStoreRoot);

        // The folder is created under the serial that is current now. pollSystemInfo may rename it
        // later in this same cycle.
        if (!theDir.exists()) {
            boolean result = theDir.mkdirs();
            if (result) {
                Logger.log(90109, "Created directory: " + fileStoreRoot);
            } else {
                Logger.log(90607, "FAILED TO CREATE DIRECTORY: " + fileStoreRoot);
                onStart();
                setNotMonitored("FileStore Not Accessible", "Unable to create FileStore Directories");
                return 3;
            }
        }
        // Error handling can overwrite this text later in the cycle, for example processEventLog
        // sets it for flagged events.
        statusText = "Okay";
        if (!pollSystemInfo()) {
            statusText = "Poll Failed";
            onStart();
            return 2;
        }
        // Only a successful system poll reaches these two date updates.
        setDate2(8);
        setDate2(9);
        // Must be created before writeErrorState, because processErrorInfo and recordError both
        // use this list.
        pendingErrors = new LinkedList();
        int errorResult = writeErrorState();
        // An AHS log asked for on the console (markDumpAvailable) is fetched by the next poll.
        if (dumpPending)
            fetchAhsLog();
        onStart();
        return errorResult;
    }

    /**
     * Writes one XML report of type v built from every saved group file. Nothing is written until
     * isReadyToReport allows it.
     */
    @Override
    protected final void onChar(char v) {
        if (!isReadyToReport()) {
            return;
        }
        // The writer is created before the report is built and is closed afterwards even if
        // writing throws an IOException.
        DumpWriter dump = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_hpe.xml", v);
        try {
            String document = buildReport(v, new String[]{
                    "About.xml",
                    "ChassisList.xml",
                    "EthernetInterfaceList.xml",
                    "FirmwareList.xml",
                    "MemoryList.xml",
                    "NetworkInterfaceList.xml",
                    "PCIDeviceList.xml",
                    "PCISlotList.xml",
                    "ProcessorList.xml",
                    "SmartStorage.xml",
                    "StorageList.xml",
                    "USBDeviceList.xml",
                    "USBPortList.xml",
                    "EventList.xml"
            });
            dump.writeText(document);
            dump.writeHeader(deviceIndex, periodicType, 0);
        } catch (IOException e) {
            Logger.log(90610, "FAILED TO CREATE REPORT - " + e);
        }
        dump.close();
    }

    /**
     * Same reload as at the start of process, and it runs only when the settings were loaded after
     * configLoadedTime.
     */
    private static void refreshSettings() {
        if (!Settings.isBeforeLoad(configLoadedTime))
            return;
        configLoadedTime = new Date();
        fileStoreRoot = Settings.getStringOrDefault("FileStore", fileStoreRoot);
        dumpPollMajorInterval = Settings.getIntOrDefault("PollMajorInterval", dumpPollMajorInterval);
        hideIpAddresses = Settings.getBoolean("HideIPaddresses");
        hiddenIpText = Settings.getStringOrDefault("HiddenIPText", hiddenIpText);
    }

    /**
     * Builds a Report node from the device document, then adds the root of each listed file that
     * exists in the device folder, shaped by reportTemplateTree. Files that do not exist are
     * skipped without a message.
     */
    private String buildReport(char v, String[] files) {
        XmlNode report = new XmlNode("Report");
        // The device document from buildXmlDocument is always the first child, and the
        // hide-addresses setting applies only to that part.
        report.addChild(buildXmlDocument(hideIpAddresses, v), true);
        int i;
        for (i = 0; i < files.length; i++) {
            // Files are looked up by path in the folder of the current serial, so a report made
            // right after a serial change reads the renamed folder.
            XmlParser parser = new XmlParser(getFieldString(-201) +
                    File.separator + files[i]);
            if (parser.exists())
                report.addChild(parser.root(), false);
        }
        // A false result from applyTemplate is only logged. The report text is returned either
        // way.
        if (!XmlNode.applyTemplate(reportTemplateTree, report))
            Logger.log(90611, "Failed to edit HPE report");
        return report.toString();
    }

    /**
     * The record is persisted before its position is handed out.
     */
    @Override
    final long allocatePosition() {
        DataStore.writeRecord(this);
        return position;
    }

    /**
     * Saves the record's fields. process calls this on every exit path.
     */
    @Override
    final void onStart() {
        DataStore.writeRecord(this);
    }

    /**
     * Produces three assignment lines of the form dData + name + ="value"; ending in CRLF, for the
     * serial, the host of interface 1 and the UserId field. Each value is XML-escaped.
     */
    @Override
    protected final String getExtraScript(String dData) {
        StringBuilder buffer = new StringBuilder(1000);
        buffer.append(dData + propertyNames[5] + "=\"" +
                StringUtil.escapeXml(getFieldString(3)) + "\"" + ";\r\n");
        NetworkAddress addr = getInterface(1);
        buffer.append(dData + propertyNames[6] + "=\"" +
                StringUtil.escapeXml(addr.getHost()) + "\"" + ";\r\n");
        buffer.append(dData + propertyNames[17] + "=\"" +
                StringUtil.escapeXml(getFieldString(19)) + "\"" + ";\r\n");
        return buffer.toString();
    }

    /**
     * The same host and UserId values as getExtraScript, as attributes whose names drop the first
     * character of the property names.
     */
    @Override
    protected final XmlElement getExtraReport() {
        XmlElement info = new XmlElement("deviceSpecificSetting");
        NetworkAddress addr = getInterface(1);
        info.setAttribute(propertyNames[6].substring(1), StringUtil
                .escapeXml(addr.getHost()));
        info.setAttribute(propertyNames[17].substring(1), StringUtil
                .escapeXml(getFieldString(19)));
        return info;
    }

    /**
     * Applies to the next AHS link. performDumpFetch2 and runAhsFetch set it back to 365 after a
     * success, but fetchAhsLog does not.
     */
    protected final void setRecentDays(int days) {
        ahsRecentDays = days;
    }

    /**
     * fetchAhsLog clears dumpPending once it starts a download or finds the AHS resource missing.
     */
    protected final void markDumpAvailable(boolean triggerFetch) {
        dumpPending = true;
    }

    /**
     * Compares the saved About.xml serial with field 3 and, if they differ, moves the device
     * folder to the new serial. All failures are logged rather than thrown.
     */
    private void verifySerialNumber() {
        try {
            String serialNumber = getFieldString(3);
            String propertiesXml = readXmlFile("About.xml", true);
            XmlParser xmlParser = new XmlParser(propertiesXml.getBytes());
            XmlNode documentRoot = xmlParser.root();
            XmlNode serialNode = documentRoot.findChild("SerialNumber");
            if (!serialNumber.equals(serialNode.text)) {
                if (!isSerialFolderName(serialNode.text)) {
                    throw new IOException("Serial number is not a folder name: " + serialNode.text);
                }
                // The old path must be captured before field 3 changes, because the folder path is
                // derived from field 3.
                File sourceDir = new File(getFieldString(-201));
                setFieldValue(3, serialNode.text);
                File targetDir = new File(getFieldString(-201));
                // If the rename fails, field 3 still holds the new serial, so later files go to a
                // folder that does not exist yet until process creates it.
                if (sourceDir.renameTo(targetDir)) {
                    Logger.log(90112, "Serial Number changed from " + serialNumber + " to " + getFieldString(3));
                } else {
                    Logger.log(90613, "FAILED TO CHANGE SERIAL NUMBER FROM " + serialNumber + " to " + getFieldString(3));
                }
            }
        } catch (Exception e) {
            Logger.log(90614, "FAILED TO SET SERIAL - " + e);
        }

    }

    /**
     * True only when serial resolves to a direct child of the vendor folder. For example, "S1"
     * passes, "../x" and "a/b" fail because their parents differ, "." fails because it resolves to
     * the vendor folder itself, and null fails.
     */
    private static boolean isSerialFolderName(String serial) throws IOException {
        if (serial == null) {
            return false;
        }
        // Canonical paths resolve "..", "." and links before the comparison, and they can throw
        // IOException.
        File base = new File(fileStoreRoot + File.separator + vendorName).getCanonicalFile();
        File target = new File(base, serial).getCanonicalFile();
        return base.equals(target.getParentFile());
    }

    /**
     * Writes a type P report as raw bytes from the same kind of file list as onChar, using the
     * same writer lifecycle.
     */
    private void writeReportBytes() {
        DumpWriter dump = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_hpe.xml", 'P');
        try {
            String document = buildReport('P', new String[]{
                    "About.xml",
                    "ChassisList.xml",
                    "EthernetInterfaceList.xml",
                    "MemoryList.xml",
                    "NetworkInterfaceList.xml",
                    "PCIDeviceList.xml",
                    "PCISlotList.xml",
                    "ProcessorList.xml",
                    "SmartStorage.xml",
                    "StorageList.xml",
                    "USBDeviceList.xml",
                    "USBPortList.xml",
                    "EventList.xml"
            });
            // getBytes uses the platform default charset to encode the report.
            byte[] body = document.getBytes();
            dump.write(body, 0, body.length);
            dump.writeHeader(deviceIndex, periodicType, 0);
        } catch (IOException e) {
            Logger.log(90610, "FAILED TO CREATE REPORT - " + e);
        }
        dump.close();
    }

    /**
     * Builds a Report node from the device document plus the listed files under one fixed
     * subfolder of fileStoreRoot, then applies the template file from the library folder.
     */
    private void writeUcpReport() {
        StringBuilder sb = new StringBuilder();
        XmlNode report = new XmlNode("Report");
        XmlParser reportStructure;
        report.addChild(buildXmlDocument(hideIpAddresses, 'P'), true);
        String[] filesList = {"About", "Ethernetswitches", "Fibrechannelswitches", "Servers", "Storagesystems", "currentEvents.xml"};
        // Missing files are skipped and their names are collected into sb, for example "Report
        // File Absent: About, Servers".
        for (int j = 0; j < filesList.length; j++) {
            reportStructure = new XmlParser(fileStoreRoot +
                    File.separator + "Hpe" + "\t\t" + File.separator +
                    "29-e8-f7-b3-42-a2" + File.separator + filesList[j]);
            if (!reportStructure.exists()) {
                sb.append((sb.length() <= 0) ? "Report File Absent: " : ", ");
                sb.append(filesList[j]);
                continue;
            }
            report.addChild(reportStructure.root(), false);
        }
        String libraryFile = libraryFolder + File.separator + "UCPadvTemplate.xml";
        // The template is loaded from the library folder by path. A false result is only logged.
        if (!XmlNode.applyTemplateFile(libraryFile, report))
            Logger.log(90611, "Failed to edit UCP report");
    }

    /**
     * Writes data to fileName after a first line holding the XML declaration inside a comment, and
     * adds tag around data unless data already starts with that tag. Write errors are logged.
     */
    private static void writeXmlFile(String fileName, String tag, String data) {
        boolean writeTags = true;
        // Only a prefix is compared. For example, tag "ChassisList" with data "<ChassisList>…"
        // skips the wrapper, while data "<Chassis>…" gets it. data must be at least tag.length() +
        // 1 characters long, or substring throws an exception that is not caught here.
        if (data.substring(1, tag.length() + 1).equalsIgnoreCase(tag))
            writeTags = false;
        try (BufferedWriter f = new BufferedWriter(new FileWriter(fileName))) {
            // Because the declaration is inside a comment, the file has no real declaration, which
            // is why readXmlFile prepends one when reading.
            f.write("<!-- " + "<?xml version=\"1.0\"?>" + " -->\r\n");
            if (writeTags)
                f.write("<" + tag + ">\r\n");
            f.write(data.toString());
            if (writeTags)
                f.write("</" + tag + ">\r\n");
            f.close();
        } catch (IOException ioe) {
            // On an IOException the previous file content may already be truncated, because
            // FileWriter opens the file in overwrite mode.
            Logger.log(90603, "FAILED TO WRITE PROPERTIES: '" + fileName + "' - " + ioe);
        }
    }
}
