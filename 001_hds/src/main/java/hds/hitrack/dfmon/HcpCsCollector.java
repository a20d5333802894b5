/*
 * Polls a storage device over HTTPS calls, wraps each response body in a named root element,
 * parses it as XML and merges the pieces into one poll result tree saved under a per-device
 * directory. process drives each cycle: reload the static settings when the configuration changed,
 * create the directory, log on for a bearer token, refresh the serial number (which can rename the
 * directory), then fetch the model, the instances and the events. A template then renames, deletes
 * and marks nodes, and the tree is written with the collected instance addresses replaced by a
 * mask text when hiding is on. The saved file is read back lazily for dump reports and detail
 * views. Settings live in fieldTable slots: 0 address, 1 port, 3 serial, 4 proxy port, 19 user id,
 * 20 realm.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Device that polls Hitachi Content Platform for Cloud Scale through its REST API.
 */
public final class HcpCsCollector extends DeviceBase
{
	private static final int DEFAULT_TIMEOUT_MS = 90000;
	private static int HCS_TIMEOUT_DAYS = 19;
	private static int RETRY_LIMIT = 20;
	private static int SERIAL_SETTING_ID = 21;
	private static int ROOT_DIR_KEY = -201;               // Specialized device directory key
	private static int REPORT_FILE_KEY = -202;            // Specialized device file key for HCP-CS XML
	//
	static String productName = "HCP-CS";
	/**
	 * This field and the three below are static, so every instance shares them; process overwrites
	 * them from the configuration after each configuration load.
	 */
	private static String storeDirName = "FileStore";
	private static boolean hideIpAddresses = false;
	private static String hiddenIpText = "(masked)";
	private static Date lastConfigLoad = new Date(0);
	private static int eventCount = 100;
	//
	// Template merged into the poll result to rename, delete and mask its nodes.
	private static String pollResultTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<PollResult>"
	    + "<Model delete=\"welcomeMessage\" hideip=\"loginUrl\"><realms><Element rename=\"Realm\" /></realms></Model>"
	    + "<Instances>" + "<Element rename=\"Instance\">" + "<ipAddress hideip=\"true\" />"
	    + "<externalIpAddress hideip=\"true\" />" + "<services><Element rename=\"service\" /></services>"
	    + "</Element>" + "</Instances>" + "<SysInfo><events><Element rename=\"event\" /></events></SysInfo>"
	    + "</PollResult>";
	//
	private HttpRequest session;                          // HTTPRequest of HcpCsCollector Device
	private String authToken;                             // Authentication token (from HCP-cs)
	private java.util.Date tokenExpiry;                   // Authentication Expiration Date of this token (from HCP-cs)
	private XmlNode pollResult;                          // XML retrieved from HCP CS poll.
	private java.util.ArrayList ipAddresses;              // List of IP Addresses for this collector
	private String xsrfToken;                             // XSRF-Token from website Cookie

	/**
	 * New Setting Constructor.
	 */
	HcpCsCollector(String ipAddr, String port, String proxyPort, String remoteUser, String userId)
	{
		super('\u0146');
		// Must run before slots 19 and 20 are filled below, because it replaces those slots with
		// new text fields.
		initSettingFields();
		String userid = remoteUser.trim();
		if (userid == null || userid.length() <= 0)
		{
			userid = "NOT_SET";
		}
		// The interface is built from the user id with index 1, and its id is stored in field 14
		// below.
		portA = new NetworkAddress(userid, 1);
		// Finding a free position and writing the record happen under one lock, so no other holder
		// of the lock can take the same position in between.
		synchronized (DataStore.lock)
		{
			position = DataStore.findSpace(entryType);
			fieldTable[0].setValue(ipAddr);
			fieldTable[1].setValue(port);
			// Until the device reports its serial number, slot 3 holds "TMP" plus the id, and that
			// value also names the device directory.
			fieldTable[3].setValue("TMP" + super.getId());
			fieldTable[4].setValue(proxyPort);
			fieldTable[19].setValue(userId);
			fieldTable[5].setValue("New Entry");
			fieldTable[20].setValue("");
			((ParentAddressField)fieldTable[14]).setValue(portA.getId());
			((IndexField)fieldTable[7]).setValue(12565);
			// The first poll is scheduled with a delay of 2000; records read from file use the
			// delay stored in field 18 instead.
			pollTimer.schedule(this, 2000);
			DataStore.writeRecord(this);
		}
		// Runs after the record is written, so the token and address list it resets exist only in
		// memory.
		initialDefaults();
	}

