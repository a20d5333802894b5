/*
 * Represents a UCP appliance as a monitored device record. It fetches JSON from the appliance's
 * HTTPS API, caches each response as an XML file under fileStoreDir/dirName/serial, and later
 * merges those cached files into XML reports. Both constructors call initFields first, which
 * installs the UserId and LastEvent slots, and finishInit last; one builds a new record under
 * DataStore.lock and writes it, the other reads every field from a RandomAccessFile. validateUser
 * must succeed before fetchRemote, because it sets the credentials that fetchRemote sends.
 * Settings are static, so all instances share them, and loadSettings refreshes them.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

// **********************************************************************************************************************
class UcpBase extends DeviceBase
// **********************************************************************************************************************
{
    private static final int MAX_CODE   = 66000;

    /**
     * Slot 19 holds the remote-user id that validateUser looks up, and is written into scripts and
     * reports. Slot 20, despite its name, is created in initFields as the LastEvent address field,
     * starting at -1.
     */
    private static int USER_ID_INDEX    = 19; 
    private static int SERIAL_INDEX     = 20;
    private static int DIR_INDEX        = 21;
    
    /**
     * Negative codes are virtual field keys, not fieldTable slots: getFieldString turns -201 into
     * the device directory path, and a subclass's getEscapedField turns -300 to -304 into cached
     * file names.
     */
    private static int CODE_DIR         = -201;
    private static int CODE_DIR_SUB     = -202;
    private static int CODE_SERVER      = -300;
    private static int CODE_CLUSTER     = -301;
    private static int CODE_ALERTS      = -302;
    private static int CODE_EVENTS      = -303;
    private static int CODE_PROPS       = -304;

    private static int STATE_UNKNOWN    = 0;
    private static int STATE_OK         = 1;
    private static int STATE_FAIL       = 2;
    
    /**
     * Paired by index with HEALTH_CODES when building EnumFields, so "Healthy" goes with 1 and
     * "Unknown" with 4; both arrays must keep the same length and order.
     */
    static final String[] HEALTH_NAMES  = {"Unknown", "Healthy", "Warning", "Critical"};
    static final String[] BOOL_NAMES    = {"false", "true"};
    static final  String[] STATUS_NAMES = {"Unknown", "Ok", "Fail"};
    private static String[] unusedNames;
    
    static final int[] HEALTH_CODES     = {4, 1, 2, 3};
    /**
     * Paired by index with BOOL_NAMES: "false" with 4, "true" with 2.
     */
    static final int[] MAINT_CODES      = {4, 2};
    /**
     * Paired by index with STATUS_NAMES: "Unknown" with 2, "Ok" with 1, "Fail" with 3.
     */
    static final int[] STATUS_CODES     = {2, 1, 3};

    private static String apiPath       = "api";

    private static final boolean DEBUG = true;
    private static final int MAX_RETRIES = 3;
    
    // class fields
    private static String fileStoreDir = "FileStore";
    /**
     * These defaults apply until loadSettings loads settings. The values are static, so all UCP devices
     * share them.
     */
    private static String libraryDir = "library";
    /**
     * buildReport passes this to writeCell. loadSettings replaces it from HideIPaddresses without
     * falling back to the current value.
     */
    private static boolean hideIpAddresses = false;
    private static String hiddenIpText = "(masked)";
    /**
     * Replaced from the UcpMaxAgeHours setting by loadSettings; the setting's absence keeps this
     * value.
     */
    private static int maxAgeHours = 36;
    /**
     * Starts at the epoch so the first loadSettings call compares against the oldest possible load time.
     */
    private static Date lastSettingsLoad = new Date(0L);
    /**
     * Replaced from the PollMajorInterval setting by loadSettings.
     */
    private static int pollMajorInterval4 = 360;
    
    // live instance variables
    FileStoreDevice pollContext;
    /**
     * Set only when validateUser succeeds; fetchRemote sends it with each request. A failed
     * validation leaves any earlier value in place.
     */
    private SecurityTelnet remoteUser;
    private boolean initialized3;
    /**
     * getFieldString(-31) maps 1 to "UCP Director" and 2 to "UCP Advisor"; any other value gives
     * "UCP".
     */
    protected int ucpType;
    /**
     * readApplianceInfo updates this from the cached server file, and UcpDirector.process uses it
     * to decide whether to fetch convergedswitches.
     */
    boolean convergedNetwork;       // defaulted true;
    boolean ethernetFabric;         // defaulted true;

    /**
     * Middle segment of every cache path. finishInit sets it, and subclass constructors may
     * reassign it after super returns.
     */
    protected String dirName;
    
