/*
 * Polls one chassis over XML-RPC and keeps its state on disk. process() drives each poll: it
 * re-reads shared settings when ConfigManager allows, rejects duplicates, makes the device folder,
 * opens an Http client, logs in, fetches the chassis config and failure detail, logs out, then
 * builds a result code and persists the record. The fetched config XML is cut out of the RPC reply
 * and saved as ChassisConfig.xml. It is also parsed into ChassisInfo and six slot-keyed Hashtables
 * of sub-modules, which the disk-loading constructor rebuilds from the cached file. sendRequest
 * and buildHeader share sessionId, sequenceNumber and rpcResponse, so requests must run after
 * login() and in order.
 */
package hds.hitrack.dfmon;

import ipworks.Http;
import ipworks.IPWorksException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TooManyListenersException;

/**
 * Base for chassis devices; subclasses supply ChassisInfo, the folder path, the alarm report,
 * report types and failure detail.
 */
abstract class ChassisDevice extends DeviceBase {
	/**
	 * Port handed to every HttpEventHandler this class creates.
	 */
	private static int LISTEN_PORT = 33000;
	private static int USER_ID_SLOT = 19;
	private static int LAST_POLL_SLOT = 20;
	/**
	 * Size of fieldTable: slots 0 to 20, so USER_ID_SLOT and LAST_POLL_SLOT are the last two.
	 */
	private static int SLOT_COUNT = 21;
	/**
	 * Status bit tested in sendRequestOnce; while it is clear requests go over https to port 443,
	 * when set over http to port 80.
	 */
	private static int SSL_FLAG = 0x00200000;
	private static int MODULE_TYPE_BLADE = 0;
	private static int MODULE_TYPE_MANAGEMENT = 1;
	private static int MODULE_TYPE_SWITCH = 2;
	private static int MODULE_TYPE_FAN = 3;
	private static int MODULE_TYPE_POWER = 4;
	private static int MODULE_TYPE_HDD = 5;
	private static int FILE_CHASSIS_CONFIG = 1;
	private static int FILE_CHASSIS_STATUS = 2;
	private static int FILE_EVENT_DATA = 3;
	private static int DEFAULT_POLL_TYPE = 2;
	private static String IF_VERSION = "01-00";
	private static String COMMAND_VERSION = "01-00";
	private static String RPC_PATH = "service/rpc";

	/**
	 * Shared by all instances; each time ConfigManager.isBeforeLoad accepts it, it is reset to now
	 * and the static settings below are re-read.
	 */
	private static Date lastMajorPollTime = new Date(0); //any old date
	/**
	 * Default of 24 * 15 = 360, replaced by the "PollMajorInterval" setting when settings are
	 * re-read.
	 */
	private static int pollMajorInterval2 = 24 * 15;
	private static String serialNumber;
	/**
	 * Shared by every chassis; refreshed from "HideIPaddresses" during process().
	 */
	protected static boolean hideIpAddresses = false;

	//============
	//instances
	//============
	private Http http;
	/**
	 * Collects the HTTP reply body and error state; created with http in getEntryType() and
	 * dropped at the end of process().
	 */
	private HttpEventHandler httpListener;
	/**
	 * The status log passed to the current process() call; sendRequest and the fetch methods add
	 * short notes such as "CC", "CS" or "RT:2" to it.
	 */
	protected FileStoreDevice statusLog;
	private Date lastPollDate;
	/**
	 * Reset to 1 by login() and raised by one after each valid reply, so every header from
	 * buildHeader carries the next number.
	 */
	private int sequenceNumber;
	private int attemptCount;
	/**
	 * Null until a login reply carries a sessionID; buildHeader sends "1000" while it is null.
	 */
	private String sessionId;
	/**
	 * Reply parsed by the last sendRequestOnce; the fetch, login and logout methods read it right
	 * after sendRequest returns true.
	 */
	protected RpcMessage rpcResponse;
	protected ChassisInfo chassisInfo;
	/**
	 * Each table maps an Integer slot number to its SubModule, filled by addSubModule from the
	 * config XML.
	 */
	private Hashtable bladeServers;
	private Hashtable managementModules;
	private Hashtable switchModules;
	private Hashtable fanModules;
	private Hashtable powerSupplyModules;
	private Hashtable hddModules;

	/**
	 * Creates a new device entry: reserves a DataStore position, fills the visible and persisted
	 * fields, schedules the first poll after 3000 and writes the record, all under DataStore.lock.
	 */
	ChassisDevice(char type, int flags, String name, String location,
			String chassisSerialNumber, String nodeIp) {

		super(type);
		// initFields() must run before fieldTable is used: it sizes the table to 21 slots and installs
		// slots 19 and 20.
		initFields();
		// An empty address becomes "NOT_SET" so the NetworkAddress always has a host string.
		String strIpAddress;

		//=======================
		//make & save NetworkAddress
		//=======================
		strIpAddress = nodeIp.trim();
		if (strIpAddress == null || strIpAddress.length() <= 0) {
			strIpAddress = "NOT_SET";
		}
		portA = new NetworkAddress(strIpAddress, 1);

		//=======================
		//issue Device Id & create Record
		//=======================
		synchronized (DataStore.lock) {
			// findSpace and writeRecord run under the same lock, so no other device can claim this
			// position between the two calls.
			position = DataStore.findSpace(entryType);

			//=======================
			//build select CSV Record
			//=======================
			fieldTable[0].setValue(name);
			fieldTable[1].setValue(location);
			fieldTable[4].setValue(chassisSerialNumber);
			// Slot 3 gets a temporary "TMP" + id name until renameFileToChassisSerial replaces it
			// with the chassis serial.
			fieldTable[5].setValue("New Entry");
			//build Persist CSV Record fields
			fieldTable[3].setValue("TMP" + getDeviceId());
			((AddressField) fieldTable[14]).setAddress(portA.getFullAddress());
			((IntField) fieldTable[7]).setInt(0x3005 | flags);
			pollTimer.schedule(this, 3000);
			DataStore.writeRecord(this);
		}
		// createChassisInfo runs here during construction, so a subclass override must not rely on
		// the subclass's own instance fields.
		initCollections();
	}

