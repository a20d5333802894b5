package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/***********************************************************************
 **  Generic Monitored Device Information.
 ***********************************************************************
 */
abstract class Device extends DataStoreEntry {

    private final static int defaultPort = 21000;

    // Data Format ==============================================

    /**
     * Status value is held in bits 0-3 of the status field.
     */
    final static int statusMask = 0x0000000f;

    /** Status values. */
    private final static int notMonitoredStatus = 3;
    private final static int notPolledStatus = 5;

    /** Trace flag in the status field. */
    private final static int traceEnabledBit = 0x01000000;

    /** Comm-Error reporting bits in the status field. */
    private final static int commErrorMask = 0x30000000;
    private final static int commErrorBitNo = 0x10000000;
    private final static int commErrorBitLocal = 0x20000000;
    private final static int commErrorBitYes = 0x30000000;

    protected final static int nameField = 0;
    protected final static int locationField = 1;
    protected final static int groupField = 2;
    protected final static int serialField = 3;
    protected final static int siteIdField = 4;
    protected final static int statusDetailField = 5;

    protected final static int reportTriggerField = 6;
    /**
     * Status field layout: bits 0-3 hold the status code, bit 24 the trace flag, bits 28-29 the
     * comm-error reporting. All changes to it go through updateStatus().
     */
    private final static int statusField = 7;
    protected final static int timeCommField = 8;
    protected final static int timeSuccessField = 9;
    protected final static int timeCreateField = 10;
    protected final static int timeModifyField = 11;
    protected final static int timeReportField = 12;
    protected final static int timeLatestField = 13;

    protected final static int address1Field = 14;
    protected final static int address2Field = 15;
    private final static int dataAddressField = 16;
    private final static int userTypeField = 17;
    protected final static int averagePollField = 18;

    /** Field-IDs computed by getFieldString(). */
    private final static int commErrorField = -7;
    /**
     * Computed IDs are negative, so they never collide with table indexes.
     */
    private final static int monitorCommErrorField = -8;
    private final static int typeField = -30;
    private final static int modelField = -31;
    private final static int ip3Field = 21;

	// [end of format description]

    protected FieldSet[] fieldTable;
  
    /**
     * Timers for polling.
     */
    PollStats pollTimer;
    int retryCount;
    private int pendingCount;
    protected int deviceIndex;
  
    char periodicType;
    
    String userNote;

    protected ReentrantLock deviceLock;
  
    /**
     * Provider of storage for this device.
     */
    NewUiHttpService storageProvider;

    // === Operating Flags ===
    boolean dirty;
 
    boolean trackingEnabled;

    // === Passed Information ===
    /** List of recent reporting events. */
    private List recentReports;
    
    private long traceExpiry;

	private static String systemsKey = "Systems";
	private static String serialKey = "Serial";
	private static String deviceTypeKey = "DeviceType";
	private static String pollingKey = "Polling";
	private static String dumpKey = "Dump";
	private static String microcodeKey = "Microcode";
	private static String apiVersionKey = "APIVersion";

	private static Object cacheHandle;

	static {
		new Object();
	}

    // ------------------------------------------------------------ Use
    protected Device(char f) {
	super(f);

    } // ctor

    //--------------------------------------------------------- Startup
    /**
     * Final child setup.
     * Allocate fields
     * @param lastField number of fields
     */
    protected final void setDefaultType(int lastField) {

	// allocate field-table and create common fields

	fieldTable = new FieldSet[ lastField];

	// Only slots 0-18 are filled here, so lastField must be at least 19. Slots from 19 up stay
	// null for the subclass to fill before dataStoreWrite(), which writes every slot.
	fieldTable[ nameField] = new StringField( "Name", 40);
	fieldTable[ locationField] = new StringField( "Location", 40);
	fieldTable[ groupField] = new StringField( "Group", 40);
	fieldTable[ serialField] = new StringField( "Serial Nr", 40);
	fieldTable[ siteIdField] = new StringField( "Site ID", 7);
	fieldTable[ statusDetailField] = new StringField( "Status Detail", 40);

	fieldTable[ reportTriggerField] = new StringField( "Report Trigger", 40);
	fieldTable[ statusField] = new IndexField( "Status", 0, 0);

	fieldTable[ timeCommField] = new DateField( "Last Communication", 0L);
	fieldTable[ timeSuccessField] = new DateField( "Last Successful", 0L);
	fieldTable[ timeCreateField] = new DateField( "Create Date");
	fieldTable[ timeModifyField] = new DateField( "Modify Date", 0L);
	fieldTable[ timeReportField] = new DateField( "Report Date", 0L);
	// This field shares the label "Report Date" with timeReportField, so label lookups in
	// getFieldValue() never reach it.
	fieldTable[ timeLatestField] = new DateField( "Report Date", 0L);

	fieldTable[ address1Field] = new ParentAddressField( "IP1 Address");
	fieldTable[ address2Field] = new ParentAddressField( "IP2 Address");
	fieldTable[ dataAddressField] = new AddressField( "Data Address");
	fieldTable[ userTypeField ]    = new StringField( "User Device Type", 20);

	fieldTable[averagePollField] = new IntField("Average Poll");

   	// finish config init, once for all devices.
	recentReports = new LinkedList();
	traceExpiry = 0;

	// Refreshes the configurable statics shared by all devices.
	loadSettings();

    } // setDefaultType()

	// -------------------
	/** Common configurables. */
	private static Date configLoadedTime = new Date(0);
	/**
	 * These statics are shared by all devices and reloaded by loadSettings() only when ConfigManager
	 * reports a load since configLoadedTime. Each read uses the current value as its default, so a
	 * missing key keeps the last setting.
	 */
	private static String notifyCommErrorDefault = "no";
	private static String notMonitoredEmailDefault = "yes";
	protected static int pollMajorInterval = 60;

