/*
 * Handles one submission of the device form: it adds a new monitored device record, or changes or
 * deletes an existing one. render checks access, copies every form parameter into the fields, and
 * turns TYPEID into deviceTypeCode through DeviceKind. It then branches on SUBMIT. For "add", the
 * family bits pick one of four builders; each builder fills the shared device field, and render
 * then sets the common fields and writes the record. Any other action needs REF of at least 12 and
 * a stored entry; "delete" and "modify" work on that entry. sendResponse then writes either a
 * status summary or the device's modify page, built from resultMessage.
 */
package hds.hitrack.dfmon;

import java.util.Date;

/**
 * Device Management page: adds, modifies and deletes monitored devices from
 * the submitted form input.
 */
final class DeviceManagementPage extends CgiPage {

    private static final int DEFAULT_TIMEOUT = 3000;

    //
    // Values input by the user are extracted from the form into these strings.
    //
    private java.lang.String spareText;
    private java.lang.String submitAction;
    private java.lang.String deviceName;
    private java.lang.String location;
    private java.lang.String groupName;
    private java.lang.String siteId;
    private java.lang.String serialNumber;
    private java.lang.String ip1;
    private java.lang.String ip2;
    private java.lang.String ip3;
    private java.lang.String ip4;
    private java.lang.String realmName;
    private java.lang.String nic1;
    private java.lang.String nic2;
    private java.lang.String dfSsl;
    private java.lang.String securityId;
    private java.lang.String telnetId;
    private java.lang.String enabledFlag;
    private java.lang.String traceFlag;
    private java.lang.String certificate;
    /**
     * Parsed from REF by parseLongField, so a missing or non-numeric REF becomes 0 and fails the
     * "at least 12" check for every action other than add.
     */
    private long deviceReference;
    private java.lang.String typeId;
    private java.lang.String extraText;
    private java.lang.String reserveText;
    /**
     * Reset to "unknown" at the start of each render and replaced by the Added, Modified or
     * Deleted text; sendResponse and the delete page send it to the client.
     */
    private java.lang.String resultMessage;
    /**
     * Bits 0xf000 give the family that render switches on, and bits 0xff0 give the product that
     * the builders switch on. For example, 0x1040 has family 4096 and product 64.
     */
    private int deviceTypeCode = 0;
    private boolean spareFlag;

    /**
     * Set either by a builder (add) or from the stored entry (delete and modify). setInterfaceName
     * and sendResponse dereference it, so it must be assigned before either is called.
     */
    private Device device;
    /**
     * Holds the interface most recently fetched by setInterfaceName.
     */
    private NetworkAddress address;

    /**
     * Constructor
     * 
     * @param request
     *                HTTP Request
     */
    DeviceManagementPage(CgiRequest request) {
        super(request);
    }

