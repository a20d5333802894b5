/*
 * Polls a cluster's admin REST service on port 8000 and keeps the result as one XML document on
 * disk, in a directory named after the device's serial number. process drives each poll: it
 * refreshes settings, makes the data directory, gets a bearer token through ensureLoggedIn, merges
 * each section into systemXml through fetchSection, reshapes the tree with pollResultTemplate,
 * writes XML.xml and then lets updateSerial follow any serial change. systemXml, accessToken and
 * httpClient are instance state that process sets up before the fetch helpers use them. The file
 * constructor, buildReportXml and updateSerial reload systemXml from the saved file when it is not
 * in memory, and device fields live in fieldTable and are stored through DataStore.
 */
package hds.hitrack.dfmon;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Poll agent that collects admin data from a cluster over REST.
**/
final class HciPoller extends DeviceBase
{
	/**
	 * UserId takes the last slot of the field table, and fieldCount is one past it, so the table
	 * that initFields sizes holds 20 fields.
	 */
	private static int userIdIndex = 19;
	private static int fieldCount = userIdIndex + 1;

	/**
	 * Negative ids that are never stored: getFieldString resolves -201 to the data directory and
	 * -202 to the XML file inside it.
	 */
	private static int dataDirPathId = -201;
	private static int xmlFileId = -202;

	/**
	 * Fetched in this order by process; each name also wraps its response and gives the singular
	 * element name in fetchSection.
	 */
	private static final String[] pollSections = { "alerts", "instances", "licenses", "setup" };
	private static String adminApiPath = "api/admin";
	private static int retryCount2;

	/*
	 * Template describes merges to apply to poll results.
	 */
	private static String pollResultTemplate =
		"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
		+ "<PollResult>"
		+ "<alerts><alerts rename=\"alertsList\"><Element rename=\"alert\"/></alerts></alerts>"
		+ "<instances><instance delete=\"alerts\"><services><Element rename=\"service\"/></services></instance></instances>"
		+ "<licenses rename=\"licensesList\"><licenses><Element rename=\"license\"/></licenses></licenses>"
		+ "<setup delete=\"welcomeMessage\"><realms><Element rename=\"realm\"/></realms></setup>"
		+ "</PollResult>";

	/**
	 * Second path segment under the file store, so data directories look like
	 * FileStore/HCI/<serial>.
	 */
	static String productName = "HCI";

	private static final int pollIntervalMs = 90000;

	/**
	 * Repository direction
	**/
	private static String fileStoreName = "FileStore";

	/**
	 * Remember load time of settings file - not intended as a request to reload.
	**/
	private static Date lastSettingsLoad = new Date(0L);

	/**
	 * Read by buildReportXml and refreshed from settings at the start of process; hiddenIpText is
	 * the value the mask helpers write over named fields.
	 */
	private static boolean hideIpAddresses = false;
	private static String hiddenIpText = "(masked)";

	// -----
	// Instance variables

	private FileStoreDevice pollContext;

	/**
	 * Created fresh in process for each poll and set back to null at its end; ensureLoggedIn
	 * replaces it after each logon.
	 */
	private HttpRequest httpClient;
	/**
	 * Bearer token sent with every admin request; null or empty makes ensureLoggedIn log on again.
	 */
	private String accessToken;
	/**
	 * Set to the epoch by initState, so the first check in ensureLoggedIn treats the token as
	 * expired.
	 */
	private Date tokenExpiry;
	private boolean dirty2;
	/**
	 * Root of the merged poll result, reset to an empty PollResult at the start of each poll.
	 */
	private XmlNode systemXml;
	/**
	 * Alerts held for comparison by removeStaleAlerts; initState starts it as an empty Reportable
	 * node.
	 */
	private XmlNode reportableAlerts;