	private static int deviceCounter;

	protected static int dailyCallInterval = (9 * 60);
	private static boolean clarifyOpenCase = false;

	/**
	 * Get configurable settings.
	 */
	private static void loadSettings() {

		// reload config
		if (ConfigManager.isBeforeLoad( configLoadedTime)) {

			// set config-loaded-time to *now*
			configLoadedTime = new Date();

			// reload settings
			notifyCommErrorDefault = ConfigManager.
				getStringOrDefault( "NotifyCommError", notifyCommErrorDefault);

			notMonitoredEmailDefault = ConfigManager.
				getStringOrDefault( "NotMonitoredEmail", notMonitoredEmailDefault);

			pollMajorInterval = ConfigManager.
				getIntOrDefault( "PollMajorInterval", pollMajorInterval);
			dailyCallInterval = ConfigManager.
        		    getIntOrDefault( "DailyCall", dailyCallInterval);
			DeviceRecord.dfTempPollsInterval = ConfigManager.
				getIntOrDefault( "DFTempPollsInterval", DeviceRecord.dfTempPollsInterval);

			clarifyOpenCase = ConfigManager.
        		    getBoolean( "ClarifyOpenCase");	

			ConfigManager.getIntOrDefault( "QueryInterval", 150);
		} // if new set

	} // loadSettings()

	// ----------------- Utility Data
	/**
	 * Key characters used to select device records during iteration.
	 */
	private final static char[] lookupChars = new char[]
		{
		 0x101, 0x102, 0x133, 0x136, 0x138, 0x26
		 , 0x137, 0x13a, 0x13c, 0x13d, 0x13e
		 , 0x140, 0x143, 0x104, 0x23c, 0x134
		 , 0x144, 0x145, 0x146, 0x105, 0x147
		};

	/**
	 * Common Property Names, ordered by Property-Type Index.
	 */
	final static String[] propertyNames = new String[]{".type",
		".name", ".location", ".group", ".siteId",
		".serial", ".ip1", ".nic1", ".ip2", ".nic2",
		".securityId", ".cerid", ".enabled", ".trace",
		".reference", ".previous", ".softSerial", ".telnetId"
		, ".dfSsl", ".ip3", ".ip4", ".realmName"};

	/** Comm-Error Reporting field Labels and Bit-Values */
	private static String[] commErrorLabels = {"Default", "No", "Local", "Yes"};
	/**
	 * This array is parallel to commErrorLabels: index i holds the bits for label i. Bits 28-29 of
	 * the status give the same index, e.g. 0x20000000 is index 2, "Local".
	 */
	private static int[] commErrorBits = {
		  0x00000000
		, 0x10000000
		, 0x20000000
		, 0x30000000
		};
	
	private static Vector registeredNames = new Vector();

	/** Register Device type for Run Dump/Update-Microcode one-operation.
	 * @param action - register, remove, compare
	 * @return if name registered.
	 */
	static boolean registerName( int action, String name)
	{
		// Name matching is case-insensitive. foundAt is taken before any change, so the result
		// tells whether the name was registered before this call.
		int foundAt = -1;
		for (int p = 0; (p < registeredNames.size()) && (foundAt < 0); p++)
		  if (((String) registeredNames.elementAt( p)).equalsIgnoreCase( name)) foundAt = p;

		// Action 1 adds the name if absent, 2 removes it if present, and 3 only looks. Any other
		// action changes nothing and returns false.
		switch (action) {
 		case 1:
			if (foundAt < 0) registeredNames.add( name);
			break;
		case 2:
			if (foundAt >= 0) registeredNames.remove( foundAt);
			break;
		case 3:  // compare only
			break;
		default:
			return false;
		} // switch

		return (foundAt >= 0);

	} // registerName()

	/**
	 * Check if ready to report: Site ID/Serial Number exist.
	 */
	protected final boolean isReadyToReport( ) {

		String s = getFieldString(siteIdField);

		// The Site ID must be exactly 7 characters, the width of its StringField.
		if ((s != null) && (s.length() == 7)) {

			// The serial must be non-empty and must not be the literal "NOT_SET".
			if (((s = getFieldString(serialField)) != null) && (s.length() > 0)
			&& !"NOT_SET".equals(s))
			{
				return true;
			}
			else {
				Logger.log(21512, "Must have serial-number to report! "
					+ getFieldString(-2));
				return false;
			}
		}
		Logger.log(21511, "Must have 7-character SiteID to report! "
			+ getFieldString(-2));
		return false;

	} // isReadyToReport()

	// ============================================ AbstractEntry

	/**
	 * Store the average poll, then write all fields.
	 */
	@Override
	void dataStoreWrite(RandomAccessFile f) throws IOException
	{
		((IntField) fieldTable[averagePollField]).setValue((int) pollTimer.getAveragePoll());

		// Fields are written in table-index order, so the record layout follows the field
		// constants, and every slot must be non-null here. The average poll is stored just before,
		// so the record carries the current value.
		for (int p = 0; p < fieldTable.length; p++)
		fieldTable[p].write( f);

	} // dataStoreWrite()

	// ---------------------------------------------------------------

	/**
	 * Mark dirty for status-line update.
	 */
	@Override
	void markDirty()
	{
		// This clears the status code to 0 through updateStatus().
		updateStatus( Device.statusMask, 0);
		super.markDirty();

	} // markDirty()

	/**
	 * Set up DeviceType string.
	 */
	abstract String getTypeName();