	/**
	 * Rebuilds a device from its stored record, reading every slot from recordFile in table order,
	 * so the record layout must match the slot order set by initFields.
	 */
	ChassisDevice(char type, RandomAccessFile recordFile) throws IOException {
		super(type); //CSV record
		int pollInterval;
		XmlParser xmlFile;

		initFields();
		for (int index = 0; index < fieldTable.length; ++index) {
			fieldTable[index].read(recordFile);
		}

		// Slot 18 holds the poll delay that schedules this device's first poll after loading.
		pollInterval = (int) fieldTable[18].getLongValue();
		pollTimer.schedule(this, pollInterval);

		if (fieldTable[3].toString().length() <= 0) {
			//no saved POLId, so make temp one
			fieldTable[3].setValue("TMP" + getDeviceId());
			Logger.log(33101, "Creating Temporary Serial Nr: "
					+ fieldTable[3]);
		}
		initCollections();

		//==========================
		//process XML Config File (if any)
		//==========================

		xmlFile = new XmlParser(getXmlFilePath(FILE_CHASSIS_CONFIG), true);
		if (xmlFile.isLoaded()) {
			loadChassisXml(xmlFile);
		}
		buildResult();
	} //end of constructor

	/**
	 * Makes sure slot 3 has a name, then creates the ChassisInfo and six empty sub-module tables;
	 * every constructor must call this before any XML is loaded.
	 */
	private void initCollections() {
		if (getFieldString(3).length() <= 0) {
			registerName(3, "TMP" + getDeviceId());
		}
		chassisInfo = createChassisInfo();
		bladeServers = new Hashtable();
		managementModules = new Hashtable();
		switchModules = new Hashtable();
		fanModules = new Hashtable();
		powerSupplyModules = new Hashtable();
		hddModules = new Hashtable();

	}

	/**
	 * Trims a name into a NetworkAddress on port id 1, using "NOT_SET" when the trimmed name is
	 * empty.
	 */
	private static NetworkAddress createNamedEntry(String name) {
		String strIpAddress;

		strIpAddress = name.trim();
		if (strIpAddress == null || strIpAddress.length() <= 0) {
			strIpAddress = "NOT_SET";
		}
		return new NetworkAddress(strIpAddress, 1);

	}

	/**
	 * Appends to label with a comma separator: starting from "" and adding "A" then "B" gives "A,
	 * B".
	 */
	protected final void appendDescription(String description) {
		if (label.length() > 0) {
			label += ", " + description;
		} else {
			label = description;
		}

	}

	/**
	 * Lets the base class size fieldTable to 21, then installs the two chassis-only slots;
	 * subclasses that override this should keep calling it.
	 */
	protected void initFields() {
		super.setDefaultType(SLOT_COUNT);
		fieldTable[USER_ID_SLOT] = new StringField("UserId", 30);
		fieldTable[LAST_POLL_SLOT] = new DateField("Last Major Poll", 0L);
	}

	/**
	 * Reads the reply header and maps its returnCode to statusText: 0 and 1 leave it empty, 2 to 5
	 * get fixed messages, and any other code is reported as unknown. A null struct gives -2,
	 * "Unknown ReturnCode (-2)". The raw code is returned so callers can branch on 0 or 1.
	 */
	protected final int checkReturnCode(RpcStruct objRpcStruct) {
		String strIfVersion = null;
		String strCommandVersion = null;
		int nReturnCode = -2;

		if (objRpcStruct != null) {
			strIfVersion = objRpcStruct.getString("IFversion");
			strCommandVersion = objRpcStruct.getString("commandVersion");
			objRpcStruct.getInt("sequenceNumber");
			nReturnCode = objRpcStruct.getInt("returnCode");
		}
		statusText = "";

		//========================
		//switch on result code
		//========================
		switch (nReturnCode) {
		case 0:
		case 1:
			break;

		case 2: //Invalid Parameter
			statusText += "Invalid Param";
			break;

		case 3: //incorrect IFversion
			statusText += "IFversion (" + strIfVersion + ") Incorrect";
			break;

		case 4: //Incorrect commandVersion
			statusText += "commandVersion (" + strCommandVersion
					+ ") Incorrect";
			break;

		case 5: //disconnected
			statusText += "Disconnect";
			break;

		default:
			statusText += "Unknown ReturnCode (" + nReturnCode + ")";
			break;
		}
		return nReturnCode;

	}

	abstract AlarmReport buildResult();

	/**
	 * Moves the device folder to one named by the serial that the chassis reports in ChassisInfo
	 * field 3.
	 */
	protected final void renameFileToChassisSerial() {
		//======================
		//rename the device folder when the chassis reports a different serial number
		//======================
		String newSerialNumber;
		String oldSerialNumber;

		if (this.chassisInfo == null)
			return;

		// A null serial means the chassis has not reported one yet, so the folder is left alone.
		newSerialNumber = this.chassisInfo.getField(3);
		if (newSerialNumber == null)
			return;

		oldSerialNumber = getFieldString(3);
		newSerialNumber = newSerialNumber.trim();
		//substitute a fixed serial number for this one
		if (newSerialNumber.equals("323GG-RE3A1NBX1-Y00000024"))
			newSerialNumber = "323GG-RE3A1NBX1-Y00000122";

		if (newSerialNumber.length() <= 0) {
			Logger.log(33508, "Serial Number Not Present!");
			return;
		}

		if (newSerialNumber.equals(oldSerialNumber) == false) {
			File file;
			File newFile;
			String strNewPath;

			Logger.log(33100, "Rename file from "
					+ oldSerialNumber + " to " + newSerialNumber);
			// getDetail is read before and after slot 3 changes, so the old and new paths differ
			// only as far as getDetail depends on slot 3.
			file = new File(getDetail());
			setFieldValue(3, newSerialNumber);
			strNewPath = getDetail();
			newFile = new File(strNewPath);

			// The new folder must sit in the same canonical parent as the old one; otherwise the
			// serial is rejected and slot 3 is restored.
			if (!isSameFolder(file, newFile)) {
				Logger.log(33508, "Serial Number Not Valid: "
						+ newSerialNumber);
				setFieldValue(3, oldSerialNumber);
				return;
			}

			//delete target folder if it already exists!
			if (newFile.exists()) {
				deleteRecursive(strNewPath);
				newFile = new File(strNewPath);
			}
			if (file.renameTo(newFile) == false) {
				Logger.log(33634, "FAILED TO RENAME " + file + " to "
						+ newFile);
			}
		}
	}