	/**
	 * Read-from record constructor.
	 */
	HcpCsCollector(java.io.RandomAccessFile rfile)
	    throws java.io.IOException
	{
		super('\u0146');
		initSettingFields();
		// Reads every field in fieldTable order, so the record layout follows the table order set
		// up by initSettingFields.
		for (int ii = 0; ii < fieldTable.length; ++ii)
		{
			fieldTable[ii].readFrom(rfile);
		}
		pollTimer.schedule(this, fieldTable[18].getIntValue());
		initialDefaults();
		// The report path depends on the serial in field 3, so this load must come after
		// initialDefaults has filled an empty serial.
		pollResult = new XmlFile(getFieldString(REPORT_FILE_KEY), true).getRoot();
	}

	/**
	 * Constructor fillins which must be run for both versions.
	 */
	private void initialDefaults()
	{
		// An empty serial is replaced so the directory path never ends in an empty name segment.
		if (getFieldString(3).length() <= 0)
		{
			setFieldValue(3, "TMP" + super.getId());
		}
		//
		authToken = null;
		// An expiry at the epoch is already past, so the first authenticate call always logs on.
		tokenExpiry = new java.util.Date(0L);
		ipAddresses = new java.util.ArrayList();
	}

	private void initSettingFields()
	{
		super.setDefaultType(SERIAL_SETTING_ID);
		fieldTable[19] = new TextField("UserId", 30);
		fieldTable[20] = new TextField("Realm", 30);
	}

	@Override
	final void markDirty()
	{
		// Deletes the whole device directory, saved report included, before the base class
		// handling.
		deleteQuietly(getFieldString(ROOT_DIR_KEY));
		super.markDirty();
	}

	/**
	 * Collect the serial numbers of the matching devices and purge the data directories under rootDir.
	 */
	static void purgeStaleReports(String rootDir)
	{
		java.util.List snList = null;
		// Walks the device chain and gathers field 3 of each device whose type bits under mask
		// 0xff0 equal 272; snList stays null when none match.
		for (DeviceBase obj = (DeviceBase)firstDevice(); obj != null; obj = (DeviceBase)obj.nextDevice())
		{
			if ((obj.getTypeBits() & 0xff0) == 272)
			{
				if (snList == null)
				{
					snList = new java.util.LinkedList();
				}
				snList.add(obj.getFieldString(3));
			}
		}
		purgeDirectory(snList, rootDir);
	}

	/**
	 * Device specific field strings.
	 */
	@Override
	final String getFieldString(int key)
	{
		// Example: with store "FileStore" and serial "ABC", key -201 gives FileStore/HCP-CS/ABC
		// and key -202 gives FileStore/HCP-CS/ABC/XML.xml, using the platform separator.
		switch (key)
		{
			case -202:
			{
				return getFieldString(ROOT_DIR_KEY) + java.io.File.separator + "XML.xml";
			}
			case -201:
			{
				return storeDirName + java.io.File.separator + productName + java.io.File.separator + getFieldString(3);
			}
			case -31:
			{
				return "HCP-CS";
			}
			case -30:
			{
				return "Server";
			}
			case -11:
			{
				return "Server";
			}
			case -10:
			{
				return "Hitachi Content Platform for Cloud Scale";
			}
			default:
			{
				return super.getFieldString(key);
			}
		}
	}