	/**
	 * Build general Device Summary Export-Record from mandatory and common optional fields.
	 */
	final String buildSummaryText( int standardLevel)
	{
	    StringBuilder text = new StringBuilder( 600);
	    
	    switch (standardLevel)
	    {
	    case 1:
		    text.append( StringUtil.formatField( "Name", getFieldString( nameField)) + "\r\n");
		    text.append( StringUtil.formatField( "Location", getFieldString( locationField)) + "\r\n");
		    text.append( StringUtil.formatField( "SiteId", getFieldString( siteIdField)) + "\r\n");
	    	break;
	    default:
	    	text.append( StringUtil.formatField( "Enabled", (getStatusBits() & statusMask) == notMonitoredStatus ? "No" : "Yes") + "\r\n");
	    	text.append( StringUtil.formatField( "Trace", ((getStatusBits() & traceEnabledBit) != 0 ? "Yes" : "No")) + "\r\n");
		    text.append( StringUtil.formatField( "CommsReporting", getFieldString( commErrorField)) + "\r\n");
		    text.append( "</Device>" + "\r\n");
	    	break;
	    } // switch

	    return text.toString();

	} // buildSummaryText()

	/**
	 * Get a field's value, formatted, by name (for URL support).
	 */
	final String getFieldValue(String fieldName)
	{
	    String lcField;
	    while (true)
	    {
	    // This is recomputed on every pass. "deviceip1" and "deviceip2" rewrite fieldName and loop
	    // once more so they resolve as "ip1" and "ip2".
	    lcField = fieldName.toLowerCase();

	    // field labels match with blanks written as underscores
	    for (int p = 0; p < fieldTable.length; p++)
	    {
		// Table labels win over the names below. Matching is case-insensitive with blanks written
		// as underscores, so "site_id" returns the Site ID field. Two fields carry the label
		// "Report Date", so "report_date" always yields timeReportField, the lower index.
		if (fieldTable[p].getLabel().replace(' ', '_').equalsIgnoreCase( lcField))
		    return fieldTable[p].toString();
	    }
    		
	    if (lcField.equals( "ip1"))
	    {
		NetworkAddress addr = getInterface( 1);
		return (addr != null ? addr.getHost() : "");
	    }
	    else if (lcField.equals( "ip2"))
	    {
		NetworkAddress addr = getInterface( 2);
		return (addr != null ? addr.getHost() : "");
	    }
	    else if (lcField.equals( "enabled"))
	    {
		return ((getStatusBits() & Device.statusMask) == notMonitoredStatus ?
			"NotEnabled" : "enabled");
	    }
	    else if (lcField.equals( "reference"))
	    {
		return Long.toString( getPosition());
	    }
	    else if (lcField.equalsIgnoreCase( "port1"))
	    {
		NetworkAddress addr = getInterface( 1);
		return (addr != null ? Integer.toString( addr.getIndex()) : "");
	    }
	    else if (lcField.equals( "port2"))
	    {
		NetworkAddress addr = getInterface( 2);
		return (addr != null ? Integer.toString( addr.getIndex()) : "");
	    }

	    else if (lcField.equals( "devicecommunication"))
	    {
	    	return StringUtil.formatDate( getDate2( timeCommField), StringUtil.shortDateFormat);
	    }
	    else if (lcField.equals( "devicegroup"))
	    {
	    	return getFieldString( groupField);
	    }
	    else if (lcField.equals( "deviceip1"))
	    {
	    	fieldName = "ip1";
	    }
	    else if (lcField.equals( "deviceip2"))
	    {
	    	fieldName = "ip2";
	    }
	    else
	    {
	    	// Only names not handled above leave the loop. The checks after it run once, on the
	    	// lowercased name.
	    	break;
	    }
	    } // while

	    if (lcField.equals( "devicelocation"))
	    {
	    	return getFieldString( locationField);
	    }
	    else if (lcField.equals( "devicename"))
	    {
	    	return getFieldString( nameField);
	    }
	    else if (lcField.equals( "devicereport"))
	    {
	    	return StringUtil.formatDate( getDate2( timeReportField), StringUtil.shortDateFormat);
	    }
	    else if (lcField.equals( "deviceserial"))
	    {
	    	return getFieldString( serialField);
	    }
	    else if (lcField.equals( "devicesiteid"))
	    {
	    	return getFieldString( siteIdField);
	    }
	    else if (lcField.equals( "devicestatusdetail"))
	    {
	    	return getFieldString( statusDetailField);
	    }
	    else if (lcField.equals( "devicesuccessful"))
	    {
	    	return StringUtil.formatDate( getDate2( timeSuccessField), StringUtil.shortDateFormat);
	    }
	    else if (lcField.equals( "devicetrigger"))
	    {
	    	return getFieldString( reportTriggerField);
	    }
	    else if (lcField.equals( "devicetype"))
	    {
	    	return DeviceKind.getByCode( getStatusBits()).getExportName();
	    }
	    else
	    {
	    	// Unknown names return this marker text rather than null, so callers always get a
	    	// string.
	    	String s = "(" + lcField + ") NO GOOD";
	    	Logger.log(21601, s);
	    	return s;
	    }

	} // getFieldValue()
	
    /**
	 * Get Requested Field as Date.
	 * @param fieldIndex
	 * @return Date(0) if not a date field
	 */
	Date getDate2( int fieldIndex)
	{
	    try
	    {
		// A wrong field type gives Date(0) after logging. An index outside the table is not
		// caught.
		DateField dateField = (DateField) fieldTable[ fieldIndex];
		return dateField.getDate();
	    }
	    catch (ClassCastException ignore)
	    {
		Logger.log( 21706, "LOGIC ERROR: getDate(" + fieldIndex + ")");
		return new Date( 0);
	    }

	} // getDate2()


	// =================================================================
	// === Common Accessible (Range) Methods/Utilities Public Interface ======================
	// =================================================================

	/** Find device by record position. */
	static Device findDevice( long position)
	{
		return (Device) DataStore.getSpecific2( position);
	}

	/** Override for device-type "Status". */
	String getDisplayStatus()
	{
		return "Not Available";
	}