    /**
     * Creates the device for a software based product, selected by the
     * product bits of the device type code.
     * 
     * @return <code>true</code> if correctly set-up else <code>false</code>
     */
    private boolean addSoftware() {
        // The mask keeps the product bits, while render() switches on the family bits (0xf000).
        // For example, code 0x3100 has family 0x3000 (12288, software) and product 0x100 (256),
        // which builds a HadRecord.
        switch (deviceTypeCode & 0xff0) {
            // Each product constructor takes a different subset of the form values, so the
            // argument lists are not interchangeable between cases.
            case 64:
                device = new TelemetryReporter(deviceName, location, serialNumber, siteId, ip1, telnetId);
                break;
            case 256:
                device = new AutomatorCollector(deviceName, location, serialNumber, siteId, ip1, telnetId);
                // Only the AutomatorCollector branch reacts to DFSSL here: the exact text "on"
                // (any case) passes bit 1048576 as the second argument of updateStatus, and any
                // other value, or no value, leaves the status as the constructor set it.
                if ((dfSsl != null) && dfSsl.equalsIgnoreCase("on"))
                    device.updateStatus(0, 1048576);
                break;
            case 128:
                device = new HsmuDumpFetch(deviceName, location, serialNumber, siteId, ip1, telnetId);
                break;
            case 192:
                device = new S2100Record(deviceName, location, siteId, ip1, telnetId);
                break;
            case 80:
                device = new HpeDumpCollector(deviceName, location, null, siteId, ip1, telnetId);
                break;
            case 16:
                device = new Ds7000Record(deviceName, location, siteId, ip1, ip2, ip3, ip4, telnetId);
                break;
            case 112:
                device = new Cb500Record(deviceName, location, siteId, ip1);
                // These constructors take no telnetId, so it is stored afterwards in field 23; the
                // modify path writes the same field for products 112 and 624.
                device.setFieldValue(23, telnetId);
                break;
            case 624:
                device = new Cb2500Record(deviceName, location, siteId, ip1);
                device.setFieldValue(23, telnetId);
                break;
            case 96:
                device = new IcmpDevice(deviceName, location, siteId, ip1);
                break;
            case 176:
                device = new DumpFileStore(deviceName, location, siteId, ip1, ip2, telnetId);
                break;
            case 48:
                device = new HdiCollector(deviceName, location, siteId, ip1, ip2);
                break;
            case 160:
                device = new UcpDirector(deviceName, location, null, siteId, ip1, telnetId);
                break;
            case 240:
                device = new HciPoller(deviceName, location, null, siteId, ip1, telnetId);
                break;
            case 416:
                device = new ReportCollector(deviceName, location, null, siteId, ip1, telnetId);
                break;
            case 368:
                device = new Cr220Record(deviceName, location, siteId, ip1);
                break;
            case 272:
				device = new HcpCsCollector(deviceName, location, siteId, ip1, telnetId);
                // The realm is trimmed before it is stored in field 20, just as the modify path
                // does for kinds whose flag letters contain 'i'.
                device.setFieldValue(20, realmName.trim());
                break;
            default:
                // An unknown product returns false, so render skips the common setup and writes no
                // record.
                Logger.log(3607, "LOGIC ERROR: addSoftware:" + deviceTypeCode);
                return (false);
        }
        return (true);
    }

    /**
     * Creates the device for a hardware based product.
     * 
     * @return <code>true</code> if correctly set-up else <code>false</code>
     */
    private boolean addHardware() {
        // The hardware record takes typeId and both addresses in its constructor, and the serial
        // and security id are then stored in fields 3 and 20.
        device = new DeviceRecord(deviceName, location, siteId, typeId, ip1, ip2);
        device.setFieldValue(3, serialNumber);
        device.setFieldValue(20, securityId);
        // 4080 is 0xff0, the same mask used on the second argument, so the product bits of the
        // form's type code go through updateStatus as a unit.
        device.updateStatus(4080, deviceTypeCode & 0xff0);
        // setInterfaceName reads the device field, so it has to run after the constructor; a
        // device with no interface at an index is skipped.
        setInterfaceName(1, nic1);
        setInterfaceName(2, nic2);

        ((DeviceRecord) device).initFetcher();
        // Hardware devices use status bit 2097152 for DFSSL, which is a different bit from the
        // 1048576 used for AutomatorCollector.
        if ((dfSsl != null) && dfSsl.equalsIgnoreCase("on"))
            device.updateStatus(0, 2097152);
        return (true);
    }

    /**
     * Builds a FibreDevice with securityId passed to the constructor and telnetId stored in field
     * 20, names both interfaces, and always returns true.
     */
    private boolean addNetworkDevice() {
        device = new FibreDevice(deviceName, location, serialNumber, siteId, ip1, ip2, securityId);
        setInterfaceName(1, nic1);
        setInterfaceName(2, nic2);
        ((FibreDevice) device).setDeviceType(deviceTypeCode);
        device.setFieldValue(20, telnetId);
        return (true);
    }