	/**
	 * Compares the canonical parent folders; a missing parent or a canonicalisation IOException
	 * counts as different.
	 */
	private static boolean isSameFolder(File oldFolder, File newFolder) {
		try {
			File oldParent = oldFolder.getCanonicalFile().getParentFile();
			File newParent = newFolder.getCanonicalFile().getParentFile();
			return oldParent != null && oldParent.equals(newParent);
		} catch (IOException ex) {
			return false;
		}
	}

	private static void applyToSubModules(AlarmReport report, Hashtable table) {
		SubModule subModule;

		for (Iterator iterator = table.keySet().iterator(); iterator.hasNext();) {
			Integer slot = (Integer) iterator.next();
			subModule = (SubModule) table.get(slot);
			if (subModule != null && subModule.isPresent()) {
				subModule.report(report);
			}
		}
	}

	/**
	 * Creates a fresh Http client and listener for this poll and configures them for XML posts;
	 * returns false if the listener cannot be attached or a setting fails.
	 */
	private boolean getEntryType() {
		//==========================
		//create Http instance
		//==========================
		http = new Http();
		// The runtime license key comes from ConfigManager.buildKey(1).
		http.setRuntimeLicense(ConfigManager.buildKey(1));

		httpListener = new HttpEventHandler(LISTEN_PORT, 4096);
		try {
			//================
			//initialise http
			//================
			http.config("SSLEnabledProtocols=" + 4080);
			// Daemon threads and no GUI keep the client usable from the background poll thread.
			http.config("UseDaemonThreads=true");
			http.config("GUIAvailable=false");
			http.setContentType("text/xml");
			http.addHttpEventListener(httpListener);
			return true;
		} catch (TooManyListenersException ex) {
			Logger.log(33602, "TOO MANY LISTENERS");
		} catch (IPWorksException ex) {
			Logger.log(33604, "FAILED TO SETUP HTTP(S): " + ex);
		}
		return false;
	}

	/**
	 * Builds the "header" struct sent with every request: connection type, session id, interface
	 * and command versions, and the current sequence number.
	 */
	protected final RpcValue buildHeader() {
		RpcStruct objHeader = new RpcStruct("header");
		objHeader.addMember(new RpcInt4("connectionType", 0x02));
		if (sessionId != null) {
			objHeader.addMember(new RpcBase64("sessionID", sessionId));
		} else {
			objHeader.addMember(new RpcBase64("sessionID", "1000"));
		}
		objHeader.addMember(new RpcString("IFversion", IF_VERSION));
		objHeader.addMember(new RpcString("commandVersion", COMMAND_VERSION));
		objHeader.addMember(new RpcInt4("sequenceNumber", sequenceNumber));
		return objHeader;
	}

	/**
	 * Parses the chassis element into ChassisInfo, then, for each module type ChassisInfo lists,
	 * adds or updates one SubModule per child element in the matching table. A missing root or
	 * chassisComponent element is logged and stops loading, though the chassis element is still
	 * parsed when only chassisComponent is absent.
	 */
	private void loadChassisXml(XmlParser xmlParser) {
		XmlNode xmlUnit;
		XmlNode xmlChassisComponent;

		xmlUnit = xmlParser.getRoot();
		if (xmlUnit == null) {
			Logger.log(33503, "XmlElement 'unit' null");
			return;
		}

		chassisInfo.parseChassis(xmlUnit.getChild("chassis"));
		xmlChassisComponent = xmlUnit.getChild("chassisComponent");
		if (xmlChassisComponent == null) {
			Logger.log(33503, "XmlElement 'chassisComponent' null");
			return;
		}

		if (chassisInfo.hasModuleType("serverBlade")) {
			XmlNode[] modules;
			XmlNode xmlModule;
			int moduleCount;

			modules = getSubElements(xmlChassisComponent, "blades", "blade");
			moduleCount = modules.length;
			for (int index = 0; index < moduleCount; ++index) {
				xmlModule = modules[index];
				addSubModule(bladeServers, xmlModule);
			}
		}

		if (chassisInfo.hasModuleType("managementModule")) {
			XmlNode[] modules;
			XmlNode xmlModule;
			int moduleCount;

			modules = getSubElements(xmlChassisComponent,
					"managementModules", "managementModule");
			moduleCount = modules.length;
			for (int index = 0; index < moduleCount; ++index) {
				xmlModule = modules[index];
				addSubModule(managementModules, xmlModule);
			}
		}

		if (chassisInfo.hasModuleType("switchModule")) {
			XmlNode[] modules;
			XmlNode xmlModule;
			int moduleCount;

			modules = getSubElements(xmlChassisComponent, "switchModules",
					"switchModule");
			moduleCount = modules.length;
			for (int index = 0; index < moduleCount; ++index) {
				xmlModule = modules[index];
				addSubModule(switchModules, xmlModule);
			}
		}

		if (chassisInfo.hasModuleType("fanModule")) {
			XmlNode[] modules;
			XmlNode xmlModule;
			int moduleCount;

			modules = getSubElements(xmlChassisComponent, "fanModules",
					"fanModule");
			moduleCount = modules.length;
			for (int index = 0; index < moduleCount; ++index) {
				xmlModule = modules[index];
				addSubModule(fanModules, xmlModule);
			}
		}

		if (chassisInfo.hasModuleType("powerSupplyModule")) {
			XmlNode[] modules;
			XmlNode xmlModule;
			int moduleCount;

			modules = getSubElements(xmlChassisComponent,
					"powerSupplyModules", "powerSupplyModule");
			moduleCount = modules.length;
			for (int index = 0; index < moduleCount; ++index) {
				xmlModule = modules[index];
				addSubModule(powerSupplyModules, xmlModule);
			}
		}

		if (chassisInfo.hasModuleType("HDD")) {
			XmlNode[] modules;
			XmlNode xmlModule;
			int moduleCount;

			modules = getSubElements(xmlChassisComponent, "hdds", "hdd");
			moduleCount = modules.length;
			for (int index = 0; index < moduleCount; ++index) {
				xmlModule = modules[index];
				addSubModule(hddModules, xmlModule);
			}
		}
	}