	/** Override for Device-type. */
	int getDeviceCode()
	{
		return 0;
	}

	/** "Common" Details from child. */
	String getExtraInfo()
	{
		return null;
	}

	/**
	 * Get field as String; negative indexes are computed fields.
	 */
	String getFieldString( int fieldIndex)
	{
		if ((fieldIndex >= 0) && (fieldIndex < fieldTable.length) && (fieldTable[ fieldIndex] != null))
		{
			// The Site ID is always returned uppercased, matching what setFieldValue() stores.
			if (fieldIndex == siteIdField)
				return fieldTable[ siteIdField].toString().toUpperCase();
			return fieldTable[ fieldIndex].toString();
		}

		switch (fieldIndex)
		{
		case -38:
			return "";
		case -37:
			return "";
		case -36:
			// Status codes in the low four bits: 1 Ok, 2 Comms Error, 3 Not Monitored, 4 and 6
			// Device Error, 5 Not Polled Yet. 0 and 7-15 show "Unknown".
			switch (getStatusBits() & statusMask)
			{
			case 1:
				return "Ok";
			case 2:
				return "Comms Error";
			case 3:
				return "Not Monitored";
			case 4:
			case 6:
				return "Device Error";
			case 5:
				return "Not Polled Yet";
			default:
				return "Unknown";
			}
		case -32:
			return "";
		case monitorCommErrorField:
			loadSettings();
			return notifyCommErrorDefault;
		case commErrorField:
		{
			int commErrorBit = getStatusBits() & commErrorMask;
			int p;
			// The loop walks 3, 2, 1 and stops at 0, so any unmatched bit pattern falls to index
			// 0, "Default". commErrorBits and commErrorLabels must stay in the same order.
			for (p = 3; (p > 0) && (commErrorBits[p] != commErrorBit); p--);
			return commErrorLabels[p];
		}
		case -4:
			return String.valueOf( getPosition());
		case -2:
			// The -2 identity is name/location/ip1 followed by the position in six hex digits.
			// toString() and the log messages in this class print it.
			return getFieldString( nameField) + "/" + getFieldString( locationField) + "/"
				+ getFieldValue( "ip1") + "/0x" + StringUtil.toHex( getPosition(), 6);
		// Negative IDs not listed above end here with a logged marker string. So do non-negative
		// ones outside the table or with a null slot.
		default:
			Logger.log( 21602, "BAD FIELD INDEX: " + fieldIndex);
			return "Bad Field Index";
		} // switch

	} // getFieldString()

	/**
	 * Device table: name, location, site and first interface.
	 */
	XmlElement buildDeviceTable()
	{
		NetworkAddress addr = getInterface( 1);
		TableBuilder table = new TableBuilder( "Device");
		table.setHeaders( new String[]{"Name", "Location", "Site ID", "IP Address", "Local Interface"});
		table.newRow();
		table.addCell( getFieldString( nameField));
		table.addCell( getFieldString( locationField));
		table.addCell( getFieldString( siteIdField));
		if (addr != null)
		{
			table.addCell( addr.getHost());
			table.addCell( addr.getLocalInterface());
		}
		return table.build();
	}

	/**
	 * Timestamps table.
	 */
	final XmlElement buildTimestampTable()
	{
		TableBuilder table = new TableBuilder( "Timestamps");
		table.setHeaders( new String[]{"T:Created", "T:Modified", "T:Last Reported Failure", "T:Last Communication"});
		table.newRow();
		table.addTime( getDate2( timeCreateField).getTime(), 20);
		table.addTime( getDate2( timeModifyField).getTime(), 20);
		table.addTime( getDate2( timeReportField).getTime(), 20);
		table.addTime( getDate2( timeCommField).getTime(), 20);
		return table.build();
	}

	/**
	 * Table of recent reports, newest first.
	 */
	protected final XmlElement buildRecentReportsTable()
	{
		List reports;
		if (((reports = DumpWriter.findReports( this)) != null) && (reports.size() > 0))
		{
			String[] headers = {"Created", "Trigger", "Transport Type", "Status", "T:Timestamp", "U:Detail"};
			// Five field codes fill six headers, because code 16 adds two cells: the status label
			// and its time.
			int[] columns = {2, 0, 3, 16, 24};
			TableBuilder table = new TableBuilder( "Recent Reports");
			table.setStyle( "grid");
			table.setHeaders( headers);

			// periodic reports are shown up to the newest saved or deleted one
			boolean savedSeen = false;
			ListIterator iterator = reports.listIterator( reports.size());
			while (iterator.hasPrevious())
			{
				DumpWriter report = (DumpWriter) iterator.previous();
				// Walking from the end of the list, periodic reports are shown up to and including
				// the first whose field 13 is "saved" or "deleted". Any further periodic ones in
				// the walk are skipped; other report types are always shown.
				if (report.getKind() == 'P')
				{
					if (savedSeen)
						continue;
					String s = report.getField( 13).toLowerCase();
					if ("saved".equals( s) || "deleted".equals( s))
						savedSeen = true;
				}
				table.newRow();
				for (int c = 0; c < 5; c++)
				{
					switch (columns[c])
					{
					case 16:
					{
						ReportStatus status = report.getStatus();
						table.addCell( status.label, status.code);
						table.addTime( status.time.getTime(), 20);
						break;
					}
					case 24:
					{
						String s;
						// Only details longer than 4 characters become a link. Shorter or null
						// values give an empty cell, which keeps the row at six cells.
						if (((s = report.getField( columns[c])) != null) && (s.length() > 4))
						{
							table.addCell( "/cgi-irepdetail?ref=" + s, 30);
							break;
						}
						table.addCell( "");
						break;
					}
					default:
						table.addCell( report.getField( columns[c]));
						break;
					}
				}
			}
			return table.build();
		}
		return new XmlElement().add( new XmlElement( "note").add( "text", "No Reports created recently by this device."));
	}

