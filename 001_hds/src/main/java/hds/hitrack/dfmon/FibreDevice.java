/*
 * Represents one SNMP-polled device entry that keeps two interface addresses and a lazily built
 * system-data object, linked by record ids held in fieldTable slots 14, 15 and 16. A new entry is
 * saved under DataStore.lock and scheduled for a first poll. A restored entry reads every slot
 * from the file and is rescheduled with the value in slot 18. Polling passes the reported
 * sysObjectID to detectDeviceType, which checks it against the type bits (mask 0xff0) of the
 * status and stores the result; getSystemData then builds the object for that type, and most
 * status, detail, dump and report methods hand off to it. The other methods export the entry as
 * XML, JSON, fixed-width dump records and script lines.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;

// ===============================================================================
// Fibre/SNMP device entry. Holds the linked interface addresses and the
// system data object that is created for the detected device type.
final class FibreDevice extends Device {
    /**
     * Base added to every Logger code in this class, so each message code falls in the 41000 range
     * (for example 41106 for the detection summary).
     */
    private final static int logBase = 41000;

    /**
     * Type codes compared against the 0xff0 bits of the status word; a value of 0 there means no
     * type has been defined yet.
     */
    static private final int     TYPE_GENERIC = 0x10;
    static private final int     TYPE_HM      = 0x110;
    static private final int     TYPE_BROCADE = 0x210;
    static private final int     TYPE_SWITCH  = 0x20;
    static private final int     TYPE_HM_ALT  = 0x30;
    static private final int     TYPE_NONE    = 0x340;
    static private final int     TYPE_KB      = 0x270;
    static private final int     TYPE_JP      = 0x470;
    static private int     TYPE_UNUSED  = 0x90;
    static private final int     TYPE_QN      = 0xb0;
    static private final int     TYPE_PZ      = 0x1b0;
    static private final int     TYPE_NO      = 0x1c0;
    static private int     FLAG_64K     = 0x10000;
    static private int     FLAG_128K    = 0x20000;
    static private int     FLAG_256K    = 0x40000;
    static private int     FLAG_512K    = 0x80000;
    private static final String SIGNATURE    = "HTKA";

    /**
     * Extra slots that init adds after the base fields; SLOT_COUNT is passed to setDefaultType so
     * the table has room for index 22.
     */
    private static int INDEX_SECURITY_ID = 19; // Security ID
    private static int INDEX_TELNET_ID   = 20; // Telnet ID
    private static int INDEX_EXTENDED_ID = 21; // Extended ID
    private static int INDEX_SPARE       = 22; // Spare
    private static int SLOT_COUNT        = 23;


    /**
     * Cached links to the interface records; when null they are reloaded from the record ids in
     * slots 14 and 15 by getInterface.
     */
    private NetworkAddress portA;
    private NetworkAddress portB;
    /**
     * Cached per-type system-data object whose record id is kept in slot 16; it is null until
     * getSystemData, getFieldString, supportsType or refresh loads or builds it.
     */
    private PollingDevice  systemData;
    private int            errorCount;
    private int            warningCount;
    private String         statusMessage;
    /**
     * Model name found by detectDeviceType for the 1.3.6.1.4.1.1991 prefix; getSystemData passes
     * it on when it builds the matching object, so detection must run before that object is
     * created.
     */
    private String         brocadeModel;
    private boolean        mibWalkMode;
    /**
     * Static and shared by every entry: the TuneSNMPcontrol setting is read on the first
     * detectDeviceType call only, and later changes are not seen until restart.
     */
    private static String  cachedTuneSnmp    = null;
    private static String  tuneSnmpControl   = null;
    private static boolean ignoreSysDef      = false;
    
    /**
     * Key handed to DataStore.create by loadDevice and copyDevice so the store builds an entry of
     * this kind.
     */
    private static char[] deviceKey = { '\u0102' };

    // Creates a new device entry and stores it
    FibreDevice(String siteName,
                 String siteLocation,
                 String serialNumber,
                 String siteId,
                 String addressA,
                 String addressB,
                 String snmpID)
    {
        // init must run first: it adds slots 19 to 22, and the field writes below index into them.
        super('\u0102');
        init();

        // A blank second address leaves portB null and slot 15 at 0, so the entry has a single
        // interface.
        this.portA  = new NetworkAddress(addressA, 2);

        if(addressB.trim().length() > 0) {
            this.portB  = new NetworkAddress(addressB, 2);
        } else {
             this.portB = null;
        }
        // Finding a free position, filling the fields and saving happen under one lock, so another
        // entry cannot claim the same position in between.
        synchronized(DataStore.lock) {
            position = DataStore.findSpace(entryType);

            fieldTable[0].setText(siteName);
            fieldTable[1].setText(siteLocation);
            fieldTable[3].setText(serialNumber);
            fieldTable[4].setText(siteId);
            fieldTable[INDEX_SECURITY_ID].setText(snmpID);
            // Slot 16 starts at 0, so getSystemData will build the system-data object once the
            // type is known; slot 7 gets its starting status word.
            fieldTable[5].setText("New Entry");
            ((AddressField)fieldTable[14]).setLong(portA.getRecordId());
            ((AddressField)fieldTable[16]).setLong(0L);
            ((AddressField)fieldTable[15]).setLong(portB == null ? 0L : portB.getRecordId());
            ((IntField   )fieldTable[7 ]).setInt(0x2005);

            // The first poll is scheduled about 2000 units after creation, before the record is
            // saved.
            pollTimer.schedule(this, 2000);
            DataStore.save(this);
        }
    }

    // Restores a device from its stored record
    FibreDevice(RandomAccessFile raf) throws IOException
    {
        super('\u0102');
        init();
        // A null file leaves an entry with default fieldTable, no poll scheduled and no status update.
        if(raf == null) {
            return;
        }

        // Slots are read in table order, so the file layout must match the slot order set up by
        // init.
        for(int i = 0; i < fieldTable.length; i++) {
            fieldTable[i].read(raf);
        }

        // The poll delay comes from slot 18 of the stored record instead of the fixed 2000 used
        // for a new entry.
        pollTimer.schedule(this, (int)fieldTable[18].getLong());
        updateStatus(16777216, 0);
    }


    // init() - Load extended fieldTable for child classes
    // ----------------------------------------------------------------------------
    private void init()
    {
        // Base setup with SLOT_COUNT (23) comes first; the four slots assigned next replace its
        // entries at indexes 19 to 22.
        super.setDefaultType(SLOT_COUNT);

        fieldTable[INDEX_SECURITY_ID] = new StringField("Security ID.", 40);
        fieldTable[INDEX_TELNET_ID  ] = new StringField("Telnet ID.", 40);
        fieldTable[INDEX_EXTENDED_ID] = new AddressField("Extended ID.");
        fieldTable[INDEX_SPARE      ] = new StringField("Spare!", 50);

        // An entry whose type bits equal TYPE_NO (0x1c0) gets "NOT_SET" in the spare slot.
        if((getStatusBits() & 0xff0) == TYPE_NO) {
            setFieldValue(INDEX_SPARE, "NOT_SET");
        }
        mibWalkMode = false;
        // Each constructor gets its own fresh PollStats, which the constructors then use to
        // schedule the first poll.
        pollTimer   = new PollStats();
    } // end init

    /**
     * A null or blank address removes port B: the old address record is marked dirty, slot 15 is
     * zeroed and the entry saved. An existing port B keeps its record and only has its address
     * changed, so slot 15 and this entry are not saved again.
     */
    final void setPortB(String ip) {
        if(ip == null) {
           ip = "";
        }
        ip = ip.trim();
        if(ip.length() <= 0) {
           if(portB != null) {
               portB.markDirty();
           }
           portB = null;
           ((AddressField)fieldTable[15]).setLong(0L);
           DataStore.save(this);
           return;
        }
        if(portB != null) {
           portB.setAddress(ip);
        } else {
            portB = new NetworkAddress(ip, 1);
            ((AddressField)fieldTable[15]).setLong(portB.getRecordId());
            DataStore.save(this);
        }
    }

    /**
     * The lookup through getInterface(2) loads port B from slot 15 when it is not yet cached, so a
     * stored second address is marked dirty too.
     */
    @Override
    final public void markDirty()
    {
        // The call cascades to port A, port B and any loaded system data before reaching the entry itself.
        Logger.log(logBase + 100, "FibreDevice Delete: "+toString());
        if (portA != null) {
            portA.markDirty();
        }
        if (getInterface(2) != null) {
            portB.markDirty();
        }
        if (systemData != null) {
            systemData.markDirty();
        }
        super.markDirty();
    } // end markDirty()


    // detectDeviceType() - compares the reported sysObjectID with the defined type
    final boolean detectDeviceType(String sysObject)
    {
        // The defined type: the status bits under mask 0xff0, for example 0x210 for an entry
        // stored as TYPE_BROCADE.
        int  known  = getStatusBits() & 0x0000ff0;
        int  detect = 0;
        boolean match  = false;
        // The first call sets cachedTuneSnmp to "no", so the "yes" test on the 1.3.6.1.4.1.1588
        // branch fails and that branch yields TYPE_GENERIC. Only ignoreSysDef is taken from the
        // setting, matched case-insensitively anywhere in it.
        if (cachedTuneSnmp == null) {
            cachedTuneSnmp = "no";
            tuneSnmpControl = ConfigManager.getString("TuneSNMPcontrol", "");
            tuneSnmpControl = tuneSnmpControl.toLowerCase();
            ignoreSysDef = tuneSnmpControl.toLowerCase().indexOf("ignoresysdef")  >= 0;
        }

        // Prefixes are tested in order and the first hit wins, so the exact
        // 1.3.6.1.4.1.9.12.3.1.3.514 test must come before the wider 1.3.6.1.4.1.9. prefix.
        if (sysObject.startsWith("1.3.6.1.4.1.116.5.46")) {
            detect = TYPE_KB;
        } else if (sysObject.startsWith("1.3.6.1.4.1.116.5.53")) {
            detect = TYPE_JP;
        } else if (sysObject.startsWith("1.3.6.1.4.1.8072")) {
            // This prefix does not name a type; an entry already defined as TYPE_NO or TYPE_KB
            // keeps its defined type, and any other entry gets 0.
            switch(getStatusBits() & 0xff0) {
                case TYPE_NO:
                case TYPE_KB:
                    detect = getStatusBits() & 0x0000ff0;
                    break;
                default:
                    detect = 0;
                    break;
            } // end switch()
        } else if (sysObject.startsWith("1.3.6.1.4.1.1588")) {
            if ("yes".equalsIgnoreCase(cachedTuneSnmp)) {
                detect = TYPE_HM_ALT;
            } else {
                detect = TYPE_GENERIC;
                // On this branch the dump type is also set from the sysObjectID during detection.
                BrocadeSys.setDumpType(this, sysObject);
            }
        } else if (sysObject.startsWith("1.3.6.1.4.1.1991")) { // Brocade switch
            detect = TYPE_BROCADE;
            // The model name is kept for getSystemData, which builds the object for TYPE_BROCADE
            // with it.
            brocadeModel = FoundrySysRecord.lookupModelName(sysObject);
            Logger.log(logBase + 401, "Brocade "+sysObject+" = "+brocadeModel);
        } else if (sysObject.equals("1.3.6.1.4.1.9.12.3.1.3.514")) {
            detect = TYPE_HM_ALT;
        } else if (sysObject.startsWith("1.3.6.1.4.1.9.")) { // Cisco
            detect = TYPE_SWITCH;
        } else if (sysObject.startsWith("1.3.6.1.4.824")) {
            detect = TYPE_HM_ALT;
        } else if(sysObject.startsWith("1.3.6.1.4.1.116.5.39.") ||
                  sysObject.startsWith("1.3.6.1.4.1.116.3.39.") ) {
            detect = TYPE_QN;
        } else {
            detect = 0;
        }

        // Perform detection based on current assigned type
        switch(detect) {
           // Example: an entry defined as TYPE_PZ (0x1b0) that reports a 1.3.6.1.4.1.116.5.39. id
           // matches, and detect is set back to 0x1b0, so the stored type stays TYPE_PZ.
           case TYPE_QN:
                if (known == TYPE_QN || known == TYPE_PZ) {
                    match = true;
                    detect = known;  // keep the defined type
                }
                break;

           // A BROCADE detection matches an entry defined as GENERIC or already stored as BROCADE.
           // detect stays BROCADE, so the stored type becomes BROCADE below.
           case TYPE_BROCADE:
                match = (known == TYPE_GENERIC || known == TYPE_BROCADE ? true : false);
                break;

           // A Generic Switch (defined as 0) takes the type it is detected as.
           default:
                match = (known == detect || known == 0);
                break;
        } // end switch()

        Logger.log(logBase + 106, "Device defined as "+DeviceKind.getByCode(0x2000 | known).getDescription()+", detected as "+DeviceKind.getByCode(0x2000 | detect).getDescription()+", devStatus=0x"+StringUtil.toHex(known, 8)+", Matched? "+match+", Ignore? "+ignoreSysDef);
        // With ignoresysdef in the setting every device is accepted, and the defined type is
        // written back unchanged.
        if (ignoreSysDef) {
            match = true;
            detect = known;
        }

        // Disrupt normal processing if unit does NOT match
        if(!match) {
            String expectedType = DeviceKind.getByCode(detect).getDescription();
            Logger.log(logBase + 100, "Failed to Determine Type: "+sysObject);

            StringBuilder body = new StringBuilder();
            body.append("<p>This device has been defined as a "+DeviceKind.getByCode(known).getDescription());
            body.append(", but is responding as a "+expectedType);
            body.append(".<br>The device cannot be monitored.");

            if(!expectedType.equalsIgnoreCase("unknown")) {
                body.append("<br>To correct this, modify the device entry so the type indicates ");
                body.append(expectedType);
                body.append(", and set the Enabled checkbox.");
            }

            body.append("</p>");
            setNotMonitored("Type Not Matched", body.toString());

            return false;
        }

        // Store the detected type
        updateStatus(0x0020000, 0);
        updateStatus(0x0000ff0, detect);

        DataStore.save(this);

        return true;
    } //end detectDeviceType()


    // getTypeName() builds the XML configuration entry of the device
    @Override
    final String getTypeName() {
        // The Device element is built in this order: opening summary, serial, port A, optional
        // port B, SNMP id, closing summary.
        StringBuilder buff = new StringBuilder(600);

        // Start XmlElemet for the "Device"
        buff.append("<Device type=\"GenericSwitch\">\r\n");

        // Add the opening summary fieldTable
        buff.append(buildSummaryText(1));

        // Add Elements, Serial, Ports...
        buff.append(StringUtil.xmlElement("Serial", getFieldString(3))+"\r\n");
        if (portA != null)   buff.append(portA.toXml(1));
        if (portB != null)   buff.append(portB.toXml(2));
        buff.append(StringUtil.xmlElement("SnmpId", getFieldString(INDEX_SECURITY_ID))+"\r\n");

        // Add the Closing Summary File Fields
        buff.append(buildSummaryText(2));

        return buff.toString();

    } //end getTypeName()


    // getSystemData() Returns the SystemData object if exists, otherwise
    // it instantiates and stores the object in the DataStore
    final PollingDevice getSystemData()
    {
        // With no cached object: a zero id in slot 16 means none has been stored. If status bit
        // 0x20000 is set, or the type is 0 or TYPE_NONE, null is returned; otherwise an object is
        // built for the type, its position is stored in slot 16 and the entry saved. A non-zero id
        // is loaded from the store.
        if (systemData == null) {
            long id = fieldTable[16].getLong();
            if (id == 0) {
                if( (getStatusBits() & 0x0020000) != 0) {
                    return null;
                }
                switch (getStatusBits() & 0x0000ff0) {
                    // Type codes with no case here (for example TYPE_UNUSED, 0x90) are logged with
                    // the full status in hex and give null, leaving slot 16 at 0 so a later call
                    // tries again.
                    default:
                        Logger.log(logBase + 603, "FAILED TO CREATE SYSTEMDATA: 0x" + StringUtil.toHex(getStatusBits(), 8));
                        return null;
                    case TYPE_NONE:
                    case 0:
                        return null;
                    case TYPE_HM:
                    case TYPE_HM_ALT:
                        systemData = new FcConnUnitRecord();
                        break;
                    case TYPE_SWITCH:
                        systemData = new CiscoSys();
                        break;
                    case TYPE_QN:
                        systemData = new SymphonySys();
                        break;
                    case TYPE_PZ:
                        systemData = new PzSystemData();
                        break;
                    case TYPE_JP:
                        systemData = new JpSystemData();
                        break;
                    case TYPE_BROCADE:
                        systemData = new FoundrySysRecord(brocadeModel);
                        break;
                    case TYPE_GENERIC:
                        systemData = new BrocadeSys();
                        break;
                    case TYPE_NO:
                        systemData = new QuantaSinoSysRecord();
                        break;
                    case TYPE_KB:
                        systemData = new HcpSystem();
                        break;
                } // end switch()

                ((AddressField)fieldTable[16]).setLong(systemData.getPosition());
                DataStore.save(this);
            } else {
                systemData = (PollingDevice)DataStore.get(id);
            }
        }
        return systemData;
    } // end getSystemData()


    @Override
    final String getDisplayStatus()
    {
        // Called first so a stored or newly buildable system-data object is cached before the null
        // test.
        getSystemData();
        if (systemData == null) {
           return "Not Available";
        } else {
           return systemData.getStatusText(this);
        }
    }

    @Override
    final int getDeviceCode()
    {
        // Returns 0 when no system-data object can be loaded or built; otherwise the object's
        // queue order for this entry.
        if (getSystemData() == null) {
            return 0;
        } else {
            return systemData.getQueueOrder(this);
        }
    }

    // getExtraInfo() Extra information to be displayed
    @Override
    final String getExtraInfo()
    {
        // Uses only an object that is already cached and does not load one from slot 16, so it
        // returns null until some other call has loaded it.
        if (systemData == null) {
            return null;
        } else {
            return systemData.getErrorText();
        }
    }

    /**
     * Reads the extended id as a number, since slot 21 is an AddressField rather than a text
     * field.
     */
    final long getExtendedId() {
        return fieldTable[INDEX_EXTENDED_ID].getLong();
    }

    // -----------------------------------------------------------------------------------
    // Standard object creation overloads
    static Device loadDevice()
    {
        // Passing null as the source asks the store for a new entry rather than a copy.
        return (FibreDevice)DataStore.create(null, deviceKey);
    }

    // Create single row table element containing Name, Location, Site ID, addresses, Security-ID and Status
    @Override
    final XmlElement buildDeviceReport()
    {
        // Address and local interface come from port A only; port B is not shown in this row.
        NetworkAddress net  = getInterface(1);

        TableBuilder tab = new TableBuilder("Device");

        tab.setHeaders(new String[]{"Name", "Location", "Site ID", "IP Address", "Local Interface", "Security-ID", "Status"});
        tab.startRow();

        tab.addCell(getFieldString(0));
        tab.addCell(getFieldString(1));
        tab.addCell(getFieldString(4));
        tab.addCell(net.getAddress());
        tab.addCell(net.getLocalInterface());
        tab.addCell(getFieldString(INDEX_SECURITY_ID));

        // The status cell takes the text in slot 5 and the low four bits of the status word.
        tab.addStatusCell(getFieldString(5), getStatusBits() & 0x000000f);

        return tab.build();
    }


    // copyDevice() creates a copy of this device through the DataStore
    final Device copyDevice()
    {
        // Passing this entry as the source asks the store for a copy of it.
        return (FibreDevice)DataStore.create(this, deviceKey);
    }


    // getTransport() get XML structure defining the interfaces
    @Override
    final XmlNode getTransport()
    {
        // Returns null until the system-data object has been cached by some other call, because
        // this method does not load it.
        if (systemData == null) {
            return null;
        }

        return systemData.createResponder((Device)this);
    } // end getTransport()


    // getInterface() returns the device interface address object as linked
    @Override
    final NetworkAddress getInterface(int index)
    {
        // Any index other than 1 or 2 is treated as 1, so getInterface(0) returns port A.
        if((1 != index) && (2 != index)) {
            index = 1;
        }

        if(index == 1) {
            if(portA == null) {
                portA = (NetworkAddress)DataStore.get(fieldTable[14].getLong());
            }
            return portA;
        } else {
            // With slot 15 at 0 (no second address) the store is asked for record 0.
            if(portB == null) {
                portB = (NetworkAddress)DataStore.get(fieldTable[15].getLong());
            }
            return portB;
        }
    } // end getInterface()


    // getDetail() returns the start OID; a site named "mibwalk" uses its location as OID
    final String getDetail()
    {
        // Default start OID, returned unless the site name is "mibwalk" and the location holds
        // only integer parts.
        String detail = "1.3.6.1.2.1.1.2";
        if (fieldTable[0].toString().equalsIgnoreCase("mibwalk")) {
            // The site is renamed at once, so a later call no longer matches "mibwalk" and returns
            // the default OID.
            fieldTable[0].setText("MIB WALKER");

            mibWalkMode = true;

            // Each dot-separated part must parse as an int: "1.3.6.1.2.1.2" is used as the start
            // OID, while "1.3.x" logs a warning and gives the default.
            StringTokenizer location = new StringTokenizer(fieldTable[1].toString(), ".");
            while (location.hasMoreTokens()) {
                try {
                    Integer.parseInt(location.nextToken());
                } catch (NumberFormatException ex) {
                    Logger.log(logBase + 105, "Start Location: " + fieldTable[1] + " illegal");
                    return detail;
                }
            }

            detail = fieldTable[1].toString();
        }

        return detail;
    }

    @Override
    final String getFieldString(int index) {

        // Employ Lazy loading technique
        switch(index) {
            // Negative indexes are pseudo-fieldTable: -30 is vendor info, -31 model info, -35 the
            // model with spaces turned into underscores, and -32 the security id. The first three
            // load stored system data from slot 16 but never create it.
            case -30:
            // Example for -35: a model text of "Model X 1" comes back as "Model_X_1".
            case -31:
            case -35:
                if((systemData == null) && fieldTable != null) {
                    long recid = fieldTable[16].getLong();
                    if(recid != 0) {
                        systemData = (PollingDevice)DataStore.get(recid);
                    }
                }
        } // end switch()

        // Otherwise just return info...
        switch(index) {
            case -35:
                 return this.getFieldString(-31).replace(' ', '_');
            case -30:
                if(systemData == null) { // not polled yet: the kind's name, as the summary shows it
                   return DeviceKind.getByCode(getStatusBits()).getDescription();
                }
                return systemData.getProperty(-1);
            case -31:
                if(systemData == null) {
                    return "unknown-Model";
                }
                return systemData.getProperty(-2);
            case -32: // Security ID
                return fieldTable[INDEX_SECURITY_ID].toString();
            default:
                return super.getFieldString(index);
        }
    } // end getFieldString()


    @Override
    protected final String getJsonDetail(boolean extra)
    {
        XmlElement msg;
        // Error XML is returned whenever no system data object can be loaded or created.
        boolean needDetail = (getSystemData() != null);
        if(needDetail) {
            systemData = getSystemData();
            if(systemData != null) {
                return systemData.buildJsonDetail(this, extra);
            }
        }

        Logger.log(logBase + 600, "No FibreSystemData!");
        msg = new XmlElement("error").setAttribute("text", "No Device-Fibre System detail");
        return msg.toString();
    } // end getJsonDetail


    // performDumpFetch2() runs the dump fetch through the system data
    @Override
    final void performDumpFetch2(GenericDumpFetch hdsDump)
    {
        PollingDevice subsystem = null;
        // With no system-data object, a new object of the class used for TYPE_GENERIC runs the
        // fetch, so a dump is attempted even for an entry whose type is not yet known.
        if((subsystem = getSystemData()) == null)
        {
            Logger.log(logBase + 507, "No FibreSystemData object for performDumpFetch()");
             BrocadeSys fallbackSystem = new BrocadeSys();
            fallbackSystem.performDumpFetch3(this);
          return;
        }
        subsystem.performDumpFetch3(this);

    } // end performDumpFetch2()


    // supportsType() Request the sub type to perform the request
    @Override
    final boolean supportsType(char suffix)
    {
       // Loads a stored system-data object from slot 16 but never builds one; every path returns
       // true, and isValidFor runs only for an enabled entry whose object exists.
       if(systemData == null) {
          long id = fieldTable[16].getLong();
          if (id != 0) {
             systemData = (PollingDevice)DataStore.get(id);
          }
       }
       if(systemData == null) {
          Logger.log(logBase + 104, "No System Data available for report");
          return true;
       }

       if (!isEnabled()) {
           return true;
       }

       systemData.isValidFor(this, suffix);
       return true;
    } // end supportsType()


    // syncSubsystems() Preload device sub references to reduce lazy demand
    final void refresh()
    {
        // Only port A and the system data are preloaded; port B is still loaded on demand by
        // getInterface(2).
        if(portA == null) {
            portA = (NetworkAddress)DataStore.get(fieldTable[14].getLong());
        }
        if (systemData == null) {
            systemData     = (PollingDevice)    DataStore.get(fieldTable[16].getLong());
        }
    } // end syncSubsystems()


    @Override
    protected final String getCustomField(String field)
    {
       PollingDevice subsystem = null;
       // The field name is not used; the result is the system-data object's extra info for this
       // entry, or null when no object exists.
       if((subsystem = getSystemData()) == null)
       {
           Logger.log(logBase + 507, "No FibreSystemData object for performDumpFetch()");
           return null;
       }

       // Provide the data if it is available
       return subsystem.getExtraInfo(this);
    } // end getCustomField(String)


    final byte[] buildDumpRecord(char type)
    {
        // The record is 221 bytes, filled with spaces so unused bytes are blanks, ends in CR LF at
        // 219 and 220, and begins with the 4-byte signature and a 12-byte date at offset 4.
        boolean hideAddr = ConfigManager.getBoolean("HideIPaddresses");

        byte record[] = new byte[ /* Total */ 219+2];
        Arrays.fill(record, (byte)0x20);
        StringUtil.copyTo(SIGNATURE, record, 0, 4 /* signature */ );

        // The calls nest from the inside out: after the date come the site id (7 bytes), the site
        // name (40) and the location (40). Each writeField returns its start plus the field size,
        // so the address starts 87 bytes after the offset returned by the date copy.
        int offset = writeField(1, record, writeField(0, record, writeField(4, record, StringUtil.copyTo(StringUtil.formatDate(new Date(), StringUtil.dumpDateFormat), record, 4, 12), 7), 40), 40);

        // Mask the address if configured
        if(hideAddr) {
           String text = ConfigManager.getString("HiddenIPtext", "(masked)");
           offset = StringUtil.copyTo(text, record, offset, 40);
        } else {
           offset = StringUtil.copyTo(getInterface(1).getAddress(), record, offset, 40);
        }

        // The offset of the dump-state byte is kept in the field so it can be found in the record
        // after it is built.
        statusOffset = offset;
        dumpState = DumpWriter.getState();
        record[offset++] = (byte) dumpState;
        // An 'E' marks a communication error, meaning the low four bits of the status equal 2; any
        // other value leaves a blank.
        record[offset++] = ((getStatusBits() & 0x0000000f) == 0x00000002 ? (byte) 'E' : (byte) ' ');
        // Last-communication time (14 bytes) and serial number (20 bytes) follow the two status
        // bytes; the type code and the 15-byte model are written only when a system-data object is
        // cached.
        int calculated = writeField(3, record, StringUtil.copyTo(StringUtil.formatDate(getDate2(9), StringUtil.reportDateFormat), record, offset, 14), 20);
        if (systemData != null) {
            record[calculated++] =   systemData.getTypeCode();
            calculated = StringUtil.copyTo(systemData.getProperty(-2), record, calculated, 7+8);
        }

        record[calculated++] = (byte) remapPeriodic(type);
        // Status bits 0x30000000 give the comms error reporting mode as a lower-case letter (d, l
        // or e). When both bits are clear, the global setting from getFieldString(-8) gives an
        // upper-case E for "yes", L for "local" and D for anything else.
        switch(getStatusBits() & 0x30000000) {
            case 0x10000000:
               record[calculated] = 'd';
               break;
            case 0x20000000:
               record[calculated] = 'l';
               break;
            case 0x30000000:
               record[calculated] = 'e';
               break;
            default: // Global
               String global = getFieldString(-8);
               if (global.equalsIgnoreCase("yes")) {
                   record[calculated] = 'E';
               } else if (global.equalsIgnoreCase("local")) {
                   record[calculated] = 'L';
               } else {
                   record[calculated] = 'D';
               }
               break;
        } // end switch(order entry)

        record[219] = (byte) '\r';
        record[220] = (byte) '\n';

        return record;
    } // end buildDumpRecord()


    /**
     * Copies the text of one slot into a fixed-width field and returns the offset just past it,
     * whatever length the text has.
     */
    private int writeField(int fieldIndex, byte[] data, int offset, int fieldSize)
    {
        StringUtil.copyTo(fieldTable[fieldIndex].toString(), data, offset, fieldSize);
        return (offset + fieldSize);
    }


    // buildReportXml() builds the XML report header for this unit
    final String buildReportXml(char type)
    {
        // Vendor and model fall back to "Unknown" when no system-data object is cached; this
        // method does not load one.
        StringBuffer xml = new StringBuffer();

        // Vendor data use, else default settings
        String vendor = (systemData == null ? "Unknown" : systemData.getProperty( -1));
        String model  = (systemData == null ? "Unknown" : systemData.getProperty( -2));

        // Masked IP address
        String deviceIp = null;
        // With HideIPaddresses set, the HiddenIPtext setting, or "(masked)" by default, is written
        // in place of the real address, as in buildDumpRecord.
        boolean hideAddr = ConfigManager.getBoolean("HideIPaddresses");
        if(hideAddr) {
           deviceIp = ConfigManager.getString("HiddenIPtext", "(masked)");
        } else {
           deviceIp = getInterface(1).getAddress();
        }

        xml.append("<?xml version=\"1.0\"?>\r\n");
        xml.append("<Report><Config><Unit>\r\n");
        xml.append(StringUtil.xmlElement("Type", model));
        xml.append(StringUtil.xmlElement("Serial",             fieldTable[3].toString()));
        xml.append(StringUtil.xmlElement("SiteID",             fieldTable[4].toString()));
        xml.append(StringUtil.xmlElement("SiteName",           fieldTable[0].toString()));
        xml.append(StringUtil.xmlElement("SiteLocation",       fieldTable[1].toString()));
        xml.append(StringUtil.xmlElement("SiteIPAddress",      deviceIp));
        xml.append(StringUtil.xmlElement("ReportTime", StringUtil.formatDate(new Date(),        StringUtil.reportDateFormat)));
        xml.append(StringUtil.xmlElement("LastCommunication",  StringUtil.formatDate(getDate2(9), StringUtil.reportDateFormat)));

        // The character position where the status XML begins is kept in statusOffset, together
        // with the dump state taken next.
        statusOffset = xml.length();
        xml.append(DumpWriter.getStatusXml());
        dumpState = DumpWriter.getState();

        xml.append(StringUtil.xmlElement("CommError",    ((getStatusBits() & 0x0000000f) == 0x00000002 ? "True" : "False")));
        xml.append(StringUtil.xmlElement("ReportType",  getTypeLabel(type)));
        String text = null;
        // The same mode bits as in buildDumpRecord, written out as words; the global case adds the
        // setting's text to "Global", for example "Globalyes".
        switch(getStatusBits() & 0x30000000) {
            case 0x10000000:
               text = "LocalNo";
               break;
            case 0x20000000:
               text = "LocalLocal";
               break;
            case 0x30000000:
               text  = "LocalYes";
               break;
            default:
               text = "Global" + getFieldString(-8);
               break;
        } // end switch(order entry)
        xml.append(StringUtil.xmlElement("CommsErrorReporting",  text));
        xml.append(StringUtil.xmlElement("Vendor",   vendor));
        String htmVer  = ConfigManager.getString("Version", "V0.0");
        xml.append(StringUtil.xmlElement("HtmVersion", htmVer));
        xml.append("</Unit></Config>\r\n");

        return xml.toString();
    } // end buildReportXml()


    // allocatePosition() saves the linked addresses and this device, returns the record ID
    @Override
    final public long allocatePosition()
    {
        // Linked address records are saved before the entry so the record ids it holds point to
        // stored records.
        if (portA != null) DataStore.save(portA);
        if (portB != null) DataStore.save(portB);
        DataStore.save(this);

        // Return the record ID in the Map
        return getPosition();

    } // end allocatePosition()


    @Override
    final void onStart()
    {
        // Any cached system-data object writes all of its data first, then the address records and
        // the entry itself are saved.
        if(systemData != null) {
            systemData.writeAll();
        }
        DataStore.save(portA);
        if(portB != null) {
           DataStore.save(portB);
        }
        DataStore.save(this);
    }


    // getExtraScript() script lines for the device specific settings
    @Override
    protected final String getExtraScript(String deviceName)
    {
        StringBuilder script = new StringBuilder(1000);
        // Produces one assignment line per setting, each ending in CRLF, with every string value
        // escaped and quoted.
        script.append(deviceName + ".setType(\"");
        script.append(StringUtil.escape(DeviceKind.getByCode(getStatusBits()).getExportName()));
        script.append("\");\r\n");

        script.append(deviceName + propertyNames[5] + "=" + "\"" + StringUtil.escape(getFieldString(3)) + "\";\r\n");
        if((getStatusBits() & 0xff0) == TYPE_GENERIC) {
            // Shown for TYPE_GENERIC entries only: true when the serial in slot 3 is empty, false
            // otherwise, for example "=true;" for a blank serial.
            script.append(deviceName + propertyNames[16] + "=" + (getFieldString(3).length() > 0 ? false : true) + ";\r\n");
        }
        script.append(deviceName + propertyNames[10] + "=" + "\"" + StringUtil.escape(getFieldString(INDEX_SECURITY_ID)/*Security ID*/) + "\";\r\n");
        script.append(deviceName + propertyNames[17] + "=" + "\"" + StringUtil.escape(getFieldString(INDEX_TELNET_ID)/*TELNET ID*/) + "\";\r\n");

        NetworkAddress net = getInterface(1);
        script.append(deviceName + propertyNames[6 ] + "=" + "\"" + StringUtil.escape(net.getAddress()) + "\";\r\n");
        script.append(deviceName + propertyNames[7 ] + "=" + "\"" + StringUtil.escape(net.getLocalInterface()) + "\";\r\n");

        // Port B lines are added only when a second address exists.
        net = getInterface(2);
        if (net != null) {
            script.append(deviceName + propertyNames[8 ] + "=" + "\"" + StringUtil.escape(net.getAddress()) + "\";\r\n");
            script.append(deviceName + propertyNames[9 ] + "=" + "\"" + StringUtil.escape(net.getLocalInterface()) + "\";\r\n");
        }
        return script.toString();
    } // end getExtraScript


    // getExtraReport() device specific settings as XML
    @Override
    protected final XmlElement getExtraReport()
    {
        // Each attribute name is the matching property name without its first character.
        XmlElement reportElement = new XmlElement("deviceSpecificSetting");

        reportElement.setAttribute(propertyNames[5].substring(1) , getFieldString(3));
        if((getStatusBits() & 0xff0) == TYPE_GENERIC) {
            reportElement.setFlag(propertyNames[16].substring(1) , ((getFieldString(3).length() > 0 ? false : true)));
        }
        reportElement.setAttribute(propertyNames[10].substring(1) , getFieldString(INDEX_SECURITY_ID));
        reportElement.setAttribute(propertyNames[17].substring(1) , getFieldString(INDEX_TELNET_ID));

        NetworkAddress net = getInterface(1);
        reportElement.setAttribute(propertyNames[6].substring(1)  , StringUtil.escape(net.getAddress()));
        reportElement.setAttribute(propertyNames[7].substring(1)  , StringUtil.escape(net.getLocalInterface()));

        net = getInterface(2);
        if (net != null) {
        reportElement.setAttribute(propertyNames[8].substring(1)  , StringUtil.escape(net.getAddress()));
        reportElement.setAttribute(propertyNames[9].substring(1)  , StringUtil.escape(net.getLocalInterface()));
        }

        return reportElement;
    } // end getExtraReport()


    // computeStatus() for FibreDevice
    @Override
    final int computeStatus(XmlNode poll)
    {
        // Returns 0 when no system-data object can be loaded or built; otherwise the object's last
        // error.
        if(getSystemData() == null) {
            return 0;
        }
        return systemData.getLastError();
    } // end computeStatus


    // recordMessage() Call this method to record status messages for the WORST case
    private void recordMessage(boolean ok, String msg)
    {
       // The first call with ok true sets the Error text, and later calls do not change it; a call
       // with ok false sets the Warning text only when it is the first such call and no ok-true
       // call has come before.
       if(ok) {
          errorCount++;
       } else {
          warningCount++;
       }
       if(ok && errorCount == 1) {
          statusMessage = "Error: " + msg;
       }
       if(!ok && errorCount == 0 && warningCount == 1) {
          statusMessage = "Warning: " + msg;
       }
    } // end recordMessage


    // setDeviceType() replaces the type bits of the status word and marks the type as set
    final void setDeviceType(int type)
    {
        // Example: status 0x2005 with type 0x20: clearing 0xff0 leaves 0x2005, and adding 0x20000
        // and 0x20 gives 0x22025; the poll is then rescheduled.
        int status = (int) fieldTable[7].getLong();
        status &= ~0xff0;
        status |= 0x20000 | (type & 0xff0);
        ((IntField)fieldTable[7]).setInt(status);
        pollTimer.reschedule(this);
    } // end setDeviceType(type)


    // showStorage2() displays contents and sub-items
    @Override
    final void showStorage2()
    {
        Logger.log(logBase + 210, "");
        Logger.log(logBase + 211, getDataType() + " Device Fibre: "+toString());
        // Port A and the system data are loaded first so the lines below act on them even when
        // they were not yet cached.
        getInterface(1);
        getSystemData();
        if (portA != null)      portA.showStorage("Port A");
        if (systemData != null) systemData.runPoll();

    } // end showStorage2


    /** Where the dump state went in the last record built, and that state. */
    private int statusOffset;
    /**
     * Both fields are written by buildDumpRecord and buildReportXml each time they run.
     */
    private int dumpState;

 } // end class FibreDevice
