/*
 * Polls one monitored system over SNMP and keeps what it learns: 72 system fields plus five keyed
 * lists of node, local storage, data storage, client and IPMI records. configure resets a state
 * machine to the system state; each fetch sends the requests for the current state, and
 * parseResponse stores each reply and moves the state on. The order is system, then systemAdd when
 * the MIB version is 1.2 or more, errorText when the error flag reads yes, node discovery with an
 * IPMI walk when enabled, then local storage, data storage and clients. Replies are stored by
 * field number, so the position constants, the metric tables' third arguments and doFetch's array
 * order must agree. The stored values feed the alarm check, the detail pages and an XML dump.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.SNMPObject;
import telbeno.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class JpSystemData extends PollingDevice
{
	/**
	 * Base for this class's log message numbers; each log call adds its own offset (201, 202, 401,
	 * 402, 600, 603).
	 */
	private static final int POLL_MESSAGE_BASE = 90000;
	
	/**
	 * Positions in fields, matching the order doFetch fills it and the third argument of each
	 * metric entry. A count shares its value with the first field of the next group, e.g.
	 * SYSTEM_FIELD_COUNT and SHARED_FOLDER_COUNT are both 25: fields 0 to 24 come from
	 * SYSTEM_POLL_METRICS and 25 onward from SYSTEM_ADD_METRICS, and the dump splits at 58, the
	 * value of BASE_FIELD_COUNT.
	 */
	private static int VERSION = 0;
	private static int MIB_VERSION = 1;
	private static int HOTFIX_VERSION = 2;
	private static int SERIAL = 3;
	private static int CURRENT_TIME = 4;
	private static int SYSTEM_ERROR = 5;
	private static int ERROR_MESSAGES = 6;
	private static int METRICS_TIME = 7;
	private static int LICENSED_USERS = 8;
	private static int REGISTERED_USERS = 9;
	private static int ACTIVE_USERS = 10;
	private static int REGISTERED_CLIENTS = 11;
	private static int ACTIVE_CLIENTS = 12;
	private static int WRITE_OPERATIONS = 13;
	private static int READ_OPERATIONS = 14;
	private static int BYTES_WRITTEN = 15;
	private static int BYTES_READ = 16;
	private static int ICAP_STATUS = 17;
	private static int PING_ENABLED = 18;
	private static int SSH_ENABLED = 19;
	private static int AD_CREDENTIALS_VALID = 20;
	private static int AD_CONNECTIVITY = 21;
	private static int AD_SSL = 22;
	private static int AD_ACCOUNT_EXISTS = 23;
	private static int SYSLOG_ENABLED = 24;
	private static int SYSTEM_FIELD_COUNT = 25;
	private static int SHARED_FOLDER_COUNT = 25;
	private static int SHARED_FOLDER_MEMBERSHIP_COUNT = 26;
	private static int HDI_DEVICE_COUNT_INVENTORY = 27;
	private static int HDI_DEVICE_COUNT_IN_SERVICE = 28;
	private static int HDI_DEVICE_COUNT_OUT_OF_SERVICE = 29;
	private static int MIB_1_FIELD_COUNT = 30;
	private static int TOTAL_FILES_IN_SHARED_FOLDERS_COUNT = 30;
	private static int TOTAL_FILE_SIZE_IN_SHARED_FOLDERS = 31;
	private static int SAML_IDENTITY_PROVIDERS_COUNT = 32;
	private static int ACCESS_PROFILES_COUNT = 33;
	private static int PRIVATE_SHARED_LINKS_COUNT = 34;
	private static int PUBLIC_SHARED_LINKS_COUNT = 35;
	private static int CURRENT_TOTAL_FILE_COUNT = 36;
	private static int CURRENT_TOTAL_FILE_SIZE = 37;
	private static int TOTAL_VERSION_COUNT = 38;
	private static int TOTAL_VERSION_SIZE = 39;
	private static int PHYSICAL_TOTAL_FILE_COUNT = 40;
	private static int PHYSICAL_TOTAL_FILE_SIZE = 41;
	private static int MOBILIZED_SERVERS_COUNT = 42;
	private static int MOBILIZED_STATIC_SHARES_COUNT = 43;
	private static int MOBILIZED_DYNAMIC_SHARES_COUNT = 44;
	private static int MOBILIZED_DYNAMIC_SHARES_FILESYSTEM_COUNT = 45;
	private static int TEAM_FOLDER_COUNT = 46;
	private static int TEAM_FOLDER_MEMBERS = 47;
	private static int TEAM_FOLDER_CAPACITY = 48;
	private static int TEAM_FOLDER_RESERVED = 49;
	private static int TEAM_FOLDER_USAGE = 50;
	private static int TEAM_FOLDER_FILE_COUNT = 51;
	private static int TEAM_FOLDER_ABANDONED_COUNT = 52;
	private static int ABANDONED_TEAM_FOLDER_USAGE = 53;
	private static int PROTECTED_DEVICES_COUNT = 54;
	private static int INACTIVE_PROTECTED_FILESYSTEM_COUNT = 55;
	private static int PROTECTED_DATA_FILE_COUNT = 56;
	private static int PROTECTED_DATA_FILE_SIZE = 57;
	private static int BASE_FIELD_COUNT = 58;
	private static int FILESYSTEMS_COUNT = 58;
	private static int HOME_SHARES = 59;
	private static int GROUP_SHARES = 60;
	private static int DEVICES_COUNT = 61;
	private static int CACHE_MISSES = 62;
	private static int CACHE_MISSES_SIZE = 63;
	private static int MONITORED_FILES_COUNT = 64;
	private static int STUBBED_FILES_COUNT = 65;
	private static int PINNED_FILES_COUNT = 66;
	private static int MONITORED_FILES_SIZE = 67;
	private static int STUBBED_FILES_SIZE = 68;
	private static int PINNED_FILES_SIZE = 69;
	private static int LICENSED_QUOTA = 70;
	private static int UNSYNCABLES_COUNT = 71;
	private static int FIELD_COUNT = 72;
	
	/**
	 * Positions in subObjects; doFetch creates one map per list, keyed by the record id that
	 * parseResponse derives from a reply's instance numbers.
	 */
	private static int NODE_LIST = 0;
	private static int LOCAL_STORAGE_LIST = 1;
	private static int DATA_STORAGE_LIST = 2;
	private static int ACTIVE_CLIENTS_LIST = 3;
	private static int IPMI_LIST = 4;
	private static int LIST_COUNT = 5;
	
	/**
	 * Labels for EnumField values; the first entry of each is null.
	 */
	private static final String[] YES_NO_LABELS  = new String[]{null, "Yes", "No"};
	private static final String[] ICAP_STATUS_LABELS = new String[]{null, "Available", "Unavailable", "Error"};
	/**
	 * Passed to EnumField beside a label array; each has one entry per label of the array it goes
	 * with (3 and 4 entries).
	 */
	private static final int[] SYSTEM_ERROR_INDEX = new int[] {0, 3, 1};
	private static final int[] ICAP_STATUS_INDEX = new int[] {0, 1, 4, 4};
	
	/**
	 * Element names in the XML dump that isValidFor writes.
	 */
	private static String SYSTEM_AREA_NAME = "SystemArea";
	private static String NODE_LIST_NAME = "NodeList";
	private static String IPMI_LIST_NAME = "IpmiList";
	private static String LOCAL_STORAGE_LIST_NAME = "LocalStorageList";
	private static String DATA_STORAGE_LIST_NAME = "DataStorageList";
	private static String ACTIVE_CLIENTS_LIST_NAME = "ActiveClientsList";
	
	/**
	 * Each RevisionRangeFactory is built from a parent and a number, giving the tree that every
	 * metric entry below hangs from.
	 */
	private static RevisionRange ROOT_METRIC = new RevisionRangeFactory(RevisionRange.enterpriseRoot, 53);
	
	static final RevisionRange NODE_METRIC_ROOT = new RevisionRangeFactory(ROOT_METRIC, 1);
	static final RevisionRange SECOND_METRIC = new RevisionRangeFactory(ROOT_METRIC, 2);
	static final RevisionRange THIRD_METRIC = new RevisionRangeFactory(ROOT_METRIC, 3);
	private static RevisionRange FOURTH_METRIC = new RevisionRangeFactory(ROOT_METRIC, 4);
	
	static final RevisionRange SYSTEM_METRIC_ROOT = new RevisionRangeFactory(ROOT_METRIC, 5);
	
	private static RevisionRange SYSTEM_METRIC_A = new RevisionRangeFactory(SYSTEM_METRIC_ROOT, 1);
	private static RevisionRange SYSTEM_METRIC_B = new RevisionRangeFactory(SYSTEM_METRIC_ROOT, 3);
	private static RevisionRange SYSTEM_METRIC_C = new RevisionRangeFactory(SYSTEM_METRIC_ROOT, 4);
	private static RevisionRange SYSTEM_METRIC_D = new RevisionRangeFactory(SYSTEM_METRIC_ROOT, 5);
	private static RevisionRange SYSTEM_METRIC_E = new RevisionRangeFactory(SYSTEM_METRIC_ROOT, 6);
	private static RevisionRange SYSTEM_METRIC_F = new RevisionRangeFactory(SYSTEM_METRIC_ROOT, 7);
	private static RevisionRange SYSTEM_METRIC_G = new RevisionRangeFactory(SYSTEM_METRIC_ROOT, 8);
	private static RevisionRange SYSTEM_METRIC_H = new RevisionRangeFactory(SYSTEM_METRIC_ROOT, 9);
	private static RevisionRange SYSTEM_METRIC_I = new RevisionRangeFactory(SYSTEM_METRIC_ROOT, 10);
	private static RevisionRange SYSTEM_METRIC_J = new RevisionRangeFactory(SYSTEM_METRIC_ROOT, 11);
	
	/**
	 * Entry 7 of SYSTEM_METRIC_A, stored into field 6. SYSTEM_POLL_METRICS skips it (its entries
	 * jump from 6 to 8), so the error text is fetched by a single get in the errorText state, and
	 * only when the error flag reads yes.
	 */
	private static RevisionRange ERROR_TEXT_METRIC = new RevisionRangeImpl(SYSTEM_METRIC_A, 7, 6, 1);

	private static RevisionRange SERVICES_METRIC = new RevisionRangeFactory(FOURTH_METRIC, 1);
	private static RevisionRange ACTIVE_DIRECTORY_METRIC = new RevisionRangeFactory(FOURTH_METRIC, 2);
	private static RevisionRange SAML_METRIC = new RevisionRangeFactory(FOURTH_METRIC, 3);

	private static RevisionRange SYSLOG_METRIC = new RevisionRangeFactory(SYSTEM_METRIC_B, 1);

	/**
	 * Requests of the system state. The third argument is the field that receives the reply, which
	 * findInstance reports to parseResponse; the reply for field 24, the last entry, is what ends
	 * the system state.
	 */
	private static final RevisionRange[] SYSTEM_POLL_METRICS =
	{
		new RevisionRangeImpl(SYSTEM_METRIC_A, 1, 0, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 2, 1, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 3, 2, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 4, 3, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 5, 4, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 6, 5, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 8, 7, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 9, 8, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 10, 9, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 11, 10, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 12, 11, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 13, 12, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 14, 13, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 15, 14, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 16, 15, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 17, 16, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_A, 18, 17, 1),
		
		new RevisionRangeImpl(SERVICES_METRIC, 1, 18, 1),
		new RevisionRangeImpl(SERVICES_METRIC, 2, 19, 1),
		
		new RevisionRangeImpl(ACTIVE_DIRECTORY_METRIC, 1, 20, 1),
		new RevisionRangeImpl(ACTIVE_DIRECTORY_METRIC, 2, 21, 1),
		new RevisionRangeImpl(ACTIVE_DIRECTORY_METRIC, 3, 22, 1),
		new RevisionRangeImpl(ACTIVE_DIRECTORY_METRIC, 5, 23, 1),
		
		new RevisionRangeImpl(SYSLOG_METRIC, 1, 24, 1)
	};
	
	/**
	 * Requests of the systemAdd state. Order matters: fetch sends only the prefix up to the entry
	 * for systemAddIndex, and each entry's position is its field number minus 25, so a 2.0 MIB
	 * (systemAddIndex 45) gets the first 21 entries. Because the entries for fields 30 and 31
	 * follow the HDI group, a MIB below 2.0, stopping at 29, does not request them.
	 */
	private static final RevisionRange[] SYSTEM_ADD_METRICS =
	{
		// Shared folders
		new RevisionRangeImpl(SYSTEM_METRIC_C, 1, 25, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_C, 2, 26, 1),
		
		// HDI devices
		new RevisionRangeImpl(SYSTEM_METRIC_D, 1, 27, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_D, 2, 28, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_D, 3, 29, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_C, 3, 30, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_C, 4, 31, 1),

		// SAML identity providers
		new RevisionRangeImpl(SAML_METRIC, 1, 32, 1),
		
		// Access profiles
		new RevisionRangeImpl(SYSTEM_METRIC_G, 1, 33, 1),

		// Shared links and file totals
		new RevisionRangeImpl(SYSTEM_METRIC_E, 1, 34, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_E, 2, 35, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_E, 3, 36, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_E, 4, 37, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_E, 5, 38, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_E, 6, 39, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_E, 7, 40, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_E, 8, 41, 1),

		// Mobilized servers and shares
		new RevisionRangeImpl(SYSTEM_METRIC_F, 1, 42, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_F, 2, 43, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_F, 3, 44, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_F, 4, 45, 1),

		// Team folders
		new RevisionRangeImpl(SYSTEM_METRIC_H, 1, 46, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_H, 2, 47, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_H, 3, 48, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_H, 4, 49, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_H, 5, 50, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_H, 6, 51, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_H, 7, 52, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_H, 8, 53, 1),

		// Protected devices
		new RevisionRangeImpl(SYSTEM_METRIC_I, 1, 54, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_I, 2, 55, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_I, 3, 56, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_I, 4, 57, 1),

		// Edge metrics (MIB 4.0)
		new RevisionRangeImpl(SYSTEM_METRIC_J, 1, 58, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 2, 59, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 3, 60, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 4, 61, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 5, 62, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 6, 63, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 7, 64, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 8, 65, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 9, 66, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 10, 67, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 11, 68, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 12, 69, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 13, 70, 1),
		new RevisionRangeImpl(SYSTEM_METRIC_J, 14, 71, 1)
	};
	
	/**
	 * Current step of the poll. fetch and parseResponse switch on it, which throws
	 * NullPointerException while it is null, so configure must run first.
	 */
	private HcpObjectType state;
	/**
	 * Error text as it stood when configure ran; collectErrors raises its alarm only when the text
	 * has changed since.
	 */
	private String systemError;
	/**
	 * Set when field 24 arrives and the MIB version is above 1.1; decides whether the end of node
	 * discovery starts an IPMI walk.
	 */
	private boolean ipmiEnabled;
	/**
	 * Field whose reply ends the systemAdd state; fetch sets it from mibVersion and parseResponse
	 * compares each stored index with it.
	 */
	private int systemAddIndex;
	/**
	 * Numeric MIB version read from field 1; doFetch sets it, and parseResponse recomputes it with
	 * a small offset once field 24 arrives.
	 */
	private double mibVersion;
	
	/**
	 * Builds a new entry: under DataStore.lock it reserves a slot for this entry type, creates the
	 * fields and registers the object, so no other holder of the lock sees the steps half done.
	 */
	JpSystemData()
	{
		super('\u01c0');
		synchronized (DataStore.lock)
		{
			position = DataStore.findSpace(entryType);
			doFetch();
			DataStore.register(this);
		}
	}

	/**
	 * Rebuilds an entry from a file: doFetch must create the fields before readFields can fill
	 * them. mibVersion is parsed inside doFetch, before the read, so it comes from the fresh
	 * fields until a poll recomputes it.
	 */
	JpSystemData(RandomAccessFile file) throws IOException
	{
		super('\u01c0');
		doFetch();
		FieldSet.readFields(fields, file);
	}

	@Override
	protected final void doFetch()
	{
		// Array order must match the position constants, since parseResponse writes fields[index]
		// with the index found in the metric tables.
		fields = new FieldSet[72];

		fields[0] = new TextField("Version", 30, 2);
		fields[1] = new TextField("MIB Version", 30, 2);
		fields[2] = new TextField("Hotfix Version", 30, 2);
		fields[3] = new TextField("Serial", 20, 2);
		fields[4] = new TextField("Current Time", 25, 2);
		fields[5] = new EnumField("System Error", YES_NO_LABELS, SYSTEM_ERROR_INDEX);
		fields[6] = new TextField("Error Messages", 1024, 2);
		fields[7] = new TextField("Metrics Time", 25, 2);
		fields[8] = new ParentAddressField("Licensed Users");
		fields[9] = new ParentAddressField("Registered Users");
		fields[10] = new ParentAddressField("Active Users");
		fields[11] = new ParentAddressField("Registered Clients");
		fields[12] = new ParentAddressField("Active Clients");
		fields[13] = new ParentAddressField("Write Operations");
		fields[14] = new ParentAddressField("Read Operations");
		fields[15] = new ByteCounter("Bytes Written", ByteCounter.UNITS);
		fields[16] = new ByteCounter("Bytes Read", ByteCounter.UNITS);
		fields[17] = new EnumField("ICAP Status", ICAP_STATUS_LABELS, ICAP_STATUS_INDEX);
		fields[18] = new EnumField("Ping Enabled", YES_NO_LABELS);
		fields[19] = new EnumField("SSH Enabled", YES_NO_LABELS);
		fields[20] = new EnumField("AD Credentials Valid", YES_NO_LABELS);
		fields[21] = new EnumField("AD Connectivity", YES_NO_LABELS);
		fields[22] = new EnumField("AD SSL", YES_NO_LABELS);
		fields[23] = new EnumField("AD Account Exists", YES_NO_LABELS);
		fields[24] = new EnumField("Syslog Enabled", YES_NO_LABELS);
		fields[25] = new ParentAddressField("Shared Folder Count");
		fields[26] = new ParentAddressField("Shared Folder Membership Count");
		fields[27] = new ParentAddressField("HDI Device Count Inventory");
		fields[28] = new ParentAddressField("HDI Device Count In Service");
		fields[29] = new ParentAddressField("HDI Device Count Out Of Service");
		fields[30] = new ParentAddressField("Total Files In Shared Folders Count");
		fields[31] = new ByteCounter("Total File Size In Shared Folders", ByteCounter.UNITS);
		fields[32] = new ParentAddressField("SAML Identity Providers Count");
		fields[33] = new ParentAddressField("Access Profiles Count");
		fields[34] = new ParentAddressField("Private Shared Links Count");
		fields[35] = new ParentAddressField("Public Shared Links Count");
		fields[36] = new ParentAddressField("Current Total File Count");
		fields[37] = new ByteCounter("Current Total File Size", ByteCounter.UNITS);
		fields[38] = new ParentAddressField("Total Version Count");
		fields[39] = new ByteCounter("Total Version Size", ByteCounter.UNITS);
		fields[40] = new ParentAddressField("Physical Total File Count");
		fields[41] = new ByteCounter("Physical Total File Size", ByteCounter.UNITS);		
		fields[42] = new ParentAddressField("Mobilized Servers Count");
		fields[43] = new ParentAddressField("Mobilized Static Shares Count");
		fields[44] = new ParentAddressField("Mobilized Dynamic Shares Count");
		fields[45] = new ParentAddressField("Mobilized Dynamic Shares Filesystem Count");
		fields[46] = new ParentAddressField("Team Folder Count");
		fields[47] = new ParentAddressField("Team Folder Members");
		fields[48] = new ByteCounter("Team Folder Capacity", ByteCounter.UNITS);
		fields[49] = new ByteCounter("Team Folder Reserved", ByteCounter.UNITS);
		fields[50] = new ByteCounter("Team Folder Usage", ByteCounter.UNITS);
		fields[51] = new ParentAddressField("Team Folder File Count");
		fields[52] = new ParentAddressField("Team Folder Abandoned Count");
		fields[53] = new ByteCounter("Abandoned Team Folder Usage", ByteCounter.UNITS);
		fields[54] = new ParentAddressField("Protected Devices Count");
		fields[55] = new ParentAddressField("Inactive Protected Filesystem Count");
		fields[56] = new ParentAddressField("Protected Data File Count");
		fields[57] = new ByteCounter("Protected Data File Size", ByteCounter.UNITS);
		fields[58] = new ParentAddressField("FileSystems Count");
		fields[59] = new ParentAddressField("HOME Shares");
		fields[60] = new ParentAddressField("GROUP Shares");
		fields[61] = new ParentAddressField("Devices Count");
		fields[62] = new ParentAddressField("Cache Misses");
		fields[63] = new ByteCounter("Cache Misses Size");
		fields[64] = new ParentAddressField("Monitored Files Count");
		fields[65] = new ParentAddressField("Stubbed Files Count");
		fields[66] = new ParentAddressField("Pinned Files Count");
		fields[67] = new ByteCounter("Monitored Files Size");
		fields[68] = new ByteCounter("Stubbed Files Size");
		fields[69] = new ByteCounter("Pinned Files Size");
		fields[70] = new ByteCounter("Licensed Quota");
		fields[71] = new ParentAddressField("Unsyncables Count");
		// One map per list (LIST_COUNT of them), keyed by record id; parseResponse adds records as
		// replies arrive.
		subObjects = new HashMap[5];
		subObjects[0] = new HashMap<>(4, 0.75f);
		subObjects[1] = new HashMap<>();
		subObjects[2] = new HashMap<>();
		subObjects[3] = new HashMap<>();
		subObjects[4] = new HashMap<>();
		mibVersion = parseMibVersion();
	}

	/**
	 * Copies the serial (field 3) to the device, then may add a system alarm to the inherited
	 * result. That happens only when no alarm is set yet, field 5 reads 1, and the error text
	 * differs from the one captured by configure; the alarm's detail is then replaced by "System
	 * Error".
	 */
	@Override
	final AlarmReport collectErrors(FibreDevice device)
	{
		device.setFieldValue(3, fields[3].toString());
		AlarmReport response = super.collectErrors(device);
		if (getFieldValue(5) == 1)
		{
			if (!response.deviceAlarm && (systemError != null)
			&& !systemError.equals(describeField(6)))
			{
				response.deviceAlarm = true;
				response.detail.setLength(0);
				response.detail.append("System Error");
			}
		}
		return response;
	}

	/**
	 * Negative indexes give fixed identity strings for this kind of device; all others go to the
	 * superclass.
	 */
	@Override
	final String getProperty(int index)
	{
		switch (index)
		{
			case -4:
				return "hitachi";
				
			case -3:
				return "Unknown";
				
			case -2:
				return "HCP-AW";
				
			case -1:
				return "Content Platform";
				
			default:
				return super.getProperty(index);
		}
	}
	
	/**
	 * Returns null unless field 5 reads yes, in any letter case; otherwise wraps the error
	 * messages of field 6.
	 */
	@Override
	final String getErrorText()
	{
		if (!"yes".equalsIgnoreCase(describeField(5)))
			return null;
		return new ErrorReport("Error(s)", describeField(6)).build();
	}

	@Override
	final byte getTypeCode()
	{
		return 68;
	}

	/**
	 * Reads the leading number of field 1: digits and at most one dot, stopping at the first other
	 * character. "2.1.3" gives 2.1, "v2" gives 0, and "." alone fails to parse, is logged and also
	 * gives 0.
	 */
	final double parseMibVersion()
	{
		StringBuilder number = new StringBuilder();
		String text = describeField(1);
		double version = 0;
		boolean foundDot = false;
		for (int i = 0; i < text.length(); i++)
		{
			char ch;
			if (((ch = text.charAt(i)) >= '0') && (ch <= '9'))
				number.append(ch);
			else if ((ch == '.') && !foundDot)
			{
				foundDot = true;
				number.append(ch);
			}
			else break;
		}
		try
		{
			if (number.length() > 0)
				version = Double.parseDouble(number.toString());
		}
		catch (NumberFormatException fault)
		{
			Logger.log(POLL_MESSAGE_BASE + 600, "HcpAwSys.getMIBVersion Format Error! " + text);
		}
		return version;
	}
	
	/**
	 * Names the current poll state, or "null" before configure.
	 */
	@Override
	final String getDescription()
	{
		return String.valueOf(state);
	}

	@Override
	final XmlNode createResponder(Device device)
	{
		if (!Settings.getBoolean("CentralDumpAcquisition"))
			return null;
		return null;
	}
	
	@Override
	final int getSnmpVersion()
	{
		return 2;
	}
	
	/**
	 * Titles the detail with the device's field 3, the serial that collectErrors copies over.
	 */
	@Override
	protected final String buildJsonDetail(FibreDevice device, boolean isMobile)
	{
		return new AnywhereDisplayReport(device, isMobile).render(
			"Hitachi Content Platform - Anywhere (HCP-AW) "
			+ device.getFieldString(3) + " Detail");
	}
	
	/**
	 * Sends the requests for the current state and returns true, or returns false for a state it
	 * has no request for. The first switch picks the metric table and the second decides how to
	 * send it.
	 */
	@Override
	final boolean fetch(Snmpmgr manager) throws TelbeNoException
	{
		RevisionRange[] metrics = null;
		
		// Flag 64 traces each state.
		if (Settings.hasFlags(64))
			Logger.log(POLL_MESSAGE_BASE + 401, "performPoll state: " + state);

		switch (state)
		{
			case systemAdd:
				// last field to request depends on the MIB version
				if (mibVersion >= 4.0)
					systemAddIndex = 71;
				else if (mibVersion >= 2.1)
					systemAddIndex = 57;
				else if (mibVersion >= 2.0)
					systemAddIndex = 45;
				else systemAddIndex = 29;

				// Scans for the entry whose field is systemAddIndex. With 29 it stops at position
				// 4, so five entries, fields 25 to 29, are sent. Each of the four values set above
				// is the field of one entry, since the entries run from 25 to 71 in order.
				int index = 0;
				
				while ((index < SYSTEM_ADD_METRICS.length)
				&& (SYSTEM_ADD_METRICS[index].getInstance() != systemAddIndex))
					index += 1;

				metrics = new RevisionRange[index + 1];
				
				for (int i = 0; i < metrics.length; i++)
					metrics[i] = SYSTEM_ADD_METRICS[i];
				break;

			// A list's discovery state and its data state use the same table; system, errorText
			// and nodeIpmi need none and leave metrics null.
			case nodeDiscovery:
			case node:
				metrics = HcpAwNodeRecord.storeRules;
				break;

			case dataStorageDiscovery:
			case dataStorage:
				metrics = HcpAwDataStorageRecord.storeRules;
				break;

			case localStorageDiscovery:
			case localStorage:
				metrics = HcpAwLocalStorageRecord.storeRules;
				break;

			case clientsDiscovery:
			case clients:
				metrics = HcpAwClientRecord.clientRules;
				break;
		}
		switch (state)
		{
			case systemAdd:
				sendRequests(indexes, metrics, manager, "");
				break;

			case localStorageDiscovery:
			case dataStorageDiscovery:
			case clientsDiscovery:
			case nodeDiscovery:
				// Discovery sends one get-next from the table's first metric plus the current
				// suffix, so the reply shows the next instance, if any; parseResponse then decides
				// whether it still belongs to the list.
				manager.getObjects().clear();
				manager.getObjects().add(new SNMPObject(
					metrics[0].getOidString() + getOidSuffix()));
				// Flags 1088 log the discovery OID.
				if (Settings.hasFlags(1088))
					Logger.log(POLL_MESSAGE_BASE + 402, "Discovery: "
						+ manager.getObjects().item(0).getOid());
				manager.sendGetNextRequest();
				break;

			case node:
			case localStorage:
			case dataStorage:
			case clients:
				// Once an instance is known, every metric of the table is requested with that
				// instance's suffix.
				sendRequests(indexes, metrics, manager, getOidSuffix());
				break;
				
			case system:
				// The system fields take no suffix.
				sendRequests(indexes, SYSTEM_POLL_METRICS, manager, "");
				break;
				
			case errorText:
				manager.getObjects().clear();
				manager.getObjects().add(new SNMPObject(ERROR_TEXT_METRIC.getOidString()));
				manager.sendGetRequest();
				break;
				
			// Continues the IPMI walk with a get-next from the last OID that parseResponse kept in
			// objectId.
			case nodeIpmi:
				manager.getObjects().clear();
				manager.getObjects().add(new SNMPObject(objectId));
				manager.sendGetNextRequest();
				break;
				
			// Any other state sends nothing.
			default:
				return false;
		}
		return true;
	}
	
	/**
	 * Writes the XML dump for the device: report and header, fields 0 to 57 under SystemArea,
	 * fields 58 to 71 under Edge only when the MIB version is 4.0 or more, then the five lists.
	 * Any exception is logged and makes the result false; the writer is closed either way.
	 */
	@Override
	final boolean isValidFor(FibreDevice device, char scope)
	{	
		DumpWriter writer = new DumpWriter(device,
			"<siteid>_<serial>_<timestamp>_<unique>_hitachi_HCP-AW.xml", scope);
		
		boolean success = false;

		try
		{
			writer.write(device.buildReportXml(scope));
			writer.writeHeader(device.getDeviceIndex(), device.periodicType, 0);
			writer.write("<" + SYSTEM_AREA_NAME + ">\r\n");
			for (int i = 0; i < 58; i++)
				if (fields[i] != null)
					writer.write(ByteUtils.toXmlString(fields[i]));
			writer.write("</" + SYSTEM_AREA_NAME + ">\r\n");
			
			if (mibVersion >= 4.0)
			{
				writer.write("<Edge>\r\n");
				// write the field values added in 4.0
				for (int i = 58; i < 72; i++)
					if (fields[i] != null)
						writer.write(ByteUtils.toXmlString(fields[i]));
				writer.write("</Edge>\r\n");
			}

			writeSubObjects(writer, 0, NODE_LIST_NAME);
			writeSubObjects(writer, 4, IPMI_LIST_NAME);
			writeSubObjects(writer, 1, LOCAL_STORAGE_LIST_NAME);
			writeSubObjects(writer, 2, DATA_STORAGE_LIST_NAME);
			writeSubObjects(writer, 3, ACTIVE_CLIENTS_LIST_NAME);
			writer.write("</Report>\r\n");
			success = true;
		}
		catch (Exception e)
		{
			Logger.log(POLL_MESSAGE_BASE + 603, "FAILED TO CREATE REPORT [" + writer + "]: " + e);
		}
		writer.close();
		return success;
	}

	@Override
	final int getLastError()
	{
		return 34;
	}

	/**
	 * Builds an HTML layout of the fields from a throwaway object read from a null file; if that
	 * construction throws, a placeholder paragraph is returned. Type 0 gives the field listing, 1
	 * the report layout, and any other an error paragraph.
	 */
	private static String buildDetailHtml(int type)
	{
		JpSystemData system = null;
		try
		{
			system = new JpSystemData(null);
		}
		catch (Exception fault)
		{
			// reported below as a missing object
		}
		if (system == null)
			return "<p>No HcpAwSys object!</p>\n";

		switch (type)
		{
			case 0:
				return FieldSet.buildHtml(system.fields, system.getFieldIndexes(), "HCP-AW Sys");

			case 1:
				return FieldSet.buildHtml(system.fields, (int[]) null, SYSTEM_AREA_NAME, "Report");

			default:
				return "<p>Bad Type: " + type + "</p>\n";
		}
	}

	/**
	 * Logs this object, then every record of each of the five lists in sorted key order.
	 */
	@Override
	final void runPoll()
	{
		Logger.log(POLL_MESSAGE_BASE + 201, "  " + getName() + " HCP-AW Sys");

		for (int i = 0; i < 5; i++)
		{
			Integer[] keys = getSortedKeys(i, true);
			for (Integer key : keys)
			{
				DataObject agent = getSubObject(i, key);
				Logger.log(POLL_MESSAGE_BASE + 202, "   " + agent.getName() + " " + agent);
			}
		}
	}
	
	/**
	 * Starts a poll from the system state with no current index. It saves the error text so that
	 * collectErrors can tell a new error from one already seen.
	 */
	@Override
	final void configure(DevicePoller context)
	{
		this.context = context;
		state = HcpObjectType.system;
		indexes = null;
		systemError = describeField(6);
		ipmiEnabled = false;
	}

	/**
	 * Stores one SNMP reply and advances the state. The value becomes name, decoded with the
	 * platform charset, and the OID's numbers become indexes, which the state cases read. It
	 * returns SUCCESS except when the clients walk runs out.
	 */
	@Override
	final int parseResponse(String oid, byte[] value)
	{
		name = new String(value);
		indexes = SnmpOid.parseOid(oid);

		switch (state)
		{
			case system:
				int index;
				// Replies not found in SYSTEM_POLL_METRICS are ignored; field 24 is the last of
				// the system requests, so its arrival decides the next state.
				if ((index = RevisionRange.findInstance(indexes, SYSTEM_POLL_METRICS)) >= 0)
				{
					fields[index].setValue(name);
					if (index == 24)
					{
						// The 0.0001 offset lifts an exact version just above itself: "1.1"
						// becomes 1.1001, so ipmiEnabled is true for 1.1, while that version stays
						// below 1.2 and skips systemAdd.
						mibVersion = parseMibVersion() + 0.0001;
						ipmiEnabled = mibVersion > 1.1;
						if (mibVersion >= 1.2)
						{
							state = HcpObjectType.systemAdd;
							indexes = null;
						}
						else
						{
							// Without systemAdd, the error flag decides at once whether to fetch
							// the error text; otherwise field 6 is emptied so the previous message
							// is not kept.
							if (fields[5].toString().equalsIgnoreCase("yes"))
								state = HcpObjectType.errorText;
							else
							{
								state = HcpObjectType.nodeDiscovery;
								fields[6].setValue("");
							}
						}
						resetInstance(1);
					}
				}
				break;
				
			// The single error-text reply goes to field 6, and node discovery follows.
			case errorText:
				fields[6].setValue(name);
				state = HcpObjectType.nodeDiscovery;
				resetInstance(1);
				break;
				
			case systemAdd:
				if ((index = RevisionRange.findInstance(indexes, SYSTEM_ADD_METRICS)) >= 0)
				{
					fields[index].setValue(name);
					// Only the last requested field ends systemAdd; its arrival makes the same
					// error check as the system state.
					if (index == systemAddIndex)
					{
						if (fields[5].toString().equalsIgnoreCase("yes"))
							state = HcpObjectType.errorText;
						else
						{
							state = HcpObjectType.nodeDiscovery;
							fields[6].setValue("");
						}
						resetInstance(1);
					}
				}
				break;

			case nodeDiscovery:
				// A get-next reply outside the node list ends discovery; with IPMI on, the IPMI
				// walk comes next, otherwise local storage.
				if (!matchesIndex(indexes))
				{
					if (ipmiEnabled)
					{
						// The walk starts at this fixed OID; in nodeIpmi each reply replaces
						// objectId so that the next get-next moves on.
						objectId = "1.3.6.1.4.1.116.5.53.1.2";
						state = HcpObjectType.nodeIpmi;
					}
					else
					{
						resetInstance(2);
						state = HcpObjectType.localStorageDiscovery;
					}
					break;
				}
				else state = HcpObjectType.node;
				// falls through to store the discovered value

			case node:
				// A reply outside NODE_METRIC_ROOT ends the node list and goes straight to local
				// storage, without the IPMI walk.
				if (!NODE_METRIC_ROOT.matchesPath(indexes))
				{
					resetInstance(2);
					state = HcpObjectType.localStorageDiscovery;
				}
				else
				{
					// The record id is the first instance number. A new id creates and adds a
					// record to list 0, and when store returns true the state goes back to
					// discovery for the next instance.
					int nodeId = instanceIndex[0];
					HcpAwNodeRecord node;
					if ((node = (HcpAwNodeRecord) subObjects[0].get(nodeId)) == null)
					{
						node = new HcpAwNodeRecord(nodeId, this);
						addSubObject(0, node);
					}
					if (node.store(indexes, name))
						state = HcpObjectType.nodeDiscovery;
				}
				break;
				
			case localStorageDiscovery:
				if (!matchesIndex(indexes))
				{
					resetInstance(1);
					state = HcpObjectType.dataStorageDiscovery;
					break;
				}
				else state = HcpObjectType.localStorage;
				// falls through to store the discovered value

			case localStorage:
				if (!HcpAwLocalStorageRecord.typeSelector.matchesPath(indexes))
				{
					resetInstance(1);
					state = HcpObjectType.dataStorageDiscovery;
					break;
				}
				// A local storage id is decoded from the whole instance index, not just its first
				// number.
				int storageId = HcpAwLocalStorageRecord.decodeIndex(instanceIndex);
				HcpAwLocalStorageRecord storage;
				if ((storage = (HcpAwLocalStorageRecord) subObjects[1].get(storageId)) == null)
				{
					storage = new HcpAwLocalStorageRecord(storageId, this);
					addSubObject(1, storage);
				}
				if (storage.store(indexes, name))
					state = HcpObjectType.localStorageDiscovery;
				break;
				
			case dataStorageDiscovery:
				if (!matchesIndex(indexes))
				{
					resetInstance(1);
					state = HcpObjectType.clientsDiscovery;
					break;
				}
				else state = HcpObjectType.dataStorage;
				// falls through to store the discovered value
				
			case dataStorage:
				// Same pattern as the node list, keyed by the first instance number and kept in
				// list 2; leaving the table moves on to the clients.
				if (!HcpAwDataStorageRecord.typeSelector.matchesPath(indexes))
				{
					resetInstance(1);
					state = HcpObjectType.clientsDiscovery;
					break;
				}
				int paId = instanceIndex[0];
				HcpAwDataStorageRecord dataStorage;
				if ((dataStorage = (HcpAwDataStorageRecord) subObjects[2].get(paId)) == null)
				{
					dataStorage = new HcpAwDataStorageRecord(paId, this);
					addSubObject(2, dataStorage);
				}
				if (dataStorage.store(indexes, name))
					state = HcpObjectType.dataStorageDiscovery;
				break;
				
			case clientsDiscovery:
				if (!matchesIndex(indexes))
				{
					// A reply past the clients list ends the walk: FAILURE is returned and the
					// state stays clientsDiscovery.
					return StoreResult.FAILURE;
				}
				else state = HcpObjectType.clients;
				// falls through to store the discovered value

			case clients:
				// A reply outside the client metrics also ends the walk with FAILURE.
				if (!HcpAwClientRecord.clientSelector.matchesPath(indexes))
				{
					return StoreResult.FAILURE;
				}
				else
				{
					int clientId = instanceIndex[0];
					HcpAwClientRecord client;
					if ((client = (HcpAwClientRecord) subObjects[3].get(clientId)) == null)
					{
						client = new HcpAwClientRecord(clientId, this);
						addSubObject(3, client);
					}
					if (client.store(indexes, name))
						state = HcpObjectType.clientsDiscovery;
				}
				break;
				
			case nodeIpmi:
				if (!NODE_METRIC_ROOT.matchesPath(indexes))
				{
					resetInstance(2);
					state = HcpObjectType.localStorageDiscovery;
				}
				else
				{
					// Keeping the OID lets fetch continue the walk from here. The record key comes
					// from decodeNodeBits, and the state stays nodeIpmi whatever store returns,
					// until a reply leaves NODE_METRIC_ROOT.
					objectId = oid;
					int nodeId = HcpAwIpmiRecord.decodeNodeBits(indexes);
					HcpAwIpmiRecord ipmi;
					if ((ipmi = (HcpAwIpmiRecord) subObjects[4].get(nodeId)) == null)
					{
						ipmi = new HcpAwIpmiRecord(nodeId, this);
						addSubObject(4, ipmi);
					}
					ipmi.store(indexes, name);
				}
				break;
		}
		return StoreResult.SUCCESS;
	}
}