	/**
	 * Creates a new device: sets the address and descriptive fields, schedules the first poll and
	 * writes the record before initState clears the logon state.
	 */
	HciPoller(String deviceNameA, String deviceLocA,
		String serialNumA, String locationA, String ipA, String remoteUserIdA)
	{
		super('\u0143');

		initFields();

		NetworkAddress ipAddrA;
		// An empty address becomes NOT_SET so that NetworkAddress still receives a value.
		if ((ipA = ipA.trim()) == null || ipA.length() <= 0)
		{
			ipA = "NOT_SET";
		}
		ipAddrA = new NetworkAddress(ipA, 1);
		portA = ipAddrA;

		// Finding a free position, filling fields and writing the record run under DataStore.lock
		// as one step.
		synchronized (DataStore.lock)
		{
			position = DataStore.findSpace(entryType);
			if (serialNumA == null)
			{
				// A missing serial becomes TMP plus the id, e.g. TMP42 for id 42, so the data
				// directory path still has a last segment.
				serialNumA = "TMP" + getId();
			}
			fieldTable[0].setValue(deviceNameA);
			fieldTable[1].setValue(deviceLocA);
			fieldTable[3].setValue(serialNumA);
			fieldTable[4].setValue(locationA);

			fieldTable[userIdIndex].setValue(remoteUserIdA);

			fieldTable[5].setValue("New Entry");
			((AddressField) fieldTable[14]).setValue(ipAddrA.getId());
			((IntField) fieldTable[7]).setValue(12533);

			pollTimer.schedule(this, 2000);

			DataStore.writeRecord(this);
		}

		initState();
	}

	@Override
	final void markDirty()
	{
		// The data directory path is built from the current serial field and passed to
		// deleteQuietly before the base class handles the change.
		deleteQuietly(getFieldString(dataDirPathId));
		super.markDirty();
	}

	/**
	 * Passes the serial numbers of all devices in the 0xF0 type group on for processing.
	**/
	static void reportSerials(String nameA)
	{
		List serialsT = null;
		for (DeviceBase deviceT = (DeviceBase) DeviceBase.getFirst(); deviceT != null; deviceT = (DeviceBase) deviceT.getNext())
		{
			// The mask keeps bits 4 to 11 of the type code, so any code from 0xF0 to 0xFF, e.g.
			// 0xF3 & 0xFF0 = 0xF0, is in the group.
			if ((deviceT.getTypeCode() & 0xff0) == 240)
			{
				if (serialsT == null)
				{
					serialsT = new LinkedList<>();
				}
				serialsT.add(deviceT.getFieldString(3));
			}
		}
		// serialsT stays null when no device matches and is passed on as null.
		purgeDirectory(serialsT, nameA);
	}

	/**
	 * Restores a device from its stored record, then reloads its saved poll XML and reconciles the
	 * serial and alerts.
	 */
	HciPoller(RandomAccessFile fileA)
		throws IOException
	{
		super('\u0143');

		// Must come first so slot 19 holds the UserId field before the loop reads into it.
		initFields();

		// Each field is read from the file in table order, so the record layout follows fieldTable
		// order, with UserId last.
		for (int ii = 0; ii < fieldTable.length; ii++)
		{
			fieldTable[ii].readFrom(fileA);
		}

		// The next poll is scheduled with the stored value of field 18 rather than a fixed delay.
		pollTimer.schedule(this, (int) fieldTable[18].getValue());

		initState();

		// During startup, log any update of serial.
		systemXml = new XmlParser(getFieldString(xmlFileId), true).getRoot();
		// systemXml is loaded from the saved file first because updateSerial and removeStaleAlerts
		// both read it.
		updateSerial();
		removeStaleAlerts(false);
	}

	/**
	 * Some things that are only done at creation and/or startup.
	**/
	private void initState()
	{
		// Handle any problem with serial Number.
		if (getFieldString(3).length() <= 0)
		{
			// A stored record with an empty serial gets the same TMP-plus-id value as a new
			// device.
			setFieldValue(3, "TMP" + getId());
		}

		// Dynamics
		accessToken = null;
		tokenExpiry = new Date(0L);

		this.reportableAlerts = new XmlNode("Reportable");
	}