	/**
	 * Start iteration.
	 * @return first device (if there is one)
	 */
	static Device lookupDevice()
	{
		// lookupDeviceFor() passes the same keys, so both walk the same set of records.
		return (Device) DataStore.nextRecord( null, lookupChars);
	}

	/**
	 * Get Next Device after self.
	 * @return next device, or null if done.
	 */
	final Device lookupDeviceFor()
	{
		return (Device) DataStore.nextRecord( this, lookupChars);
	}
	
	// common getter/setter-access methods ==============================================

    /** Network interface by number, or null. */
    abstract NetworkAddress getInterface( int p);
    
    abstract XmlNode getTransport();

	/**
	 * Get index/reference.
	 */
	final long getReference()
	{
	    return getPosition();
	}

	/**
	 * Get status bits.
	 */
	final int getStatusBits()
	{
		return (int) fieldTable[statusField].getValue();
	}

	/**
	 * Get status detail.
	 */
	private String getDetail()
	{
		return fieldTable[ statusDetailField].toString();
	}
	
	/**
	 * Get list of recent reporting events.
	 */
	final List getRecentReports()
	{
		return recentReports;
	}
	
	/**
	 * Get the device index.
	 */
	final int getDeviceIndex() {
		return deviceIndex;
	}

	/** Override per device type; false by default. */
	boolean canReport( boolean argument)
	{
		return false;
	}

	/** Detail JSON; override per device type. */
	protected String getJsonDetail( boolean traceable)
	{
		Logger.log(21600, "OVERRIDE JSONDETAIL");
		return new XmlElement("error").add("test","No Device Provided").toString();
	}

	final XmlElement toJson()
	{
	    XmlElement dev = new XmlElement();
	    dev.add("key",getPosition());
	    dev.add("name",getFieldString( nameField));
	    dev.add("location",getFieldString( locationField));
	    dev.add("group",getFieldString( groupField));
	    dev.add("type",getFieldString ( typeField));
	    dev.add("model",(getFieldString( modelField)==null?null:getFieldString( modelField).replace("symphony_", "CB")));
	    dev.add("serial",getFieldString( serialField));
	    dev.add("siteid",getFieldString( siteIdField));
	    dev.add("status", getStatusBits() & statusMask);
	    dev.add("detail",getFieldString( statusDetailField));
		dev.add("timecomm",fieldTable[timeCommField].getValue());
		dev.add("timesuccess",fieldTable[timeSuccessField].getValue());
		dev.add("timecreate",fieldTable[timeCreateField].getValue());
		dev.add("timereport",fieldTable[timeReportField].getValue());
		String devType = DeviceKind.getByCode((int)fieldTable[statusField].getValue()).getShortName();
		dev.add("devType", devType);
		dev.add("ip1", fieldTable[address1Field].toString());
		dev.add("nic1", getFieldValue("port1"));
		dev.add("ip2", fieldTable[address2Field].toString());
		dev.add("nic2", getFieldValue("port2"));

		// ip3 is filled only for these two device types; all others get an empty string.
		if ("hm850".equals(devType) || "hm900".equals(devType))
		{
			dev.add("ip3", getFieldString( ip3Field));
		}	
		else
		{
			dev.add("ip3", "");
		}
		
		XmlElement ports = new XmlElement("ports");
		ports.setSize(1);
		// Interface 1 must exist, because it is used without a null check, unlike interface 2.
		ports.add( getInterface( 1).toProperties( 1));
		NetworkAddress b;
		if( (b = getInterface( 2)) != null) {
			ports.add( b.toProperties( 2));
		}
		dev.add(ports);
		
		return dev;
	} // toJson()

	String newUiTest()
	{
		return "Device.newUiTest() Not Overridden!";
	}

	/** Remap P to O for Open Case Reporting */
	protected static char remapPeriodic( char dataPeriodic)
	{
	    // P becomes O only while ClarifyOpenCase is on; other types pass through unchanged.
	    if ((dataPeriodic == 'P') && clarifyOpenCase) dataPeriodic = 'O';
	    return dataPeriodic;
	}

	/** Get display name of a report type, after remapping. */
	protected final String getTypeLabel( char dataPeriodic)
	{
	    switch (remapPeriodic( dataPeriodic))
	    {
	    case 'O':
	    	return "Open";
	    case 'I':
	    	return "Incident";
	    default:
	    	return "Periodic";
	    }

	} // getTypeLabel()


    // =================================================================
    // === Common Extra Features (Range) ===============================
    // =================================================================

	/**
	 * Dump fetch; override per device type.
	 */
    void performDumpFetch2( GenericDumpFetch dfetch) {
    	Logger.log( 21513, "This Device Type Does Not Implement performDumpFetch()");

    } // performDumpFetch2()

	/** 
	 * Microcode update; override per device type.
	 */
	void performMicrocodeUpdate()
	{
		Logger.log( 21514, "This Device Type Does Not Implement performMicrocodeUpdate()");
	}

	/** Whether the given report type is supported. */
	boolean supportsType( char periodicType)
	{
		return true;
	}

    /**
     * Startup hook; none by default.
     */
    void onStart() {} // NONE

	/**
	 * Format Comm-Error Field.
	 */
	final String getCommsErrorLabel()
	{
		String code;

		switch (getStatusBits() & commErrorMask)
		{
		case commErrorBitNo:
			code = "LocalNo";
			break;
		case commErrorBitLocal:
			code = "LocalLocal";
			break;
		case commErrorBitYes:
			code = "LocalYes";
			break;
		// This branch covers bits 0 ("Default"). The label then comes from the global
		// NotifyCommError setting, e.g. "Globalno".
		default:
			code = "Global" + getFieldString( monitorCommErrorField);
			break;
		} // switch
		
		return StringUtil.formatField("CommsErrorReporting", code);

	} // getCommsErrorLabel()

