/*
 * Represents one monitored storage device that is polled over HTTPS on port 9090 of its management
 * API, and whose status and collected logs are kept under a per-serial directory. Each poll enters
 * through process: it resolves the remote-user credentials, then runs fetchVersions to choose an
 * API version and fetchFullStatus, which renames the generic XML elements and saves the status
 * file. After that, applySystemIdentity adopts the device's model and serial, and processAlerts
 * decides whether an automatic log collection is due. Log collection itself runs in
 * performDumpFetch2 once GenericDumpFetch dequeues the device: it marks, prepares and polls the
 * logs, then downloads and wraps them with DumpWriter. statusTree is only filled during one poll
 * or constructor, while alertsByMessage, dumpState, autoDumpTime and lastLogFetch carry across
 * polls. Reports written by onChar read the saved status file rather than the in-memory tree.
 */
package hds.hitrack.dfmon;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Field slots used here are 0 name, 1 placement, 3 serial, 4 IP address, 5 summary status text, 6
 * unreported alert messages and 19 user id; negative indexes are pseudo-fields that getFieldString
 * derives instead of storing.
 */
final class DumpFileStore extends DeviceBase {

    private static final int timeoutMs = 90000;	// 1.5 minutes
    /**
     * Slot 19 is the extra field that initDefaults replaces with a 30-character StringField; it
     * holds the id that SecurityRegistry.lookup resolves to credentials.
     */
    private static int userIdIndex = 19;
    private static int fieldCount = 20;

    /**
     * These pseudo-indexes are not in fieldTable: getFieldString turns -201 into the storage
     * directory and -202 into the status file path inside it.
     */
    private static int storageDirKey = -201;
    private static int statusFileKey = -202;
    private static String lastError;

    private static final String fullStatusName = "fullStatus";
    private static final String apiVersionDefault = "1.0.1";
    private static final boolean enabledFlag = true;
    private static final int mapiPort = 9090;
    static String modelTag = "HCPSx0";

    private static final int defaultPort2 = 9090;
    private static final int logRangeDays = 7;

    /**
     * The negative values mark failures and 1 to 3 are the log states from getLogStatus;
     * postToMapi returns statusFailed only when an error body cannot be parsed and otherwise
     * returns the raw HTTP code, so these values share an int space with HTTP statuses.
     */
    private static final int statusFailed = -1;
    private static final int statusUnknown = -2;
    private static final int statusTimedOut = -3;
    private static final int statusNotReady = 1;
    private static final int statusStarted = 2;
    private static final int statusReady = 3;
    private static final int statusDone = 4;

    //
    // Config Items
    //
    private static long refreshSeconds = 60;
    /**
     * These static config items are shared by every instance and are overwritten by refreshConfig
     * whenever ConfigManager reports a newer load.
     */
    private static String fileStoreRoot = "FileStore";
    private static boolean hideIpAddresses = false;
    private static String hiddenIpText = "(masked)";

    /**
     * Starting at the epoch, this is the time refreshConfig compares against ConfigManager before
     * rereading the config items.
     */
    private static Date lastLoadTime = new Date(0);

    private FileStoreDevice reportSink;
    private SecurityTelnet securityInterface;
    private HttpRequest httpClient;
    /**
     * This map survives across polls, unlike statusTree. Each value's "reported" attribute is set
     * to "false" for new alerts by loadAlerts, read by processAlerts, and switched to "true" by
     * buildReportXml for 'I' reports.
     */
    private HashMap alertsByMessage;	// Key - Alert Message, DATA - "HTM" XML node containing metrics
    /**
     * The parsed full status, non-null only while process or the file constructor is running; both
     * set it back to null when done.
     */
    private XmlNode statusTree;
    private String apiVersion;
    private String systemModel;
    /**
     * This is set at the start of each attempt, successful or not, so any attempt blocks another
     * for two hours.
     */
    Date lastLogFetch;  // Last time a log fetch was attempted
    /**
     * The epoch means no automatic dump has started yet, so the 24-hour lockout test in
     * processAlerts passes at once.
     */
    private Date autoDumpTime;	        // last time an auto-dump was initiated
    /**
     * A DumpState value that is used as dumpState - 1 to index DumpStateCases.caseIndex, so it
     * must stay at least 1 and within that table.
     */
    private int dumpState;

    /**
     * Builds a brand-new device record: it fills the identity fields, claims a DataStore slot,
     * schedules the first poll and writes the record before the shared state is reset.
     */
    DumpFileStore(String ourName, String placement, String ipAddress, String priInet, String altInet, String userId)
    {
        super('\u013d');
        initDefaults();

        // priInet and altInet must be non-null because trim() runs first; a blank value becomes
        // the placeholder "NOT_SET" before the NetworkAddress is built.
        if ((priInet = priInet.trim()) == null || priInet.length() <= 0)
            priInet = "NOT_SET";

        portA = new NetworkAddress(priInet, 1);

        if ((altInet = altInet.trim()) == null || altInet.length() <= 0)
            altInet = "NOT_SET";

        portB = new NetworkAddress(altInet, 1);

        // We invent a unique device-id to this device and
        // we need it to be a serial# so generate a temporary unique
        // and we set it later.

        synchronized (DataStore.lock)
        {
            // The slot lookup, the field setup and writeRecord all run under DataStore.lock, so
            // the record lands in the slot findSpace just returned.
            position = DataStore.findSpace(entryType);
            fieldTable[0].setValue(ourName);
            fieldTable[1].setValue(placement);
            fieldTable[4].setValue(ipAddress);
            fieldTable[19].setValue(userId);
            fieldTable[5].setValue("New Entry");
            // A "TMP" serial marks a device whose real serial is still unknown: getTransport
            // returns null for it, and applySystemIdentity replaces it once a status supplies the
            // real serial.
            fieldTable[3].setValue("TMP" + getDeviceId());

            // Now complete by filling in control area and write to disk

            ((ParentAddressField)fieldTable[14]).setValue(portA.getIdentifier());
            ((ParentAddressField)fieldTable[15]).setValue(portB.getIdentifier());
            ((IntField)fieldTable[7]).setValue(12469);

            // The first poll runs 2000 ms after creation.
            pollTimer.schedule(this, 2000);

            // The record is written only after fields 14, 15 and 7 are set, so the stored copy
            // includes the control area.
            DataStore.writeRecord(this);
        }

        initState();
    }

    /**
     * Restores a device from its stored record: each field in fieldTable reads its own value from
     * fh in table order, and initDefaults must run first so slot 19 exists to read into.
     */
    DumpFileStore(RandomAccessFile fh) throws IOException
    {
        super('\u013d');
        initDefaults();

        for (int index = 0; index < fieldTable.length; ++index)
            fieldTable[index].readFrom(fh);

        // Schedule ourselves for a run soon
        int interval = (int) fieldTable[18].getValue();
        pollTimer.schedule(this, interval);

        initState();

        // Load our previous status (if any) to rebuild the alerts table

        statusTree = loadStatus();
        applySystemIdentity();
        loadAlerts(true);		// Load but mark as previously handled.
        statusTree = null;
    }

    private void initState()
    {
        // A record whose serial field is empty gets a "TMP" serial here, the same form the
        // new-device constructor uses.
        if (getFieldString(3).length()<= 0)
            setFieldValue(3, "TMP" + getDeviceId());

        statusTree = null;

        // refreshConfig runs before any path is built from fileStoreRoot.
        refreshConfig();
        apiVersion = apiVersionDefault;
        lastLogFetch = new Date(0);
        // Every instance starts in DumpState.READY with autoDumpTime at the epoch, so the first
        // qualifying alert can start an auto dump at once.
        dumpState = DumpState.READY;
        autoDumpTime = new Date(0);
    }

    //
    // Determine whether our API version is at least a certain level
    //
    final boolean isApiAtLeast(String required) {
        // The check is made part by part and fails as soon as a part of apiVersion is lower. For
        // example, "2.1.0" against "2.2.0" compares 2 with 2, then 1 with 2, and returns false;
        // "3.1.0" against "3.0.0" returns true.
        String[] have = apiVersion.split("\\.");
        String[] want = required.split("\\.");

        // Only the shorter number of parts is compared, so "2.2" passes a check for "2.2.0".
        for (int xlat = 0; xlat < have.length && xlat < want.length; ++xlat) {
            try {
                if (Integer.parseInt(have[xlat]) < Integer.parseInt(want[xlat]))
                    return false;
            } catch (NumberFormatException nfe) {
                Logger.log(90601, StringUtil.format("API VERSION CHECK FAILED: API: '%s' Check '%s' '%s?%s' %d",

                        apiVersion,
                        required,
                        have[xlat],
                        want[xlat],
                        xlat));

                return false;
            }
        }

        return true;
    }