// ====================================================================================================================
    UcpBase(char periodicType, String deviceId, String displayName, String serialNumber, String customer, String ipAddress, String userId) 
    // -------------------------------------------------------------------------------------------------------------------
    {   super(periodicType);

        int monitorFlags;
        if (periodicType == '\u013c')
            monitorFlags = 160;
        else
            monitorFlags = 416;
        
        // Must run before fieldTable is touched, because it installs the objects at slots 19 and
        // 20.
        initFields();
        String address;
        // ipAddress must not be null. An empty or whitespace-only address is stored as "NOT_SET".
        if (((address = ipAddress.trim()) == null) || (address.length() <= 0))
            address = "NOT_SET";

        NetworkAddress addr = new NetworkAddress(address, 1);
        portA = addr;
        
        // now gain the semaphore to make changes
        synchronized (DataStore.lock) {
            // get the position of this new entry
            position = DataStore.findSpace(entryType);
            // A missing serial becomes "TMP" plus the device id. finishInit applies the same rule
            // to an empty serial.
            if (serialNumber == null)
                serialNumber = "TMP" + getDeviceId();

            // Initialize the fieldTable        
            fieldTable[0].setFieldValue(deviceId);
            fieldTable[1].setFieldValue(displayName);
            fieldTable[3].setFieldValue(serialNumber);
            fieldTable[4].setFieldValue(customer);
            fieldTable[USER_ID_INDEX].setFieldValue(userId);
            fieldTable[5].setFieldValue("New Entry");
            AddressField fa2 = (AddressField) fieldTable[14];
            fa2.setFieldValue(portA.getAddressValue());
            IntField ia3 = (IntField) fieldTable[7];
            ia3.setFieldValue(0x3005 | monitorFlags);
            // The first poll of a new device uses the fixed delay 2000. A device loaded from a
            // file uses the delay stored in field 18 instead.
            pollTimer.schedule(this, 2000);
            DataStore.writeRecord(this);
        }
        // Runs outside the lock, after the record has been written.
        finishInit();
    }


    // ====================================================================================================================
    UcpBase(char periodicType, RandomAccessFile f) throws IOException
    // -------------------------------------------------------------------------------------------------------------------
    {   super(periodicType);
        // Fields are read one after another from the file's current position, so the order of
        // fieldTable defines the record layout. Values read here replace the defaults that
        // initFields set.
        initFields();
        for (int idx = 0; idx < fieldTable.length; idx++) {
            fieldTable[idx].readFrom(f);
        }
        
        pollTimer.schedule(this, (int) fieldTable[18].getValue());
        finishInit();
        
        // Reads the cached server file. This can rename the device directory if the cached serial
        // differs from the stored one.
        readApplianceInfo();
    }
    
    // ====================================================================================================================
	private void finishInit()
	// --------------------------------------------------------------------------------------------------------------------
	{
	    // An empty serial would leave the cache directory without its last path segment, so it is
	    // replaced with "TMP" plus the device id.
	    if (getFieldString(3).length() <= 0)
	    	setFieldValue(3, "TMP" + getDeviceId());	
	    dirName = "UCPdir";
	}
	
	// ====================================================================================================================
	private void initFields()
	// --------------------------------------------------------------------------------------------------------------------
	{
        super.setDefaultType(21);
        fieldTable[USER_ID_INDEX] = new StringField("UserId", 30);        // remoteAccess user-id
        fieldTable[SERIAL_INDEX] = new AddressField("LastEvent");			// most recent event from server
        // -1 is the starting LastEvent value for a new device. For a device loaded from a file,
        // readFrom later replaces it.
        setFieldLong(SERIAL_INDEX, -1L);
        convergedNetwork = true;
        ethernetFabric = true;
		
	}
	    
    // ====================================================================================================================
    private static boolean isDebugEnabled()
    // --------------------------------------------------------------------------------------------------------------------
    {	return false;
    }
    

    // ====================================================================================================================
    static long parseMillis(String tsString)
    // --------------------------------------------------------------------------------------------------------------------
    {    long retval = 0L;
        // Accepts only the "/Date(" ... ")/" form of length 21 or more, and takes exactly the 13
        // characters after the prefix. "/Date(1234567890123)/" yields 1234567890123. A longer form
        // such as "/Date(1234567890123+0000)/" yields the same 13 digits. A string that is too
        // short or has no prefix returns 0 without logging.
        if ((tsString.length() >= 21) && tsString.startsWith("/Date(") && tsString.endsWith(")/")) {
            try {
                String msString = tsString.substring(6, 19);
                retval = Long.parseLong(msString);
            }
            catch (Exception e) {
                // A non-numeric 13-character slice, such as one that includes ')', is logged here,
                // and the method still returns 0.
                Logger.log(66501, "Failed To Convert mSecs '" 
                        + tsString + "' - " + e);
            }
        }
        
        return retval;
    }
    
    // ====================================================================================================================
    static String formatDate(String tstampString)
    // --------------------------------------------------------------------------------------------------------------------
    {	SimpleDateFormat tstampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long millis = parseMillis(tstampString);
        Date date = new Date(millis);
        return tstampFormat.format(date);
    }
    
    
    // ====================================================================================================================
    @Override
    final void markDirty()
    // --------------------------------------------------------------------------------------------------------------------
    {
        // Hands the device's cache directory path to deleteQuietly before the base class marks the
        // record.
        String devicePath = getFieldString(CODE_DIR);
        deleteQuietly(devicePath);
        super.markDirty();
    }

    // ====================================================================================================================
    @Override
    final String getExtraInfo()
    // --------------------------------------------------------------------------------------------------------------------
    {    StringBuilder builder = new StringBuilder("");
        // Returns an empty string in every case.
        return builder.toString();
    }


    // ====================================================================================================================
    private String readClusterXml(String clusterId, boolean eventsFlag, boolean setOverride)
    // --------------------------------------------------------------------------------------------------------------------
    {
        StringBuilder builder = new StringBuilder();
        boolean goodRead = false;

        // The XML declaration is prepended only when setOverride is true.
        if (setOverride)
            builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");

        BufferedReader filein = null;
        try {
            // Path has the form fileStoreDir/dirName/serial/clusterId/events or alerts, for
            // example FileStore/UCPdir/SN100/c1/alerts.
            String propName = fileStoreDir + File.separator + dirName 
                        + File.separator + getFieldString(3)
                        + File.separator + clusterId + File.separator
                        + (eventsFlag? "events" : "alerts");
            filein = new BufferedReader(new FileReader(propName));
            String line;
            while ((line = filein.readLine()) != null) {
                builder.append(line);
                builder.append("\r\n");
            }
            // Set only after the whole file has been read, so an IOException midway makes the
            // method return "" rather than partial text.
            goodRead = true;
        }
        catch (IOException e) {
            Logger.log(66608, "FAILED TO READ "
                            + (eventsFlag? "EVENTS":"ALERTS")
                            + " (XML): FOR CLUSTER " + clusterId + " - " + e);
        }
        // The reader is closed on both the success and failure paths; errors during close are
        // ignored.
        if (filein != null)
            try { filein.close(); } catch(Exception e) {}

        return (goodRead? builder.toString() : "");
    }


    // ====================================================================================================================
    @Override
    final String getFieldString(int fieldIndex)
    // -------------------------------------------------------------------------------------------------------------------
    {
        // Negative indexes are computed values, not stored slots. Any other index goes to the base
        // class.
        switch (fieldIndex) {
        case -201:
            // With the default settings and serial SN100 this gives FileStore/UCPdir/SN100, using
            // the platform separator.
            return fileStoreDir + File.separator + dirName 
                    + File.separator + getFieldString(3);
        case -31:
        	switch(this.getUcpType()) {
        		case 1:
        			return "UCP Director";
        		case 2:
        			return "UCP Advisor";
        	}
        	return "UCP";
        case -30:
            return "Server";
        case -11:
            return "Server";
        case -10:
            return "Examplecorp UCP Director";
        }

        return super.getFieldString(fieldIndex);
    }

    // ====================================================================================================================
    String getEscapedField(int fieldIndex)
    // --------------------------------------------------------------------------------------------------------------------
	{
		// Subclasses map their codes to cached file names here. This base version returns the same
		// text for every index, so readPropertiesXml and parseReport look for a file with that
		// name.
		return "OVERRIDE";
	}

	// ====================================================================================================================
	protected final boolean publishFile(String fileType)
	// --------------------------------------------------------------------------------------------------------------------
	{
		String data;
		// A null response from fetchRemote means the fetch failed; the method returns false and
		// writes no file.
		if ((data = fetchRemote(fileType)) == null) {
			return false;
		}
		
		String fileName = getFieldString(CODE_DIR) + File.separator + fileType;
        String typeTag = StringUtil.normalize(fileType);
        // The wrapper tag comes from the normalized file type, except that "Events" becomes
        // "EventsList".
        if ("Events".equals(typeTag))
        		typeTag = "EventsList";
        // Write errors are only logged inside writeXmlFile, so the method still returns true after
        // a failed write.
        writeXmlFile(fileName, typeTag, data);
		return true;
	}
	
	// ====================================================================================================================
	final String readPropertiesXml(String fileType, boolean setOverride)
	// --------------------------------------------------------------------------------------------------------------------
	{
		StringBuilder builder = new StringBuilder();
		boolean goodRead = false;

		// Unlike readClusterXml, the declaration is always prepended here, whatever setOverride
		// is.
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");

		BufferedReader filein = null;
		try {
			String propName = fileStoreDir + File.separator + dirName 
						+ File.separator + getFieldString(3)
						+ File.separator + fileType;
			filein = new BufferedReader(new FileReader(propName));
			String line;
			while ((line = filein.readLine()) != null) {
				builder.append(line);
				builder.append("\r\n");
			}
			goodRead = true;
		} catch (IOException e) {
			Logger.log(66608, "FAILED TO READ PROPERTIES(XML): " + fileType + " - " + e);
		}
		if (filein != null)
			try {
				filein.close();
			} catch (Exception e) {
			}

		// Returns "" if the file is missing or unreadable, so callers that parse the result get
		// empty input rather than an exception from here.
		return (goodRead ? builder.toString() : "");
	}

	// ====================================================================================================================
	/** The unit section of a report, as appendReport writes it. */
	private String writeCell(boolean hideIp, char reportType)
	{
		StringBuilder unit = new StringBuilder();
		appendReport(unit, hideIp, reportType);
		return unit.toString();
	}

	// ====================================================================================================================
	final int getUcpType()
    {
    		return ucpType;
    }
    
	// ====================================================================================================================
	protected final boolean validateUser()
	// --------------------------------------------------------------------------------------------------------------------
	{
		Credentials cred = null;
		// The user id in slot 19 must name a registered credential of security type 10; only then
		// is the cast to SecurityTelnet made.
		if (((cred = SecurityRegistry.findSecurity(getFieldString(USER_ID_INDEX))) == null) || (cred.getSecurityType() != 10)) {
			// bogus user
			setNotMonitored("Invalid User ID", "A valid Remote-User ID must be defined.");
			return false;
		}
		remoteUser = (SecurityTelnet) cred;
		return true;
	}


	// ====================================================================================================================
	final XmlNode parseReport(int keyCode)
	// --------------------------------------------------------------------------------------------------------------------
	{	String tableText = readPropertiesXml(getEscapedField(keyCode), true);

        XmlParser parser = new XmlParser(tableText.getBytes());
        return parser.parse();
    }
    

	// ====================================================================================================================
	final String fetchRemote(String urlFragment) 
	// --------------------------------------------------------------------------------------------------------------------
	{
		HttpRequest client = new HttpRequest();
		// Mode 4 and a timeout of 180 are passed through to HttpRequest unchanged.
		client.setMode(4);
		client.setTimeout(180);
		// The host comes from the "ip1" field, and the port is always 443.
		IpAddressPort ipAddress = new IpAddressPort(getFieldValue("ip1"), 443);
		String url = String.format("https://%s:%d/%s/%s", ipAddress.host, ipAddress.port, apiPath, urlFragment);		
		// The response text is returned as is; publishFile treats null as a failed fetch.
		return client.postJson(url, remoteUser);
	}

    // ====================================================================================================================
    @Override
    protected String getJsonDetail(boolean allowJumps)
    // --------------------------------------------------------------------------------------------------------------------
    {   Logger.log(66600, "UcpBase.jsonDetail(); must be overriden");
		return "invalid";
	}
    
    // ====================================================================================================================
    @Override
    protected int process(FileStoreDevice context)
    // --------------------------------------------------------------------------------------------------------------------
    {   Logger.log(66600, "UcpBase.pollLocked() MUST be overridden!");
        // Same code that UcpDirector.process returns for partial success or no access.
        return 2;
    }

    // ====================================================================================================================
    @Override
    protected void onChar(char base64flag)
    // --------------------------------------------------------------------------------------------------------------------
    {   Logger.log(66600, "UcpBase.produceReportLocked() MUST be overridden!");
    }

    // ====================================================================================================================
    protected static void loadSettings()
    // --------------------------------------------------------------------------------------------------------------------
    {
        // Reloads only when ConfigManager reports that lastSettingsLoad comes before its latest
        // load; otherwise all six values keep their current settings.
        if (ConfigManager.isBeforeLoad(lastSettingsLoad)) {
            // The timestamp is updated before the values are read, so the next call sees this load
            // as current.
            lastSettingsLoad = new Date();
            fileStoreDir = ConfigManager.getStringOrDefault("FileStore", fileStoreDir);
            libraryDir = ConfigManager.getStringOrDefault("library", libraryDir);
            maxAgeHours = ConfigManager.getIntOrDefault("UcpMaxAgeHours", maxAgeHours);
            pollMajorInterval4 = ConfigManager.getIntOrDefault("PollMajorInterval", pollMajorInterval4);
            hideIpAddresses = ConfigManager.getBoolean("HideIPaddresses");
            hiddenIpText = ConfigManager.getStringOrDefault("HiddenIPText", hiddenIpText);
        }
    }

    // ====================================================================================================================
    protected final String buildReport(char baseChar, String[] fileKeys, String reportName)
    // --------------------------------------------------------------------------------------------------------------------
    {   StringBuilder failedFiles = new StringBuilder();
        // The report starts with the unit cell from writeCell, then merges each existing cached
        // file in the order of fileKeys. Missing files are skipped, and their names are collected
        // into failedFiles.
        XmlNode rd1 = new XmlNode("Report");
        String cellText = this.writeCell(hideIpAddresses, baseChar); 
        rd1.addText(cellText, true);
        
        for (int ix2 = 0; ix2 < fileKeys.length; ix2++)	{
        	XmlParser reportParser = new XmlParser(fileStoreDir + File.separator + dirName 
                    + File.separator + getFieldString(3)
                    + File.separator + fileKeys[ix2]);
            if (! reportParser.exists()) {
                if (failedFiles.length() <= 0) {
                    failedFiles.append("Report File Absent: ");
                }
                else {
                    failedFiles.append(", ");
                }
                failedFiles.append(fileKeys[ix2]);
            }
            else {
                XmlNode rd2 = reportParser.parse();
                rd1.merge(rd2, false);
            }
        }
        // The merged tree is saved under libraryDir with the given name. A failed save is only
        // logged, and the XML text is still returned.
        String outputFile = libraryDir + File.separator + reportName;
        if (! XmlNode.save(outputFile, rd1)) {
            Logger.log(66611, "Failed to edit UCP report");
        }

        return rd1.toString();
    }
    
    // ====================================================================================================================
    @Override
    final long allocatePosition()
    // --------------------------------------------------------------------------------------------------------------------
    {   DataStore.writeRecord(this);
        return position;
    }
    
    // ====================================================================================================================
    @Override
    final void onStart()
    // --------------------------------------------------------------------------------------------------------------------
    {   
    		// Writes the current record state back to DataStore; UcpDirector.process calls this on
    		// every return path.
    		DataStore.writeRecord(this);
    }

    @Override
    protected final String getExtraScript(String scriptPrefix)
    {
        // Emits one line per value in the form prefix + name="value";\r\n, for the serial, the
        // interface-1 host and the user id, each XML-escaped.
        StringBuilder builder = new StringBuilder(1000);
        builder.append(scriptPrefix + propertyNames[5] + "=\"" + StringUtil.escapeXml(getFieldString(3)) + "\";\r\n");
        NetworkAddress addrBlock = getInterface(1);
        builder.append(scriptPrefix + propertyNames[6] + "=\"" + StringUtil.escapeXml(addrBlock.getHost()) + "\";\r\n");
        builder.append(scriptPrefix + propertyNames[17] + "=\"" + StringUtil.escapeXml(getFieldString(USER_ID_INDEX)) + "\";\r\n");
        return builder.toString();
    }

    @Override
    protected final XmlElement getExtraReport()
    {
        XmlElement deviceSpecificXml = new XmlElement("deviceSpecificSetting");
        NetworkAddress addrBlock = getInterface(1);
        // substring(1) drops the first character of each property name to form the attribute name.
        deviceSpecificXml.addAttribute(propertyNames[6].substring(1), StringUtil.escapeXml(addrBlock.getHost()));
        deviceSpecificXml.addAttribute(propertyNames[17].substring(1), StringUtil.escapeXml(getFieldString(USER_ID_INDEX)));
        return deviceSpecificXml;
    }

    // ====================================================================================================================
    protected final void readApplianceInfo()
    // --------------------------------------------------------------------------------------------------------------------
	{	
	    // Kept so the old cache directory can be located if the serial in the cached server file
	    // differs.
	    String oldSerialNumber = getFieldString(3);
	    try {
		    String tableText = readPropertiesXml(getEscapedField(CODE_SERVER), true);
	
	        XmlParser parser = new XmlParser(tableText.getBytes());
	        XmlNode rd1 = parser.parse();
	        
	        String tmp1 = null;
	        // A missing SerialNumber child leads to a NullPointerException. The catch below logs
	        // it and skips all later steps, so the flags keep their earlier values.
	        XmlNode rd2 = rd1.getChild("SerialNumber");
	        String actualNumber = rd2.text;
	        if (! oldSerialNumber.equals(actualNumber)) {
	            // oldDir must be built before setFieldValue, because getFieldString(CODE_DIR)
	            // depends on field 3. A change from SN100 to SN200 renames FileStore/UCPdir/SN100
	            // to FileStore/UCPdir/SN200.
	            File oldDir = new File(getFieldString(CODE_DIR));
	            setFieldValue(3, actualNumber);
	            File newDir = new File(getFieldString(CODE_DIR));
	            if (oldDir.renameTo(newDir))
	                Logger.log(66112, "Serial Number changed from " 
	                        + oldSerialNumber + " to " + getFieldString(3));
	            else
	                Logger.log(66613, "FAILED TO CHANGE SERIAL NUMBER FROM "
	                        + oldSerialNumber + " to " + getFieldString(3));
	            ;
	        }
	        XmlNode rd3 = rd1.requiredChild("ApplianceInformation");
	        rd2 = rd3.requiredChild("Model");
	        tmp1 = rd2.text.toLowerCase();
	        // Only the texts "true" and "false", in any case, change the flags. A missing child or
	        // any other text leaves the current value.
	        rd2 = rd3.getChild("IsConvergedNetwork");
	        if (rd2 != null) {
	            tmp1 = rd2.text.toLowerCase();
	            if (tmp1.equals("false"))
	            	convergedNetwork = false;
	            else if (tmp1.equals("true"))
	            	convergedNetwork = true;
	        }
	        rd2 = rd3.getChild("IsEthernetFabricEnabled");
	        if (rd2 != null) {
	            tmp1 = rd2.text.toLowerCase();
	            if (tmp1.equals("false"))
	            	ethernetFabric = false;
	            else if (tmp1.equals("true"))
	            	ethernetFabric = true;
	        }
	    }
        catch (Exception e) {
	        Logger.log(66614, "FAILED TO SET SERIAL - " + e);
        }
	}
 
    // ====================================================================================================================
    private void buildAdvReport()
    // --------------------------------------------------------------------------------------------------------------------
	{
		
		// Same merge as buildReport, but with fixed keys, a fixed 'P' report type and a fixed
		// source directory under "UCPadv". The result is saved as UCPadvTemplate.xml and not
		// returned.
		StringBuilder failedFiles = new StringBuilder();
	    XmlNode rd1 = new XmlNode("Report");
	    String cellText = this.writeCell(hideIpAddresses, 'P'); 
	    rd1.addText(cellText, true);
	
	    String[] compKeys = new String[] {"About", "Ethernetswitches", "Fibrechannelswitches", "Servers", "Storagesystems", "currentEvents.xml"};
	    for (int ix2 = 0; ix2 < compKeys.length; ix2++)	{
	    	String nextInput = UcpBase.fileStoreDir + File.separator + "UCPadv" 
					            + File.separator + "29-e8-f7-b3-42-a2" + File.separator + compKeys[ix2];
	    	XmlParser parser2 = new XmlParser(nextInput);
	        if (! parser2.exists()) {
	            if (failedFiles.length() <= 0) {
	                failedFiles.append("Report File Absent: ");
	            }
	            else {
	                failedFiles.append(", ");
	            }
	            failedFiles.append(compKeys[ix2]);
	        }
	        else {
	            XmlNode rd2 = parser2.parse();
	            rd1.merge(rd2, false);
	        }
	    }
	    String outputFile = UcpBase.libraryDir + File.separator + "UCPadvTemplate.xml";
	    if (! XmlNode.save(outputFile, rd1)) {
	        Logger.log(66611, "Failed to edit UCP report");
	    }
	}
	// ====================================================================================================================
	protected static void writeXmlFile(String fileName, String typeTag, String contents)
	// --------------------------------------------------------------------------------------------------------------------
	{	boolean setOverride = true;
		// Skips the wrapper when the contents already start with the tag after their first
		// character: contents "<About>..." with tag "About" gives substring(1, 6) = "About", so no
		// wrapper is added. Contents shorter than typeTag.length() + 1 throw
		// StringIndexOutOfBoundsException, which the IOException catch does not handle.
		if (contents.substring(1, typeTag.length() + 1).equalsIgnoreCase(typeTag))
			setOverride = false;
        BufferedWriter output = null;
        try {
            output = new BufferedWriter(new FileWriter(fileName));
            // The first line of each file is an XML comment holding the declaration, not a live
            // declaration.
            output.write("<!-- <?xml version=\"1.0\"?> -->\r\n");
            if (setOverride)
            		output.write("<" + typeTag + ">\r\n");
            output.write(contents.toString());
            if (setOverride)
            		output.write("</" + typeTag + ">\r\n");
            output.close();
        }
        catch (IOException e) {
            Logger.log(66603, "FAILED TO WRITE PROPERTIES: '" + fileName + "' - " + e);
        }
	}

}