	/** Named property value; none by default. */
	protected String getPropertyValue( String name)
	{
		return null;
	}

	/**
	 * Set a date field to now.
	 */
	void setDate2( int fieldIndex)
	{
	    try
	    {
		DateField dateField = (DateField) fieldTable[ fieldIndex];
		dateField.setDate( new Date());
	    }
	    catch (ClassCastException ignore)
	    {
		Logger.log( 21706, "LOGIC ERROR: setDate(" + fieldIndex + ")");
	    }

	} // setDate2()

	/**
	 * Set a field from String; null is stored as empty.
	 */
	void setFieldValue( int fieldIndex, String value)
	{
		// Null is stored as an empty string, so this method never writes null into a field.
		if (value == null)
			value = "";
		if ((fieldIndex >= 0) && (fieldIndex < fieldTable.length))
		{
			// The Site ID is stored uppercased, so it reads back in one case.
			if (fieldIndex == siteIdField)
			{
				fieldTable[ siteIdField].setValue( value.toUpperCase());
				return;
			}
			fieldTable[ fieldIndex].setValue( value);
			return;
		}
		Logger.log( 21604, "BAD INDEX: " + fieldIndex);

	} // setFieldValue()

	/**
	 * Set an address field.
	 */
	final void setAddressField( int fieldIndex, long address)
	{
		try
		{
			((AddressField) fieldTable[ fieldIndex]).setAddress( address);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			Logger.log( 21604, "BAD INDEX: " + fieldIndex);
		}
		catch (ClassCastException e)
		{
			Logger.log( 21604, "WRONG FIELD TYPE, INDEX: " + fieldIndex);
		}

	} // setAddressField()

	/**
	 * Set Comm-Error reporting from its label.
	 * @return true if changed
	 */
	final boolean setCommErrorReporting( String label)
	{
		int p;
		// Matching is case-insensitive. An unknown label ends at index 0, which resets the bits to
		// "Default".
		for (p = 3; (p > 0) && !commErrorLabels[p].equalsIgnoreCase( label); p--);
		Logger.log( 21110, "CER=" + label + "; = " + p);

		int commErrorBit;
		// This returns true whenever the bits differ, even though updateStatus() may still drop
		// the change on a not-monitored device.
		if ((commErrorBit = getStatusBits() & commErrorMask) == commErrorBits[p])
			return false;

		updateStatus( commErrorMask, commErrorBits[p]);
		return true;

	} // setCommErrorReporting()

	/**
	 * Enable or disable monitoring.
	 * @return true if changed
	 */
	final boolean setEnabled( boolean enable)
	{
		if (enable)
		{
			// Enabling works only from not-monitored and moves the device to not-polled (5), one
			// of the values updateStatus() accepts on a not-monitored device.
			if ((getStatusBits() & statusMask) != notMonitoredStatus)
				return false;
			updateStatus( statusMask, notPolledStatus);
			setFieldValue( statusDetailField, "Re-Enabled");
		}
		else
		{
			if ((getStatusBits() & statusMask) == notMonitoredStatus)
				return false;
			synchronized (this)
			{
				updateStatus( statusMask, notMonitoredStatus);
			}
		}
		return true;

	} // setEnabled()

	/**
	 * Stop monitoring, save, and send notice unless configured off.
	 */
	final void setNotMonitored( String detail, String mailText)
	{
		// The detail and status are set and the record is saved before the listener and the mail
		// see the change.
		setFieldValue( statusDetailField, detail);
		updateStatus( statusMask, notMonitoredStatus);
		DataStore.save( this);
		// Configuration is reloaded before notMonitoredEmailDefault is read, so the mail decision
		// uses the current setting.
		loadSettings();
		Logger.log( 21513, "Set NOT-MONITORED! - " + detail + "/" + mailText);
		MibDeviceAgent.instance.sendTrap( this, 3);

		// Only an explicit "no", in any case, suppresses the mail.
		if ("no".equalsIgnoreCase( notMonitoredEmailDefault))
			return;

		AlertMailer mail = new AlertMailer( 3);
		mail.setDevice( this);
		mail.setBodyText( mailText);
		mail.send();

	} // setNotMonitored()

	/**
	 * Clear then set status bits. A not-monitored device only takes
	 * a not-polled, zero or not-monitored status.
	 */
	final void updateStatus( int clearBits, int setBits)
	{
		int status;
		// A status code of 0 does not block later changes. markDirty() clears the code to 0
		// through this method, and further calls here still apply.
		status = (int) fieldTable[ statusField].getValue();
		if (isDeleted())
			return;
		// A not-monitored device (3) accepts only setBits of 5, 0 or 3. Anything else, including
		// setting the trace or a comm-error bit, is logged and dropped.
		if (((status & statusMask) == notMonitoredStatus)
		&& (setBits != notPolledStatus) && (setBits != 0) && (setBits != notMonitoredStatus))
		{
			Logger.log( 21503, "Attempt to Modify Not-Monitored Device: " + toString()
				+ ";  (0x" + StringUtil.toHex( clearBits, 8) + ", 0x"
				+ StringUtil.toHex( setBits, 8) + ")");
			return;
		}
		// Bits are cleared first, then set. With status 0x01000005, updateStatus(statusMask, 1)
		// gives 0x01000001 and keeps the trace and comm-error bits.
		int newStatus = (status & ~clearBits) | setBits;
		((IntField) fieldTable[ statusField]).setValue( newStatus);

	} // updateStatus()