	/**
	 * Returns an empty AlarmReport; it only logs when the root or chassis element is missing.
	 */
	private AlarmReport parseChassisResult(XmlParser xmlParser) {
		AlarmReport result;
		XmlNode xmlUnit;
		XmlNode xmlChassis;

		result = new AlarmReport();
		xmlUnit = xmlParser.getRoot();
		if (xmlUnit == null) {
			Logger.log(33503, "XmlElement 'unit' null");
			return result;
		}

		xmlChassis = xmlUnit.getChild("chassis");
		if (xmlChassis == null) {
			Logger.log(90500, "'chassis' null");
		}

		return result;
	}

	@Override
	final void markDirty() {
		//delete any xml files so Reconfigure
		deleteRecursive(getDetail());

		super.markDirty();
	}

	final ChassisInfo getChassisInfo() {
		return this.chassisInfo;
	}

	/**
	 * Requests "hitrack.chassisConfig.get", checks the root, header, return code and params in
	 * turn, and sets statusText at the first failure. It then saves the unit XML to
	 * ChassisConfig.xml and loads it into the sub-module tables.
	 */
	private boolean fetchChassisConfig() {
		RpcMessage objSend;
		String strXml;
		RpcStruct objRoot;
		RpcStruct objHeader;
		RpcStruct objParams;
		int nDataStart;
		int nDataEnd;
		String strFilePath;
		OutputStreamWriter objOutputStreamWriter;
		FileOutputStream objFileOutputStream;

		//========================
		//build message
		//========================
		objSend = new RpcMessage("hitrack.chassisConfig.get");
		objSend.addValue(buildHeader());

		if (sendRequest(objSend) == false) {
			statusText = "Request failed";
			return false;
		}

		objRoot = rpcResponse.getFirstStruct();
		if (objRoot == null) {
			statusText = "No RPC structure!";
			return false;
		}
		objHeader = objRoot.getStruct("header");
		if (objHeader == null) {
			statusText = "No Header";
			return false;
		}

		// Only 0 counts as success here; a return code of 1 also fails, with statusText left empty
		// by checkReturnCode.
		if (checkReturnCode(objHeader) != 0) {
			//statusText set up
			return false;
		}

		//=====================
		//extract params
		//=====================
		objParams = objRoot.getStruct("params");
		if (objParams == null) {
			statusText = "No Params";
			return false;
		}

		strXml = objParams.getString("xml");
		// Keeps only the text from "<unit>" to the end of "</unit>" and adds an XML prolog; for
		// example with "<unit>" at 9 and "</unit>" at 40 the kept range is substring(9, 47).
		nDataStart = strXml.indexOf("<unit>");
		nDataEnd = strXml.indexOf("</unit>");
		if (nDataEnd > nDataStart && nDataStart >= 0) {
			strXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n"
					+ strXml.substring(nDataStart,
							nDataEnd + "</unit>".length());
		} else {
			statusText = "No CDATA! " + strXml;
			return false;
		}

		strFilePath = getXmlFilePath(FILE_CHASSIS_CONFIG);
		objFileOutputStream = null;

		try {
			objFileOutputStream = new FileOutputStream(strFilePath);
			objOutputStreamWriter = new OutputStreamWriter(
					objFileOutputStream);
			objOutputStreamWriter.write(strXml);
			// Closing the writer flushes the text; the finally block closes the underlying stream
			// too, so a failure part-way still releases the file.
			objOutputStreamWriter.close();
		} catch (IOException ex) {
			Logger.log(33600, "Failed to write " + strFilePath + " - "
					+ ex);
			statusText = "Failed to Write File";
			return false;
		} finally {
			if (objFileOutputStream != null) {
				try {
					objFileOutputStream.close();
				} catch (IOException ex) {
				}
			}
		}

		// The tables are loaded from the in-memory text, not by re-reading the file just written.
		loadChassisXml(new XmlParser(strXml.getBytes()));
		statusLog.addNote("CC");
		return true;
	}

	/**
	 * Same steps as fetchChassisConfig for "hitrack.chassisStatus.get", but the reply is only
	 * saved to ChassisStatus.xml and noted as "CS"; it is not parsed here.
	 */
	private boolean fetchChassisStatus() {
		RpcMessage objSend;
		String strXml;
		RpcStruct objRoot;
		RpcStruct objHeader;
		RpcStruct objParams;
		int nDataStart;
		int nDataEnd;
		String strFilePath;
		OutputStreamWriter objOutputStreamWriter;
		FileOutputStream objFileOutputStream;

		//========================
		//build message
		//========================
		objSend = new RpcMessage("hitrack.chassisStatus.get");
		objSend.addValue(buildHeader());

		if (sendRequest(objSend) == false) {
			statusText = "Request failed";
			return false;
		}

		objRoot = rpcResponse.getFirstStruct();
		if (objRoot == null) {
			statusText = "No RPC structure!";
			return false;
		}
		objHeader = objRoot.getStruct("header");
		if (objHeader == null) {
			statusText = "No Header";
			return false;
		}

		if (checkReturnCode(objHeader) != 0) {
			//statusText set up
			return false;
		}

		//=====================
		//extract params
		//=====================
		objParams = objRoot.getStruct("params");
		if (objParams == null) {
			statusText = "No Params";
			return false;
		}

		strXml = objParams.getString("xml");
		nDataStart = strXml.indexOf("<unit>");
		nDataEnd = strXml.indexOf("</unit>");
		if (nDataEnd > nDataStart && nDataStart >= 0) {
			strXml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n"
					+ strXml.substring(nDataStart,
							nDataEnd + "</unit>".length());
		} else {
			statusText = "No CDATA! " + strXml;
			return false;
		}

		strFilePath = getXmlFilePath(FILE_CHASSIS_STATUS);
		objFileOutputStream = null;

		try {
			objFileOutputStream = new FileOutputStream(strFilePath);
			objOutputStreamWriter = new OutputStreamWriter(
					objFileOutputStream);
			objOutputStreamWriter.write(strXml);
			objOutputStreamWriter.close();
		} catch (IOException ex) {
			Logger.log(33600, "Failed to write " + strFilePath + " - "
					+ ex);
			statusText = "Failed to Write File";
			return false;
		} finally {
			if (objFileOutputStream != null) {
				try {
					objFileOutputStream.close();
				} catch (IOException ex) {
				}
			}
		}
		statusLog.addNote("CS");
		return true;
	}