    /**
     * Add Support for Misc Devices
     * 
     * @return <code>true</code> if correctly set-up and *added* else
     *         <code>false</code>
     */
    private boolean addMiscDevice() {
        // TYPEID must map to product 16 or 32 here, because the lines after the switch dereference
        // device.
        switch (deviceTypeCode & 0xff0) {
            case 16:
                device = new VspGfDevice(deviceName, location, siteId, ip1, ip2, telnetId);
                break;
            case 32:
                device = new VspE990Monitor(deviceName, location, siteId, ip1, ip2, telnetId);
                break;
        }
        setInterfaceName(1, nic1);
        setInterfaceName(2, nic2);
        // Fields 20 and 21 hold securityId and ip3; the modify path for family 16384 writes the
        // same fields.
        device.setFieldValue(20, securityId);
        device.setFieldValue(21, ip3);
        return (true);
    }

    /**
     * Converts the String value to boolean:
     * <ol>
     * <li> <code>false</code> if value is <code>null</code>
     * <li>Converts <code>TRUE,YES,ENABLED</code> to true
     * </ol>
     * 
     * @param value
     *                the boolean value enter in the form
     */
    private static boolean isTrue(String value) {
        // Each comparison lower-cases the value, so case is ignored. For example, "YES" gives
        // true, while "on", "1" and null give false; this is why DFSSL, which is compared with
        // "on", is not passed through here.
        return (value != null) && ((value.toLowerCase().equals("true")) || (value.toLowerCase().equals("yes")) || (value.toLowerCase()
                .equals("enabled")));
    }

    /**
     * Validate the basic request in all cases
     * 
     * @return returns <code>false</code> on error
     */
    private boolean validateRequest() {
        // Reads the same parameters that render reads and applies the same REF rule, returning
        // false after the formError form has been served.
        ok = true;
        submitAction = getParameter("SUBMIT");
        deviceName = getParameter("NAME");
        location = getParameter("LOCATION");
        groupName = getParameter("GROUP");
        siteId = getParameter("SITE_ID");
        serialNumber = getParameter("SERIAL");
        ip1 = getParameter("IP1");
        ip2 = getParameter("IP2");
        ip3 = getParameter("IP3");
        ip4 = getParameter("IP4");
        realmName = getParameter("REALMNAME");
        nic1 = getParameter("NIC1");
        nic2 = getParameter("NIC2");
        dfSsl = getParam("DFSSL");
        securityId = getParameter("SECURITYID");
        telnetId = getParameter("TELNETID");
        enabledFlag = getParam("ENABLED");
        traceFlag = getParam("TRACE");
        certificate = getParameter("CER");
        deviceReference = parseLongField("REF");
        typeId = getParameter("TYPEID");
        ok = true;
        // DeviceKind maps the short type name from the form to its numeric code, which is split
        // into family and product bits later.
        deviceTypeCode = DeviceKind.getByShortName(typeId).getCode();
        if (!ok) {
            request.serveForm("formError");
            return (false);
        }
        if (!submitAction.equalsIgnoreCase("add")) {// nonadd must be valid ref.
            if (deviceReference < 12) {// expect DeviceID>11
                Logger.log(3702, "BAD REFERENCE - " + getParam("REF"));
                request.serveForm("formError");
                return (false);
            }
        }
        return (true);
    }

    @Override
    protected final String getPageTitle() {
        return "Device Management";
    }

    /**
     * Parses a numeric form field, logging invalid input.
     * 
     * @param list
     *                the name of the form field
     * @return the parsed value, or zero if it is not a number
     */
    private long parseLongField(String list) {
        // Long.parseLong throws NumberFormatException for null as well as for non-numeric text.
        // Both are logged and give 0; for example, "abc" gives 0 and "15" gives 15.
        String s = getParameter(list);
        long value = 0; // zero is invalid index
        try {
            value = Long.parseLong(s);
        } catch (NumberFormatException ex) {
            Logger.log(3612, "INVALID DEVICE FIELD[" + list + "]: " + s);
        }
        return value;
    }