	/**
	 * Request the warning and severe events and merge them into the poll result.
	 */
	private boolean pollEvents()
	{
		// The admin calls always go to port 8000 on the "ip1" address, whatever is stored in the
		// port field.
		IpAddressPort server = new IpAddressPort(getFieldValue("ip1"), 8000);
		String webRtn = session.postJsonBearer("https://" + server.host + ":" + server.port + "/api/admin/events",
		    "{\"severities\":[\"warning\",\"severe\"],\"count\":" + eventCount + "}", authToken);
		// A 401 returns false without logging; process counts it as a missing part of the poll.
		if (session.getStatusCode() == 401)
		{
			return false;
		}
		XmlFile xmlFile = new XmlFile(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "\r\n" + "<SysInfo>" + webRtn
		    + "</SysInfo>" + "\r\n").getBytes());
		// An unparsable reply is logged and falls through to the final false.
		if (!xmlFile.isValid())
		{
			Logger.log(90507, "Events Request Invalid: " + webRtn);
		}
		else
		{
			pollResult.mergeInto(xmlFile.getRoot(), false);
			return true;
		}
		return false;
	}

	/**
	 * Request the instances, merge them into the poll result and collect their IP addresses.
	 */
	private boolean requestInstances()
	{
		IpAddressPort server = new IpAddressPort(getFieldValue("ip1"), 8000);
		String webRtn = session.getJsonBearer("https://" + server.host + ":" + server.port + "/api/admin/instances",
		    authToken);
		if (session.getStatusCode() == 401)
		{
			return false;
		}
		XmlFile xmlFile = new XmlFile(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "\r\n" + "<Instances>"
		    + webRtn + "</Instances>" + "\r\n").getBytes());
		if (!xmlFile.isValid())
		{
			Logger.log(90507, "Instances Request Invalid: " + webRtn);
			return false;
		}
		pollResult.mergeInto(xmlFile.getRoot(), false);
		// extract IP addresses from Instance XML Elements
		ipAddresses.clear();
		// Each "Element" child is one instance; its internal address is always added, while its
		// external address is added only when the list does not hold it yet.
		for (XmlNode ep : xmlFile.getRoot().getChildren("Element"))
		{
			ipAddresses.add(ep.getChild("ipAddress").value);
			if (!ipAddresses.contains(ep.getChild("externalIpAddress").value))
			{
				ipAddresses.add(ep.getChild("externalIpAddress").value);
			}
		}
		return true;
	}

	/**
	 * Request the setup model and merge it into the poll result.
	 */
	private boolean pollModel()
	{
		IpAddressPort server = new IpAddressPort(getFieldValue("ip1"), 8000);
		String webRtn = session.getJsonBearer("https://" + server.host + ":" + server.port + "/api/admin/setup",
		    authToken);
		if (session.getStatusCode() == 401)
		{
			return false;
		}
		XmlFile xmlFile = new XmlFile(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "\r\n" + "<Model>"
		    + webRtn + "</Model>" + "\r\n").getBytes());
		if (!xmlFile.isValid())
		{
			Logger.log(90508, "Model Request Invalid: " + webRtn);
			return false;
		}
		pollResult.mergeInto(xmlFile.getRoot(), false);
		return true;
	}

	/**
	 * Log on with the remote user credentials unless the current token is still valid.
	 */
	private boolean authenticate()
	{
		// A token is reused until its expiry passes; only then is a new logon made.
		if (new java.util.Date().after(tokenExpiry))
		{
			authToken = null;
		}
		if (authToken == null || authToken.length() <= 0)
		{
			// Field 19 names the credentials, which must have auth type 10 to be used.
			Credentials credA = SecurityRegistry.findCredentials(getFieldString(19));
			if (credA == null || credA.getAuthType() != 10)
			{
				setNotMonitored("Invalid User ID", "A valid Remote-User ID must be defined.");
				return false;
			}
			else
			{
				// Form body: credential fields 1 and 2 are URL-encoded as user name and password,
				// and the realm comes from field 20.
				String authHeader = "grant_type=password" + "&username=" + StringUtil.urlEncode(credA.getFieldText(1)) + "&password="
				    + StringUtil.urlEncode(credA.getFieldText(2)) + "&scope=*" + "&realm=" + getFieldString(20)
				    + "&client_secret=client_secret&client_id=client_id";
				IpAddressPort server = new IpAddressPort(getFieldValue("ip1"), 8000);
				String webRtn = session
				    .postJsonData("https://" + server.host + ":" + server.port + "/auth/oauth", authHeader);
				// Either a 401 or no reply at all counts as a failed logon.
				if (session.getStatusCode() == 401 || webRtn == null)
				{
					return false;
				}
				else
				{
					XmlFile xml;
					if (!(xml = new XmlFile(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "\r\n" + "<Response>"
					    + webRtn + "</Response>" + "\r\n").getBytes())).isValid())
					{
						Logger.log(90505, "Auth Request Invalid: " + webRtn);
						return false;
					}
					else
					{
						XmlNode root = xml.getRoot();
						authToken = root.getChild("access_token").value;
						// Lifetime in seconds, kept at 10 when expires_in is not a number; for
						// example, expires_in 3600 sets the expiry 3,600,000 ms from now.
						long life = 10;
						try
						{
							life = Long.parseLong(root.getChild("expires_in").value);
						}
						catch (NumberFormatException nfe)
						{
							// keep the default lifetime
						}
						tokenExpiry = new Date(new java.util.Date().getTime() + life * 1000L);
						// Start a fresh session for the authenticated requests.
						session = null;
						Utils.sleepMillis(300);
						session = new HttpRequest();
						return true;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns the in-memory tree when present, else reads the saved file; any failure is logged
	 * and an empty PollResult node is returned.
	 */
	final XmlNode getPollResult()
	{
		if (pollResult != null)
		{
			return pollResult.getRoot();
		}
		try
		{
			return new XmlFile(getFieldString(REPORT_FILE_KEY)).getRoot();
		}
		catch (Exception ignore)
		{
			Logger.log(90606, "Failed to get XML: " + ignore);
			return new XmlNode("PollResult");
		}
	}

	@Override
	protected final String getJsonDetail(boolean verbose)
	{
		return new HcpCsDetailReport(this, verbose).renderComponentTree();
	}

	/**
	 * Poll the model, instances and events and save the merged XML.
	 */
	@Override
	protected final int process(FileStoreDevice context)
	{
		// Result codes: 1 full success, 2 partial, no access or failed logon, 3 when the directory
		// cannot be created.
		int resultCode;
		int fullyComplete = 1;  // Zero if we can't get ALL data, used in final status
		int partlyComplete = 0; // Zero if we're unable to get ANY data
		// The static settings are refreshed at most once per configuration load.
		if (ConfigManager.isBeforeLoad(lastConfigLoad))
		{
			lastConfigLoad = new Date();
			storeDirName = ConfigManager.getStringOrDefault("FileStore", storeDirName);
			eventCount = ConfigManager.getIntOrDefault("HcpCsEvents", 100);
			hideIpAddresses = ConfigManager.getBoolean("HideIPaddresses");
			hiddenIpText = ConfigManager.getStringOrDefault("HiddenIPText", hiddenIpText);
		}
		String dirName = getFieldString(ROOT_DIR_KEY);
		File dir = new File(dirName);
		if (!dir.exists())
		{
			if (!dir.mkdirs())
			{
				Logger.log(90610, "FAILED TO CREATE DIRECTORY: " + dirName);
				return 3;
			}
			else
			{
				Logger.log(90109, "Created directory: " + dirName);
			}
		}
		// A fresh tree on every poll, so data from the last cycle never carries over.
		pollResult = new XmlNode("PollResult");
		session = new HttpRequest();
		// Debug output stays off during logon and follows flag 4096 afterwards.
		session.setDebug(false);
		if (!authenticate())
		{
			onStart();
			statusText = "Logon Failed";
			return 2;
		}
		session.setDebug(ConfigManager.hasFlags(4096));
		// Runs before any fetch, and the report path is resolved again at save time, so a renamed
		// directory is used for this poll's file.
		updateSerialNumber();
		// The three fetches are independent; example: model ok, instances 401, events ok gives
		// partlyComplete 1 and fullyComplete 0, so the status is "Partial Success" with code 2.
		if (pollModel())
		{
			partlyComplete = 1;
		}
		else
		{
			fullyComplete = 0;
		}
		if (requestInstances())
		{
			partlyComplete = 1;
		}
		else
		{
			fullyComplete = 0;
		}
		if (pollEvents())
		{
			partlyComplete = 1;
		}
		else
		{
			fullyComplete = 0;
		}
		if (partlyComplete != 0)
		{
			// The template is parsed on every save; if it does not parse, the tree is saved
			// without it.
			XmlFile xmlF = new XmlFile(pollResultTemplate.getBytes());
			if (xmlF.isValid())
			{
				XmlNode.applyTemplate(xmlF.getRoot(), pollResult);
			}
			saveXmlFile(getFieldString(REPORT_FILE_KEY), pollResult);
			if (fullyComplete != 0)
			{
				statusText = "Okay";
				resultCode = 1;
				// setDate2(9) is set only on full success, while setDate2(8) below is set whenever
				// any part succeeded.
				setDate2(9);
			}
			else
			{
				statusText = "Partial Success";
				resultCode = 2;
			}
			setDate2(8);
		}
		else
		{
			statusText = "No Access";
			resultCode = 2;
		}
		// The session is dropped after each poll and the record is written back by onStart.
		session = null;
		onStart();
		return resultCode;
	}

	/**
	 * Write the HCP-CS XML report in the given format to a dump file.
	 */
	@Override
	protected final void onChar(char fmtChar)
	{
		if (!isEnabled())
		{
			return;
		}
		// The writer is made before the report is built so the finally block can always close it.
		DumpWriter dumpWriter = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_hitachi_hcpcs.xml", fmtChar);
		try
		{
			String report = buildReport(fmtChar);
			dumpWriter.write(report);
			// The header is written after the report body.
			dumpWriter.writeHeader(getDeviceIndex(), periodicType, 0);
		}
		catch (IOException ignore)
		{
			Logger.log(90612, "FAILED TO CREATE REPORT - " + ignore);
		}
		finally
		{
			dumpWriter.close();
		}
	}

	private static void loadSettings()
	{
		if (ConfigManager.isBeforeLoad(lastConfigLoad))
		{
			lastConfigLoad = new Date();
			storeDirName = ConfigManager.getStringOrDefault("FileStore", storeDirName);
			eventCount = ConfigManager.getIntOrDefault("HcpCsEvents", 100);
			hideIpAddresses = ConfigManager.getBoolean("HideIPaddresses");
			hiddenIpText = ConfigManager.getStringOrDefault("HiddenIPText", hiddenIpText);
		}
	}

	/**
	 * Build the XML report from the poll result, loading it from file if needed.
	 */
	private String buildReport(char fmtChar)
	{
		// Loads the saved report only when no poll has run since this object was made.
		if (pollResult == null)
		{
			pollResult = new XmlFile(getFieldString(REPORT_FILE_KEY)).getRoot();
		}
		if (pollResult == null)
		{
			return null;
		}
		StringBuilder rbuf = new StringBuilder(5000);
		rbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
		rbuf.append("<Report>\r\n");
		// Report settings go first, then the raw poll result tree inside the Report element.
		appendReport(rbuf, hideIpAddresses, fmtChar);
		rbuf.append(pollResult.toString());
		rbuf.append("</Report>\r\n");
		return rbuf.toString();
	}

	/**
	 * Write this device's record to the data store and return its id.
	 */
	@Override
	final long allocatePosition()
	{
		// Returns the position found at construction, after rewriting the record.
		DataStore.writeRecord(this);
		return position;
	}

	/**
	 * Write this device's record to the data store.
	 */
	@Override
	final void onStart()
	{
		DataStore.writeRecord(this);
	}

	/**
	 * Extend the widget rendering with the device specific settings.
	 */
	@Override
	protected final String getExtraScript(String baseKey)
	{
		StringBuilder xbuf = new StringBuilder(1000);
		// Property names 5, 6, 17 and 21 carry the serial, the interface text, the user id and the
		// realm, each escaped before quoting.
		xbuf.append(baseKey + propertyNames[5] + "=\"" + Utils.escapeText(getFieldString(3)) + "\";\r\n");
		NetworkAddress attr = getInterface(1);
		xbuf.append(baseKey + propertyNames[6] + "=\"" + Utils.escapeText(attr.getText()) + "\";\r\n");
		xbuf.append(baseKey + propertyNames[17] + "=\"" + Utils.escapeText(getFieldString(19)) + "\";\r\n");
		xbuf.append(baseKey + propertyNames[21] + "=\"" + Utils.escapeText(getFieldString(20)) + "\";\r\n");
		return xbuf.toString();
	}

	/**
	 * This method is overridden to add all the device specific data.
	 */
	@Override
	protected final HtmlBlock getExtraReport()
	{
		HtmlBlock blockRoot = new HtmlBlock("deviceSpecificSetting");
		NetworkAddress attr = getInterface(1);
		// The same four values as getExtraScript, with the first character of each property name
		// dropped.
		blockRoot.add(propertyNames[5].substring(1), Utils.escapeText(getFieldString(3)));
		blockRoot.add(propertyNames[6].substring(1), Utils.escapeText(attr.getText()));
		blockRoot.add(propertyNames[17].substring(1), Utils.escapeText(getFieldString(19)));
		blockRoot.add(propertyNames[21].substring(1), Utils.escapeText(getFieldString(20)));
		return blockRoot;
	}

	/**
	 * Fetch the serial number from the device and, if it changed, rename the device directory.  Until the serial
	 * number is retrieved the device is temporarily named "TMP" plus the device ID.
	 */
	private void updateSerialNumber()
	{
		String serial = getFieldString(3);
		try
		{
			// The serial number uses a separate service on port 9099.
			IpAddressPort server = new IpAddressPort(getFieldValue("ip1"), 9099);
			// This first call only obtains the XSRF-TOKEN cookie, which is then sent back as a
			// header on the next request.
			session.getJsonBearer("https://" + server.host + ":" + server.port + "/mapi/v1/", authToken);
			xsrfToken = session.getCookie("XSRF-TOKEN");
			session.setExtraHeaders("X-XSRF-TOKEN: " + xsrfToken);
			String webRtn = session.postJsonBearer(
			    "https://" + server.host + ":" + server.port + "/mapi/v1/serial_number/get", "", authToken);
			if (session.getStatusCode() == 401)
			{
				return;
			}
			XmlFile xmlFile = new XmlFile(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "\r\n" + "<Response>"
			    + webRtn + "</Response>" + "\r\n").getBytes());
			if (!xmlFile.isValid())
			{
				Logger.log(90506, "Serial Number Request Invalid: " + webRtn);
				return;
			}
			XmlNode ep = xmlFile.getRoot();
			String newSerial = ep.getChild("value").value;
			// A missing, blank or literal "null" serial, or one equal to the current one, leaves
			// the device unchanged.
			if (newSerial == null)
			{
				return;
			}
			if (newSerial.trim().equals(""))
			{
				return;
			}
			if (newSerial.equalsIgnoreCase("null"))
			{
				return;
			}
			if (serial.equals(newSerial))
			{
				return;
			}
			// Both paths are canonical, so the new directory must be a direct child of the base;
			// "../x" or "a/b" leave a different parent and are refused.
			File baseDir = new File(storeDirName + java.io.File.separator + productName).getCanonicalFile();
			File newDir = new File(baseDir, newSerial).getCanonicalFile();
			if (!baseDir.equals(newDir.getParentFile()))
			{
				Logger.log(90614, "FAILED TO CHANGE SERIAL NUMBER FROM " + serial + " to " + newSerial);
				return;
			}
			File oldDir = new File(getFieldString(ROOT_DIR_KEY));
			// Field 3 is updated before the rename so the ROOT_DIR_KEY lookup on the next line
			// resolves to the new directory.
			setFieldValue(3, newSerial);
			if (oldDir.renameTo(new File(getFieldString(ROOT_DIR_KEY))))
			{
				Logger.log(90113, "Serial Number changed from " + serial + " to " + getFieldString(3));
			}
			else
			{
				Logger.log(90614, "FAILED TO CHANGE SERIAL NUMBER FROM " + serial + " to " + getFieldString(3));
			}
		}
		catch (Exception ignore)
		{
			Logger.log(90615, "FAILED TO SET SERIAL - " + ignore);
		}
	}

	/**
	 * Save the XmlDocument to a file. The IP addresses are masked before writing when hiding is enabled.
	 */
	private void saveXmlFile(String fname, XmlNode root)
	{
		// The writer is closed by try-with-resources even when a write fails.
		try (java.io.BufferedWriter bfile = new java.io.BufferedWriter(new java.io.FileWriter(fname)))
		{
			bfile.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
			String xmlStr = root.toString();
			if (hideIpAddresses)
			{
				for (String ipStr : (ArrayList<String>)ipAddresses)
				{
					if (ipStr == null || ipStr.length() <= 0)
					{
						continue;
					}
					xmlStr = xmlStr.replace(ipStr, hiddenIpText);
				}
			}
			bfile.write(xmlStr);
		}
		catch (IOException ex)
		{
			Logger.log(90603, "FAILED TO WRITE SYSTEM XML: '" + fname + "' - " + ex);
		}
	}
}