    private void initDefaults() {
        // The default type must be set and slot 19 replaced before either constructor reads or
        // writes fields, which is why both call this first.
        super.setDefaultType(20);

        // Add our extra field
        fieldTable[userIdIndex] = new StringField("UserId", 30);

        systemModel = "HCP Sx0";
        alertsByMessage = new HashMap();
    }

    /**
     * Runs after a successful full-status fetch. It refreshes the alert map, writes the summary
     * and unreported-alert fields, may start or follow up an auto dump, and sends a state code to
     * the report sink. It returns 1 when there are no ticket alerts, and otherwise 4 or 6.
     */
    private int processAlerts()
    {
        int newFlags;

        // loadAlerts returns 1 when there is no status tree or no ticket alerts; no summary is
        // written in that case, so process sets field 5 to "Okay".
        if ((newFlags = loadAlerts(false)) == 1)
            return newFlags;

        // Could be a single or multiple alerts.
        // For each ticket not reported, add to the field shown.

        int mmb;
        Set theList = alertsByMessage.keySet();
        boolean doDump = false;
        String base = "";
        String notReported = "";

        // Each tracked message is added to base; only those whose HTM node still says
        // reported="false" also go into notReported and force the result to 6.
        for (Iterator theItr = theList.iterator(); theItr.hasNext();) {
            String temp = base;
            String mark = (String) theItr.next();
            XmlNode capture = (XmlNode) alertsByMessage.get(mark);

            if ("false".equals(capture.getAttribute("reported"))) {
                newFlags = 6;

                if (notReported.length() <= 0)
                    notReported = mark;
                else
                    notReported += ", " + mark;

                // If this alert represents a potential collect-log condition
                // then turn on the collect-log logic if not already active.

                if ((mmb = capture.getIntAttribute("alertId")) == 2845) {
                    doDump = true;
                }
            }

            if (temp.length() <= 0)
                base = mark;
            else
                base = temp + ", " + mark;
        }

        // With more than one tracked alert the summary becomes a count, for example three messages
        // give "3 Alerts"; a single alert shows its message.
        if (theList.size() > 1)
            base = Integer.toString(theList.size()) + " Alerts";

        setFieldValue(5, base);
        setFieldValue(6, notReported);

        // Case numbers come from the dump-state switch map
        if (doDump)
            switch (DumpStateCases.caseIndex[dumpState - 1]) {
                // Only case 1 of the dump-state map can start an auto dump, and only when more
                // than 24 hours (86,400,000 ms) have passed since autoDumpTime. The state is set
                // and the time stamped before the device is queued with GenericDumpFetch.
                case 1:
            //
            // We want to wait at least 24 hours between auto-dumps
            //
                    if ((new Date().getTime() - autoDumpTime.getTime()) < (24 * 3600000)) {
                        Logger.log(90100, "Auto-Dump Lockout");
                    } else {
                        Logger.log(90100, "Auto-Dump Initiated");
                        dumpState = DumpState.AUTO_INITIATED;
                        autoDumpTime = new Date();
                        GenericDumpFetch.enqueue(this);
                    }
                break;
            }

        // if we have any kind of auto-dump then if 1-hour has passed then
        // kick off a second dump for good measure.

        if (dumpState == DumpState.AUTO_INITIATED && !dirty && (new Date().getTime() - autoDumpTime.getTime()) > (60 * 60000)) {
            // The follow-up needs AUTO_INITIATED, no pending dirty flag, and more than one hour
            // (3,600,000 ms) since autoDumpTime. The move to AUTO_FOLLOW_UP stops this test from
            // matching again until the state returns to AUTO_INITIATED.
            Logger.log(90100, "Auto-Dump Follow-Up Starting");
            GenericDumpFetch.enqueue(this);
            dumpState = DumpState.AUTO_FOLLOW_UP;
        }

        // Cases 1 and 2 send "AS", case 3 "AE" and case 4 "AU"; any other case sends nothing to
        // the sink.
        switch (DumpStateCases.caseIndex[dumpState - 1]) {
            case 1:
            case 2:
                    reportSink.sendStatus("AS");
                break;
            case 3:
                    reportSink.sendStatus("AE");
                break;
            case 4:
                    reportSink.sendStatus("AU");
                break;
        }
        // return back the new status
        return newFlags;
    }

    @Override
    final void markDirty()
    {
        // The per-serial storage directory, including the saved status file, is deleted before the
        // base class marks the record.
        deleteQuietly(getFieldString(storageDirKey));

        super.markDirty();
    }


    /**
     * Gathers the serials (field 3) of every device whose status bits masked with 0xff0 equal 176,
     * and hands them to purgeDirectory with fsDirectory. If no device matches, the list passed is
     * null rather than empty.
     */
    static void notifyDevices(String fsDirectory) {
        DeviceBase adtRcd;

        //
        // Build list of the serial numbers of the matching devices.
        //
        List snList = null;

        for (adtRcd = (DeviceBase) firstDevice(); adtRcd != null; adtRcd = (DeviceBase) adtRcd.nextDevice()) {
            if ((adtRcd.getStatusBits() & 0xff0) == 176) {
                if (snList == null)
                    snList = new LinkedList();

                snList.add(adtRcd.getFieldString(3));
            }
        }

        purgeDirectory(snList, fsDirectory);
    }


    /**
     * Renames the children named "Element" under node's child tagName to newName. A null node or a
     * missing child throws NullPointerException inside the try, and that is only logged, so
     * callers go on with the next rename.
     */
    private static void tagChildren(final XmlNode node, final String tagName, final String newName)
    {
        try {
            XmlNode target = node.getChild(tagName);
            XmlNode[] children;

            if ((children = target.getChildren("Element")) == null || children.length <= 0)
                return;

            for (XmlNode child : children)
                child.tagName = newName;
        } catch (NullPointerException npe) {
            Logger.log(90602, "Edit Failed on " + tagName);
        }
    }

    /**
     * Adds a child holding "n/a" only when src exists and has no child of that name, so an
     * existing value is never replaced.
     */
    private static void ensureChild(final XmlNode src, final String name) {
        if (src == null)
            return;

        if (src.findChild(name) != null)
            return;

        XmlNode child = new XmlNode(name);
        child.value = "n/a";
        src.addChild(child, false);
    }

    /**
     * This device type adds no extra info text.
     */
    @Override
    final String getExtraInfo() { return (new String("")); }

    @Override
    final String getDisplayStatus() {
        Credentials credentials;

        // The device counts as "Available" only when the user id in slot 19 resolves to
        // credentials with type id 10, the same test resolveSecurity applies.
        if ((credentials = SecurityRegistry.lookup(getFieldString(userIdIndex))) == null || credentials.getTypeId() != 10)
            return "No Dump User Defined";

        return "Available";
    }

    @Override
    final int getDeviceCode() {
        // The same code 13 is passed to CentralDumpFetch.getDeviceLabel in getTransport.
        return 13;
    }

    @Override
    final String getFieldString(int index) {
        // Negative indexes return constant labels or derived values, and any other index falls
        // through to the base class.
        String result;

        switch (index) {
            case -10:
                    result = "HCP S Series";
                break;

            case -11:
                    result = "Content Platform";
                break;

            case -30:
                    result = "" + "Content Platform";
                break;

            // Built on -201, so with the root "FileStore" and serial "ABC123" it yields
            // FileStore/<modelTag>/ABC123/fullStatus.xml; the path follows the current serial.
            case -202:		// Full path to the status file
                    result = getFieldString(storageDirKey) + File.separator + "fullStatus.xml";
                break;

            // The directory changes whenever field 3 changes, which is why applySystemIdentity
            // renames the old directory after a serial update.
            case -201:	// We return the full storage location of all of our files
                    result = fileStoreRoot + File.separator + modelTag + File.separator + getFieldString(3);
                break;

            case -31:
                    result = systemModel;
                break;

            default:
                    result = super.getFieldString(index);
                break;
        }

        return result;
    }