	/**
	 * Turn trace on or off.
	 * @return true if changed
	 */
	final boolean setTrace( boolean enable)
	{
		if (enable)
		{
			if ((getStatusBits() & traceEnabledBit) != 0)
				return false;
			updateStatus( 0, traceEnabledBit);

			// positive: minutes until expiry; negative: number of checks
			traceExpiry = ConfigManager.getIntOrDefault( "DeviceTraceLimit", -3);
			// A positive limit becomes an absolute time in epoch milliseconds: 10 gives now +
			// 600000. A limit of 0 leaves traceExpiry at 0, which checkTraceExpired() treats as no
			// expiry.
			if (traceExpiry > 0)
				traceExpiry = new Date().getTime() + traceExpiry * 60L * 1000L;

			Logger.log( 21107, "Trace Enabled for " + toString() + ": "
				+ (traceExpiry > 0 ? StringUtil.formatDate( new Date( traceExpiry), StringUtil.longDateFormat)
					: Long.valueOf( -traceExpiry)));

			// With the default of -3 the counter becomes -4 here. checkTraceExpired() then returns
			// true for three calls (-3, -2, -1) and turns trace off on the fourth, when the
			// counter reaches 0.
			if (traceExpiry < 0)
				traceExpiry -= 1;
			return true;
		}

		if ((getStatusBits() & traceEnabledBit) == 0)
			return false;
		Logger.log( 21108, "Trace Disabled for " + toString());
		updateStatus( traceEnabledBit, 0);
		traceExpiry = 0;
		return true;

	} // setTrace()

	/**
	 * Field string escaped for script and JSON output.
	 */
	private String getEscapedField( int fieldIndex)
	{
		return StringUtil.escape( getFieldString( fieldIndex) );
	}

	/**
	 * Extra device-specific script lines.
	 */
	protected String getExtraScript( String fieldPrefix)
	{
		return "";
	}

	/**
	 * Get Device-specific extra fields to full-detail build report.
	 */
	protected XmlElement getExtraReport()
	{
		return null;
	}

	/**
	 * Output Modify-Device page.
	 * @param userCode previous value, written if not null.
	 */
	protected final String buildModifyPage(String userCode)
	{
		StringBuilder text = new StringBuilder( 1000);

		String devObject = "top.currentDevice";

		// === Header Portion ===
		text.append( "<HTML><HEAD>" + "\r\n");

		text.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">" + "\r\n");
		text.append( "<LINK REL=STYLESHEET TYPE=\"text/css\" "
		+ "HREF=\"" + "dfStyle.css" + "\">" + "\r\n");
		text.append( "<TITLE>Hitachi Remote Ops Monitor Agent: "
			+ "Modify Device</TITLE>" + "\r\n");

		text.append( "<script language=\"JavaScript\">" + "\r\n");
		text.append( "<!--" + "\r\n");

		text.append( "function showDevice()  {" + "\r\n");
		text.append( devObject  + "= new top.Device(  '"
		+ DeviceKind.getByCode((int)fieldTable[statusField].getValue()).getShortName() + "','"
		+ getEscapedField( nameField) + "','"
		+ getEscapedField( locationField) + "','"
		+ getEscapedField( siteIdField) + "'"
		+ " );" + "\r\n");

		if (userCode != null)
		{
			// The previous user code is escaped before it goes into the quoted script string.
			text.append( devObject + propertyNames[15]  // .previous
				+ "=\"" + StringUtil.escape( userCode) + "\";" + "\r\n");
		}

		text.append( devObject + propertyNames[14]  // .reference
			+ "=" + getPosition() + ";" + "\r\n");

		text.append( devObject + propertyNames[3] + "="  // .group
			+ "\"" + getEscapedField( groupField) + "\";" + "\r\n");

		// determine comm-error setting
		int commErrorBit = getStatusBits() & commErrorMask;
		// This is the same lookup as getFieldString(commErrorField): unmatched bits fall to 0,
		// "Default".
		int p = 3;
		while ((p > 0)
		    && (commErrorBit != commErrorBits[p]))
		    p--;

		text.append( devObject + propertyNames[11]  // .cerid
			+ "='" + commErrorLabels[p] + "';" + "\r\n");

		// Enabled
		boolean enabledFlag =
			(getStatusBits() & statusMask) != notMonitoredStatus;

		text.append( devObject + propertyNames[12]  // .enabled
			+ "=" + enabledFlag + ";" + "\r\n");
		// Trace Flag
		boolean traceFlag
				= (getStatusBits() & traceEnabledBit) != 0;

		text.append( devObject + propertyNames[13]  // .trace
			+ "=" + traceFlag + ";" + "\r\n");

		// add extra stuff
		text.append( getExtraScript( devObject));

		// construct
		text.append( devObject + ".display();" + "\r\n");

		// === Terminate ===
		text.append( "}" + "\r\n");

		text.append( "//-->" + "\r\n");
		text.append( "</SCRIPT></HEAD><BODY onLoad='showDevice()'>"
				+ "\r\n");
		text.append( "</BODY></HTML>" + "\r\n");

