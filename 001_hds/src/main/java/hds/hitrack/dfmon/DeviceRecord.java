/*
 * Keeps one DF storage device as a DataStore record whose fieldTable holds its settings, with its
 * linked records (two NetworkAddress ports, a DeviceLink page code and a ResponseHandler config
 * control) saved there by record id in fields 14, 15, 16 and 22 and resolved lazily on first use.
 * The 0x0FF0 type bits pick the behavior: 176, 192 and 208 get a DfFileFetcher, and 192 and 208
 * get a DfArray or FrameDevice page code, central dump requests and detail pages. Polling code
 * stores session, temperature and page data here through the alias methods, canReport decides when
 * a daily report is due, and supportsType writes every page, wrapped by buildPacket, and each
 * config control tag into one zip through DumpWriter. Both constructors run initRegisters before
 * touching fieldTable.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

final class DeviceRecord extends Device {
	private static final int DEFAULT_LIMIT = 17000;

	/** Device type codes within the 0x0FF0 status bits. */
	private static int htdf5 = 64;
	private static int htdf6 = 144;
	private static int htdf6h = 160;
	private static int htdf7 = 176;
	private static int htdf8 = 192;
	private static int htdf85 = 208;

	/** Status flags. */
	private static int portBFlag = 0x40000;
	private static int portSwapFlag = 0x80000;
	private static int model7hFlag = 0x100000;
	private static int optionFlag = 0x200000;

	/** Device specific field indices. */
	private static int inquiryIndex = 19;
	private static int accountIndex = 20;
	private static int majorPollIndex = 21;
	private static int configControlIndex = 22;
	private static int spareIndex = 23;
	private static int fieldCount = 24;

	/**
	 * Special time values.
	 */
	private static int timePageData = -10;
	private static int timeSession = -11;
	private static int timeTemperature = -12;
	private static int timeTempDate = -13;

	private static int portACode = 1;
	private static int portBCode = 2;

	private static String df7Type;
	private static String df6hType;
	private static String df6Type;
	private static String df5Type;
	private static String ams2kType;
	private static String husType;

	private static byte[] defaultSessionId = {
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
		(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0
	};
	/** Used by DataStore to identify this record type. */
	private static char[] deviceKey = {'\u0101'};

	/**
	 * These two flags are shared by every record and set together by setFlags; supportsType uses
	 * the first to choose between the extended and the plain config control dump, and passes the
	 * second to the extended one.
	 */
	private static boolean fullConfigDump = true;
	private static boolean configDumpOption = false;
	static int fetchCode = 28;
	/** Polls between temperature samples (setting DFTempPollsInterval). */
	static int dfTempPollsInterval = 1;
	/** Minutes after which DeviceSession reads the sessions again. */
	static int refreshMinutes = 60;
	/** An SMS tray or repair-slot request found in the last snapshot, shown with the next status. */
	String pendingMessage;
	/** Error slot of the last SMS snapshot message, and the snapshot and dump requests pending. */
	int lastSlot;
	boolean snapshotPending;
	boolean dumpPending;

	private NetworkAddress portA;
	private NetworkAddress portB;
	private DeviceLink pageCode33;
	private Date pageDataTime;
	private DfFileFetcher fileFetcher;
	private int codeE;
	private int altCodeF;
	private int fetchState;
	private Date sessionTime;
	private byte[] sessionId;
	boolean fetched;
	boolean active;
	private ResponseHandler configControl;
	private byte logLevel;
	private Date temperatureTime;
	private Date temperatureDate;
	short tempRaw;
	short temperature;
	boolean tempActive;
	boolean tempFlag;
	int retryCount3;
	String statusText;
	/** Names of the log fetches still to run. */
	private List pendingFetches;
	private boolean populateToggle;

	/**
	 * Create a new Device Record from User edits.
	 */
	DeviceRecord(String name, String site, String serial, String type,
			String portA, String portB) {
		// deviceKey[0] is passed to Device as this record's type, and create and copy pass the
		// same key array to DataStore.newRecord.
		super(deviceKey[0]);

		// A blank or missing port A address is stored as "NOT_SET", so port A gets a
		// NetworkAddress record even then, while port B is created only when an address is given.
		if(portA == null || portA.trim().length() <= 0) {
			portA = "NOT_SET";
		}
		this.portA = new NetworkAddress(portA, 1);
		if(portB != null && portB.trim().length() > 0) {
			this.portB = new NetworkAddress(portB, 1);
		}
		// The position search, the field setup and the store run in one critical section on
		// DataStore.lock, shared with any other code that locks it.
		synchronized(DataStore.lock) {
			position = DataStore.findSpace(entryType);
			initRegisters();
	
			fieldTable[0].setText(name);
			fieldTable[1].setText(site);
			fieldTable[4].setText(serial);
			fieldTable[5].setText("New Entry");

			// Field 19 is the Inquiry Data field and field 20 the Account ID, as initRegisters
			// defines them; field 16 is set to 0 so that getPageCode creates the page code link
			// later, once the type is known.
			fieldTable[19].setText("*unknown");
			fieldTable[20].setText("None");
			
			((AddressField)fieldTable[14]).setValue(this.portA.getRecordId());
			((AddressField)fieldTable[16]).setValue(0L);
			
			// Default Settings...
			((IntField)fieldTable[7]).setValue(4101);
			// The default 4101 (0x1005) in field 7 has no bits inside the 0x0FF0 mask that
			// getDeviceType reads, so no type is set until setDeviceType runs with a non-empty
			// name.
			if(type != null && type.length() > 0) {
				setDeviceType(type);
			}
			if((getStatusBits() & 0x0FF0) == 176) {
				updateStatus(0x100FF0, 0);
			}
			// Port B also sets bit 0x40000, the flag that setPortB tests to decide whether a port
			// B exists.
			if(this.portB != null) {
				updateStatus(0, 0x40000);
				((AddressField)fieldTable[15]).setValue(this.portB.getRecordId());
			}
			// A new record starts its poll timer from 800, whereas a record read from a dump
			// restores the value from field 18.
			pollTimer.reset(this, 800);
			DataStore.store(this);
		}
		// The fetcher is set up after the lock is released, and only for types 176, 192 and 208.
		initFetcher();
	}

	/**
	 * Create a new Device Record from a dump.
	 */
	DeviceRecord(RandomAccessFile dump) throws IOException {
		super(deviceKey[0]);

		// initRegisters must run first: it builds the fieldTable entries that the loop then reads
		// in index order, so the dump has to hold the fields in that same order.
		initRegisters();
		for(int i = 0; i < fieldTable.length; i++) {
			fieldTable[i].read(dump);
		}
		// Field 18 carries the stored poll timer value that the user constructor sets to 800.
		pollTimer.reset(this, (int)fieldTable[18].longValue());
		initFetcher();
		updateStatus(0x1000000, 0);
	}

	/**
	 * Creates the log fetcher for DF700, DF800 and DF850 devices.
	 */
	final void initFetcher() {
		// Only the DF700, DF800 and DF850 codes (176, 192, 208) get a DfFileFetcher; an existing
		// fetcher is kept, and retryCount3 is reset for every type.
		switch(getStatusBits() & 0x0FF0) {
		case 176:
		case 192:
		case 208:
			if(fileFetcher == null) {
				fileFetcher = new DfFileFetcher(this);
			}
			break;
		default:
			break;
		}
		retryCount3 = 0;
	}

	@Override
	final void markDirty() {
		// The linked port and page code records are marked dirty before the record itself.
		Logger.log(17110, "DF Delete");
		// Remove all references to other records.
		if(this.portB != null) {
			portB.markDirty();
		}
		if(portA != null) {
			portA.markDirty();
		}
		if(pageCode33 != null) {
			pageCode33.markDirty();
		}
		super.markDirty();
	}

	/**
	 * REMOVES the port and all references.
	 * @param whichA 1 or 2.
	 */
	private void clearPort(int whichA) {
		// whichA values other than 1 and 2 change nothing but still store the record; the chosen
		// port must be non-null, since markDirty is called on it directly.
		if(whichA == 1) {
			portA.markDirty();
			portA = null;
			((AddressField)fieldTable[14]).setValue(0L);
		} else if(whichA == 2) {
			portB.markDirty();
			portB = null;
			((AddressField)fieldTable[15]).setValue(0L);
		}
		DataStore.store(this);
	}

	/**
	 * REMOVES just the PC33 link and all references.
	 */
	final void clearPageCode() {
		// The in-memory link is dropped and field 16 cleared, so the next getPageCode call creates
		// a fresh link for a 192 or 208 type.
		if(pageCode33 != null) {
			pageCode33.markDirty();
		}
		pageCode33 = null;
		((AddressField)fieldTable[16]).setValue(0L);
		DataStore.store(this);
	}

	/**
	 * Sets a Port B.
	 * Removes the port if name is blank.
	 */
	final void setPortB(String ipName) {
		if(ipName == null) {
			ipName = "";
		}
		ipName = ipName.trim();
		// A null name counts as blank. Blank removes port B only while bit 0x40000 is set; a
		// non-blank name renames the existing port B record in place when the bit is set, or else
		// creates a new NetworkAddress, stores its id in field 15 and sets the bit.
		if(ipName.length() <= 0) {
			if((getStatusBits() & 0x40000) != 0) {
				updateStatus(0x40000, 0);
				if(portB != null) {
					portB.markDirty();
				}
				portB = null;
				((AddressField)fieldTable[15]).setValue(0L);
				DataStore.store(this);
			}
		} else {
			if((getStatusBits() & 0x40000) != 0) {
				getInterface(2).setAddress(ipName);
			} else {
				updateStatus(0, 0x40000);
				portB = new NetworkAddress(ipName, 1);
				((AddressField)fieldTable[15]).setValue(portB.getRecordId());
				DataStore.store(this);
			}
			return;
		}
	}

	/**
	 * Initializes the device specific fieldTable and defaults.
	 */
	private void initRegisters() {
		// setDefaultType(24) prepares the 24 fields (fieldCount), and indices 19 to 23 are then
		// filled here with this record type's own fields.
		super.setDefaultType(24);

		fieldTable[20] = new StringField("Account ID", 40);
		fieldTable[21] = new DateField("Major Poll", 0L);
		fieldTable[22] = new AddressField("DF Config Control");
		fieldTable[23] = new StringField("Spare", 24);
		fieldTable[19] = new StringField("Inquiry Data", 8);

		// The epoch dates make session, temperature and page data times read as long past until
		// they are set; altCodeF starts at -1, and logLevel at 'F' until supportsType reads the
		// DumpWriter level.
		initTypeNames();
		altCodeF = -1;
		sessionTime = new Date(0L);
		temperatureTime = new Date(0L);
		temperatureDate = new Date(0L);
		tempActive = false;
		temperature = 0;
		fetchState = 0;
		pageDataTime = new Date(0L);
		pollTimer = new PollStats();
		logLevel = 'F';
	}

	/**
	 * Retrieves device type names from the page code classes.
	 */
	private static void initTypeNames() {
		// The labels are read from DfArray and FrameDevice the first time this runs; ams2kType
		// being null is the only test.
		if(ams2kType == null) {
			ams2kType = DfArray.typeLabel();
			husType = FrameDevice.typeLabel();
		}
	}

	@Override
	final Date getDate2(int field) {
		// Negative keys are in-memory times that are not stored in fieldTable. Key 21 is the Major
		// Poll date field.
		switch(field) {
		case -10:
			return pageDataTime;
		case -11:
			return sessionTime;
		case -12:
			return temperatureTime;
		case -13:
			return temperatureDate;
		case 21:
			return ((DateField)fieldTable[field]).getDate();
		default:
			return super.getDate2(field);
		}
	}

	/**
	 * Sets Date Keys based on Internal Time.
	 * @param key Date Key to set.
	 */
	@Override
	final void setDate2(int key) {
		// Key 21 lives in fieldTable and so is saved with the record, unlike the four negative
		// keys, which are held only in memory.
		switch(key) {
		case -13:
			temperatureDate = new Date();
			break;
		case -12:
			temperatureTime = new Date();
			break;
		case -11:
			sessionTime = new Date();
			break;
		case -10:
			pageDataTime = new Date();
			break;
		case 21:
			((DateField)fieldTable[key]).setDate(new Date());
			break;
		default:
			super.setDate2(key);
			break;
		}
	}

	/**
	 * Updates timestamps to known value.
	 * @param key
	 * @param date
	 */
	final void setTimestampAt(int key, Date date) {

		// Keys other than -10 to -13 must index a DateField; a key naming any other field type
		// fails the cast.
		switch(key) {
		case -13:
			temperatureDate = date;
			break;
		case -12:
			temperatureTime = date;
			break;
		case -11:
			sessionTime = date;
			break;
		case -10:
			pageDataTime = date;
			break;
		default:
			((DateField)fieldTable[key]).setDate(date);
			break;
		}
	}

	final DeviceLink getPageCode() {
		
		// A loaded link is returned at once; a 0 in field 16 means none was created yet, so one
		// matching the type is made (192 gives DfArray, 208 gives FrameDevice) and its id stored,
		// while any other type logs and returns null; a nonzero id is looked up in DataStore.
		if(pageCode33 != null) {
			return pageCode33;
		}
		long refId = 0;

		if((refId = fieldTable[16].longValue()) == 0L) {
			switch(getDeviceType()) {
			case 192:
				pageCode33 = new DfArray();
				break;
			case 208:
				pageCode33 = new FrameDevice();
				break;
			default:
				Logger.log(17601, "LOGIC ERROR! getPageCode33(): 0x" + StringUtil.toHex(getStatusBits(), 8));
				return null;
			}
			((AddressField)fieldTable[16]).setValue(pageCode33.getRecordId());
		} else {
			pageCode33 = (DeviceLink)DataStore.lookup(refId);
		}
		return pageCode33;
	}

	// The pages and commands name the page code link in these ways.
	final DeviceLink getPageCode800() { return getPageCode(); }
	final DeviceLink getDataSource() { return getPageCode(); }
	final DeviceLink getDeviceLink() { return getPageCode(); }
	final DeviceLink getLink() { return getPageCode(); }
	// DfFileFetcher names the page code link and the ports these ways.
	final DeviceLink getFirmwareLink() { return getPageCode(); }
	final char[] getPortStatus() { return getPortLetters(); }
	final NetworkAddress getPort(int port1or2) { return getInterface(port1or2); }
	/** The stored page code a poll result is compared with, and its replacement by a poll result. */
	final DeviceLink getConstants() { return getPageCode(); }
	/**
	 * The poll result is filled from this record and handed back as the same object.
	 */
	final DeviceLink buildConstants(DeviceLink pollResult) { pollResult.fillFrom(this); return pollResult; }
	final void setConstants(DeviceLink newValues) { setPageCode(newValues); }
	/** DeviceSession reads the status page before its first poll too: a page not read yet is zeros. */
	final byte[] readPage(int pageCode) { return pageCode == 51 ? getPageData(51) : getPageCode().getBlock(pageCode).getData(); }
	// DeviceSession uses these names for the session state kept here.
	final void setModel(String typeName) { setDeviceType(typeName); }
	final int getLogonLength() { return getEscapedField(); }
	final void setLogonBuffer(int authResult) { setEscapedField(authResult); }
	final int getPageFilter() { return getAltEscape(); }
	final void setPollPage(int pageCode) { setAltCode(pageCode); }
	final void markFailed() { setState(false); }
	final void setDateAt(int key, Date date) { setTimestampAt(key, date); }
	final void setTimestamp(int key, Date date) { setTimestampAt(key, date); }
	final void setSessionData(byte[] content, int reserved) { storeSessionId(content, reserved); }
	final byte[] getSecurityBytes() { return getSessionId(); }
	/** The hash flag of the logon-length reply: the array takes SHA-256 password digests. */
	private boolean sha256Logon;
	/**
	 * Only stores the flag; usesSha256 returns it, and nothing in this class resets it.
	 */
	final void setAuthorized(boolean hashFlag) { sha256Logon = hashFlag; }
	final boolean usesSha256() { return sha256Logon; }

	/**
	 * Sets the page code unless one with page 0x33 data is set.
	 * Returns the previous page code.
	 */
	final DeviceLink replacePageCode(DeviceLink newLinks) {
		DeviceLink old = pageCode33;
		// The current link is kept only when its page starts with the byte '3'; otherwise the new
		// one is set, even if null, and field 3 takes the 8 bytes at offset 32 of its page,
		// trimmed. Field 16 is not changed, so only the in-memory link moves, and the previous
		// link is returned.
		if(pageCode33 == null || pageCode33.getPage()[0] != (byte)'3') {
			Logger.log(17105, "Setting Conditional PC33" );
			pageCode33 = newLinks;
			if(pageCode33 != null) {
				setFieldValue(3, new String(pageCode33.getPage(), 32,8).trim());
			}
		}
		return old;
	}

	/**
	 * fetchState is 0 after initRegisters, 1 after markFailed and 2 after success; isComplete is
	 * true only for 2.
	 */
	final void setState(boolean up) {
		if(up) {
			fetchState = 2;
		} else {
			fetchState = 1;
		}
	}

	/**
	 * Returns 1 for DF800, 2 for DF850 with a page code, else 0.
	 */
	@Override
	final int getDeviceCode() {
		// Only a link already loaded in memory counts; this method does not resolve field 16.
		if(pageCode33 == null) {
			return 0;
		}
		else {
			switch(getStatusBits() & 0x0FF0) {
			case 192:
				return 1;
			case 208:
				return 2;
			}
		}
		return 0;
	}

	/** Starts fetching the log file that a transfer form's "start_" key names. */
	final void startTransfer(String key) {
		// Types that never got a fetcher ignore the request.
		if(fileFetcher != null) {
			fileFetcher.startFetch(key);
		}
	}

	/**
	 * Returns the HTML list of fetched log files.
	 */
	final String getLogHtml() {
		if(fileFetcher == null) {
			return "<p>No Log Files Available.</p>";
		}
		return fileFetcher.buildTransferForm();
	}

	/**
	 * Logs the device details and its linked records.
	 */
	@Override
	final void showStorage2() {
		Logger.log(17210, "" );
		Logger.log(17211, getName() + " Device DF: " + toString() );
		// These calls load the ports and page code from their stored ids so the null checks below
		// see them; getConfigControl does the same for the config control in the last test.
		getInterface(1);
		getInterface(2);
		getPageCode();
		if(portA != null) {
			portA.logDetails("Port A");
		}
		if(portB != null) {
			portB.logDetails("Port B");
		}
		if(pageCode33 != null) {
			pageCode33.logDetails("PageCode 33");
		}
		else {
			Logger.log(17212, "  No PageCode 33");
		}
		if(getConfigControl() != null) {
			configControl.logDetails("Config Control");
		}
	}

	/**
	 * Gets the general ConfigControl response handler for this device.
	 */
	final ResponseHandler getConfigControl() {
		// Same lazy pattern as getPageCode, except that a 0 in field 22 creates a new
		// ResponseHandler for any device type.
		if(configControl != null) {
			return configControl;
		}
		long refId = 0;

		if((refId = fieldTable[22].longValue()) == 0L) {
			configControl = new ResponseHandler(this);
			((AddressField)fieldTable[22]).setValue(configControl.recordId);
		} else {
			configControl = (ResponseHandler)DataStore.lookup(refId);
		}
		return configControl;
	}

	final void setConfigControl(ResponseHandler newControl) {
		// newControl must be non-null, as its record id is written to field 22 right away.
		configControl = newControl;
		((AddressField)fieldTable[22]).setValue(configControl.getRecordId());
	}

	/**
	 * Returns the data of a page code, page 51 being the page code record itself.
	 */
	final byte[] getPageData(int pageCode) {
		DeviceLink pc = null;

		pc = getPageCode();
		if(pc == null) {
			return null;
		}
		// Page 51 gives the page code record's own page bytes rather than a section; an unknown
		// section or a missing link gives null.
		if(pageCode == 51) {
			return pc.getPage();
		}
		DataBlock section = pc.getSection(pageCode);
		if(section == null) {
			return null;
		}
		return section.getData();
	}

	final void parseTemperatureRecord(byte[] data) {
		// The temperature time is stamped before validation, so it moves on every call even when
		// the data is rejected.
		setDate2(-12);
		// A valid reply is at least 70 bytes and starts with '>', 0, 0, 0xDC. The temperature is
		// little-endian in bytes 45 and 46 (0x2C then 0x01 gives 300), tempRaw is the signed byte
		// 48, and a nonzero byte 51 marks it active.
		if((data.length >= 70) && (data[0] == '>') && (data[1] == 0) && (data[2] == 0)
			&& (data[3] == (byte)0xDC)) {
			temperature = (short)((StringUtil.readUnsigned(data, 46, 1)<<8)
				+ StringUtil.readUnsigned(data, 45, 1));
			tempRaw = (short)StringUtil.readSigned(data, 48, 1);
			tempActive = (data[51] != 0);
			// Encoded Date (MSB First)
			StringBuilder formatedDate = new StringBuilder(12);

			// Bytes 64 to 69 hold two BCD digits each, high nibble first, giving the 12 digits
			// stampFormat parses; a byte 0x24 adds "24". A parse failure stores the current time
			// as the temperature date instead.
			for(int i = 64; i < 70; i++) {
				formatedDate.append((char)('0'+((data[i]>>4)&0xF)));
				formatedDate.append((char)('0'+(data[i]&0xF)));
			}
			String dateText = formatedDate.toString();
			try {
				setTimestampAt(-13, StringUtil.stampFormat.parse(dateText));
			} catch (ParseException e) {
				Logger.log(17609, "Invalid Temperature Date! " + dateText);
				setDate2(-13);
			}
			if(!tempActive) {
				tempFlag = false;
			}
		} else {
			Logger.log(17607, "Invalid PC 3EDC! " + StringUtil.hexDump(data, 0, 8, false));
		}
	}

	/**
	 * Builds the central dump request for DF800 and DF850 devices.
	 */
	@Override
	final XmlNode getTransport() {
		// A dump request is built only when the CentralDumpAcquisition setting is on, the type is
		// 192 (label id 1) or 208 (id 2), and a page code link is loaded so the status reads
		// "Available"; field 3 goes out as the serial.
		if(!Settings.getBoolean("CentralDumpAcquisition")) {
			return null;
		}
		int id = 0;
		switch(getDeviceType()) {
			case 192:
				id = 1;
				break;
			case 208:
				id = 2;
				break;
			default:
				break;
		}
		if(id == 0) {
			return null;
		}

		if(!getDisplayStatus().equals("Available")) {
			return null;
		}
		XmlNode s = new XmlNode("Systems");
		s.put("Serial", getFieldString(3));
		s.put("DeviceType", CentralDumpFetch.getDeviceLabel(id));
		s.put("Polling", "Dump");
		return s;
	}

	@Override
	final String getTypeName() {
		// The Storage element is followed by summary part 1, each existing port as interface 1 or
		// 2, and summary part 2, in that order.
		StringBuilder buff = new StringBuilder(600).append(
				"<Device type=\"Storage\">\r\n");

		buff.append(this.buildSummaryText(1));
		if(portA != null) {
			buff.append(portA.toXml(1));
		}
		if(portB != null) {
			buff.append(portB.toXml(2));
		}
		buff.append(this.buildSummaryText(2));
		return buff.toString();
	}

	/**
	 * Returns the network address record of a port.
	 * @param port1or2 The port to select -1 = default.
	 */
	@Override
	final NetworkAddress getInterface(int port1or2) {
		// -1 picks port 1 when bit 0x80000 is set, else port 2. Any other value outside 1..2 picks
		// the opposite port. Ports not yet loaded are looked up from fieldTable 14 and 15.
		if(port1or2 == -1) {
			if((getStatusBits() & 0x00080000) != 0) {
				port1or2 = 1;
			} else {
				port1or2 = 2;
			}
		}
		if(port1or2 != 1 && port1or2 != 2) {
			if((getStatusBits() & 0x00080000) != 0) {
				port1or2 = 2;
			} else {
				port1or2 = 1;
			}
		}
		if(port1or2 == 1) { // Port A
			if(portA == null) {
				portA = (NetworkAddress)DataStore
					.lookup(fieldTable[14].longValue());
			}
			return portA;
		}
		else { // Port B
			if(portB == null) {
				portB = (NetworkAddress)DataStore
					.lookup(fieldTable[15].longValue());
			}
			return portB;
		}
	}

	/**
	 * Returns the port letters in the order the page code reports them.
	 */
	final char[] getPortLetters() {
		char[] returnVal = {' ', ' '};
		// The selector is bit 0 of page byte 5, or byte 387 for the 64 type. That slot gets the
		// link's own portLetter and the other slot the other letter if that port exists: with byte
		// 5 = 1, portLetter 'B' and port A set, the result is {'A','B'}. Without a link both stay
		// blank.
		int start = 5;

		switch(getStatusBits() & 0x0FF0) {
		case 64:
			start = 387;
		}
		DeviceLink pc = getPageCode();
		byte[] pageData;
		int selected;

		if(pc != null) {
			pageData = pc.getPage();
			selected = pageData[start] & 0x01;
			returnVal[selected] = pc.portLetter;
			if(returnVal[selected] == 'A') {
				if(portB != null) {
					returnVal[selected^1] = 'B';
				}
			} else {
				if(portA != null) {
					returnVal[selected^1] = 'A';
				}
			}
		}
		return returnVal;
	}

	/**
	 * Returns the device type bits.
	 */
	final int getDeviceType() {
		// Reads field 7 itself, masked to 0x0FF0, rather than getStatusBits().
		return (int)fieldTable[7].longValue() & 0x0FF0;
	}

	final String getDetail() {
		// Loads the link if needed; for 192 and 208 a link gives its model name and no link gives
		// the class type label, and other types give "unknown".
		if(pageCode33 == null) {
			pageCode33 = (DeviceLink)DataStore.lookup(
					fieldTable[16].longValue());
		}
		switch(getDeviceType()) {
		case 192:
			if(pageCode33 != null) {
				return ((DfArray)pageCode33).modelName();
			}
			return DfArray.typeLabel();
		case 208:
			if(pageCode33 != null) {
				return ((FrameDevice)pageCode33).modelName();
			}
			return FrameDevice.typeLabel();
		}
		return "unknown";
	}

	@Override
	final String getFieldString(int field) {
		switch(field) {
		// Negative field numbers are display values with no field of their own: -32 shows the
		// Account ID field, -31 the model detail and -30 a fixed label.
		case -32:
			return fieldTable[20].toString();
		// Fake field for display.
		case -31:
			return getDetail();
		case -30:
			return "DF Storage";
		default:
			return super.getFieldString(field);
		}
	}

	@Override
	final void performDumpFetch2(GenericDumpFetch fileFetches) {
		// The queue is made to hold SIMPLETRACE, then drained one name at a time, each removal
		// under the list's lock, with each name passed to the fetcher in queue order.
		ensureFetchQueued();
		while(!pendingFetches.isEmpty()) {
			String fetchName = null;

			synchronized(pendingFetches) {
				fetchName = (String)pendingFetches.remove(0);
			}
			if(fetchName == null) {
				Logger.log(17500, "Fetch-Names List Empty !");
				return;
			}
			fileFetcher.startFetch(fetchName);
		}
	}

	@Override
	final String getDisplayStatus() {
		// Availability depends only on a page code link already in memory; a stored but unloaded
		// link reads "Not Available" until something resolves it.
		if(pageCode33 == null) {
			return "Not Available";
		}
		return "Available";
	}

	final int getEscapedField() {
		return codeE;
	}

	final int getAltEscape() {
		return altCodeF;
	}

	/**
	 * Returns an XML list of the failed components or null.
	 */
	@Override
	final String getExtraInfo() {
		// Only components whose status low nibble equals 2 are listed; each component type is
		// walked over rows and columns from 1, with status read against the page 48 data, and no
		// failures gives null rather than an empty list.
		if(pageCode33 == null) {
			return null;
		}
		DeviceLink pc = pageCode33;
		byte[] pageData = getPageData(48);

		// Severity level - hardcoded at 2 for fail
		int severity = 2;
		StringBuilder errors = null;

		int indices[] = pc.componentTypes();
		for(int i = 0; i < indices.length; i++) {
			int typeId = indices[i];
			ComponentCount cc = pc.getComponentCount(typeId);
			int status;

			for(int r = 1; r <= cc.rows; r++) {
				for(int c = 1; c <= cc.columns; c++) {
					status = pc.componentStatus(typeId, r, c, pageData);
					if((status & 0x0F) == severity) {
						if(errors == null) {
							errors = new StringBuilder(
								"<ErrorList>\r\n");
						}
						errors.append("<Component name=\"");
						errors.append(pc.componentName(typeId, r, c));
						errors.append("\">Fail");
						errors.append("</Component>\r\n");
					}
				}
			}
		}
		if(errors != null) {
			errors.append("</ErrorList>\r\n");
			return errors.toString();
		}
		return null;
	}

	@Override
	final int computeStatus(XmlNode eCare) {
		// Returns 28 for every input; eCare is not read.
		return 28;
	}

	/**
	 * create passes null and copy passes this record as the first argument to DataStore.newRecord,
	 * both with this type's key.
	 */
	static Device create() {
		return (DeviceRecord)DataStore.newRecord(null, deviceKey);
	}

	final Device copy() {
		return (DeviceRecord)DataStore.newRecord(this, deviceKey);
	}

	private void ensureFetchQueued() {
		// The fetcher and the queue are created on first need. An empty queue gets SIMPLETRACE,
		// which the scan then finds; a queue holding only other names gets it appended at the end,
		// so this method adds it at most once.
		if(fileFetcher == null) {
			fileFetcher = new DfFileFetcher(this);
		}
		if(pendingFetches == null) {
			pendingFetches = new LinkedList<>();
		}
		// Always ensure that at least Simple Trace is fetched.
		if(pendingFetches.isEmpty()) {
			pendingFetches.add("SIMPLETRACE");
		}
		for(String name : (List<String>)pendingFetches) {
			if(name.equals("SIMPLETRACE")) {
				return;
			}
		}
		pendingFetches.add("SIMPLETRACE");
	}

	/**
	 * Indicates if the device reports on this poll.
	 * Once it does, it keeps reporting until reset.
	 */
	@Override
	final boolean canReport(boolean dailyPoll) {
		// Once fetched is set, every call reports until fetched is cleared. Otherwise only a daily
		// poll on a 192 or 208 type can start reporting, and only when at least 12 hours (43200000
		// ms) have passed since the Major Poll date in field 21.
		if(fetched) {
			return (active = true);
		}
		if(!dailyPoll || !(getDeviceType() == 192
				|| (getDeviceType() == 208))) {
			active = false;
		}
		else {
			Date now = new Date();
			long dsHour = 43200000L;
			long offset = now.getTime() - getDate2(21).getTime();

			if(offset < dsHour) {
				active = false;
			}
			else {
				String clock = StringUtil.formatDate(now,
					StringUtil.hourMinuteFormat);
				// The time of day in minutes is built from the four hour and minute digits plus
				// pollMajorInterval and wrapped past 1440: at 23:30 with an interval of 120 it is
				// 120 + 1410 = 1530, wrapped to 90. Reporting starts when the result exceeds
				// dailyCallInterval.
				int timeOfDay = pollMajorInterval;

				for(int i = 0; i < 4; i++) {
					char digit = clock.charAt(i);

					switch(i) {
					case 0:
						timeOfDay += ((int)digit - (int)'0')*10*60;
						break;
					case 1:
						timeOfDay += ((int)digit - (int)'0')*60;
						break;
					case 2:
						timeOfDay += ((int)digit - (int)'0')*10;
						break;
					default:
						timeOfDay += (int)digit - (int)'0';
						break;
					}
				}
				if(timeOfDay > 1440) {
					timeOfDay -= 1440;
				}
				active = (timeOfDay > dailyCallInterval);
			}
		}
		if(active) {
			fetched = true;
		}
		return active;
	}

	/**
	 * Returns the page details of DF800 and DF850 devices.
	 * @param serialize Indicates that a complete data dump is necessary.
	 */
	@Override
	protected final String getJsonDetail(boolean serialize) {
		// Types 192 and 208 build their detail page and return its heading; other types give an
		// empty string.
		switch(getStatusBits() & 0x0FF0) {
		case 192:
			return new ArrayDetailPage(this, serialize).getHeading();
		case 208:
			return new DeviceStatusPage(this, serialize).getHeading();
		default:
			return "";
		}
	}

	@Override
	final String newUiTest() {
		// Each call flips populateToggle, so alternate calls report "will" and "will NOT".
		populateToggle = !populateToggle;
		return StringUtil.format("%s Serial %s will%s Fully Populate on next poll",
			getDetail(), getFieldString(3), ((populateToggle) ? "" : " NOT"));
	}

	final boolean isComplete() {
		if(fetchState == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Extracts the 32 byte Session ID found at offset 100.
	 */
	final void storeSessionId(byte[] content, int reserved) {
		// The content must reach byte 131: the 32 bytes at offsets 100 to 131 become the session
		// id and the session time is stamped, while shorter content leaves both unchanged.
		if(132 > content.length) {
			Logger.log(17606, "Not Enough Data for Session ID !");
			return;
		}
		sessionId = new byte[32];
		for(int i = 0; i < sessionId.length; i++) {
			sessionId[i] = content[i + 100];
		}
		setDate2(-11);
	}

	/**
	 * Gets the current SessionID or default value.
	 */
	final byte[] getSessionId() {
		// Any id that is not exactly 32 bytes long gives the default array instead.
		if(sessionId != null && sessionId.length == 32) {
			return sessionId;
		}
		return defaultSessionId;
	}

	/**
	 * Sets the Device Type directly,
	 * not based on a class instance.
	 */
	final void setDeviceType(String typeName) {
		String upperName = typeName.toUpperCase();
		int htcode = 0;

		// DF850 is tested before DF800 and DF600H before DF600, since DF600 is also a prefix of
		// DF600H, so "DF600H-1" gives 160. Exact, case-insensitive aliases come next, then the
		// labels from initTypeNames; a name matching none keeps code 0.
		if(upperName.startsWith("DF850")) {
			htcode = 208;
		}
		else if(upperName.startsWith("DF800")) {
			htcode = 192;
		}
		else if(upperName.startsWith("DF700")) {
			htcode = 176;
		}
		else if(upperName.startsWith("DF600H")) {
			htcode = 160;
		}
		else if(upperName.startsWith("DF600")) {
			htcode = 144;
		}
		else if(upperName.startsWith("DF500")) {
			htcode = 64;
		}
		else if(typeName.equalsIgnoreCase("hus")) {
			htcode = 208;
		}
		else if(typeName.equalsIgnoreCase("df")) {
			htcode = 0;
		}
		else if(typeName.equalsIgnoreCase("ams2k")) {
			htcode = 192;
		}
		else if(typeName.equalsIgnoreCase("sms")) {
			htcode = 192;
		}
		else if(typeName.equalsIgnoreCase("wms")) {
			htcode = 176;
		}
		else if(typeName.equalsIgnoreCase(husType)) {
			htcode = 208;
		}
		else if(typeName.equalsIgnoreCase(ams2kType)) {
			htcode = 192;
		}
		else if (typeName.equalsIgnoreCase(df7Type)) {
			htcode = 176;
		}
		else if (typeName.equalsIgnoreCase(df6hType)) {
			htcode = 160;
		}
		else if (typeName.equalsIgnoreCase(df6Type)) {
			htcode = 144;
		}
		else if (typeName.equalsIgnoreCase(df5Type)) {
			htcode = 64;
		}
		// Settings flag 8 logs every type change with its old and new codes.
		if(Settings.hasFlags(8)) {
			Logger.log(17104, "New Type " + typeName + ", 0x"
				+ StringUtil.toHex(htcode, 8) + ", replaces 0x"
				+ StringUtil.toHex(getDeviceType(), 8));
		}
		switch(htcode) {
		// Changing to 192 or 208 from another type while a link is loaded replaces it with a new
		// link of the matching class and stores the record; both types also get a fetcher. Other
		// codes log the name unless it is "df" or "ams".
		case 192:
			if(getDeviceType() != 192 && pageCode33 != null) {
				setPageCode(new DfArray());
				DataStore.store(this);
			}
			if(fileFetcher == null) {
				fileFetcher = new DfFileFetcher(this);
			}
			break;
		case 208:
			if(getDeviceType() != 208 && pageCode33 != null) {
				setPageCode(new FrameDevice());
				DataStore.store(this);
			}
			if(fileFetcher == null) {
				fileFetcher = new DfFileFetcher(this);
			}
			break;
		default:
			if(!typeName.equalsIgnoreCase("df")
					&& !typeName.equalsIgnoreCase("ams"))
			{
				Logger.log(17604, "TYPE UNKNOWN: " + typeName);
			}
			break;
		}
		// The new code goes into the 0x0FF0 type bits last, so the checks above still see the
		// previous type.
		updateStatus(0x0FF0, htcode);
	}

	private void setPageCode(DeviceLink newLinks) {
		// Setting the same link again does nothing; otherwise the old link is marked dirty and
		// field 16 takes the new id, so newLinks must be non-null.
		if(newLinks == pageCode33) {
			return;
		}
		if(pageCode33 != null) {
			pageCode33.markDirty();
		}
		pageCode33 = newLinks;
		((AddressField)fieldTable[16]).setValue(pageCode33.getRecordId());
	}

	final void setAltCode(int code) {
		altCodeF = code;
	}

	final void setEscapedField(int tagCode) {
		codeE = tagCode;
	}

	/**
	 * Unlike setPageCode, only the in-memory link changes: nothing is marked dirty and field 16
	 * keeps its id.
	 */
	final void setPageCodeRaw(DeviceLink raw) {
		pageCode33 = raw;
	}

	/**
	 * Sets extended flags for the config control dump.
	 */
	static void setFlags(boolean dumpEscape, boolean defaultTemp) {
		fullConfigDump = dumpEscape;
		configDumpOption = defaultTemp;
	}

	/**
	 * Writes the page code and config control dump of this device.
	 */
	@Override
	final boolean supportsType(char typeCode) {
		// When isReadyToReport() is false nothing is written. Every path returns true.
		if(!isReadyToReport()) {
			return true;
		}
		// Transport.begin is matched by Transport.end on each path from here on, including the
		// unknown-type return and the IOException path.
		Transport.begin();
		logLevel = (byte)DumpWriter.currentLevel();
		StringBuilder log = new StringBuilder(StringUtil.format("Report x%X '%C' PCs: ", Long.valueOf(getRecordId()),
				Character.valueOf((char)logLevel)));
		String fileName = "unknown";
		DumpWriter out = null;

		try {
			int deviceType = getStatusBits() & 0x0FF0;
			String fileRoot;
			String entryName;
			String tag;

			// The type picks the entry file root: fixed names for 64 to 176, with 176 using
			// "htdf7h" when bit 0x100000 is set, and the page code class's fileRoot for 192 and
			// 208.
			switch(deviceType) {
			case 64:
				fileRoot = "htdf5";
				break;
			case 144:
				fileRoot = "htdf6";
				break;
			case 160:
				fileRoot = "htdf6h";
				break;
			case 176:
				fileRoot = (getStatusBits() & 0x100000) == 0 ? "htdf7" : "htdf7h";
				break;
			case 192:
				fileRoot = ((DfArray)getPageCode()).fileRoot();
				break;
			case 208:
				fileRoot = ((FrameDevice)getPageCode()).fileRoot();
				break;
			default:
				Logger.log(17502, "Invalid Device Type: 0x" + StringUtil.toHex(deviceType, 8));
				Transport.end();
				return true;
			}
			out = new DumpWriter(this, fileRoot
					+ "zip_<siteid>_<serial>_<timestamp>_<unique>.zip", typeCode);
			byte[] pageData;
			DeviceLink pc = getPageCode();
			int indices[] = pc != null ? pc.pageCodes() : new int[0];
			String pageNum;

			// 1. Get all PageCode Data into Files.
			for(int i = 0; i < indices.length; i++) {
				int pageCode = indices[i];

				// Page codes below 256 get two hex digits and larger ones four, so 0x33 becomes
				// "33" and 0x3EDC "3EDC"; each goes to the log and into the entry name.
				pageNum = StringUtil.toHex(pageCode, pageCode < 256 ? 2 : 4);
				log.append(' ');
				log.append(pageNum);
				// buildPacket overwrites deviceIndex with the negative distance from its level
				// byte to the packet end, and closeEntry receives that value for the entry just
				// written.
				deviceIndex = -1; // Set by the packet builder.
				entryName = fileRoot + "p" + pageNum
					+ ".<siteid>_<serial>_<timestamp>_<unique>";
				out.openEntry(entryName, null);
				pageData = getPageData(pageCode);
				pageData = buildPacket(pageData, typeCode);
				out.write(pageData);
				out.closeEntry(deviceIndex, (char)logLevel, 0);
			}

			// Config control tags are dumped only for 192 and 208, loading the handler first when
			// field 22 holds an id.
			if((deviceType == 192)
				|| (deviceType == 208))
			{
				// 2. Setup ConfigControl to dump all records.
				if(configControl == null
					&& fieldTable[22].longValue() != 0L)
				{
					getConfigControl();
				}
				String tagName;

				// Up to 500 tag slots are read: null and "p0000" are skipped, a tag already in the
				// log text is noted as "Dup:" and skipped, and "*end*" stops the loop.
				for(int i = 0;
					i < 500 && configControl != null; i++)
				{
					tagName = configControl.getTagName(i);
					if(tagName == null
						|| tagName.equalsIgnoreCase(
						"p0000"))
					{
						continue;
					}
					tag = tagName + ' ';
					if(log.indexOf(tag) > 0) {
						log.append("Dup:" + tag);
						continue;
					}
					if("*end*".equals(tagName)) {
						break;
					}
					entryName = fileRoot + tagName
						+ ".<siteid>_<serial>_<timestamp>_<unique>";
					out.openEntry(entryName, null);
					if(fullConfigDump) {
						configControl.dumpExtended(out, i, typeCode, (char)logLevel, configDumpOption);
					} else {
						configControl.dump(out, i);
					}
					log.append(' ');
					log.append(tagName);
				}
			}
			out.finish();
		} catch(IOException io) {
			// On a write failure the writer is still finished, a second failure is only logged,
			// and the method still returns true.
			Logger.log(17603, "FAILED TO WRITE REPORT [" + fileName + "]: " + io);
			if(out != null) {
				try {
					out.finish();
				} catch(Exception e) {
					Logger.log(17603, "FAILED TO WRITE REPORT [" + fileName + "]: " + e);
				}
			}
		}
		Logger.log(17108, log.toString());
		Transport.end();
		return true;
	}

	final byte[] buildPacket(byte[] pageData, char typeCode) {
		int assetFormat = 0;

		// DF500 asset format pages get the short header.
		if((getStatusBits() & 0x0FF0) == 64) {
			switch(pageData[0]) {
			case '0':
			case ':':
				break;
			case '3':
				assetFormat = 1;
				break;
			default:
				if(pageData.length == 464) {
					assetFormat = 1;
				}
				break;
			}
		}
		// Layout: a 12-byte timestamp, field 4 in 7 bytes from offset 12, the port letter just
		// before the page data, then the page at offset 22 (23 for asset pages, leaving three
		// spaces). The trailer is 60 bytes for asset pages and 157 (60 + 97) otherwise, which the
		// fixed widths below fill exactly.
		int nameToSerial = assetFormat != 0 ? 23 : 22;
		int packetLen = nameToSerial + pageData.length + 60;
		boolean hideIP = Settings.getBoolean("HideIPaddresses");

		if(assetFormat == 0) {
			packetLen += 97;
		}
		byte[] packet = new byte[packetLen];

		// Prefix Standard Entries.
		Arrays.fill(packet, (byte)' ');
		StringUtil.putString(StringUtil.formatDate(new Date(), StringUtil.stampFormat),
				packet, 0, 12);
		writeField(4, packet, 12, 7);
		packet[nameToSerial - 1] =
			((getStatusBits() & 0x00080000) != 0
			? (byte)'B' : (byte)'A');
		for(int i = 0; i < pageData.length; i++) {
			packet[nameToSerial + i] = pageData[i];
		}
		// Write Serial Number
		int offset = writeField(3, packet, pageData.length + nameToSerial,
				(assetFormat != 0 ? 5 : 8));
		// The report type code goes through remapPeriodic, then one tape letter: lower case d, l
		// or e from the two 0x30000000 status bits, otherwise upper case from field -8, "yes"
		// giving E, "local" L and anything else D.
		packet[offset++] = (byte)remapPeriodic(typeCode);
		int tapeCode;

		switch(getStatusBits() & 0x30000000) {
		case 0x10000000:
			tapeCode = 'd';
			break;
		case 0x20000000:
			tapeCode = 'l';
			break;
		case 0x30000000:
			tapeCode = 'e';
			break;
		default: {
			String tapeBU = getFieldString(-8);

			if(tapeBU.equalsIgnoreCase("yes")) {
				tapeCode = 'E';
			} else if(tapeBU.equalsIgnoreCase("local")) {
				tapeCode = 'L';
			} else {
				tapeCode = 'D';
			}
			break;
		}
		}
		packet[offset++] = (byte)tapeCode;
		// Reserved
		offset += 9;

		// Build Network Information.
		offset = writeField(0, packet, offset, 16);
		offset = writeField(1, packet, offset, 16);
		// Non-asset packets get two 40-byte port addresses, or the HiddenIPtext setting (default
		// "(masked)") twice when HideIPaddresses is on; a missing port leaves its 40 bytes as
		// spaces.
		if(assetFormat == 0) {
			if(hideIP) {
				String maskText = Settings.getStringOrDefault("HiddenIPtext", "(masked)");

				offset = StringUtil.putString(maskText, packet, offset, 40);
				offset = StringUtil.putString(maskText, packet, offset, 40);
			}
			else {
				offset = writePortField(2, packet, writePortField(1, packet, offset));
			}
		}
		offset = writeField(19, packet, offset, 8);
		// Worked example for a non-asset page of 100 bytes: the trailer starts at 122 and the
		// level byte lands at 261; after one more byte, 14 stamp bytes and CR LF the offset is
		// 279, the packet length, so deviceIndex ends as 261 - 279 = -18.
		deviceIndex = offset;
		packet[offset++] = logLevel;
		// The byte after the level repeats the port letter only when the low status nibble is 2;
		// otherwise it stays a space.
		if((getStatusBits() & 0x0000000F) == 2) {
			packet[offset] = packet[nameToSerial - 1];
		}
		offset++;
		if(assetFormat == 0) {
			offset = StringUtil.putString(StringUtil.formatDate(getDate2(9), StringUtil.fullStampFormat),
					packet, offset, 14);
		}
		packet[offset++] = '\r';
		packet[offset++] = '\n';
		// Tweak the (+) offset location to
		// (-) data len for dump functions.
		deviceIndex -= offset;
		return packet;
	}

	private int writeField(int fieldIndex, byte[] buffer,
			int offset, int maxLen)
	{
		// The offset advances by maxLen whatever the text length, which keeps every later field at
		// a fixed position.
		StringUtil.putString(fieldTable[fieldIndex].toString(),
				buffer, offset, maxLen);
		return offset + maxLen;
	}

	private int writePortField(int port, byte[] buffer, int offset) {
		NetworkAddress p = null;

		if((p = getInterface(port)) != null) {
			StringUtil.putString(p.getAddress(), buffer, offset, 40);
		}
		return offset + 40;
	}

	private void loadLinks() {
		// Each link still null is looked up from its stored id in fields 14, 15 and 16.
		if(portA == null) {
			portA = (NetworkAddress)DataStore.lookup(fieldTable[14].longValue());
		}
		if(portB == null) {
			portB = (NetworkAddress)DataStore.lookup(fieldTable[15].longValue());
		}
		if(pageCode33 == null) {
			pageCode33 = (DeviceLink)DataStore.lookup(fieldTable[16].longValue());
		}
	}

	private static String getPackageLabel(String typeCode) {
		initTypeNames();
		String suffix = " Package";

		// "htdf85" is tested before "htdf8", which is its prefix. Names starting "dfn" or "dfd"
		// take characters 9 to 12 as a suffix, so they need at least 13 characters.
		if(typeCode.startsWith("htdf85")) {
			return husType + suffix;
		}
		else if(typeCode.startsWith("htdf8")) {
			return ams2kType + suffix;
		}
		else if(typeCode.startsWith("htdf7")) {
			return df7Type + suffix;
		}
		else if(typeCode.startsWith("htdf7h")) {
			return df7Type + suffix;
		}
		else if(typeCode.startsWith("htdf6h")) {
			return df6hType + suffix;
		}
		else if(typeCode.startsWith("htdf6")) {
			return df6Type + suffix;
		}
		else if(typeCode.startsWith("htdf5")) {
			return df5Type + suffix;
		}
		else if(typeCode.startsWith("dfst")) {
			return "Simple Trace";
		}
		else if(typeCode.startsWith("dfn")) {
			return "DF NAS Log Normal " + typeCode.substring(9, 13);
		}
		else if(typeCode.startsWith("dfd")) {
			return "DF NAS Log Detail " + typeCode.substring(9, 13);
		}
		return "Unknown";
	}

	@Override
	protected final String getCustomField(String fieldName) {
		// fieldName is not read; each call queues this record with GenericDumpFetch and returns a
		// dump element carrying a note, the "error" flag and the text "Log Fetch Started.".
		MultiHtml ui = new MultiHtml("dump");
		GenericDumpFetch.enqueue(this);
		Logger.log(17100, "Starting Log Fetch");
		ui.add(new MultiHtml("note").attr("text", "LogFetch was started"));
		String errorText = "Log Fetch Started.";
		ui.flag("error", true);
		ui.attr("errorText", errorText);
		return ui.toString();
	}

	final void startFetch() {
		// The central request with code 28 is added first; only when it is accepted is the queue
		// prepared and the record enqueued, otherwise an in-progress message is logged.
		if(CentralDumpFetch.instance
			.addDumpRequest(this, 28))
		{
			ensureFetchQueued();
			getDeviceType();
			GenericDumpFetch.enqueue(this);
		} else {
			Logger.log(17111, "LogFetch Already in Progress");
		}
	}

	@Override
	protected final String getExtraScript(String objectName) {
		StringBuilder script = new StringBuilder(1000);

		// Each line is a script assignment on objectName with its value passed through
		// escapeScript; port A must resolve, while the port B lines and the 0x200000 flag line
		// appear only when present.
		script.append(objectName + ".setType(\"" + StringUtil.escapeScript(getFieldString(17)) + "\");\r\n");
		NetworkAddress portA = getInterface(1);

		script.append(objectName + propertyNames[6]
			+ "=\"" + StringUtil.escapeScript(portA.getAddress()) + "\";\r\n");
		script.append(objectName + propertyNames[7]
			+ "=\"" + StringUtil.escapeScript(portA.getAlias()) + "\";\r\n");
		if((getStatusBits() & 0x200000) != 0) {
			script.append(objectName + propertyNames[18]
				+ "=true;\r\n");
		}
		NetworkAddress portB = null;

		if((portB = getInterface(2)) != null) {
			script.append(objectName + propertyNames[8]
				+ "=\"" + StringUtil.escapeScript(portB.getAddress()) + "\";\r\n");
			script.append(objectName + propertyNames[9]
				+ "=\"" + StringUtil.escapeScript(portB.getAlias()) + "\";\r\n");
		}
		script.append(objectName + propertyNames[10]
				+ "=\"" + StringUtil.escapeScript(getFieldString(20)) + "\";\r\n");
		return script.toString();
	}

	@Override
	protected final MultiHtml getExtraReport() {
		MultiHtml rep = new MultiHtml("deviceSpecificSetting");
		NetworkAddress portA = getInterface(1);

		// Same values as getExtraScript but as attributes named by the property names without
		// their first character, with empty port B attributes and an explicit false flag when
		// these are absent.
		rep.attr(propertyNames[6].substring(1), StringUtil.escapeScript(portA.getAddress()));
		rep.attr(propertyNames[7].substring(1), StringUtil.escapeScript(portA.getAlias()));
		if((getStatusBits() & 0x200000) != 0) {
			rep.flag(propertyNames[18].substring(1), true);
		}
		else {
			rep.flag(propertyNames[18].substring(1), false);
		}
		NetworkAddress portB = null;

		if((portB = getInterface(2)) != null) {
			rep.attr(propertyNames[8].substring(1), StringUtil.escapeScript(portB.getAddress()));
			rep.attr(propertyNames[9].substring(1), StringUtil.escapeScript(portB.getAlias()));
		}
		else {
			rep.attr(propertyNames[8].substring(1), "");
			rep.attr(propertyNames[9].substring(1), "");
		}
		rep.attr(propertyNames[10].substring(1), StringUtil.escapeScript(getFieldString(20)));
		return rep;
	}

	final void markPollFailed() {
		// For the 176 type the fetcher's entries are refreshed. The port-swap bit 0x80000 then
		// toggles: when set it is cleared, and when clear it is set only if a port B exists, so a
		// later getInterface(-1) picks the other port.
		if((getStatusBits() & 0x0FF0) == 176) {
			if(fileFetcher == null) {
				fileFetcher = new DfFileFetcher(this);
			}
			fileFetcher.refreshEntries();
		}
		if((getStatusBits() & 0x00080000) != 0) {
			updateStatus(0x80000, 0);
		} else {
			if(getInterface(2) != null) {
				updateStatus(0, 0x80000);
			}
		}
	}

	@Override
	final void onStart() {
		// Port A is stored unconditionally and the other links only when loaded; unloaded links
		// are not looked up here.
		if(pageCode33 != null) {
			DataStore.store(pageCode33);
		}
		DataStore.store(portA);
		if(portB != null) {
			DataStore.store(portB);
		}
		DataStore.store(this);
		if(configControl != null) {
			DataStore.store(configControl);
		}
	}

	final int getPortCount() {
		// Returns 2 only while the swap bit 0x80000 is set, whether or not a port B exists.
		if((getStatusBits() & 0x00080000) != 0) {
			return 2;
		} else {
			return 1;
		}
	}
}//end class