	static boolean isDemoMode()
	{
		return false;
	}

	/**
	 * Two alerts match only when time, identifier, severity and userName values are all equal; any
	 * exception, such as a missing child, counts as no match and is logged.
	 */
	private static boolean alertsEqual(XmlNode alertA, XmlNode alertB)
	{
		try
		{
			String[] fieldNames = { "time", "identifier", "severity", "userName" };
			for (int ii = 0; ii < fieldNames.length; ii++)
			{
				if (!alertA.getChild(fieldNames[ii]).value.equals(
					alertB.getChild(fieldNames[ii]).value))
				{
					return false;
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			// Names which argument was null when one was; otherwise logs both alerts and the
			// cause.
			if (alertA == null) MessageLog.log(90602, "AlertSame-A1 Null");
			else if (alertB == null) MessageLog.log(90602, "AlertSame-A2 Null");
			else MessageLog.log(90602, "AlertSame(\r\n" + alertA.toString() + "\r\n" + alertB.toString() +
				"\r\n -" + ex);
			return false;
		}
	}

	// ----- Section: Accessors and basic fields

	private void initFields()
	{
		// Both constructors call this before filling fields, so slot 19 is a 30-character UserId
		// string field.
		super.setDefaultType(fieldCount);
		fieldTable[userIdIndex] = new StringField("UserId", 30);
	}

	@Override
	final String getExtraInfo()
	{
		return new String("");
	}

	/** @return String gui field value */
	@Override
	final String getFieldString(int indexA)
	{
		String result;
		switch (indexA)
		{
			case -31: result = "HCI"; break;
			case -30: result = "Server"; break;
			case -11: result = "Server"; break;
			case -10: result = "Example Analytics Suite"; break;

			// data directory path
			case -201:
				// E.g. with the defaults and serial CL1 this gives FileStore/HCI/CL1, so a serial
				// change moves the path.
				result = fileStoreName + File.separator + productName + File.separator + getFieldString(3);
				break;

			// XML file path
			case -202:
				// Builds on the directory path, e.g. FileStore/HCI/CL1/XML.xml.
				result = getFieldString(dataDirPathId) + File.separator + "XML.xml";
				break;

			// Any other index, including 0 to 19, comes from the base class.
			default: result = super.getFieldString(indexA); break;
		}
		return (result);
	}

	/* ========== POLL PROCESSING ========== */

	/**
	 * Fetch a section - adds to existing systemXml, if any.
	**/
	private boolean fetchSection(String sectionA)
	{
		IpAddressPort na = new IpAddressPort(getFieldValue("ip1"), 8000);
		String jsonT = httpClient.getJsonBearer(
			String.format("https://%s:%d/%s/%s", na.host, na.port, adminApiPath, sectionA),
			accessToken);
		// No body fails the section, and process then reads the status code to decide whether to
		// retry.
		if (jsonT == null)
		{
			return false;
		}

		// Handle singular
		XmlParser parser;
		String nameT;
		if ("setup".equals(sectionA))
		{
			nameT = "setupList";
		}
		else if ("contentclasses".equals(sectionA))
		{
			nameT = "contentclass";
		}
		else if ("indexes".equals(sectionA))
		{
			nameT = "index";
		}
		else
		{
			// Plural names drop their last letter, so alerts gives alert and licenses gives
			// license; setup maps to setupList instead.
			nameT = sectionA.substring(0, sectionA.length() - 1);
		}

		// The response is wrapped in an element named after the section, e.g.
		// <alerts>...</alerts>, with a declaration line, and parsed from bytes.
		parser = new XmlParser((
			"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
			"<" + sectionA + ">\r\n" +
			jsonT + "</" + sectionA + ">\r\n").getBytes());

		if (!parser.isValid())
		{
			MessageLog.log(90604, "FAILED TO CONVERT XML: " + jsonT);
			return false;
		}

		// Only direct Element children of the root are renamed; deeper Element nodes are renamed
		// later by the template.
		for (XmlNode itemT : parser.getRoot().getChildren("Element"))
		{
			itemT.tagName = nameT;
		}

		// Each successful section adds to systemXml, which process reset to an empty PollResult
		// before the loop.
		systemXml.mergeFrom(parser.getRoot(), false);
		return true;
	}

	/**
	 * Logon to server at active State.
	 * @return false if failed.
	**/
	private boolean ensureLoggedIn()
	{
		// Verify credentials.
		if ((new Date()).after(tokenExpiry))
		{
			// A token past its expiry is dropped so that the logon below runs.
			accessToken = null;
		}

		if (accessToken == null || accessToken.length() <= 0)
		{
			// Credentials are looked up by the UserId field; only type id 10 is accepted, and it
			// is then read as a SecurityTelnet.
			Credentials credsT = SecurityRegistry.lookupCredentials(getFieldString(userIdIndex));
			if (credsT == null || credsT.getTypeId() != 10)
			{
				setNotMonitored("Invalid User ID", "A valid Remote-User ID must be defined.");
				return false;
			}
			SecurityTelnet credT = (SecurityTelnet) credsT;

			// Form body for a password grant; credential fields 1 and 2 give user name and
			// password, URL-encoded so characters like & cannot split the body.
			String loginT = "grant_type=password" +
				"&username=" + StringUtil.urlEncode(credT.getFieldText(1)) +
				"&password=" + StringUtil.urlEncode(credT.getFieldText(2)) +
				"&scope=*&client_secret=YOUR_CLIENT_SECRET&client_id=YOUR_CLIENT_ID";
			IpAddressPort na = new IpAddressPort(getFieldValue("ip1"), 8000);
			String jsonT = httpClient.postJsonData("https://" + na.host + ":" + na.port + "/auth/oauth", loginT);

			// A 401 or no answer leaves accessToken unset, so the next call tries to log on again.
			if (httpClient.getStatusCode() == 401 || jsonT == null)
			{
				return false;
			}

			XmlParser parser = new XmlParser((
				"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
				"<Response>" + jsonT + "</Response>\r\n").getBytes());

			if (!parser.isValid())
			{
				MessageLog.log(90505, "Auth Request Invalid: " + jsonT);
				return false;
			}

			XmlNode responseRoot = parser.getRoot();
			accessToken = responseRoot.requireChild("access_token").value;

			// Defaults to 10 when expires_in is not a number; the value is taken as seconds, so
			// 3600 puts the expiry 3,600,000 ms ahead.
			long tokenInterval = 10;
			try
			{
				tokenInterval = Long.parseLong(responseRoot.requireChild("expires_in").value);
			}
			catch (NumberFormatException ignored)
			{}
			tokenExpiry = new Date((new Date()).getTime() + (tokenInterval * 1000));

			// Replace the http client after logging in.
			this.httpClient = null;
			StringUtil.pause(300);
			// The new client has default settings, so process sets its debug flag after the first
			// logon.
			this.httpClient = new HttpRequest();

			return true;
		}
		return true;
	}

	/**
	 * Exposed to caller.
	**/
	final XmlNode getSystemXml()
	{
		// Returns the in-memory result when present; otherwise parses the saved file without
		// caching it, and any exception yields an empty PollResult.
		if (this.systemXml != null)
		{
			return this.systemXml.getRoot();
		}
		try
		{
			return new XmlParser(getFieldString(xmlFileId)).getRoot();
		}
		catch (Exception ex)
		{
			MessageLog.log(90606, "Failed to get XML: " + ex);
			return new XmlNode("PollResult");
		}
	}

	private static boolean needSave2()
	{
		return (false);
	}

	/**
	 * Mask IP address fields in an XML fragment.
	**/
	private void maskGroupFields(XmlNode groupTn, String groupNameA, String[] fieldNamesA)
	{
		// Replaces the named children of each Element under the named group with hiddenIpText; a
		// missing or empty group is logged and left as it is.
		if (groupTn == null)
		{
			return;
		}
		XmlNode placeTn;
		if ((placeTn = groupTn.getChild(groupNameA)) == null)
		{
			MessageLog.log(90607, "Group " + groupNameA + " Doesn't exist");
			return;
		}
		XmlNode[] elementTa;
		if ((elementTa = placeTn.getChildren("Element")) == null || elementTa.length <= 0)
		{
			MessageLog.log(90608, "Group " + groupNameA + " is Empty");
			return;
		}
		for (XmlNode elementTn: elementTa)
		{
			for (String fieldNameT: fieldNamesA)
			{
				XmlNode aTn;
				if (elementTn != null && (aTn = elementTn.getChild(fieldNameT)) != null)
				{
					aTn.value = hiddenIpText;
				}
			}
		}
	}

	/**
	 * Mask IP address fields in an XML fragment.
	**/
	private static void maskFields(XmlNode groupTn, String[] fieldNamesA)
	{
		// Same masking applied to direct children of groupTn with no Element level; names that are
		// absent are skipped.
		if (groupTn == null)
		{
			return;
		}
		for (String nameT: fieldNamesA)
		{
			XmlNode aTn;
			if ((aTn = groupTn.getChild(nameT)) != null)
			{
				aTn.value = hiddenIpText;
			}
		}
	}

	private String fetchResource(String pathA)
	{
		// Builds the same admin URL as fetchSection but returns the raw response, with no parsing
		// or merging.
		IpAddressPort na = new IpAddressPort(getFieldValue("ip1"), 8000);
		return httpClient.getJsonBearer(
			String.format("https://%s:%d/%s/%s", na.host, na.port, adminApiPath, pathA),
			accessToken);
	}

	/**
	 * Render the detail view of this device.
	**/
	@Override
	protected final String getJsonDetail(boolean statusA)
	{
		return new DeviceReport(this, statusA).renderDetail();
	}

	/**
	 * JSON POLL: request data and analyze results.
	 * @return 1 when all sections were fetched, 2 on partial or failed access, 3 if the data directory is missing
	**/
	@Override
	protected final int process(FileStoreDevice contextA)
	{
		String pathT;
		File dataDir;
		XmlParser templateParser;
		this.pollContext = contextA;
		int retval;
		boolean fetchOk = true;
		boolean gotSomeData = false;

		// Settings are reread only when ConfigManager reports a load newer than lastSettingsLoad.
		if (ConfigManager.isBeforeLoad(lastSettingsLoad))
		{
			// Reset time first to prevent rentry
			lastSettingsLoad = new Date();

			fileStoreName = ConfigManager.getStringOrDefault("FileStore", fileStoreName);
			hideIpAddresses = ConfigManager.getBoolean("HideIPaddresses");
			hiddenIpText = ConfigManager.getStringOrDefault("HiddenIPText", hiddenIpText);
		}

		// Verify file path
		if (!(dataDir = new File(pathT = getFieldString(dataDirPathId))).exists())
		{
			// A directory that cannot be made ends the poll with 3 before any network call.
			if (!dataDir.mkdirs())
			{
				MessageLog.log(90610, "FAILED TO CREATE DIRECTORY: " + pathT);
				return 3;
			}
			MessageLog.log(90109, "Created directory: " + pathT);
		}

		this.httpClient = new HttpRequest();
		this.httpClient.setDebug(false);
		// Each poll starts from an empty tree, so sections that fail are absent from this poll's
		// file.
		this.systemXml = new XmlNode("PollResult");

		if (!ensureLoggedIn())
		{
			// A failed first logon still rewrites the record through onStart before returning 2.
			onStart();
			this.statusText = "Logon Failed";
			return 2;
		}

		// Only enable debug after is logged in.
		this.httpClient.setDebug(ConfigManager.hasFlags(4096));
		
		// E.g. alerts ok, instances failing with 500, licenses and setup ok gives gotSomeData true
		// and fetchOk false, so the poll reports Partial Success and returns 2.
		for (String itemT: pollSections)
		{
			if (fetchSection(itemT))
			{
				gotSomeData = true;
				continue;
			}

			if (this.httpClient.getStatusCode() == 403)
			{
				// Token rejected: get a new one and retry this section once.
				MessageLog.log(90111, "Fetch another Auth token");
				this.accessToken = null;
				if (!ensureLoggedIn())
				{
					this.statusText = "Logon Failed";
					return 2;
				}
				if (fetchSection(itemT))
				{
					gotSomeData = true;
					continue;
				}
				// A second failure with a fresh token stops the loop, so later sections are not
				// fetched.
				fetchOk = false;
				break;
			}
			// Any other failure marks the poll partial but goes on to the next section.
			fetchOk = false;
		}

		// If got any data, store it; otherwise report no access.
		if (gotSomeData)
		{
			// The template renames and deletes nodes in systemXml; if it does not parse, the
			// merged data is written without reshaping.
			templateParser = new XmlParser((pollResultTemplate).getBytes());
			if (templateParser.isValid())
			{
				XmlNode.applyTemplate(templateParser.getRoot(), this.systemXml);
			}

			// write to file
			String fileNameT = getFieldString(xmlFileId);
			// The file is overwritten on every poll that got data, with a declaration line
			// followed by the tree.
			try (BufferedWriter xmlFileT = new BufferedWriter(new FileWriter(fileNameT)))
			{
				xmlFileT.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
				xmlFileT.write(this.systemXml.toString());
				xmlFileT.close();
			}
			catch (IOException ex)
			{
				MessageLog.log(90603, "FAILED TO WRITE SYSTEM XML: '" + fileNameT + "' - " + ex);
			}

			// Must follow the template step, since updateSerial reads licensesList/clusterId, a
			// name only the template creates.
			updateSerial();

			if (fetchOk)
			{
				this.statusText = "Okay";
				retval = 1;
				// Date field 9 is set only on full success, while field 8 is set whenever any
				// section came back.
				setDate2(9);
			}
			else
			{
				this.statusText = "Partial Success";
				retval = 2;
			}
			setDate2(8);
		}
		else
		{
			this.statusText = "No Access";
			retval = 2;
		}

		// The client is dropped after every poll that reaches here, and onStart then writes the
		// record.
		this.httpClient = null;
		onStart();
		return retval;
	}

	// --------- Section: Gui interface ---------

	@Override
	protected final void onChar(char cmdA)
	{
		if (!isEnabled()) return;

		// Use the cached poll results, loading them from file if needed.
		String cacheT = buildReportXml(cmdA);
		if (cacheT == null)
		{
			return;
		}
		// save to zip
		DumpWriter zw = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_hci.zip", cmdA);
		try
		{
			zw.addEntry("<siteid>_<serial>_<timestamp>_<unique>_hciConfig.xml", null);
			byte[] bytesT = cacheT.getBytes();
			zw.write(bytesT, 0, bytesT.length);
			zw.addDeviceInfo(deviceIndex, periodicType, 0);
		}
		catch (IOException ex)
		{
			MessageLog.log(90612, "FAILED TO CREATE REPORT ZIPFILE - " + ex);
		}
		zw.close();
	}

	private static void loadSettings()
	{
		// Same settings refresh that process performs at its start.
		if (ConfigManager.isBeforeLoad(lastSettingsLoad))
		{
			// Reset time first to prevent rentry
			lastSettingsLoad = new Date();

			fileStoreName = ConfigManager.getStringOrDefault("FileStore", fileStoreName);
			hideIpAddresses = ConfigManager.getBoolean("HideIPaddresses");
			hiddenIpText = ConfigManager.getStringOrDefault("HiddenIPText", hiddenIpText);
		}
	}

	/**
	 * Build the report document from the cached system XML.
	**/
	private String buildReportXml(char cmdA)
	{
		// Loads from the saved file when systemXml is not in memory; a null root means there is
		// nothing to report.
		if (this.systemXml == null)
		{
			this.systemXml = new XmlParser(getFieldString(xmlFileId)).getRoot();
		}
		if (this.systemXml == null)
		{
			return null;
		}

		StringBuilder sb = new StringBuilder(5000);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
		sb.append("<Report>\r\n");
		// appendReport's output, given the hide flag and the command character, comes before the
		// whole poll tree inside Report.
		appendReport(sb, hideIpAddresses, cmdA);
		sb.append(this.systemXml.toString());
		sb.append("</Report>\r\n");
		return sb.toString();
	}

	//--------- Section: Poll Scheduler ---------

	@Override
	final long allocatePosition()
	{
		// Writes the record, then returns the position that was found for it at creation.
		DataStore.writeRecord(this);
		return (position);
	}

	@Override
	final void onStart()
	{
		DataStore.writeRecord(this);
	}

	/** Overload specializes the scheduling */
	@Override
	protected final String getExtraScript(String indentA)
	{
		StringBuilder sb = new StringBuilder(1000);
		// Emits name="value"; lines for the serial, the host of interface 1 and the UserId, each
		// value XML-escaped.
		sb.append(indentA + propertyNames[5] + "=\"" + StringUtil.encodeXmlValue(getFieldString(3)) + "\";\r\n"); 
		NetworkAddress na2 = getInterface(1);
		sb.append(indentA + propertyNames[6] + "=\"" + StringUtil.encodeXmlValue(na2.getHost()) + "\";\r\n"); 
		sb.append(indentA + propertyNames[17] + "=\"" + StringUtil.encodeXmlValue(getFieldString(userIdIndex)) + "\";\r\n"); 
		return sb.toString();
	}
	
	/**
	 * Specialized attributes
	 * @return the xml element.
	**/
	@Override
	protected final XmlElement getExtraReport()
	{
		XmlElement result = new XmlElement("deviceSpecificSetting");

		NetworkAddress na2 = getInterface(1);

		// substring(1) drops the first character of each property name to form the attribute name.
		result.setAttribute(propertyNames[5].substring(1),
			StringUtil.encodeXmlValue(getFieldString(3)));
		result.setAttribute(propertyNames[6].substring(1),
			StringUtil.encodeXmlValue(na2.getHost()));
		result.setAttribute(propertyNames[17].substring(1),
			StringUtil.encodeXmlValue(getFieldString(userIdIndex)));
		return result;
	}

	/**
	 * Upon successful fetch, detect serial number;
	 * and if changed from current value, modify the current value.
	**/
	private void updateSerial()
	{
		String oldSerialT = getFieldString(3);
		try
		{
			if (this.systemXml == null)
			{
				this.systemXml = new XmlParser(getFieldString(xmlFileId)).getRoot();
			}
			// The new serial is read from licensesList/clusterId; a null value or the literal text
			// null leaves the serial unchanged.
			String newSerialT = this.systemXml.requireChild("licensesList").requireChild("clusterId").value;
			if (newSerialT == null || newSerialT.equalsIgnoreCase("null"))
			{
				// do Nothing
			}
			else if (newSerialT == null)
			{
				// Do nothing.
			}
			else if (!oldSerialT.equals(newSerialT))
			{
				// A serial whose directory would fall outside FileStore/HCI is refused and logged,
				// and nothing is moved.
				if (!isInsideFileStore(newSerialT))
				{
					MessageLog.log(90614, "FAILED TO CHANGE SERIAL NUMBER FROM " + oldSerialT + " to " + newSerialT);
					return;
				}
				// Move the data directory to follow the new serial number.
				File tmp = new File(getFieldString(dataDirPathId));
				// The old path was captured before this line because the path is built from field
				// 3; e.g. FileStore/HCI/TMP7 is renamed to FileStore/HCI/CL1.
				setFieldValue(3, newSerialT);
				if (!tmp.renameTo(new File(getFieldString(dataDirPathId))))
				{
					MessageLog.log(90614, "FAILED TO CHANGE SERIAL NUMBER FROM " + oldSerialT + " to " + getFieldString(3));
				}
				else
				{
					MessageLog.log(90113, "Serial Number changed from " + oldSerialT + " to " + getFieldString(3));
				}
			}
		}
		catch (Exception ex)
		{
			// Missing children, parse problems and IOException from the path check all end here
			// and are only logged.
			MessageLog.log(90615, "FAILED TO SET SERIAL - " + ex);
		}
	}
	/**
	 * @return true if the data directory for the given serial number lies within the product's file store folder.
	**/
	private static boolean isInsideFileStore(String serialA)
		throws IOException
	{
		// Both paths are made canonical so .. segments resolve first; serial ../x resolves to
		// FileStore/x and is refused, and serial . resolves to the base itself and is refused too.
		File baseT = new File(fileStoreName + File.separator + productName).getCanonicalFile();
		File dirT = new File(fileStoreName + File.separator + productName + File.separator + serialA).getCanonicalFile();
		return !dirT.equals(baseT) && dirT.toPath().startsWith(baseT.toPath());
	}

	/**
	 * Compare the reportable alerts with the polled alerts and remove those logged as gone.
	**/
	private boolean removeStaleAlerts(boolean addNewOnesA)
	{
		// Any exception is logged and gives false; when reportableAlerts has no alert children, as
		// after initState, the outer loop does nothing.
		try
		{
			if (this.systemXml == null)
			{
				this.systemXml = new XmlParser(getFieldString(xmlFileId)).getRoot();
			}

			// Reads alerts/alertsList/alert, the shape produced by the template's renames.
			XmlNode[] newAlertsT = this.systemXml.requireChild("alerts").requireChild("alertsList").getChildren("alert");
			XmlNode[] oldAlertsT = this.reportableAlerts.getChildren("alert");
			for (XmlNode oldT: oldAlertsT)
			{
				for (XmlNode newT: newAlertsT)
				{
					if (alertsEqual(oldT, newT))
					{
						break;
					}
					// A time that cannot be parsed stays 0, so the log line shows the epoch.
					long timeT = 0;
					try
					{
						timeT = Long.parseLong(newT.getChild("time").value);
					}
					catch (Exception ex) {}
					MessageLog.log(90116, StringUtil.format("Alert from %s removed: %s",
						StringUtil.formatDate(new Date(timeT), StringUtil.DATE_FORMAT),
						newT.requireChild("message")));
					
					this.reportableAlerts.removeChild(newT);
				}
			}
		}
		catch (Exception ex)
		{
			MessageLog.log(90617, "FAILED TO UPDATE ALERTS - " + ex);
			return false;
		}
		return false;
	}

	/**
	 * Writes a declaration line and then the node's text to the named file; an IOException is
	 * logged rather than thrown.
	 */
	private static void writeXml(String fileNameA, XmlNode systemNodeA)
	{
		// write to file
		try	
		{
			BufferedWriter xmlFileT = new BufferedWriter(new FileWriter(fileNameA));
			xmlFileT.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
			xmlFileT.write(systemNodeA.toString());
			xmlFileT.close();
		}
		catch (IOException ex)
		{
			MessageLog.log(90603, "FAILED TO WRITE SYSTEM XML: '" + fileNameA + "' - " + ex);
		}
	}
}