    @Override
    final void render() {

        // The message is set before the access check so that every response path has some text.
        resultMessage = "unknown";
        // If checkAccess(1) fails, render stops before it reads any form input.
        if (!checkAccess(1))
            return;

        //
        // Try and Extract Device Data from Form Input
        //
        ok = true;
        // Every parameter is copied into a field here, because the builders and sendResponse read
        // the fields rather than the request.
        submitAction = getParameter("SUBMIT");
        deviceName = getParameter("NAME");
        location = getParameter("LOCATION");
        groupName = getParameter("GROUP");
        siteId = getParameter("SITE_ID");
        serialNumber = getParameter("SERIAL");
        ip1 = getParameter("IP1");
        ip2 = getParameter("IP2");
        ip3 = getParameter("IP3");
        ip4 = getParameter("IP4");
        realmName = getParameter("REALMNAME");
        nic1 = getParameter("NIC1");
        nic2 = getParameter("NIC2");
        dfSsl = getParam("DFSSL");
        securityId = getParameter("SECURITYID");
        telnetId = getParameter("TELNETID");
        enabledFlag = getParam("ENABLED");
        traceFlag = getParam("TRACE");
        certificate = getParameter("CER");
        deviceReference = parseLongField("REF");
        typeId = getParameter("TYPEID");
        ok = true;
        // The type code comes from the form's TYPEID. The modify branch instead uses the stored
        // device's status bits to decide the family.
        deviceTypeCode = DeviceKind.getByShortName(typeId).getCode();
        if (!ok) {
            request.serveForm("formError");
            return;
        }
        // Every action other than add identifies an existing record by REF, so REF values below
        // 12, including the 0 that a bad REF produces, are refused.
        if (!submitAction.equalsIgnoreCase("add")) {// nonadd must be valid ref.
            if (deviceReference < 12) {
                Logger.log(3702, "BAD REFERENCE - " + getParam("REF"));
                request.serveForm("formError");
                return;
            }
        }
        //
        // Perform Add or Modify as required
        //
        if (submitAction.equalsIgnoreCase("add")) {
            //
            // Add new Device
            //
            boolean added = false;

            // The family bits choose the builder. For example, a code of 0x2010 masks to 8192 and
            // goes to addNetworkDevice, and an unmatched family is logged and leaves added false.
            switch (deviceTypeCode & 0xf000) {
                case 12288:
                    added = addSoftware();
                    break;
                case 4096:
                    added = addHardware();
                    break;
                case 8192:
                    added = addNetworkDevice();
                    break;
                case 16384:
                    added = addMiscDevice();
                    break;
                default:
                    Logger.log(3608, "LOGIC ERROR ! Mnemonic:" + typeId + " = " + deviceTypeCode);
                    break;
            }

            // The common fields are applied only after a builder has created the device;
            // writeRecord then stores the completed record.
            if (added) {
                device.setFieldValue(17, typeId);
                device.setFieldValue(2, groupName);
                device.setMonitored(isTrue(enabledFlag));

                device.setTrace(isTrue(traceFlag));
                device.setCommErrorReporting(certificate);
                DataStore.writeRecord(device);
                // The message combines the device's string form with the current date and time.
                resultMessage = "Added " + device + " at " + ByteUtils.format(new Date(), ByteUtils.DATE_TIME_FORMAT);
            } else {
                // Even after a failure, execution goes on to the sendResponse call at the end of
                // render.
                Logger.log(3500, "Failed To Create New Device: " + typeId);
            }
        } else {

            DataStoreEntry entry;

            // Non-add actions work on the stored entry that matches REF; if none is found, the
            // form error is served.
            if ((entry = DataStore.getSpecific2(deviceReference)) == null) {
                Logger.log(3611, "BAD DEVICE REFERENCE: " + deviceReference);
                request.serveForm("formError");
                return;
            }

            // Both the delete and the modify branch cast the stored entry to Device.
            if (submitAction.equalsIgnoreCase("delete")) {
                //
                // Delete a Device
                //
                device = (Device) entry;
                // The message is built before the status changes, so it shows the device as it
                // was.
                resultMessage = "Deleted " + device + " at " + ByteUtils.format(new Date(), ByteUtils.DATE_TIME_FORMAT);

                // Delete does not call writeRecord: it calls updateStatus with 15 as the first
                // argument and 0 as the second, then marks the entry dirty.
                device.updateStatus( 15, 0);
                Logger.log(3104, "Delete Device: " + device.getFieldString(-2));

                device.markDirty();

                // Each branch returns, so the sendResponse call at the end of render does not run
                // a second time after a delete.
                if ((request.isEnabled()) == false) {

                    String str = resultMessage;
                    StringBuilder sb = new StringBuilder(1000);
                    String name = "top.currentDevice";
                    request.sendStatus(200);
                    write("\r\n");
                    sb.append("<HTML><HEAD>\r\n");
                    sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\r\n");
                    sb.append("<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\r\n");
                    sb.append("<TITLE>Example Monitor Agent: Modify Device</TITLE>\r\n");
                    sb.append("<script language=\"JavaScript\">\r\n");
                    sb.append("<!--\r\n");
                    sb.append("function showDevice()  {\r\n");
                    sb.append(name + "= new top.Device( \"\", \"\", \"" + Settings.getStringOrDefault("SiteID", "NOT_SET") + "\" );\r\n");

                    // the AppletDevice MUST be instantiated before use!
                    if (str != null)
                        sb.append(name + Device.propertyNames[15] + "=\""
                                + str.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c") + "\";\r\n");
                    sb.append(name + ".display();\r\n");
                    sb.append("}\r\n");
                    sb.append("//-->\r\n");
                    sb.append("</SCRIPT></HEAD><BODY onLoad='showDevice()'>\r\n");
                    sb.append("</BODY></HTML>\r\n");

                    write(sb.toString());
                    return;
                } else {
                    sendResponse();
                    return;
                }
            } else {
                //
                // Modify an Existing Device
                //
                device = (Device) entry;
                // Like the delete message, this text is built before any field changes, so it
                // names the device with its old values.
                resultMessage = "Modified " + device + " at " + ByteUtils.format(new Date(), ByteUtils.DATE_TIME_FORMAT);
                device.setFieldValue(0, deviceName);
                device.setFieldValue(1, location);
                device.setFieldValue(2, groupName);
                device.setFieldValue(4, siteId);

                // The family comes from the stored status bits, so a modify never moves a device
                // into a different family.
                if ((device.getStatusBits() & 0xf000) == 8192) {
                    ((FibreDevice) device).setDeviceType(deviceTypeCode);
                    device.setFieldValue(19, securityId);
                    device.setFieldValue(20, telnetId);
                    // When the stored serial in field 3 differs from the form's serial (a null
                    // form serial always differs), status bit 524288 is passed to updateStatus;
                    // the new serial is stored further down.
                    if (!device.getFieldString(3).equals(serialNumber))
                        device.updateStatus(524288, 0);
                }

                // Software devices whose kind has flag letter 't' get telnetId in field 19. Of
                // those, product 256 also switches its DFSSL bit on or off, the listed products
                // need nothing else, and any other product is logged.
                if ((device.getStatusBits() & 0xf000) == 12288) {
                    DeviceKind dk = DeviceKind.getByCode(device.getStatusBits());
                    if ((dk.getFlagLetters().indexOf('t')) >= 0) {
                        switch (device.getStatusBits() & 0xff0) {
                            case 16:
                            case 64:
                            case 80:
                            case 128:
                            case 160:
                            case 176:
                            case 192:
                            case 272:
                                break;

                            case 256:
                                // Passing the bit as the second argument when DFSSL is "on", and
                                // as the first otherwise, makes the stored flag follow the
                                // checkbox on every modify.
                                if ((dfSsl != null) && dfSsl.equalsIgnoreCase("on"))
                                    device.updateStatus(0, 1048576);
                                else
                                    device.updateStatus(1048576, 0);
                                Logger.log(3406, "HAD SSL = " + dfSsl);
                                break;
                            default:
                                Logger.log(3609, "USERID FIELD **NOT** DEFINED! ");
                                break;
                        }
                        device.setFieldValue(19, telnetId);
                    }

                    // Products 112 and 624 keep telnetId in field 23, matching addSoftware.
                    switch (device.getStatusBits() & 0xff0) {
                        case 624:
                        case 112:
                            device.setFieldValue(23, telnetId);
                            break;
                        default:
                            break;
                    }
                }

                // A blank serial leaves the stored serial unchanged.
                if ((serialNumber != null) && (serialNumber.length() > 0))
                    device.setFieldValue(3, serialNumber);

                NetworkAddress devattr;
                (devattr = device.getInterface(1)).setHost(ip1);
                if (nic1.length() > 0)
                    devattr.setInterfaceName(nic1);

                DeviceKind dk = DeviceKind.getByCode(device.getStatusBits());
                // Here the second interface is updated only for kinds outside family 4096 whose
                // flag letters contain 'd', and only when NIC2 is non-empty; the host is changed
                // together with the name.
                if ((device.getStatusBits() & 0xf000) == 4096
                        || (dk.getFlagLetters().indexOf('d')) < 0) {
                    // NIC2 not used
                } else {
                    if ((devattr = device.getInterface(2)) != null) {
                        if (nic2.length() > 0) {
                            devattr.setInterfaceName(nic2);
                            devattr.setHost(ip2);
                        }
                    }
                }

                // Hardware devices take port B from IP2, rename and store interface 2 only when
                // IP2 is not blank, keep securityId in field 20, and switch the DFSSL bit 2097152
                // on or off.
                if ((device.getStatusBits() & 0xf000) == 4096) {
                    ((DeviceRecord) device).setPortB(ip2);
                    if ((devattr = device.getInterface(2)) != null) {
                        if (ip2 != null && !ip2.trim().equals("")) {
                            devattr.setInterfaceName(nic2);
                            DataStore.writeRecord(devattr);
                        }
                    }
                    device.setFieldValue(20, securityId);
                    Logger.log(3406, "DF SSL = " + dfSsl);
                    if ((dfSsl != null) && dfSsl.equalsIgnoreCase("on"))
                        device.updateStatus(0, 2097152);
                    else
                        device.updateStatus(2097152, 0);
                } else if ((device.getStatusBits() & 0xf000) == 8192) {

                    ((FibreDevice) device).setPortB(ip2);
                    if ((devattr = device.getInterface(2)) != null) {
                        if (ip2 != null && !ip2.trim().equals("")) {
                            devattr.setInterfaceName(nic2);
                            DataStore.writeRecord(devattr);
                        }
                    }
                } else if ((device.getStatusBits() & 0xf000) == 12288) {
                    ((DeviceBase) device).setPortB(ip2);
                    if ((devattr = device.getInterface(2)) != null) {
                        if (ip2 != null && !ip2.trim().equals("")) {
                            devattr.setInterfaceName(nic2);
                            DataStore.writeRecord(devattr);
                        }
                    }

                    // Kinds flagged 'g' also store ports C and D from IP3 and IP4. Those
                    // interfaces get a null name and are written only when their address is not
                    // blank.
                    if ((dk.getFlagLetters().indexOf('g')) >= 0) {
                        ((Ds7000Record) device).setPortC(ip3);
                        if ((devattr = device.getInterface(3)) != null) {
                            if (ip3 != null && !ip3.trim().equals("")) {
                                devattr.setInterfaceName(null);// unused for 3&4
                                DataStore.writeRecord(devattr);
                            }
                        }
                        ((Ds7000Record) device).setPortD(ip4);
                        if ((devattr = device.getInterface(4)) != null) {
                            if (ip4 != null && !ip4.trim().equals("")) {
                                devattr.setInterfaceName(null);// unused for 3&4
                                DataStore.writeRecord(devattr);
                            }
                        }
                    }
                    // Kinds flagged 'i' store the trimmed realm in field 20, the same field
                    // addSoftware uses for product 272.
                    if ((dk.getFlagLetters().indexOf('i')) >= 0) {
                        device.setFieldValue(20, realmName.trim());
                    }
                } else if ((device.getStatusBits() & 0xf000) == 16384) {
                    device.setFieldValue(19, telnetId);
                    device.setFieldValue(20, securityId);
                    device.setFieldValue(21, ip3);
                    ((DkcMonitor) device).setSecondaryAddress(ip2);
                    if ((devattr = device.getInterface(2)) != null) {
                        if (ip2 != null && !ip2.trim().equals("")) {
                            devattr.setInterfaceName(nic2);
                            DataStore.writeRecord(devattr);
                        }
                    }
                }

                // These settings are applied to every family, and writeRecord then stores the
                // device after any interface records written above.
                device.setMonitored(isTrue(enabledFlag));
                device.setTrace(isTrue(traceFlag));
                device.setCommErrorReporting(certificate);
                device.setDate2(11);
                DataStore.writeRecord(device);
                Logger.log(3105, "Modify Device: " + device.getFieldString(-2));
            }
        }
        // Add and modify both respond here; the delete branch and the error paths have already
        // returned.
        sendResponse();
    }