		return text.toString();

	} // buildModifyPage()

    /**
	 * Device data for JSON creation on client.
	 */
	protected final String toJsonString( String code)
	{
	    XmlElement di = new XmlElement("Device");
	    
		di.add("typeMnemonic", DeviceKind.getByCode((int)fieldTable[statusField].getValue()).getShortName());
		di.add("name", getEscapedField( nameField));
		di.add("location", getEscapedField( locationField));
		di.add("siteID", getEscapedField( siteIdField));
		di.add("serial", getEscapedField( serialField));
		di.add("ref", getPosition());
		di.add("group",getEscapedField( groupField));
		
		// Bits 28-29 shifted down give 0-3: 0x30000000 >> 28 = 3, "Yes". The mask keeps the sign
		// bit out, so the result is never negative.
		int ce = (getStatusBits() & commErrorMask) >> 28;
		XmlElement commReporting = new XmlElement("commErrorReportingArray");
		commReporting.setSize(1);
		// The choice list is built from "Yes" down to "Default".
		for (int p = 3; p >= 0; p--){
			commReporting.add(null, commErrorLabels[p]);
		}
		di.add(  "commErrorReportingValue", commErrorLabels[ce & 3]);
		di.add(commReporting);
		di.add(  "enabled",(getStatusBits() & Device.statusMask)!= notMonitoredStatus);
	    di.add(  "trace",(getStatusBits() & traceEnabledBit)!=0);
		
	    XmlElement e = getExtraReport();                 
	    if (null != e) {
	    	di.add(e);
	    }
		return di.toString();

	} // toJsonString()

	/**
	 * Calculate Status-bits of device based on data.
	 */
	abstract int computeStatus( XmlNode lineList);

	private void recordPoll( int value)
	{
		pollTimer.addPoll( value);
	}

	final void setStorageProvider(NewUiHttpService _myStorageProvider) {
		storageProvider = _myStorageProvider;
	}

	void showStorage2() {
		Logger.log( 21203, "No showStorage() for: " + toString());
	}


	// Other classes reach the members above under these names.
	static Device first() { return lookupDevice(); }
	static Device firstDevice() { return lookupDevice(); }
	final Device next() { return lookupDeviceFor(); }
	Device nextDevice() { return lookupDeviceFor(); }
	final Date getDate(int fieldIndex) { return getDate2(fieldIndex); }
	String getString(int fieldIndex) { return getFieldString(fieldIndex); }
	XmlElement buildDeviceReport() { return buildDeviceTable(); }
	final XmlElement buildRecentReports() { return buildRecentReportsTable(); }
	String getCustomField(String name) { return getFieldValue(name); }
	final int getDeviceId() { return (int) getReference(); }
	final int getDeviceNumber() { return getDeviceId(); }
	final int getNumber() { return getDeviceIndex(); }
	final int getFlags() { return getStatusBits(); }
	final int getStatusFlags() { return getStatusBits(); }
	final int getStatus() { return getStatusBits(); }
	final long getRef() { return getReference(); }
	final Date getTimestamp(int fieldIndex) { return getDate2(fieldIndex); }
	final Date getDateField(int fieldIndex) { return getDate2(fieldIndex); }
	final Date getTime(int fieldIndex) { return getDate2(fieldIndex); }
	final Date getLastDate(int fieldIndex) { return getDate2(fieldIndex); }
	final int getTypeBits() { return getStatusBits(); }
	static Device getFirst() { return lookupDevice(); }
	final Device getNext() { return nextDevice(); }
	final String getParameter(String fieldName) { return getFieldValue(fieldName); }
	final String getField(int fieldIndex) { return getFieldString(fieldIndex); }
	final int getTypeCode() { return getStatusBits(); }
	final int portB() { return getStatusBits(); }
	/** The summary row's REF: the device reference its links and item boxes hand to findDevice. */
	final long getLastPollTime() { return getReference(); }
	final boolean setMonitored(boolean enable) { return setEnabled(enable); }
	final void setString(int fieldIndex, String value) { setFieldValue(fieldIndex, value); }
	final void setField(int fieldIndex, String value) { setFieldValue(fieldIndex, value); }
	final void setFieldLong(int fieldIndex, long value) { fieldTable[fieldIndex].setValue(value); }
	final void updateFlags(int clearBits, int setBits) { updateStatus(clearBits, setBits); }
	final void setStatus(int clearBits, int setBits) { updateStatus(clearBits, setBits); }
	final void setDate(int fieldIndex) { setDate2(fieldIndex); }
	final void setStage(int fieldIndex) { setDate2(fieldIndex); }
	final void reportStatus(int fieldIndex) { setDate2(fieldIndex); }
	final void setStatusFlag(int fieldIndex) { setDate2(fieldIndex); }
	final void reportError(String detail, String mailText) { setNotMonitored(detail, mailText); }
	final int getModelCode() { return getStatusBits(); }
	final long getReferenceId() { return getReference(); }
	final String getParam(String fieldName) { return getFieldValue(fieldName); }
	final String getSetting(String fieldName) { return getFieldValue(fieldName); }
	final String getValue(String fieldName) { return getFieldValue(fieldName); }
	final int getNodeType() { return getStatusBits(); }
	final void setProgress(int fieldIndex) { setDate2(fieldIndex); }
	final String getAttribute(int fieldIndex) { return getFieldString(fieldIndex); }
	final String getProperty(String fieldName) { return getFieldValue(fieldName); }
	final boolean isEnabled() { return (getStatusBits() & statusMask) != notMonitoredStatus; }
	/** The description of the device's kind, as the storage dump names it. */
	final String getName() { return DeviceKind.getByCode(getStatusBits()).getDescription(); }
	final String getDisplayName() { return getName(); }
	final String getDisplayLabel() { return getName(); }
	final String getDataType() { return getName(); }

	@Override
	public String toString()
	{
		return getFieldString( -2);
	}

	/** Is trace on and not expired? Turns trace off once expired. */
	final boolean checkTraceExpired()
	{
		if ((getStatusBits() & traceEnabledBit) == 0)
		{
			return false;
		}

		else if (traceExpiry == 0)   // forever - caller must reset
		{
			return true;
		}

		else if (traceExpiry < 0)  // counts checks up to zero
		{
			// Each check moves a negative count one step toward 0. Reaching 0 falls through to the
			// disable step below.
			traceExpiry++;
		}

		else if (new Date().after( new Date( traceExpiry)))
		{
			traceExpiry = 0;
		}

		// This is reached with 0 only after a count runs out or the expiry time passes. The
		// no-expiry case has already returned above.
		if( traceExpiry == 0)
		{
			updateStatus( traceEnabledBit, 0);  // no, disabled
			Logger.log( 21109, "Trace Ended for " + toString());
			return false;
		}

		return true;

	} // checkTraceExpired()
	
	
} // Device