    @Override
    final XmlNode getTransport()
    {
        XmlNode transport;

        // A transport node is built only when central dump acquisition is enabled, the serial is
        // no longer a "TMP" one, and the dump user resolves.
        if(!ConfigManager.getBoolean("CentralDumpAcquisition"))
            return null;

        if (getFieldString(3).startsWith("TMP"))
            return null;

        if(!getDisplayStatus().equals("Available"))
            return null;

        transport = new XmlNode("Systems");
        transport.setAttribute("Serial", getFieldString(3));
        transport.setAttribute("DeviceType", CentralDumpFetch.getDeviceLabel(13));
        transport.setAttribute("Polling","Dump");

        return transport;
    }


    //
    // Fetch the full status from the device and save it;
    // return true if it was retrieved and parsed, false otherwise.
    //
    private synchronized boolean fetchFullStatus(XmlNode subNode) {
        //
        // Get the full_status from our device
        //
        IpAddressPort masterAddress = new IpAddressPort(getFieldValue("ip1"), mapiPort);
        XmlParser parser;
        String extraJson;

        // 1. GET the full_status
        // 2. Save the file in our proper place.

        httpClient.setExtraHeaders("X-HCPS-API-VERSION: " + apiVersion);
        // Only the ip1 address on mapiPort is used here. A null response clears statusTree and
        // returns false, so process records an access failure and may swap ports.
        if ((extraJson = httpClient.getJson(String.format("https://%s:%d/mapi/system/status/full", masterAddress.host, masterAddress.port), securityInterface)) == null) {
            statusTree = null;
            return false;
        }

        // The response body is prefixed with an XML declaration and parsed as XML; a parse failure
        // returns false without saving.
        if ((parser = new XmlParser(("<?xml version=\"1.0\" ?>\r\n" + extraJson).getBytes())).parse() == null)
            return false;

        // Renaming the generic alert elements to "alert" is what lets loadAlerts and
        // buildReportXml find them by name.
        statusTree = parser.getRoot();

        // Define the alerts as tags to their real names
        tagChildren(statusTree.getChild("alertInfo"), "alerts", "alert");

        XmlNode harvest = statusTree.getChild("systemMetrics");

        // With API 3.0.0 the 2.2.0 test alone fails on the second part (0 < 2), so the 3.0.0 test
        // covers that level; either match maps the byte-count names back to the capacity names.
        if (isApiAtLeast("3.0.0") || isApiAtLeast("2.2.0")) {
            // We are going to Dumb-Down these new fields so that they look
            // as much like the older style that we had.
            tagChild(harvest, "totalBytes", "capacity");
            tagChild(harvest, "freeBytes", "capacityAvailable");
            tagChild(harvest, "usedBytes", "capacityUsed");

            // scaleValue multiplies each of these values by 100.
            scaleValue(harvest, "percentUsed", 100);
            scaleValue(harvest, "projectedPercentUsed", 100);
            scaleValue(harvest, "efficiency", 100);
            scaleValue(harvest, "idealEfficiency", 100);
        }

        // Define the actual bucket names
        tagChildren(statusTree.getChild("bucketMetrics"), "buckets", "bucket");

        // Define the actual module-names
        tagChildren(statusTree.getChild("gatewayMetrics").getChild("hs3"), "serverModules", "serverModule");

        // Series of renaming items within the hardware entry
        try {
        // The whole hardware pass shares one try: the first missing node in these getChild chains
        // throws out of the loops, skips the remaining renames and is logged once. Renames made
        // before that point stay.
        XmlNode hwInfo = statusTree.getChild("hardware");
        tagChildren(hwInfo, "enclosureInfo", "enclosure");

        // Iterating the "enclosure" children only works because the previous line renamed the
        // generic elements to that name.
        for (XmlNode location : hwInfo.getChild("enclosureInfo").getChildren("enclosure")) {
            tagChildren(location, "doors", "door");
            tagChildren(location, "leds", "led");
            tagChildren(location, "sideplanes", "sideplane");
            tagChildren(location, "enclosures", "enclosureX");
            tagChildren(location, "larkspurs", "larkspur");
            tagChildren(location, "alarms", "alarm");
            tagChildren(location, "powerSupplies", "powerSupply");
            tagChildren(location, "voltages", "voltageX");
            tagChildren(location, "currents", "currentX");
            tagChildren(location, "sasConnectors", "sasConnector");
            tagChildren(location, "enclosureServices", "enclosureService");
            tagChildren(location, "fans", "fan");
            tagChildren(location, "sasExpanders", "sasExpander");
            tagChildren(location, "temperatures", "temperatureX");
            tagChildren(location, "slots", "slotX");
        }

        // This is our server-module info, including the nested
        // sasCards, mirror sets, interfaces and ipmi entries.

        tagChildren(hwInfo, "serverModuleInfo", "serverModule");
        // The same rename-then-iterate order applies to server modules and to each nested level:
        // sas cards, controllers and ports, mirror sets and their devices.
        for (XmlNode location : hwInfo.getChild("serverModuleInfo").getChildren("serverModule")) {
            tagChildren(location, "sasCards", "sasCard");

            for (XmlNode tmpNode : location.getChild("sasCards").getChildren("sasCard")) {
                tagChildren(tmpNode, "sasControllers", "sasController");

                for(XmlNode prtNode : tmpNode.getChild("sasControllers").getChildren("sasController"))
                    tagChildren(prtNode, "sasPorts", "sasPort");
            }

            tagChildren(location.getChild("peerState"), "peers", "peer");
            tagChildren(location.getChild("mirrorState"), "sets", "set");

            for (XmlNode mrrNode : location.getChild("mirrorState").getChild("sets").getChildren("set"))
                tagChildren(mrrNode, "devices", "device");

            tagChildren(location.getChild("coreHardware"), "cpus", "cpu");
            tagChildren(location, "networkInterfaces", "interface");

            for (XmlNode tmpNode : location.getChildren("networkInterfaces")) {
                for (XmlNode bndNode : tmpNode.getChildren("interface"))
                    tagChildren(bndNode.getChild("bond"), "slaves", "slave");
            }

            tagChildren(location, "fileSystems", "fileSystem");
            // The container named "ipmi" becomes "ipmiList" first, so its generic children can
            // take the name "ipmi" while getChild("ipmiList") still finds the container.
            location.getChild("ipmi").tagName = "ipmiList";
            tagChildren(location, "ipmiList", "ipmi");

            for (XmlNode ipmiNode : location.getChild("ipmiList").getChildren("ipmi")) {
                tagChildren(ipmiNode, "sensors", "sensor");
                // The per-ipmi trigger flags are renamed with an "ipmi" prefix, apart from other
                // trigger elements of the same name.
                ipmiNode.getChild("alarmTriggered").tagName = "ipmiAlarmTriggered";
                ipmiNode.getChild("warningTriggered").tagName = "ipmiWarningTriggered";
            }

            tagChildren(location, "disks", "disk");
        }
        } catch (NullPointerException npe) {
            Logger.log(90602, "Edit Failed on hardware");
        }

        // The versions tree from fetchVersions is appended before saving, so the status file also
        // records the API versions used.
        statusTree.addChild(subNode, false);
        // Save the results of the status file

        saveProperties();

        return true;
    }

    //
    // Look up the remote-user credentials for this device.
    //
    private boolean resolveSecurity() {
        Credentials credentials;

        // Only type-id 10 credentials are accepted, and they are used as the SecurityTelnet for
        // every later request. On failure the device is marked not monitored and securityInterface
        // keeps whatever value it had.
        if ((credentials = SecurityRegistry.lookup(getFieldString(userIdIndex))) == null || credentials.getTypeId() != 10) {
            setNotMonitored("Invalid User ID", "A valid Remote-User ID must be defined.");
            return false;
        }

        securityInterface = (SecurityTelnet) credentials;

        return true;
    }