	@Override
	String getExtraInfo() {
		return new String("");
	}

	abstract boolean fetchFailureDetail();

	@Override
	String getFieldString(int typ) {
		//negative ids: report columns where the chassis is shown as a server
		switch (typ) {
		case -30:
			return "Server";
		case -11:
			return "Server";
		default:
			return super.getFieldString(typ);
		}
	}

	/**
	 * Reads one of the saved XML files by id and returns its text without the leading "<?xml ...
	 * ?>" prolog, or "" when the file is missing or not a regular file.
	 */
	protected final String getEscapedField(int index) {
		String path;
		File file;

		path = getXmlFilePath(index);
		file = new File(path);
		if (file.exists() == false || file.isFile() == false) {
			Logger.log(33600, "FILESTORE '" + path + "' NOT VALID");
			return "";
		} else {
			//capture filestore
			StringBuilder builder = new StringBuilder();
			FileReader reader = null;
			char[] charBuffer = new char[2048];
			int charsRead = 0;
			String xmlString;
			try {
				reader = new FileReader(file);
				// Reads in 2048-char chunks and adds a trailing CRLF; a read error is only logged,
				// so whatever was read so far is still returned.
				while ((charsRead = reader.read(charBuffer)) > 0) {
					builder.append(charBuffer, 0, charsRead);
				}
				builder.append("\r\n");
				reader.close();
				reader = null;
			} catch (FileNotFoundException ex) {
				Logger.log(33600, "FILESTORE '" + path + "' NOT FOUND: "
						+ ex);
			} catch (IOException ex) {
				Logger.log(33600, "FILESTORE '" + path + "' READ FAILED: "
						+ ex);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
					}
				}
			}
			xmlString = builder.toString();
			//remove xmlPI
			int xmlStartBegin = xmlString.indexOf("<?xml");
			int xmlStartEnd = xmlString.indexOf("?>", xmlStartBegin);
			int xmlDocBegin = xmlString.indexOf("<", xmlStartEnd);
			if (xmlDocBegin > 0) {
				xmlString = xmlString.substring(xmlDocBegin);
			} else {
				// A prolog after position 0 with no element after it yields an empty string.
				if (xmlStartBegin > 0 && xmlStartEnd > 0) {
					xmlString = "";
				} //else Error
			}
			return xmlString;
		}

	}

	/**
	 * Maps ids 1 to 3 to the config, status and event file names in the device folder; any other
	 * id yields "NOT_SET.txt".
	 */
	protected final String getXmlFilePath(int nId) {
		String strFileName = "NOT_SET.txt";

		switch (nId) {
		case 1: //FILE_CHASSIS_CONFIG
			strFileName = "ChassisConfig.xml";
			break;
		case 2: //FILE_CHASSIS_STATUS
			strFileName = "ChassisStatus.xml";
			break;
		case 3: //FILE_EVENT_DATA
			strFileName = "EventData.xml";
			break;
		}
		return getDetail() + File.separatorChar + strFileName;
	}

	@Override
	abstract String getDetail();

	/**
	 * Returns the table for module types 0 to 5; any other type is logged and returns null, so
	 * callers must check for null.
	 */
	final Hashtable getSubModules(int nModuleType) {
		switch (nModuleType) {
		case 0: //MODULE_TYPE_BLADE
			return this.bladeServers;
		case 1: //MODULE_TYPE_MANAGEMENT
			return this.managementModules;
		case 2: //MODULE_TYPE_SWITCH
			return this.switchModules;
		case 3: //MODULE_TYPE_FAN
			return this.fanModules;
		case 4: //MODULE_TYPE_POWER
			return this.powerSupplyModules;
		case 5: //MODULE_TYPE_HDD
			return this.hddModules;
		}
		Logger.log(33600, "LOGIC ERROR DeviceCB500.getSubModules: "
				+ nModuleType);
		return null;
	}

	/**
	 * Returns the named children under the named parent; a missing parent gives an empty array, so
	 * callers can loop without a null check.
	 */
	private static XmlNode[] getSubElements(XmlNode objParent,
			String strParentName, String strChildName) {
		XmlNode xmlElement;
		XmlNode[] objArray;

		xmlElement = objParent.getChild(strParentName);
		if (xmlElement == null) {
			Logger.log(33500, "XmlElement '" + strParentName + "' null");
			return new XmlNode[0];
		} else {
			objArray = xmlElement.getChildren(strChildName);
		}
		if (objArray.length <= 0) {
			Logger.log(33500, "No '" + strChildName
					+ "' XmlElements");
		}
		return objArray;
	}

	/**
	 * Sends "svp.logout" with forceLogout set and connection settings kept. It succeeds only when
	 * the reply parses and statusText stays empty.
	 */
	private boolean logout() {
		RpcMessage objSend;
		statusText = "";

		objSend = new RpcMessage("svp.logout");
		objSend.addValue(buildHeader());
		RpcStruct objParams = new RpcStruct("params");
		objParams.addMember(new RpcBoolean("forceLogout", true));
		objParams.addMember(new RpcBoolean("deleteConnectionSettings", false));

		objSend.addValue(objParams);

		//========================
		//send message
		//========================
		if (sendRequest(objSend)) {
			RpcStruct objRoot;
			RpcStruct objHeader;
			RpcStruct objDetail;
			int nLogoutResult;

			objRoot = rpcResponse.getFirstStruct();
			if (objRoot == null) {
				statusText = "no XML";
			} else {
				objHeader = objRoot.getStruct("header");
				if (objHeader == null) {
					statusText = "'header' Not Found";
				} else {
					// Return code 1 carries a logoutResult in header.detail: -3, a missing code
					// (-2) and 2 each set a message and so fail. Code 0 and unlisted results
					// succeed, while codes 2 to 5 fail through checkReturnCode's message.
					switch (checkReturnCode(objHeader)) {
					case 1:
						nLogoutResult = -2;
						try {
							objDetail = objHeader.getStruct("detail");
							nLogoutResult = objDetail.getInt("logoutResult");
						} catch (Exception x) {
							//statusText set up
						}

						//set Error Message; no point in saving
						switch (nLogoutResult) {
						case -3:
							statusText = "Abnormal End";
							break;
						case -2:
							statusText = "No 'logoutResult' code";
							break;
						case 2:
							statusText = "Already Logged Out";
							break;
						}
						break;
					default:
						break;
					} //end of handle returnCode
				}
			} //end of 'root' valid

			if (statusText != null && statusText.length() > 0) {
				//abort failure
				Logger.log(33100, "newFailure: " + statusText);
				return false;
			}
			return true;
		} //end of sendRequest

		return false;
	}

	/**
	 * Starts a new session: it resets the sequence number and session id, then sends "svp.login"
	 * with the account details. It succeeds only if a reply with return code 0 carries
	 * params.sessionID.
	 */
	private boolean login() {
		sequenceNumber = 1;
		sessionId = null;

		RpcMessage objSend;

		objSend = new RpcMessage("svp.login");
		objSend.addValue(buildHeader());
		// The password literal in this struct is masked by sendRequestOnce before the request is
		// logged.
		RpcStruct objParams = new RpcStruct("params");
		objParams.addMember(new RpcString("ID", "Compute"));
		objParams.addMember(new RpcString("password", "YOUR_PASSWORD"));
		objParams.addMember(new RpcBoolean("alertNotification", false));
		objParams.addMember(new RpcBoolean("registerAllowAddress", false));

		objSend.addValue(objParams);

		//========================
		//send message
		//========================
		if (sendRequest(objSend)) {
			RpcStruct objRoot;
			RpcStruct objHeader;
			RpcStruct objDetail;
			int nLoginResult;

			objRoot = rpcResponse.getFirstStruct();
			if (objRoot == null) {
				statusText = "no XML";
			} else {
				objHeader = objRoot.getStruct("header");
				if (objHeader == null) {
					statusText = "'header' Not Found";
				} else {
					switch (checkReturnCode(objHeader)) {
					case 0: //parse sessionId
						try {
							sessionId = objRoot.getStruct("params")
									.getBase64("sessionID");
						}

						catch (Exception x) {
							statusText = "No sessionId in Logon";
						}
						break;
					// Return code 1 never sets sessionId, so each loginResult here only picks the
					// failure message; case 1 then falls into default, which just breaks.
					case 1:
						nLoginResult = -2;
						try {
							objDetail = objHeader.getStruct("detail");
							nLoginResult = objDetail.getInt("loginResult");
						} catch (Exception x) {
							//statusText set up
						}

						//set Error Message; no point in saving
						switch (nLoginResult) {
						case -3:
							statusText = "Abnormal End";
							break;
						case -2:
							statusText = "No 'loginResult' code";
							break;
						case 1:
							statusText = "Authentication Failure";
							break;
						case 2:
							statusText = "Too many Concurrent Sessions";
							break;
						case 3:
							statusText = "Already Logged On";
							break;
						}
					default: //set
						break;
					} //end of handle returnCode
				}
			} //end of 'root' valid

			//=======================
			//success or error
			//=======================
			if (sessionId != null) {
				return true;
			} else {
				//abort failure
				Logger.log(33100, "newFailure: " + statusText);
				return false;
			}

		} //end of sendRequest

		return false;
	}

	/**
	 * Marks this device as a duplicate when another device passes both status-bit tests and has
	 * the same host or the same slot 3 name. The record is written and true is returned at the
	 * first match.
	 */
	private boolean isDuplicate() {
		DeviceBase otherDevice;
		DeviceBase nextDevice;

		for (otherDevice = (DeviceBase) DeviceBase.firstDevice(); otherDevice != null; otherDevice = nextDevice) {
			nextDevice = (DeviceBase) otherDevice.nextDevice();
			// Only devices whose low four status bits are not 3 and whose bits 4 to 11 equal 96
			// (0x60) are compared; for example status 0x63 is skipped because its low bits are 3.
			if (otherDevice != this
					&& (otherDevice.getStatusBits() & 0x0000000f) != 3
					&& (otherDevice.getStatusBits() & 0x00000ff0) == 96) {

				if (describeDevice(otherDevice, 1).equals(
						describeDevice(this, 1))
						|| otherDevice.getFieldString(3)
								.equals(this.getFieldString(3))) {
					updateStatus(15, 3);
					setFieldValue(5, "Duplicate");
					DataStore.writeRecord(this);
					Logger.log(33115, "Duplicate of " + otherDevice);
					return true;
				}
			} //check if other device in use & with same address
		}
		return false;
	}

	/**
	 * Keys a device by the host of interface 1; an empty host becomes "this" or "other", so two
	 * devices with empty hosts never match each other by address.
	 */
	private String describeDevice(DeviceBase pObject, int portId) {
		NetworkAddress addr;
		String key;

		addr = pObject.getInterface(1);
		key = addr.getHost();
		if (key == null || key.length() <= 0) {
			key = pObject == this ? "this" : "other";
		}
		return key;
	}

	abstract ChassisInfo createChassisInfo();

	@Override
	protected final int process(FileStoreDevice statusLog) {
		boolean blnConfigFetched = false;
		// Holds the first failure message of this poll; later failures do not overwrite it.
		String strNotes = "";

		this.statusLog = statusLog;

		//=======================
		//read ConfigManager Settings if changed
		//=======================
		if (ConfigManager.isBeforeLoad(lastMajorPollTime)) {
			lastMajorPollTime = new Date();
			pollMajorInterval2 = ConfigManager.getIntOrDefault(
					"PollMajorInterval", pollMajorInterval2);
			ConfigManager.getStringOrDefault("FileStore", "FileStore");
			hideIpAddresses = ConfigManager.getBoolean("HideIPaddresses");
		}

		if (isDuplicate()) {
			return 3;
		} //device marked as Error

		File file;
		String strTargetFolder = getDetail();
		file = new File(strTargetFolder);
		// The device folder must exist before fetchChassisConfig writes into it; if it cannot be
		// created the device is put in error.
		if (!file.isDirectory()) {
			if (file.mkdirs() == false) {
				Logger.log(33616,
						"FAILED TO ESTABLISH TARGET DIRECTORY: "
								+ strTargetFolder);
				updateStatus(15, 3);
				setFieldValue(5, "Directory Error");
				return 3;
			}
		}

		//=========================
		//Fetch Info
		//=========================
		if (getEntryType() && login()) {
			if (fetchChassisConfig() == false) {
				Logger.log(33200, "ChassisConfig fetch failed: "
						+ statusText);
				if (strNotes.length() <= 0) {
					strNotes = statusText;
				}
			} else {
				blnConfigFetched = true;
				((DateField) fieldTable[LAST_POLL_SLOT]).setDate(new Date());

				if (fetchFailureDetail() == false) {
					Logger.log(33200,
							"getFailureDetail fetch failed: " + statusText);
					if (strNotes.length() <= 0) {
						strNotes = statusText;
					}
				}
			}
			// Logout runs after any successful login, even when the fetches failed, so the session
			// is not left open.
			logout();
		} else if (strNotes.length() <= 0) {
			// With setup or login failed, the login's statusText becomes the note, or "Logon
			// Failed" when it is empty.
			strNotes = statusText;
			if (strNotes == null || strNotes.length() <= 0) {
				strNotes = "Logon Failed";
			}
		}

		//=======================
		//build Result from buffered AlarmReport
		//=======================
		int result = 1;
		if (blnConfigFetched) {
			setDate2(9);
			AlarmReport alarmReport;
			alarmReport = buildResult();
			//take Alarm Report rather than Info Notes
			if (alarmReport.itemCount > 0) {
				result = alarmReport.sendEmail ? 6 : 4;
				statusText = alarmReport.summary.toString();
			} else {
				statusText = "Okay";
			}
		} else {
			result = 2;
			statusText = strNotes;
		}

		//===============================
		//housekeeping
		//===============================
		http = null;
		httpListener = null;

		setDate2(8);
		onStart();
		DataStore.writeRecord(this); //update persist info
		return result;
	}

	/**
	 * Tries a request up to five times. Retries happen only while the listener reports an error;
	 * any other failure returns at once. A success after retries is noted as "RT:<retries>" (for
	 * example "RT:2" on the third try), and five failed tries as "RT:x".
	 */
	protected final synchronized boolean sendRequest(RpcMessage objMessage) {
		for (int i = 0; i < 5; ++i) {
			if (sendRequestOnce(objMessage)) {
				if (i > 0) {
					statusLog.addNote("RT:" + i);
				}
				return true;
			}
			//re-try only while the listener reports an error
			if (httpListener.isErrorStatus() == false) {
				return false;
			}
		}
		statusLog.addNote("RT:x");
		return false;
	}

	/**
	 * Posts one message to the device's RPC path and parses the reply into rpcResponse. Only a
	 * valid reply returns true and advances sequenceNumber.
	 */
	private synchronized boolean sendRequestOnce(RpcMessage objMessage) {

		IpAddressPort objPort;
		NetworkAddress objAddress;
		String strRequest;
		boolean blnSSL;
		String strProtocol;
		String strResult;

		statusText = "";
		attemptCount = 0;

		//=========================
		//check valid address
		//=========================
		objAddress = getInterface(1);
		// A missing interface or empty host fails without any network call.
		if (objAddress == null || objAddress.getHost().length() <= 0) {
			return false;
		}

		blnSSL = (getStatusBits() & SSL_FLAG) == 0;
		objPort = new IpAddressPort(objAddress.getHost(), blnSSL ? 443 : 80);

		strProtocol = blnSSL ? "https://" : "http://";
		strRequest = strProtocol + objPort.host + ":" + objPort.port + "/"
				+ RPC_PATH;
		// ConfigManager flag 4096 turns on request and response logging; for "svp.login" the
		// password element is replaced by "[password]" before the XML is logged.
		if (ConfigManager.hasFlags(4096)) {
			Logger.log(33405, "Device " + toString() + " Request: "
					+ strRequest + " Method: " + objMessage.getMethodName());
			if (objMessage.getMethodName().equals("svp.login")) {
				Logger.log(33406,
						"POST: "
								+ objMessage.toXml().replace(
										"<string>YOUR_PASSWORD</string>",
										"<string>[password]</string>"));
			} else {
				Logger.log(33406, "POST: " + objMessage.toXml());
			}
		}

		try {
			// The listener buffer is cleared before each post so the reply read back belongs to
			// this request only.
			httpListener.resetBuffer();
			http.setPostData(objMessage.toXml());
			http.post(strRequest);

			strResult = httpListener.getBuffer();

			if (ConfigManager.hasFlags(4096)) {
				Logger.log(33407, "RESPONSE: \r\n" + strResult);
			}
			//================================
			//check valid RPC Response
			//================================
			rpcResponse = new RpcMessage(strResult.getBytes());

			if (rpcResponse.isValid() == false) {
				return false;
			} else {
				sequenceNumber += 1;
				return true;
			}
		} //end of try to post to blade

		catch (IPWorksException ex) {
			Logger.log(33510, "Failed to Get: [" + strRequest
					+ "(" + objMessage.getMethodName() + ")] - " + ex);
			return false;
		}
	}

	/**
	 * Writes a report of the given type for a ready device; 'I' reports also stamp date slot 12.
	 * The dump file is closed whenever it was created, even if writing failed.
	 */
	protected final void writeReport(char cReportId, String strRecipient) {
		DumpWriter objDumpFile = null;
		String strType;

		if (isReadyToReport() == false) {
			return;
		}

		if (cReportId == 'I') {
			setDate2(12);
		}

		try {
			objDumpFile = new DumpWriter(this, strRecipient, cReportId);
			strType = getReportType(cReportId);
			objDumpFile.setReportType(strType);

			objDumpFile.write(deviceIndex, periodicType, 0);
		} catch (IOException ex) {
			Logger.log(33606, "FAILED TO CREATE REPORT: " + ex);
		}
		if (objDumpFile != null) {
			objDumpFile.close();
		}
	}

	private static void readFiles() {
		//========================
		//re-read Config settings if changed
		//========================
		if (ConfigManager.isBeforeLoad(lastMajorPollTime)) {
			lastMajorPollTime = new Date();
			pollMajorInterval2 = ConfigManager.getIntOrDefault(
					"PollMajorInterval", pollMajorInterval2);
			ConfigManager.getStringOrDefault("FileStore", "FileStore");
			hideIpAddresses = ConfigManager.getBoolean("HideIPaddresses");
		}
	}

	/**
	 * Reloads the sub-module tables from the saved config file when it exists; the flag is not
	 * used.
	 */
	private void loadChassisConfigFile(boolean blnFirstActivation) {

		XmlParser xmlParser;

		xmlParser = new XmlParser(getXmlFilePath(FILE_CHASSIS_CONFIG), true);
		if (xmlParser.isLoaded()) {
			loadChassisXml(xmlParser);
		}
	}

	/**
	 * Parses the saved status file when it loads; the flag is passed to XmlParser and the returned
	 * report is discarded.
	 */
	private void loadChassisStatusFile(boolean blnFirstActivation) {

		XmlParser xmlParser;

		xmlParser = new XmlParser(getXmlFilePath(FILE_CHASSIS_STATUS),
				blnFirstActivation);
		if (xmlParser.isLoaded()) {
			parseChassisResult(xmlParser);
		}
	}

	abstract String getReportType(char cReportId);

	@Override
	protected String getExtraScript(String strPrefix) {
		NetworkAddress objAddress;
		StringBuilder objBuffer = new StringBuilder(1000);

		objAddress = getInterface(1);
		objBuffer.append(strPrefix + propertyNames[6]
				+ "=" + "\""
				+ StringUtil.escape(objAddress.getHost()) + "\";\r\n");
		return objBuffer.toString();
	}

	@Override
	protected XmlElement getExtraReport() {
		XmlElement objElement;
		NetworkAddress objAddress;

		objElement = new XmlElement("deviceSpecificSetting");
		objAddress = getInterface(1);
		// The attribute name is property name 6 without its first character, and the value is the
		// escaped host.
		objElement.addAttribute(propertyNames[6].substring(1),
				StringUtil.escape(objAddress.getHost()));
		return objElement;
	}

	/**
	 * Same folder-rename steps as renameFileToChassisSerial, for a serial passed in by the caller
	 * rather than read from ChassisInfo.
	 */
	private void renameFileToSerial(String newSerialNumber) {
		String oldSerialNumber;

		if (newSerialNumber == null)
			return;

		oldSerialNumber = getFieldString(3);
		newSerialNumber = newSerialNumber.trim();

		//substitute a fixed serial number for this one
		if (newSerialNumber.equals("323GG-RE3A1NBX1-Y00000024"))
			newSerialNumber = "323GG-RE3A1NBX1-Y00000122";

		if (newSerialNumber.length() <= 0) {
			Logger.log(33508, "Serial Number Not Present!");
			return;
		}

		if (newSerialNumber.equals(oldSerialNumber) == false) {
			File file;
			File newFile;
			String strNewPath;

			Logger.log(33100, "Rename file from "
					+ oldSerialNumber + " to " + newSerialNumber);
			file = new File(getDetail());
			setFieldValue(3, newSerialNumber);
			strNewPath = getDetail();
			newFile = new File(strNewPath);

			if (!isSameFolder(file, newFile)) {
				Logger.log(33508, "Serial Number Not Valid: "
						+ newSerialNumber);
				setFieldValue(3, oldSerialNumber);
				return;
			}

			//delete target folder if it already exists!
			if (newFile.exists()) {
				deleteRecursive(strNewPath);
				newFile = new File(strNewPath);
			}
			if (file.renameTo(newFile) == false) {
				Logger.log(33634, "FAILED TO RENAME " + file + " to "
						+ newFile);
			}
		}
	}

	/**
	 * Creates the SubModule for the XML element's slot on first sight, choosing its class by which
	 * of the six tables was passed (compared by identity), then lets it parse the element. A later
	 * element for the same slot updates the existing entry instead of replacing it.
	 */
	private void addSubModule(Hashtable table, XmlNode xmlModule) {
		Integer pKey;
		int nSlot;
		SubModule pSubModule;

		nSlot = SubModule.slotNumberOf(xmlModule);
		// A negative slot number means the element has no usable slot; it is logged and skipped.
		if (nSlot >= 0) {
			pKey = new Integer(nSlot);

			pSubModule = (SubModule) table.get(pKey);
			if (pSubModule == null) {
				if (table == bladeServers) {
					pSubModule = new BladeSlot(nSlot);
					bladeServers.put(pKey, pSubModule);
				} else if (table == managementModules) {
					pSubModule = new ManagementModule(nSlot);
					managementModules.put(pKey, pSubModule);
				} else if (table == switchModules) {
					pSubModule = new SwitchModule(nSlot);
					switchModules.put(pKey, pSubModule);
				} else if (table == fanModules) {
					pSubModule = new FanModule(nSlot);
					fanModules.put(pKey, pSubModule);
				} else if (table == powerSupplyModules) {
					pSubModule = new PowerSupplyModule(nSlot);
					powerSupplyModules.put(pKey, pSubModule);
				} else if (table == hddModules) {
					pSubModule = new HddModule(nSlot);
					hddModules.put(pKey, pSubModule);
				} else {
					Logger.log(33600, "Unknown SubModule: "
							+ xmlModule.tagName);
				}

			}
			pSubModule.parseSubModule(xmlModule);
		} else {
			Logger.log(33600, "Unknown Slot: " + xmlModule.tagName);
		}
	}
}