    private static String empty() {
        return "";
    }

    /**
     * Builds the response page that is sent from the server back to the browser,
     * upon completion of the submission of the <b>Device</b> page
     * 
     * @return a String containing the html response page
     */
    private String buildResponsePage(String str) {

        // Produces the same page as the inline block in render's delete branch: it sends status
        // 200 and a blank line, then writes the page, and returns the same text.
        StringBuilder sb = new StringBuilder(1000);
        String name = "top.currentDevice";
        request.sendStatus(200);
        write("\r\n");
        sb.append("<HTML><HEAD>\r\n");
        sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\r\n");
        sb.append("<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\r\n");
        sb.append("<TITLE>Example Monitor Agent: Modify Device</TITLE>\r\n");
        sb.append("<script language=\"JavaScript\">\r\n");
        sb.append("<!--\r\n");
        sb.append("function showDevice()  {\r\n");
        sb.append(name + "= new top.Device( \"\", \"\", \"" + Settings.getStringOrDefault("SiteID", "NOT_SET") + "\" );\r\n");

        // the AppletDevice MUST be instantiated before use!
        if (str != null)
            sb.append(name + Device.propertyNames[15] + "=\""
                    + str.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c") + "\";\r\n");
        sb.append(name + ".display();\r\n");
        sb.append("}\r\n");
        sb.append("//-->\r\n");
        sb.append("</SCRIPT></HEAD><BODY onLoad='showDevice()'>\r\n");
        sb.append("</BODY></HTML>\r\n");

        // The page is both written to the client and returned, so a caller that also writes the
        // result would send it twice.
        str = sb.toString();
        write(str);
        return (str);
    }