    /**
     * Builds a "Versions" tree holding the API version in use. When the device lists its supported
     * versions, it also picks the highest one this code knows and stores it in apiVersion for all
     * later requests.
     */
    private XmlNode fetchVersions() {
        //
        // Get the list of versions at least call it good if the api check works
        //
        XmlNode tree = new XmlNode("Versions");
        XmlNode node = new XmlNode("HtmApi");
        node.value = apiVersion;
        tree.addChild(node, false);
        IpAddressPort masterAddress = new IpAddressPort(getFieldValue("ip1"), mapiPort);
        XmlParser vers;
        String json;

        // First get the list of supported versions
        httpClient.setExtraHeaders("X-HCPS-API-VERSION: 1.0.0");
        // The versions call always sends header version 1.0.0. A null reply keeps the current
        // apiVersion and returns the small tree built above.
        if ((json = httpClient.getJson(String.format("https://%s:%d/mapi/versions", masterAddress.host, masterAddress.port), securityInterface)) == null) {
            //
            // Able to login but unable to get the versions back.  so just boogie for now
            //
            return tree;
        }

        // The body is wrapped in a Versions element so that it parses with a single root.
        if ((vers = new XmlParser(("<?xml version=\"1.0\" ?>\r\n<Versions>" + json + "</Versions>").getBytes())).parse() == null)
            return tree;

        String newVersion = apiVersion;

        tree = vers.getRoot();

        XmlNode[] supported = tree.getChild("supportedVersions").getChildren("Element");

        // Search the supported list from its end for a version we know
        for (int index = supported.length - 1; index >= 0; --index) {
            // The list is read from its end and the first version this code knows wins. For
            // example, [1.0.1, 2.0.0, 2.2.0, 4.0.0] skips 4.0.0 and picks 2.2.0; if none is known,
            // apiVersion stays unchanged.
            XmlNode test = supported[index];

            if ("3.1.0".equals(test.value)) {
                newVersion = test.value;
                break;
            }

            if ("3.0.0".equals(test.value)) {
                newVersion = test.value;
                break;
            }

            if ("2.2.0".equals(test.value)) {
                newVersion = test.value;
                break;
            }

            if ("2.1.0".equals(test.value)) {
                newVersion = test.value;
                break;
            }

            if ("2.0.0".equals(test.value)) {
                newVersion = test.value;
                break;
            }

            if ("1.0.1".equals(test.value)) {
                newVersion = test.value;
                break;
            }
        }

        // The log line reads latestVersion from the reply, so that child must be present when the
        // version changes.
        if (!newVersion.equals(apiVersion)) {
            Logger.log(90104, "Changing API from " + apiVersion + " to " + newVersion + ", Latest Version: " + tree.getChild("latestVersion").value);
            apiVersion = newVersion;
        }

        // The HtmApi node is added again to the parsed tree, because tree now points to the
        // device's reply rather than the tree built first.
        node.value = apiVersion;
        tree.addChild(node, false);

        return tree;
    }

    /**
     * Reads the saved status file of the current serial. When the parser produces no root, it
     * returns an empty systemStatus node whose text is "NULL", and applySystemIdentity and
     * buildReportXml test for that marker.
     */
    final synchronized XmlNode loadStatus() {
        XmlParser fullDump;
        XmlNode tree;

        //
        // Let's try to parse the current fullStatus file.  If there's any
        // kind of an error we'll return an empty systemStatus node.
        //

        if ((tree = (fullDump = new XmlParser(getFieldString(statusFileKey))).getRoot()) != null)
            return tree;

        tree = new XmlNode("systemStatus");
        tree.setText("NULL");

        return tree;
    }

    @Override
    protected final String getJsonDetail(final boolean urlEncoded) {
        //
        // Get the details of this device and insert it into a json structure
        //
        return ((new DeviceHtmlPage(this, urlEncoded)).buildPage());
    }

    /**
     * Syncs alertsByMessage with the ticket alerts in statusTree. New messages are added with an
     * HTM node, and messages no longer present are removed. The result is 1 when nothing ticketed
     * was seen, 4 when a ticket alert was seen, and 6 when a new alert needed an HTM node, with
     * the last assignment in the loop kept.
     */
    private int loadAlerts(boolean forceUpdate)
    {
        //
        // Parse out the alerts to prepare for usage and
        // then clean out old alerts
        //
        int newFlags = 1;

        if (statusTree == null)
            return 1;

        try {
            XmlNode[] alertSet;

            // A missing list of alert children is treated as empty, so the purge below removes
            // every tracked alert.
            if ((alertSet = statusTree.getChild("alertInfo").getChild("alerts").getChildren("alert")) == null)
                alertSet = new XmlNode[0];

            XmlNode anAlert;

            for (XmlNode newAlert : alertSet) {
                anAlert = newAlert;
                // Only alerts whose ticket value is "true" are tracked. An alert without a ticket
                // or message child throws, and the catch below also skips the purge for that run.
                if ("true".equalsIgnoreCase(anAlert.findChild("ticket").value)) {
                    newFlags = 4;
                    String key = anAlert.getChild("message").value;

                    // A message already tracked keeps its first HTM node, so its reported state
                    // carries over from poll to poll.
                    if (alertsByMessage.containsKey(key))
                        continue;

                    //
                    //NOTE: If HTM record can NOT be found, then add it to subNode alert and mark it unreported
                    //
                    XmlNode useAlert;

                    // Without an HTM child, a new one is built with the current timestamp,
                    // reported="false" and the alert's id, then attached to the alert;
                    // processAlerts reads these attributes.
                    if ((useAlert = anAlert.findChild("HTM")) == null) {
                        newFlags = 6;
                        useAlert = new XmlNode("HTM");
                        useAlert.setAttribute("timestamp", StringUtil.formatDate(new Date(), StringUtil.DATE_FORMAT));
                        useAlert.setAttribute("reported", "false");
                        useAlert.setAttribute("alertId", anAlert.getChild("alertId").value);
                        anAlert.addChild(useAlert, false);
                    }

                    // While initializing recovery of a prior-status, lets assume all prior
                    // alerts have already been reported to the reportHost so mark the reported
                    // to true and set the ticket-reported value to old.

                    if (forceUpdate) {
                        // On restore every tracked alert is marked reported and its ticket tagged
                        // "old", so alerts that existed before a restart are not treated as new.
                        XmlNode newChild = anAlert.getChild("ticket");

                        if ("true".equalsIgnoreCase(newChild.value)) {
                            useAlert.replaceAttribute("reported", "true");
                            newChild.replaceAttribute("htmReport", "old");
                        } else {
                            newChild.replaceAttribute("htmReport", "notReported");
                        }
                    }

                    alertsByMessage.put(key, useAlert);
                }
            }
            //
            // Remove any items from the connections' alerts if not in latestAlerts list
            //
            Set expired = alertsByMessage.keySet();
            // Expired keys are collected first and removed afterwards, since removing from a
            // HashMap while iterating its keySet would throw ConcurrentModificationException.
            ArrayList purgeList = new ArrayList();
            String checkKey;
            boolean foundFlag;

            for (Iterator theItr = expired.iterator(); theItr.hasNext();) {
                checkKey = (String) theItr.next();
                foundFlag = false;

                for (XmlNode testNode : alertSet) {
                    if (checkKey.equals(testNode.getChild("message").value))
                        foundFlag = true;

                }

                if (!foundFlag)
                    purgeList.add(checkKey);
            }

            // Remove our purged list

            for (Iterator theItr = purgeList.iterator(); theItr.hasNext();) {
                checkKey = (String) theItr.next();
                alertsByMessage.remove(checkKey);
            }

        } catch(NullPointerException npe) {
            Logger.log(90605, "Unable to load Alerts: " + npe);
        }
        //
        // Return summary status that we have these alerts
        //
        return newFlags;
    }

    /**
     * Appends a space, the tag and the request field only when the field is non-empty; for example
     * "X" with "SR#:" and "123" gives "X SR#:123".
     */
    private static String appendNote(String text, String tag, DumpFetchRequest request, int index) {
        String value = request.getField(index);

        if (value == null || value.length() <= 0)
            return text;

        return text + " " + tag + value;
    }

    /**
     * Posts with no body and returns the HTTP status. A non-200 reply is wrapped in a postResponse
     * element and logged, and if that wrapper cannot be parsed, statusFailed (-1) is returned
     * instead of the HTTP code.
     */
    private int postToMapi(HttpRequest client, String keyText) {
        Logger.log(90401, "Post to " + keyText + "\r\n");
        client.setExtraHeaders("X-HCPS-API-VERSION: " + apiVersion);
        String xmlBody = client.postJsonData(keyText, (String) null);
        int status;
        XmlParser temp;

        if ((status = client.getStatusCode()) != 200) {
            if ((temp = new XmlParser(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><postResponse>" + xmlBody + "</postResponse>").getBytes())).parse() == null)
                return statusFailed;

            XmlNode root = temp.getRoot();

            Logger.log(90506, "MAPI: '" + keyText + "' " + client.getStatusCode() + root.toString());
        }

        return status;
    }

    /**
     * Maps the log-status reply to statusFailed, statusNotReady, statusStarted or statusReady. An
     * HTTP error, an unparsable body, or any downloadError value other than "false" all give
     * statusFailed.
     */
    private int getLogStatus(HttpRequest httpClient, String baseUrl) {
        XmlParser mbrOwner;
        String xmlBody;
        XmlNode mbrNode;
        int status;

        Logger.log(90401, "Get MAPI status");
        httpClient.setExtraHeaders("X-HCPS-API-VERSION: " + apiVersion);

        xmlBody = httpClient.getJson(baseUrl + "/system/logs/status", securityInterface);

        if (httpClient.getStatusCode() != 200) {
            Logger.log(90506, "MAPI: Logs Status: " + httpClient.getStatusCode());
            return statusFailed;
        }

        // Parse the document

        if ((mbrOwner = new XmlParser(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><logDownloadStatus>" + xmlBody + "</logDownloadStatus>\r\n").getBytes())).parse() == null)
            return statusFailed;

        mbrNode = mbrOwner.getRoot();

        Logger.log(90401, "Logs Status: \r\n" + mbrNode.toString());
        if (!"false".equalsIgnoreCase(mbrNode.getChild("downloadError").value))
            return statusFailed;

        // Ready is tested before started, so a reply with both flags true counts as statusReady.
        if ("true".equalsIgnoreCase(mbrNode.getChild("downloadReadyForStreaming").value))
            status = statusReady;
        else if ("true".equalsIgnoreCase(mbrNode.getChild("downloadStarted").value))
            status = statusStarted;
        else
            status = statusNotReady;

        return status;
    }

    /**
     * The value is parsed as a double and multiplied by 100.0, so "0.42" becomes "42.0". A missing
     * node or a non-numeric value is logged and left unchanged.
     */
    private static void scaleValue(XmlNode src, String tagName, int scale)
    {
        try {
            XmlNode target = src.getChild(tagName);
            double value;

            value = Double.parseDouble(target.value);
            value = value * 100.0;
            target.value = ((Double) value).toString();
        } catch(NullPointerException npe) {
            Logger.log(90602, "Edit Failed on " + tagName);
        } catch (NumberFormatException nfe) {
            Logger.log(90602, "Edit Failed on " + tagName);
        }
    }


    /**
     * Runs one log collection for the device. It needs credentials, no attempt in the last two
     * hours, a writable directory and a device log state of not ready. It then marks and prepares
     * a date range of logs, polls until they are ready, downloads the zip and wraps it as a dump.
     * Every early exit breaks out of the labeled block, so the dump-state update at the end always
     * runs.
     */
    @Override
    final void performDumpFetch2(GenericDumpFetch parent)
    {
        DumpFetchRequest request;
        int status;

        // If there is an outstanding acquisition-job block for this device then
        // get the local-request filled in so we can provide progress updates.

        request = CentralDumpFetch.instance.findDumpRequest(this);

        // A failed credential lookup is reported to the request as "LogonFailed", and the null
        // check below then ends the attempt.
        if (securityInterface == null) {                    // Not defined yet - so define
            if(!resolveSecurity()) {
                Logger.log(90507, "SecurityInterface does not exist");
                if(null != request){
                    request.setStatusWithMessage(5,"LogonFailed", "SecurityInterface does not exist");
                }
            }
        }

        // Every break fetch jumps past the rest of the block to the dump-state switch.
        fetch:
        if (securityInterface == null) {
            break fetch;
        } else if(new Date().getTime() - lastLogFetch.getTime() < (2 * 60 * 60000)) {
            // An attempt within 7,200,000 ms (two hours) of the previous one is refused, and the
            // request, if any, gets status 8.
            Logger.log(90504, "No LogFetch within 2 hours of " + StringUtil.formatDate(lastLogFetch, StringUtil.LOG_DATE_FORMAT));

            if (request != null)
                request.setStatus(8);

        } else {
            SimpleDateFormat oneData;

            // Record last (attempted) update time and figure out where
            // our log-files are supposed to go.

            lastLogFetch = new Date();

            // The directory is built from the current config value rather than fileStoreRoot, so
            // it matches the -201 path only while the two agree.
            String dirName;
            File tmpFile;
            dirName = ConfigManager.getStringOrDefault("FileStore", "FileStore") + File.separator + modelTag + File.separator + getFieldString(3);

            if (!(tmpFile = new File(dirName)).exists()) {
                if (!tmpFile.mkdirs()) {
                    Logger.log(90507, "Cannot Make Directory: " + dirName);

                    if (request != null)
                        request.setStatusWithMessage(5,"DumpFailed", "Cannot create directory");

                    break fetch;
                }
            }

            HttpRequest httpClient = new HttpRequest();
            IpAddressPort masterAddress;
            String baseUrl = "https://" + (masterAddress = new IpAddressPort(getFieldValue("IP1"), mapiPort)).host + ":" + masterAddress.port + "/mapi";
            httpClient.setExtraHeaders("X-HCPS-API-VERSION: " + apiVersion);
            httpClient.setDebug(ConfigManager.hasFlags(4096));
            //
            // Issue "LOG Status" call and make sure things are read
            //
            if ((status = getLogStatus(httpClient, baseUrl)) != statusNotReady) {
                // Collection starts only when the device reports not ready, meaning no package is
                // in progress; ready, started or failed states end the attempt.
                Logger.log(90507, "Initial Status not available: Status: " + status);
                if (request != null)
                    request.setStatusWithMessage(5,"DumpFailed", "Initial Status not available: Status: " + status);

                break fetch;
            }

            // If we have a request then update it so that the middleware knows
            // that we are doing something out here.

            if (request != null)
                request.setStatus(2);

            // The mark message names this monitor's version, site and instance, plus the request
            // origin and any service-request number, requestor and reason, and it is URL-encoded
            // into the query string.
            String temp = StringUtil.format("HTM Version:%s SiteId:%s InstanceId:%s", ConfigManager.getStringOrDefault("Version", "unknown"), ConfigManager.getStringOrDefault("SiteId", "unknown"), ConfigManager.getStringOrDefault("InstanceId", "unknown"));

            if (request != null) {
                temp += StringUtil.format(" From:%s", request.getField(4));
                temp = appendNote(temp, "SR#:", request, 8);
                temp = appendNote(temp, "Requestor:", request, 6);
                temp = appendNote(temp, "Reason:", request, 5);
            }

            // A failed mark is only logged, and the collection goes on.
            if (postToMapi(httpClient, StringUtil.format("%s/system/logs/mark?message=%s", baseUrl, StringUtil.urlEncode(temp))) != 200) {
                Logger.log(90507, "Unable to mark log: " + temp + " Status:" + httpClient.getStatusCode());
            }

            Calendar oneCal = Calendar.getInstance();
            String endDate = (oneData = new SimpleDateFormat("MM/dd/yyyy")).format(oneCal.getTime());
            // The range ends today and starts seven calendar days earlier, or one day earlier when
            // dumpState is SHORT_RANGE; both dates use MM/dd/yyyy.
            int logRange = logRangeDays;

            if (dumpState == DumpState.SHORT_RANGE)
                logRange = 1;

            oneCal.add(Calendar.DATE, -logRange);

            String startDate = oneData.format(oneCal.getTime());

            //
            // If we can launch the logs then we are good to go on
            //
            if (postToMapi(httpClient, StringUtil.format("%s/system/logs/prepare?startDate=%s&endDate=%s", baseUrl, startDate, endDate)) != 200) {
                Logger.log(90507, "Log Prepare Failed, status:" + httpClient.getStatusCode());
                if (request != null) {
                    request.setStatusWithMessage(5,"DumpFailed", "Log Prepare Failed, status:" + httpClient.getStatusCode());
                }

                break fetch;
            }

            // After a fixed 30-second wait, the loop polls until the package is ready, the wait
            // limit is reached or a failure is seen.
            boolean looping = true;
            int timeoutCount = 0;

            //
            // Wait for the logs to be packaged up and ready for download.
            //
            StringUtil.sleep(30000);

            while (looping) {
                status = getLogStatus(httpClient, baseUrl);

                Logger.log(90100, "LogFetch Status: " + status);

                switch (status) {
                    // The zip is downloaded to Logs<timestamp>.zip in the device directory; a
                    // non-200 download reports the status and body and ends the attempt.
                    case statusReady:

                        String logFile = dirName + File.separator + "Logs" + StringUtil.formatDate(new Date(), StringUtil.FILE_DATE_FORMAT) + ".zip";

                        Logger.log(90401, "Download LogFile to " + logFile);
                        httpClient.setLocalFile(logFile);
                        String xmlBody = httpClient.getJson(baseUrl + "/system/logs/download", securityInterface);
                        if (httpClient.getStatusCode() != 200) {
                            temp = "MAPI: Download Status: " + httpClient.getStatusCode() + " - " + xmlBody;
                            Logger.log(90507, temp);

                            if (request != null)
                                request.setStatusWithMessage(5,"DumpFailed", temp);

                            break fetch;
                        }

                        // now treat the log as if it is the dump.

                        String fileName = "<siteid>_<serial>_<timestamp>_<unique>_vendorco_HCPSx0log";
                        // Any state other than READY gives the "_auto.zip" suffix, while a READY
                        // state adds the service-request placeholder.
                        String fullName;

                        if (dumpState != DumpState.READY)
                            fullName = fileName + "_auto.zip";
                        else
                            fullName = fileName + "<srnum>.zip";

                        // The downloaded zip is registered through DumpWriter under the template
                        // name, with a note and header, and is flagged as requested when a request
                        // exists.
                        DumpWriter dump = new DumpWriter(this, fullName, 'D');
                        dump.setPath(logFile);
                        if (request != null) {
                            dump.setRequested();
                        }

                        dump.writeNote(0, "Log Fetch Request");
                        dump.writeHeader(deviceIndex, periodicType, 0);
                        dump.close();

                        if (request != null)
                            request.setStatus(7);

                        // After the download the device is told to cancel, so it discards the
                        // prepared logs; a failed cancel is only logged.
                        looping = false;

                        // Now tell the device to discard the log files since we have fetched the data

                        if ((status = postToMapi(httpClient, baseUrl + "/system/logs/cancel")) == 200) {
                            Logger.log(90100, "Log Collection Completed Successfully");
                        } else {
                            Logger.log(90500, "Log Cancel failed: " + httpClient.getStatusCode() + " - " + status);
                        }
                        break;

                    case statusTimedOut:
                    case statusStarted:
                        // Started and timed-out states share one counter: after 60 three-minute
                        // sleeps, about 180 minutes, the attempt gives up as timed out.
                        if (++timeoutCount > 60) {
                            looping = false;
                            Logger.log(90507, "Timeout Count Exhausted");
                            if (request != null)
                                request.setStatusWithMessage(5,"DumpFailed", "Log status timed out.");

                        } else
                            StringUtil.sleep(180000); // Let's sleep 3 minutes and then check again

                        break;

                    // statusFailed or any other value ends the loop and fails the request.
                    default:
                        Logger.log(90507, "FAILED! " + status);
                        looping = false;
                        if (request != null)
                            request.setStatusWithMessage(5,"DumpFailed", "Failed: " + status);

                        break;
                }
            }
        }

        // Update the auto-dump state once the fetch attempt is over;
        // case numbers come from the dump-state switch map.

        switch (DumpStateCases.caseIndex[dumpState - 1]) {
            // Once the attempt ends, case 2 of the dump-state map returns to AUTO_INITIATED with a
            // fresh autoDumpTime, which starts the one-hour follow-up timer in processAlerts. Case
            // 4 returns to READY with autoDumpTime at the epoch, so the 24-hour lockout is lifted.
            case 2:
                    dumpState = DumpState.AUTO_INITIATED;
                    autoDumpTime = new Date();
                break;
            case 4:
                    dumpState = DumpState.READY;
                    autoDumpTime = new Date(0);
                break;
            default:
                    break;
        }
    }

    /**
     * Runs the same collection steps as performDumpFetch2 but exits by return. It differs in four
     * ways: it goes on even when no credentials resolve, counts only statusTimedOut toward the
     * 60-try limit, polls statusStarted every 30 seconds without counting, and never changes
     * dumpState.
     */
    final private void fetchLogs() {
        DumpFetchRequest request;
        int status;

        // If there is an outstanding acquisition-job block for this device then
        // get the local-request filled in so we can provide progress updates.

        request = CentralDumpFetch.instance.findDumpRequest(this);

        if (securityInterface == null) {                    // Not defined yet - so define
            if(!resolveSecurity()) {
                Logger.log(90507, "SecurityInterface does not exist");
                if(null != request){
                    request.setStatusWithMessage(5,"LogonFailed", "SecurityInterface does not exist");
                }
            }
        }

        // Same two-hour window (7,200,000 ms) as performDumpFetch2, with request status 8 when
        // refused.
        if(new Date().getTime() - lastLogFetch.getTime() < (2 * 60 * 60000)) {
            Logger.log(90504, "No LogFetch within 2 hours of " + StringUtil.formatDate(lastLogFetch, StringUtil.LOG_DATE_FORMAT));

            if (request != null)
                request.setStatus(8);

            return;
        }

        SimpleDateFormat oneData;

        // Record last (attempted) update time and figure out where
        // our log-files are supposed to go.

        lastLogFetch = new Date();

        String dirName = ConfigManager.getStringOrDefault("FileStore", "FileStore") + File.separator + modelTag + File.separator + getFieldString(3);
        File tmpFile;

        if (!(tmpFile = new File(dirName)).exists()) {
            if (!tmpFile.mkdirs()) {
                Logger.log(90507, "Cannot Make Directory: " + dirName);

                if (request != null)
                    request.setStatusWithMessage(5,"DumpFailed", "Cannot create directory");

                return;
            }
        }

        HttpRequest httpClient = new HttpRequest();
        IpAddressPort masterAddress;
        String baseUrl = "https://" + (masterAddress = new IpAddressPort(getFieldValue("IP1"), mapiPort)).host + ":" + masterAddress.port + "/mapi";
        httpClient.setExtraHeaders("X-HCPS-API-VERSION: " + apiVersion);
        httpClient.setDebug(ConfigManager.hasFlags(4096));

        //
        // Issue "LOG Status" call and make sure things are read
        //

        if ((status = getLogStatus(httpClient, baseUrl)) != statusNotReady) {
            Logger.log(90507, "Initial Status not available: Status: " + status);
            if (request != null)
                request.setStatusWithMessage(5,"DumpFailed", "Initial Status not available: Status: " + status);

            return;
        }

        // If we have a request then update it so that the middleware knows
        // that we are doing something out here.

        if (request != null)
            request.setStatus(2);

        String temp = StringUtil.format("HTM Version:%s SiteId:%s InstanceId:%s", ConfigManager.getStringOrDefault("Version", "unknown"), ConfigManager.getStringOrDefault("SiteId", "unknown"), ConfigManager.getStringOrDefault("InstanceId", "unknown"));

        if (request != null) {
            temp += StringUtil.format(" From:%s", request.getField(4));
            temp = appendNote(temp, "SR#:", request, 8);
            temp = appendNote(temp, "Requestor:", request, 6);
            temp = appendNote(temp, "Reason:", request, 5);
        }

        if (postToMapi(httpClient, StringUtil.format("%s/system/logs/mark?message=%s", baseUrl, StringUtil.urlEncode(temp))) != 200) {
            Logger.log(90507, "Unable to mark log: " + temp + " Status:" + httpClient.getStatusCode());
        }

        Calendar oneCal = Calendar.getInstance();
        String endDate = (oneData = new SimpleDateFormat("MM/dd/yyyy")).format(oneCal.getTime());
        int logRange = logRangeDays;

        // SHORT_RANGE narrows the range from seven days to one.
        if (dumpState == DumpState.SHORT_RANGE)
            logRange = 1;

        oneCal.add(Calendar.DATE, -logRange);

        String startDate = oneData.format(oneCal.getTime());

        //
        // If we can launch the logs then we are good to go on
        //
        if (postToMapi(httpClient, StringUtil.format("%s/system/logs/prepare?startDate=%s&endDate=%s", baseUrl, startDate, endDate)) != 200) {
            Logger.log(90507, "Log Prepare Failed, status:" + httpClient.getStatusCode());
            if (request != null) {
                request.setStatusWithMessage(5,"DumpFailed", "Log Prepare Failed, status:" + httpClient.getStatusCode());
            }

            return;
        }

        boolean looping = true;
        int timeoutCount = 0;

        //
        // Wait for the logs to be packaged up and ready for download.
        //
        StringUtil.sleep(30000);

        while (looping) {
            status = getLogStatus(httpClient, baseUrl);

            Logger.log(90100, "LogFetch Status: " + status);

            switch (status) {
                case statusReady:

                    // The local file name carries a timestamp, so successive downloads do not
                    // overwrite each other.
                    String logFile = dirName + File.separator + "Logs" + StringUtil.formatDate(new Date(), StringUtil.FILE_DATE_FORMAT) + ".zip";

                    Logger.log(90401, "Download LogFile to " + logFile);
                    httpClient.setLocalFile(logFile);
                    String xmlBody = httpClient.getJson(baseUrl + "/system/logs/download", securityInterface);

                    if (httpClient.getStatusCode() != 200) {
                        temp = "MAPI: Download Status: " + httpClient.getStatusCode() + " - " + xmlBody;
                        Logger.log(90507, temp);

                        if (request != null)
                            request.setStatusWithMessage(5,"DumpFailed", temp);

                        return;
                    }

                    // now treat the log as if it is the dump.

                    String fileName = "<siteid>_<serial>_<timestamp>_<unique>_vendorco_HCPSx0log";
                    String fullName;

                    if (dumpState != DumpState.READY)
                        fullName = fileName + "_auto.zip";
                    else
                        fullName = fileName + "<srnum>.zip";

                    DumpWriter dump = new DumpWriter(this, fullName, 'D');

                    dump.setPath(logFile);

                    if (request != null) {
                        dump.setRequested();
                    }

                    dump.writeNote(0, "Log Fetch Request");
                    dump.writeHeader(deviceIndex, periodicType, 0);
                    dump.close();

                    if (request != null)
                        request.setStatus(7);

                    looping = false;

                    // Now tell the device to discard the log files since we have fetched the data

                    if ((status = postToMapi(httpClient, baseUrl + "/system/logs/cancel")) == 200) {
                        Logger.log(90100, "Log Collection Completed Successfully");
                    } else {
                        Logger.log(90500, "Log Cancel failed: " + httpClient.getStatusCode() + " - " + status);
                    }
                    break;

                case statusTimedOut:

                    // Only this state adds to the counter: 60 sleeps of 180 seconds before giving
                    // up.
                    if (++timeoutCount > 60) {
                        looping = false;
                        Logger.log(90507, "Timeout Count Exhausted");
                        if (request != null)
                            request.setStatusWithMessage(5,"DumpFailed", "Log status timed out.");

                    } else
                        StringUtil.sleep(180000); // Let's sleep 3 minutes and then check again

                    break;

                // A package still being built is polled every 30 seconds, with no limit on how
                // many times.
                case statusStarted:
                    StringUtil.sleep(30000);
                    break;

                default:
                    Logger.log(90507, "FAILED! " + status);
                    looping = false;

                    if (request != null)
                        request.setStatusWithMessage(5,"DumpFailed", "Failed: " + status);
                    break;
            }
        }
    }


    /**
     * One poll of the device. It returns 1 for okay, 2 when both addresses failed, 3 when the dump
     * user is invalid, and otherwise the alert result from processAlerts. A fresh HTTP client is
     * made for each poll and released afterwards.
     */
    @Override
    protected final int process(FileStoreDevice statusSink) {
        XmlNode subNode;
        int newStatus = 0;

        // Setup parameters for the status sink - so that it knows where to
        // publish state-changes

        httpClient = new HttpRequest();
        httpClient.setDebug(ConfigManager.hasFlags(4096));
        reportSink = statusSink;

        // Point to where our files will go

        refreshConfig();
        // statusTree is cleared so that a failed fetch leaves nothing from an earlier poll.
        statusTree = null;

        //
        // Because on-demand dumping can be done at any-point in time then
        // we must always retrieve the current alerts if of any consequence.
        //
        if (resolveSecurity()) {
            setDate2(8);

            // At most two tries: the first uses the current address, and a second runs only if
            // swapPorts reports a switch to the other address.
            for (int tries = 0; tries < 2; ++tries) {
                //
                // Get the list of supported versions and use it in the
                // status request that follows
                //
                subNode = fetchVersions();

                // Get the full_status from our device and then query current errors.
                if (fetchFullStatus(subNode)) {
                    // On success, interface 1's flag bits under mask 0xf0 are set to 0x20 and the
                    // identity and alerts are refreshed before leaving the loop.
                    getInterface(1).updateFlags(0xf0, 0x20);
                    setDate2(9);

                    applySystemIdentity();

                    // Get Status of things on this box

                    newStatus = processAlerts();
                    break;
                }

                // A failed fetch records an access failure and sets the interface's 0xf0 bits to
                // 0x10 before trying the swap.
                newStatus = 2;
                getInterface(1).updateFlags(0xf0, 0x10);

                if (!swapPorts())
                    break;
            }
        } else
            newStatus = 3;

        //
        // Update the status text for the okay and access-failed results.
        //

        if (newStatus == 1)
            setFieldValue(5, "Okay");
        else if(newStatus == 2)
            setFieldValue(5, "Access Failed");

        // statusText takes field 5 after it is set, so it shows either the alert summary or "Okay"
        // or "Access Failed".
        statusText = getFieldString(5);

        // onStart rewrites the record, so the new field values are stored.
        onStart();

        // Clear our parm's as restore defaults on the assumption that we
        // might change the config after process-loops.
        statusTree = null;
        httpClient = null;

        return newStatus;
    }


    @Override
    protected final void onChar(char reportType)
    {
        // The report is written only when isReadyToReport returns true. The writer is always closed,
        // even after an IOException.
        if (!isReadyToReport())
            return;

        //
        // Write the status report into a report zip file.
        //
        String reportName = "<siteid>_<serial>_<timestamp>_<unique>_vendorco_hcpsx0.zip";
        DumpWriter dump = new DumpWriter(this, reportName, reportType);

        String dataText;

        try {
            // The XML entry is opened before its bytes are written, and the header is written
            // last.
            dump.writeEntry("<siteid>_<serial>_<timestamp>_<unique>_vendorco_hcpsx0.xml", null);
            dataText = buildReportXml(reportType);

            byte[] thisData = dataText.getBytes();
            dump.writeBytes(thisData, 0, thisData.length);
            dump.writeHeader(deviceIndex, periodicType, 0);
        } catch (IOException e) {
            Logger.log(90610, "FAILED TO CREATE REPORT ZIPFILE - " + e);
        } finally {
            dump.close();
        }
    }


    /**
     * Renames one direct child; a null src or a missing child is only logged.
     */
    private static void tagChild(final XmlNode src, final String tagName, final String newName)
    {
        try {
            src.getChild(tagName).tagName = newName;
        } catch (NullPointerException npe) {
            Logger.log(90602, "Edit Failed on " + tagName);
        }
    }

    /**
     * Rereads the config items only when ConfigManager.isBeforeLoad reports that lastLoadTime
     * precedes the latest config load; lastLoadTime is then moved to now.
     */
    private static void refreshConfig() {
        //
        // Get Config - Pick up any changed params used in the wide world of dump processing
        //
        if (ConfigManager.isBeforeLoad(lastLoadTime)) {
            lastLoadTime = new Date();
            fileStoreRoot = ConfigManager.getStringOrDefault("FileStore", fileStoreRoot);
            hideIpAddresses = ConfigManager.getBoolean("HideIPaddresses");
            hiddenIpText = ConfigManager.getStringOrDefault("HiddenIPText", hiddenIpText);
        }
    }

    /**
     * Builds the report document: the base report, then the saved status with IP fields masked if
     * configured. For 'I' reports it also marks each ticket alert "new" or "old", and new ones are
     * switched to reported so the next poll no longer counts them.
     */
    private String buildReportXml(char reportType) {
        StringBuilder resultText = new StringBuilder(5000);

        resultText.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
        resultText.append("<Report>\r\n");
        appendReport(resultText, hideIpAddresses, reportType);

        // The status is read back from the saved file, since process has cleared statusTree by the
        // time reports are written.
        XmlNode rootNode = loadStatus();

        //
        // Mask the IP addresses if configured to hide them
        //

        if (hideIpAddresses && !"NULL".equals(rootNode.value)) {
            // Masking is skipped for the "NULL" placeholder tree, which has none of these
            // children.
            rootNode.getChild("serverModuleIpAddress").value = hiddenIpText;
            rootNode.getChild("systemIdentification").getChild("domainName").value = hiddenIpText;

            for (XmlNode mod : rootNode.getChild("hardware").getChild("serverModuleInfo").getChildren("serverModule")) {
                for (XmlNode peer : mod.getChild("peerState").getChild("peers").getChildren("peer"))
                    peer.getChild("ipAddress").value = hiddenIpText;
            }
        }

        //
        // If any of our alerts are not accounted for - mark and proceed.  Care
        // must be taken with how marking is performed in internal report cases.
        //
        if (reportType == 'I') {
            // Each ticket alert must already be in alertsByMessage for the lookup below to return
            // a node.
            for (XmlNode anAlert : rootNode.getChild("alertInfo").getChild("alerts").getChildren("alert")) {
                XmlNode newChild = anAlert.getChild("ticket");

                if ("true".equalsIgnoreCase(newChild.value)) {
                    XmlNode alertEntry = (XmlNode) alertsByMessage.get(anAlert.getChild("message").value);

                    // An alert is reported as "new" only once: this report switches its HTM node
                    // to reported, and later reports tag it "old".
                    if ("false".equalsIgnoreCase(alertEntry.getAttribute("reported"))) {
                        newChild.replaceAttribute("htmReport", "new");
                        alertEntry.replaceAttribute("reported", "true");
                    } else {
                        newChild.replaceAttribute("htmReport", "old");
                    }
                } else {
                    newChild.replaceAttribute("htmReport", "notReported");
                }
            }
        }

        resultText.append(rootNode.toXml());
        resultText.append("</Report>\r\n");

        return resultText.toString();
    }

    @Override
    protected final String getCustomField(final String firstChar)
    {
        // Queues a log fetch and returns a dump element with a note and the text "Log Fetch
        // Started.", flagged with error=true.
        XmlElement myDump = new XmlElement("dump");
        String errorText;

        GenericDumpFetch.enqueue(this);
        Logger.log(90100, "Starting Log Fetch");
        myDump.addElement(new XmlElement("note").putAttribute("text", "LogFetch was started"));
        errorText = "Log Fetch Started.";
        myDump.putAttribute("error", true);
        myDump.putAttribute("errorText", errorText);

        return myDump.toString();
    }

    @Override
    final long allocatePosition() {
        // The record is written before position is returned, so the caller gets the slot just
        // stored.
        DataStore.writeRecord(this);

        return position;
    }

    @Override
    final void onStart() { DataStore.writeRecord(this); }

    // Generate script assignments for this device's serial, addresses
    // and user id.

    @Override
    protected final String getExtraScript(final String thisDevice) {
        StringBuilder extInfo = new StringBuilder(1000);
        NetworkAddress local;

        // Each line has the form <thisDevice><property>="<escaped value>"; with a trailing
        // semicolon; the second interface line is added only when interface 2 exists.
        extInfo.append(thisDevice + propertyNames[5] + "=\"" + StringUtil.escape(getFieldString(3)) + "\";\r\n");
        local = getInterface(1);
        extInfo.append(thisDevice + propertyNames[6] + "=\"" + StringUtil.escape(local.getHost()) + "\";\r\n");

        if ((local = getInterface(2)) != null)
            extInfo.append(thisDevice + propertyNames[8] + "=\"" + StringUtil.escape(local.getHost()) + "\";\r\n");

        extInfo.append(thisDevice + propertyNames[17] + "=\"" + StringUtil.escape(getFieldString(19)) + "\";\r\n");

        return extInfo.toString();
    }

    /**
     * Puts the same hosts and user id as attributes; substring(1) drops the first character of
     * each property name, and a missing interface 2 gives an empty attribute.
     */
    @Override
    protected final XmlElement getExtraReport() {
        XmlElement myNode;

        myNode = new XmlElement("deviceSpecificSetting");
        NetworkAddress local = getInterface(1);

        myNode.putAttribute(propertyNames[6].substring(1), StringUtil.escape(local.getHost()));

        if ((local = getInterface(2)) != null)
            myNode.putAttribute(propertyNames[8].substring(1), StringUtil.escape(local.getHost()));
        else
            myNode.putAttribute(propertyNames[8].substring(1), "");

        myNode.putAttribute(propertyNames[17].substring(1), StringUtil.escape(getFieldString(19)));

        return myNode;
    }

    //
    // Translate the current system state to a field that is palatable to the middleware.
    //
    @Override
    final int computeStatus(XmlNode statusNode) {
        // Every status node maps to the same value, 34.
        return 34;
    }

    //
    // Try to assign the system model information
    //
    private void applySystemIdentity() {

        // loadStatus marks the empty tree it hands back, when no status file could be read, with "NULL".
        if (statusTree == null || "NULL".equals(statusTree.value))
            return;

        //
        // Try to grab the system-model
        //
        String model;

        // A non-empty model other than "null" replaces systemModel; a model that does not already
        // start with the expected prefix, ignoring case, gets that prefix and a space added.
        if ((model = statusTree.getChild("systemIdentification").getChild("model").value) != null && model.length() > 0 && !model.equalsIgnoreCase("null")) {
            if (model.toUpperCase().startsWith("HCP"))
                systemModel = model;
            else
                systemModel = "HCP " + model;
        }

        // The default model name is used when nothing has set one.
        if (systemModel == null || systemModel.length() <= 0)
            systemModel = "HCP Sx0";    // default value

        //
        // Try to grab our system-serial
        //
        String oldSerial = getFieldString(3);
        String serial;

        try {
            if ((serial = statusTree.getChild("systemIdentification").getChild("serialNumber").value) == null || serial.length() <= 0 || serial.equalsIgnoreCase("null"))
                return;

            // A missing, empty or "null" serial, or one equal to the current serial, leaves
            // everything unchanged.
            if (oldSerial.equals(serial))
                return;

            // A serial whose path would resolve outside the store root is rejected and logged.
            if (!isWithinStore(serial)) {
                Logger.log(90609, "FAILED TO CHANGE SERIAL NUMBER FROM " + oldSerial + " to " + serial);
                return;
            }

            // The old directory is taken before field 3 changes, because the -201 path is derived
            // from the serial.
            File oldDir = new File(getFieldString(storageDirKey));

            setFieldValue(3, serial);

            // The new serial stays set whether or not the rename succeeds; a failed rename is only
            // logged.
            if (oldDir.renameTo(new File(getFieldString(storageDirKey)))) {
                Logger.log(90111, "Serial Number changed from " + oldSerial + " to " + getFieldString(3));
                return;
            }

            Logger.log(90609, "FAILED TO CHANGE SERIAL NUMBER FROM " + oldSerial + " to " + getFieldString(3));
        } catch (Exception e) {
            Logger.log(90600, "FAILED TO SET SERIAL - " + e);
        }
    }

    /**
     * Compares canonical paths: the store root joined with the serial must resolve strictly below
     * the root. For example, "ABC123" passes, while "../other" resolves outside and fails.
     */
    private static boolean isWithinStore(String serial) throws IOException {
        File base = new File(fileStoreRoot + File.separator + modelTag).getCanonicalFile();
        File target = new File(base, serial).getCanonicalFile();

        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * Creates the storage directory if needed, then writes the XML declaration and statusTree to
     * the -202 status file. The try-with-resources block closes the writer even when the write
     * fails, and a failure is only logged.
     */
    private void saveProperties() {
        String pathName = getFieldString(storageDirKey);
        File tmpFile;

        if (!(tmpFile = new File(pathName)).exists()) {
            if (!tmpFile.mkdirs()) {
                Logger.log(90612, "Unable to create directory path: " + pathName);
                return;
            }
        }
        String fileName = getFieldString(statusFileKey);
        try (BufferedWriter output = new BufferedWriter(new FileWriter(fileName))) {
            output.write("<?xml version=\"1.0\"?>\r\n");
            output.write(statusTree.toXml());
        } catch (IOException eek) {
            Logger.log(90603, "FAILED TO WRITE PROPERTIES: '" + fileName + "' - " + eek);
        }
    }
}