    /**
     * Sets the interface name of the given interface of the device and stores
     * the interface if the name changed.
     * 
     * @param index
     *                the interface number
     * @param interfaceName
     *                the interface name entered in the form
     * @return always <code>true</code>
     */
    private boolean setInterfaceName(int index, String interfaceName) {
        // A name is written only when it differs from the stored one; for example, NIC1 "eth0"
        // against a stored "eth0" writes nothing. The name must be non-null because equals is
        // called on it, and every path returns true.
        address = device.getInterface(index);
        if (address == null)
            return true;
        if (!interfaceName.equals(address.getInterfaceName())) {
            address.setInterfaceName(interfaceName);
            DataStore.writeRecord(address);
            return true;
        }
        return true;
    }

    /**
     * Sends the result back to the client, either as a status report or as
     * the device modify page.
     */
    private void sendResponse() {

        // Both branches send status 200 and blank lines before the body; the enabled branch sends
        // a status summary, and the other sends the device's own modify page, so it needs device
        // to be set.
        if (request.isEnabled()) {
            request.sendStatus(200);
            write("\r\n\r\n");
            // A StatusReport is created on the request, cast to NewUiHttpService, and is not kept;
            // the summary text comes from the static buildDeviceSummary call.
            new StatusReport((NewUiHttpService) request);
            write(StatusReport.buildDeviceSummary(resultMessage) + "\r\n");
            return;
        } else {
            request.sendStatus(200);
            write("\r\n");
            write(device.buildModifyPage(resultMessage));
        }
    }

}
