/*
 * Keeps one monitored entry that logs on to a remote host over HTTPS, pulls a telemetry payload
 * into a per-serial store directory, and later packs that payload into a report zip. Fields
 * persist in fieldTable; the serial (field 3) names the store directory, and field 19 names the
 * credentials used to log on. process is the poll path: it runs timing checks, then logon, then up
 * to four fetchPayload attempts, then logoff. fetchPayload first POSTs to obtain a telemetry id,
 * then GETs with that id, reshapes the reply and writes data.xml. onChar reads that file back
 * through buildReportXml, and settings for every instance are shared statics reloaded by
 * refreshSettings.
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

final class TelemetryReporter extends DeviceBase
{
	private static final int timeoutMillis = 90000;
	
	
	/**
	 * fieldTable index of the remote user id StringField that initFields installs; logon looks
	 * credentials up by its value.
	 */
	private static int userIdSlot = 19;	
	private static int defaultSlot = 20;

	/**
	 * Negative pseudo-indexes that getFieldString resolves to the store directory and to the
	 * payload file path, not to table fields.
	 */
	private static int storeDirKey = -201;
	private static int payloadFileKey = -202;
	
	private static String dataFolderName = "data";
	// data sub-directory name for HDID devices
	static String hdidFolderName = "HDID";

	/**
	 * Template tree passed with each fetched payload to XmlNode.applyTemplate; its nesting follows
	 * the payload from telemetries through nodes, groups, logs, schedules, policies and dataflows.
	 */
	private static final String telemetrySchemaXml = 
"<Payload>"
+"<telemetry rename=\"telemetries\" >"
+"<Element rename=\"telemetry\" >"
+"<nodes>"
+"<Element rename=\"node\" >"
+"<node rename=\"NODE\" >"
+"<nodeAttributes>"
+"<Element rename=\"attribute\" />"
+"</nodeAttributes>"
+"<agentlessDetails>"
+"<proxies>"
+"<Element rename=\"proxy\" />"
+"</proxies>"
+"</agentlessDetails>"
+"</node>"
+"</Element>"
+"</nodes>"
+"<nodeGroups>"
+"<Element rename=\"nodeGroup\" >"
+"<nodeGroup rename=\"group\" />"
+"<nodeList>"
+"<Element rename=\"node\" />"
+"</nodeList>"
+"</Element>"
+"</nodeGroups>"
+"<logs>"
+"<Element rename=\"logEntry\" >"
+"<logEntry rename=\"LOGENTRY\" />"
+"</Element>"
+"</logs>"
+"<schedules>"
+"<Element rename=\"schedule\" >"
+"<schedule rename=\"SCHEDULE\" >"
+"<data>"
+"<policies>"
+"<Element rename=\"policy\" />"
+"</policies>"
+"</data>"
+"<permissions>"
+"<Element rename=\"permission\" />"
+"</permissions>"
+"</schedule>"
+"</Element>"
+"</schedules>"
+"<policies>"
+"<Element rename=\"policy\" >"
+"<policy rename=\"POLICY\" >"
+"<classificationChains>"
+"<Element rename=\"chain\" >"
+"<items>"
+"<Element rename=\"item\" />"
+"</items>"
+"</Element>"
+"</classificationChains>"
+"<operationChains>"
+"<Element rename=\"chain\">"
+"<items>"
+"<Element rename=\"item\" />"
+"</items>"
+"</Element>"
+"</operationChains>"
+"<permissions>"
+"<Element rename=\"permission\" />"
+"</permissions>"
+"</policy>"
+"</Element>"
+"</policies>"
+"<dataflows>"
+"<Element rename=\"dataflow\" >"
+"<dataflow rename=\"DATAFLOW\" >"
+"<data>"
+"<connections>"
+"<Element rename=\"connection\" >"
+"<routedPolicies>"
+"<Element rename=\"policy\" />"
+"</routedPolicies>"
+"</Element>"
+"</connections>"
+"<nodes>"
+"<Element rename=\"node\" >"
+"<assignedPolicies>"
+"<Element rename=\"policy\" >"
+"<operations>"
+"<Element rename=\"operation\" />"
+"</operations>"
+"</Element>"
+"</assignedPolicies>"
+"</Element>"
+"</nodes>"
+"</data>"
+"<permissions>"
+"<Element rename=\"permission\" />"
+"</permissions>"
+"</dataflow>"
+"</Element>"
+"</dataflows>"
+"</Element>"
+"</telemetry>"
+"</Payload>\r\n";

	/**
	 * Parsed once when the class loads and reused for every fetch.
	 */
	private static XmlNode telemetrySchema = new XmlFile(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +telemetrySchemaXml).getBytes()).getRoot();
	/**
	 * Used by buildReportXml when no valid payload file can be read, so the report still carries
	 * an empty telemetries element.
	 */
	private static String emptyReportXml = "<Payload><telemetries/></Payload>\r\n";

	private static String fileStoreName = "FileStore";
	private static boolean hideIpAddresses = false;
	private static String hiddenIpText = "(masked)";
	/**
	 * Starts at the epoch, so the first refreshSettings call compares against the earliest
	 * possible time.
	 */
	private static Date lastSettingsLoad = new Date(0L);

	private FileStoreDevice reportSink;
	private SecurityTelnet requestOptions;
	private HttpRequest httpSession;
	/**
	 * Session_ID cookie taken from a successful logon and resent on every fetch and on logoff;
	 * logon clears it to null first.
	 */
	private String sessionId;
	/**
	 * Suffix appended to the telemetry URL: empty until a POST returns an id, then "?id=" plus the
	 * encoded id. Anything shorter than 4 characters makes fetchPayload POST for a new id instead
	 * of GETting.
	 */
	private String telemetryQuery;
	/**
	 * Adds "/v1.0.0" to the telemetry URL when true; process flips it each time fetchPayload
	 * reports a 404.
	 */
	private boolean useVersionInUrl;

	TelemetryReporter(String a_name, String a_siteID, String a_serial, String a_org, String a_host, String a_remoteUserId)
	{
		super('\u0134');
		// initFields must run before any field is set or read, because it installs the StringField at
		// index 19 that both constructors fill.
		initFields();
	
		// A blank host is stored as NOT_SET, so a network address is still created.
		String eff_host =a_host.trim();
		if (eff_host == null || eff_host.length() <= 0)
			eff_host = "NOT_SET";
		
		portA = new NetworkAddress(eff_host, 1);

		// The lock covers claiming a slot, filling the fields and registering, so these happen as
		// one step with respect to other DataStore users.
		synchronized (DataStore.lock)
		{
			position = DataStore.findSpace(entryType);
			
			fieldTable[0].setValue(a_name);
			fieldTable[1].setValue(a_siteID);
			fieldTable[4].setValue(a_org);
			fieldTable[userIdSlot].setValue(a_remoteUserId);
			fieldTable[5].setValue("New Entry");
			fieldTable[3].setValue(a_serial);
			((AddressField) fieldTable[14]).setValue(portA.getId());
			((IntField) fieldTable[7]).setValue(12357);
			pollTimer.schedule(this, 2000);
			DataStore.registerDevice(this);
		}
		
		telemetryQuery = "";
		// Loads the shared settings (store root name, IP masking) if the configuration changed
		// since the last load.
		refreshSettings();
	}

	/**
	 * Rebuilds an entry from its persisted record, reading every field in fieldTable order, so
	 * that order must match how the record was written.
	 */
	TelemetryReporter(RandomAccessFile a_file) throws IOException
	{
		super('\u0134');
		initFields();
	
		for (int i = 0; i < fieldTable.length; i++)
			fieldTable[i].read(a_file);
	
		// Field 18, read back from the record, sets the delay for the first scheduled poll.
		pollTimer.schedule(this, (int) fieldTable[18].getValue());

		telemetryQuery = "";
		refreshSettings();
		
		// * restore the telemetry id from the saved payload
		XmlNode id;
		// Without a readable payload file or id element, telemetryQuery stays empty and the first
		// fetch asks for a new id.
		XmlFile xml = new XmlFile(getFieldString(payloadFileKey), true);
		if (xml.isValid())
			if ((id = xml.getRoot().child("telemetries").child("telemetry").child("id")) != null)
				telemetryQuery = "?id=" +StringUtil.urlEncode(id.text);
	}

	/**
	 * Sets the default type and puts the UserId StringField into slot 19; both constructors call
	 * it before touching fields.
	 */
	private void initFields()
	{
		super.setDefaultType(20);
	
		fieldTable[userIdSlot] = new StringField("UserId", 30);
		
		useVersionInUrl = false;
	}

	/**
	 * Collects the serial (field 3) of each device whose status bits masked with 0xff0 equal 64,
	 * then hands the list to purgeDirectory. For example, 0x04F masks to 0x040 and matches, but
	 * 0x0C0 does not. The list stays null when nothing matches.
	 */
	static void notifyReportTasks(String a_ext)
	{
		DeviceBase device;
		List list = null;

		device = (DeviceBase) DeviceBase.firstDevice();
		while (device != null)
		{
			if ((device.getStatusBits() & 0xff0) == 64)
			{
				if (list == null)
					list = new LinkedList();
			
				list.add(device.getFieldString(3));
			}

			device = (DeviceBase) device.nextDevice();
		}

		purgeDirectory(list, a_ext);
	}

	// ********************************************************************************

	@Override
	final String getFieldString(int a_index)
	{
		// Store paths are built from the serial. For serial "AB12" on a '/' system, -201 gives
		// "FileStore/HDID/AB12" (the root follows the FileStore setting), and -202 gives that path
		// plus "/data.xml".
		switch(a_index)
		{
			case -201:
				return fileStoreName +File.separator +hdidFolderName +File.separator +getFieldString(3);
			
			case -202:
				return getFieldString(storeDirKey) +File.separator +"data.xml";
				
			case -10:
				return "HDID";
				
			case -11:
				return "Content Platform";
				
			case -30:
				return "Content Platform";
				
			case -31:
				return "HDID";
		}
		
		// Any other index, including real field indexes, falls through to the base class.
		return super.getFieldString(a_index);
	}
		
	// ********************************************************************************
	// * Fetch Telemetry Content
	//    -2 not found, -1 failed, 0 payload saved, 1 new telemetry id, 2 try again
	// ********************************************************************************
	private int fetchPayload()
	{
		// Uses the session cookie set by logon, so it must run after a successful logon. It
		// returns one of the codes listed above for process to act on.
		String response;
		String ver = (useVersionInUrl ? "/v1.0.0" : "");
		boolean fetch = true;
		// With no id yet, the call is a POST whose body holds field 4 under the siteID key; the
		// reply is expected to carry the new id.
		if (telemetryQuery == null || telemetryQuery.length() < 4)
		{
			fetch = false;
			XmlElement jo = new XmlElement().setLevel(4);

			jo.put("siteID", getFieldString(4));
			IpAddressPort ipa = new IpAddressPort(getInterface(1).getHost(), 443);
			httpSession.addCookie("Session_ID", sessionId);
			response = httpSession.postJsonData(StringUtil.format("https://%s/HDID%s/master/HiTrackHandler/objects/Telemetries/%s", ipa.host + ":" + ipa.port, ver, telemetryQuery), jo.toString());
		}
		else
		{
			IpAddressPort ipa = new IpAddressPort(getInterface(1).getHost(), 443);
			httpSession.addCookie("Session_ID", sessionId);
			response = httpSession.getJson(StringUtil.format("https://%s/HDID%s/master/HiTrackHandler/objects/Telemetries/%s", ipa.host + ":" + ipa.port, ver, telemetryQuery), (SecurityTelnet) null);
		}
		
		int status;
		// Any non-200 status ends the attempt; only 404 is told apart, so process can toggle the
		// versioned URL.
		if ((status = httpSession.getStatusCode()) != 200)
		{
			Logger.log(90500, "PayLoad Fetch Failed: " +status);
			if (status == 404)
				return -2;
				
			return -1;
		}

		XmlNode error;
		XmlNode root;
		// The reply is wrapped in a Payload root before parsing, so the lookups below start from
		// that root.
		XmlFile xml = new XmlFile(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +"<Payload>" +response +"</Payload>").getBytes());
		if (!xml.isValid())
		{
			Logger.log(90500, "failed to decoode payload: " +response);
			return -1;
		}

		root = xml.getRoot();
		
		if (ConfigManager.hasFlags(4096))
			Logger.log(90400, "PAYLOAD = \r\n" +root.toString());

		// After a POST, only the id is taken from the reply; the payload itself comes from the
		// next attempt's GET.
		if (!fetch)
		{
			if ((error = root.child("id")) != null)
			{
				telemetryQuery = "?id=" +StringUtil.urlEncode(error.text);
				Logger.log(90100, "New telemetry id: " +error);
				return 1;
			}
			
			Logger.log(90500, "No Telemetry Id supplied");
			return -1;
		}
		
		// The template runs first and flattening second, because flattenNodes works on the node
		// names the template leaves behind.
		XmlNode.applyTemplate(telemetrySchema, root);
		root = flattenNodes(root);
		
		XmlNode[] children = root.child("telemetries").childrenNamed("telemetry");
		// With no telemetry records, the id is dropped and 2 is returned, so the next attempt
		// POSTs for a fresh id.
		if (children == null || children.length <= 0)
		{
			telemetryQuery = "";
			return 2;
		}
		
		// * if any telemetry records are not complete, sleep and try again
		for (XmlNode child: children)
		{
			if ("eTEL_INPROGRESS".equals(child.child("metadata").child("state").text))
			{	
				Logger.log(90500, "Telemetry in Progress");
				
				// Waits 10000 ms before returning 2, which spaces out the remaining attempts in
				// process.
				StringUtil.sleep(10000);
				return 2;
			}
		}
		
		// * query happy, lets save it so the report can be built
		XmlNode.removeEmpty(root);

		String filename = getFieldString(payloadFileKey);
		// If the write fails, the error is logged but 0 is still returned, so process reports
		// success and buildReportXml later falls back to the empty payload.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename)))
		{

			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
			writer.write(root.toString());
		}
		catch (IOException ex)
		{
			Logger.log(90603, "FAILED TO WRITE PAYLOAD: '" +filename +"' - " +ex);
		}
		
		return 0;
	}

	// ********************************************************************************
	@Override
	protected final String getJsonDetail(boolean a_expanded)
	{
		return (new HdidDetailPage(this, a_expanded).renderHtml());
	}
	
	/**
	 * Logs on only with credentials of type 10 registered under the UserId field, and sets
	 * sessionId from the Session_ID cookie. It returns true only when the status is 200 and that
	 * cookie exists.
	 */
	private boolean logon()
	{
		Credentials cred = null;
		if ((cred = SecurityRegistry.lookup(getFieldString(userIdSlot))) == null || cred.getType() != 10)
		{
			setNotMonitored("Invalid User ID", "A valid Remote-User ID must be defined.");
			return false;
		}

		XmlElement jo = new XmlElement().setLevel(4);

		jo.put("space", "master");
		jo.put("username", cred.getField(1));
		jo.put("password", cred.getField(2));
		
		IpAddressPort ipa = new IpAddressPort(getInterface(1).getHost(), 443);
		String response = httpSession.postJsonData(StringUtil.format("https://%s/HDID/v1.0.0/master/UIController/services/Users/actions/login/invoke" , ipa.host + ":" + ipa.port),
			 jo.toString());

		int status;
		sessionId = null;
		if ((status = httpSession.getStatusCode()) == 200)
		{
			sessionId = httpSession.getCookie("Session_ID");
			if (sessionId != null)
				return true;
			
			return false;
		}
		
		// A non-200 reply with a body is parsed for its message, application and errorID elements
		// purely for the log; the result is false either way.
		if (response != null && response.length() > 0)
		{
			XmlNode root;
			XmlFile xml = new XmlFile(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +"<Error>" +response +"</Error>").getBytes());
			if (xml.isValid())
			{
				root = xml.getRoot();
				Logger.log(90500, StringUtil.format("Logon Failed: Status:%d Message:'%s' appl:%s Error:%s", status,
					root.child("message").text, root.child("application").text, root.child("errorID").text));
			}
			else
				Logger.log(90500, "Failed to decode error response: " +response);

			return false;
		
		}

		Logger.log(90500, "Logon Error Status: " +status);
		return false;
	}
	
	/**
	 * Ends the session with an empty JSON body. It returns false only when no response body comes
	 * back, and the parsed reply is not used.
	 */
	private boolean logoff()
	{
		String request = "{}";
		String response;

		IpAddressPort ipa = new IpAddressPort(getInterface(1).getHost(), 443);
		
		httpSession.addCookie("Session_ID", sessionId);
		response = httpSession.postJsonData(StringUtil.format("https://%s/HDID/v1.0.0/master/UIController/services/Users/actions/logout/invoke" , ipa.host + ":" + ipa.port),
			 request.toString());

		if (response == null || response.length() <= 0)
			return false;

		if (ConfigManager.hasFlags(4096))
			Logger.log(400, "RESPONSE:\r\n" +response);
		
		new XmlFile(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +response).getBytes());
		return true;		
	}

	/**
	 * Status codes: 1 for success or a timing note, 2 for logon or poll failure, 3 when the store
	 * directory cannot be made. It returns 4 if all four attempts pass without success or failure,
	 * for example four 404s or four retries.
	 */
	@Override
	protected final int process(FileStoreDevice a_sink)
	{
		reportSink = a_sink;

		int status = 4;
		String note = null;
		DumpWriter a_store;
	
		refreshSettings();
	
		Date lastCollectionTime = new Date(0);
	
		List a_records = DumpWriter.listDumps(this);
		if (a_records != null && a_records.size() > 0)
		{
			// *** use the most recent dump
			a_store = (DumpWriter) a_records.get(a_records.size() - 1);
			
			Date time = a_store.getLastEntry().timestamp;
			if (time.after(lastCollectionTime))
				lastCollectionTime = time;
		}
		
		Date nextPollTime = getDate2(9);
		Date currTime = new Date();
		Date nextReport = HitDFmon.instance.getNextReportDate();
		Logger.log(90400,
		 		StringUtil.format("Report: %s LastPoll %s NextDaily %s",
		 			StringUtil.format(lastCollectionTime, StringUtil.dateFormat),
		 			StringUtil.format(nextPollTime, StringUtil.dateFormat),
		 			StringUtil.format(nextReport, StringUtil.dateFormat)));

		// Example: last collection at 09:30, next poll at 10:00, now 11:00 and next report at
		// 14:00. Now is less than 8 hours past the poll, and the report is more than 2 hours away,
		// so the note is "NPA:30" (minutes).
		if (lastCollectionTime.before(nextPollTime))
		{
			final long time8hours = 8 * 60 * 60 * 1000;
			
			if ((currTime.getTime() -nextPollTime.getTime()) < time8hours)
				if ((nextReport.getTime() -currTime.getTime()) > 2 * 60 * 60 * 1000)
					note = "NPA:" +(nextPollTime.getTime() -lastCollectionTime.getTime()) /(60 * 1000);
		}

		long delta;
					
		// Set whenever the next report is less than 2 hours after the poll time, negative gaps
		// included, and it replaces any NPA note. For example, a 90-minute gap gives "NPB:90".
		if ((delta = (nextReport.getTime() -nextPollTime.getTime())) < 2 * 60 * 60 * 1000)
			note = "NPB:" +delta /(60 * 1000);
	
		// *** kick out any updates required
		if (note != null)
		{
			reportSink.reportStatus(note);
			return 1;
		}
	
		String a_dir = getFieldString(storeDirKey);
		File a_temp = new File(a_dir);
		if (!a_temp.exists())
			if (!a_temp.mkdirs())
			{
				// * it failed most likely because its in an inaccessible directory
				Logger.log(90607, "FAILED TO CREATE DIRECTORY: " +a_dir);
			
				onStart();
				setNotMonitored("FileStore Not Accessible", "Unable to create FileStore Directories");
			
				return 3;
			}
			else
				Logger.log(90109, "Created directory: " +a_dir);

		int i0;
		
		// A fresh HttpRequest per poll, so cookies and the debug flag do not carry over; it is set
		// back to null at the end.
		httpSession = new HttpRequest();
		httpSession.setAuthScheme(3);
		httpSession.setContentType("application/json");
		httpSession.setDebug(false);

		// A failed logon sets i0 to 100, which skips the fetch loop, but logoff and onStart still
		// run below.
		if (!logon())
		{
			status = 2;
			statusText = "Logon failed";
			i0 = 100;
		}
		else
			i0 = 0;
			
		if (ConfigManager.hasFlags(5120))
			httpSession.setDebug(true);
			
		// At most four fetch attempts; setting i0 to 100 stops the loop after the current case.
		for ( ; i0 < 4; i0++)
		{
			switch(fetchPayload())
			{
				case -2:
					// * this is going to flip flop between "on" and "off" until a "v1.0.0" is sent
					//   and is accepted
					useVersionInUrl = !useVersionInUrl;
					Logger.log(90100, "Use Version In URL Now: " +useVersionInUrl);
					break;

				case -1:	// * failed 
					status = 2;
					statusText = "Poll Failed";
					i0 = 100;
					break;

				case 0:		// happy!
					statusText = "Okay";
					status = 1;
					// Success stamps date fields 9 and 8; field 9 is what the next process call
					// reads as the poll time.
					setDate2(9);
					setDate2(8);
					i0 = 100;
					break;
					
				// Codes 1 and 2 stamp only field 8 and let the loop try again.
				default:
					setDate2(8);
					break;
			}
		}	// for
	
		logoff();
		
		onStart();
		httpSession = null;
		
		return status;
	}
	
	// ********************************************************************************
	// * Build the report zip file for a time slot
	// ********************************************************************************

	@Override
	protected final void onChar(char a_timeSlot)
	{
		// Writes one zip for the time slot, holding a single XML entry built by buildReportXml.
		// The store is closed even when writing throws.
		if (!isReadyToReport())
			return;

		DumpWriter a_store = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_hdid.zip", a_timeSlot);
		String a_ext;
		byte[] a_data;
		try
		{
			a_ext = "<siteid>_<serial>_<timestamp>_<unique>_hdid.xml";
			a_store.addEntry(a_ext, null);
		
			a_data = buildReportXml(a_timeSlot).getBytes();
			a_store.write(a_data, 0, a_data.length);
		
			a_store.write(deviceIndex, periodicType, 0);
		}
		catch (IOException ex)
		{
			Logger.log(90610, "FAILED TO CREATE REPORT ZIPFILE - " +ex);
		}

		a_store.close();
	}

	// ********************************************************************************
	// * If config settings have changed reload them
	// ********************************************************************************
	private static void refreshSettings()
	{
		// Shared by all instances: values are re-read only when ConfigManager reports a load newer
		// than lastSettingsLoad. Missing keys keep the current store name and mask text.
		if (ConfigManager.isBeforeLoad(lastSettingsLoad))
		{
			lastSettingsLoad = new Date();

			fileStoreName = ConfigManager.getStringOrDefault("FileStore", fileStoreName);
		
			hideIpAddresses = ConfigManager.getBoolean("HideIPaddresses");
			hiddenIpText = ConfigManager.getStringOrDefault("HiddenIPText", hiddenIpText);
		}
		
		return;
	}

	////////////////////////////////////////////////////////////////////////////
	// * Move the children of any child named like the upper-cased node name
	// * up into the node itself, repeating until none is left
	////////////////////////////////////////////////////////////////////////////

	private XmlNode flattenNodes(XmlNode a_node)
	{
		// Example: a node named "policy" holding a child "POLICY" that contains "id" and "name"
		// ends with id and name as its own children. The scan restarts after each lift, because
		// lifted children can match again, and every other child is flattened against its own
		// name.
		XmlNode [] childs;
		String [] names;

		String parentName = a_node.name.toUpperCase();
		XmlNode child;

		boolean loop = true;

		while (loop)
		{
			loop = false;

			names = a_node.childNames();
			for (String name : names)
			{
				childs = a_node.childrenNamed(name);

				for (XmlNode child0 : childs)
				{
					child = child0;
					if (child.name.equals(parentName))
					{
						for (String name1 : child.childNames())
							for (XmlNode grandChild0 : child.childrenNamed(name1))
								a_node.addChild(grandChild0);

						child.clear();
						
						a_node.replaceChild(child);
						loop = true;
					}
					else
						flattenNodes(child);
				}
			}
		}

		return a_node;
	}

	/**
	 * Combines the shared device report (IP addresses masked when the setting is on) with the
	 * saved payload file inside one Report root.
	 */
	private String buildReportXml(char a_timeslot)
	{
		StringBuilder a_temp = new StringBuilder(5000);

		a_temp.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
		a_temp.append("<Report>\r\n");
	
		appendReport(a_temp, hideIpAddresses, a_timeslot);

		XmlFile xml = new XmlFile(getFieldString(payloadFileKey));
		if (xml.isValid())
			a_temp.append(xml.getRoot().toXml());
		else
			a_temp.append(emptyReportXml);
			
		a_temp.append("</Report>\r\n");
	
		return a_temp.toString();
	}
	
	/**
	 * Emits one assignment line each for the serial, the host and the user id, with every value
	 * escaped.
	 */
	@Override
	protected final String getExtraScript(String a_nameSpace)
	{
		StringBuilder a_temp = new StringBuilder(1000);
		NetworkAddress na = getInterface(1);
	
		a_temp.append(a_nameSpace +propertyNames[5] +"=\"" +StringUtil.escape(getFieldString(3)) +"\";\r\n");
		a_temp.append(a_nameSpace +propertyNames[6] +"=\"" +StringUtil.escape(na.getHost()) +"\";\r\n");
		a_temp.append(a_nameSpace +propertyNames[17] +"=\"" +StringUtil.escape(getFieldString(userIdSlot)) +"\";\r\n");
	
		return a_temp.toString();
	}

	@Override
	protected final XmlElement getExtraReport()
	{
		// substring(1) drops the first character of each property name, the one getExtraScript
		// writes straight after the namespace.
		XmlElement a_node = new XmlElement("deviceSpecificSetting");
		NetworkAddress n_addr = getInterface(1);
	
		a_node.put(propertyNames[5].substring(1), StringUtil.escape(getFieldString(3)));
		a_node.put(propertyNames[6].substring(1), StringUtil.escape(n_addr.getHost()));
		a_node.put(propertyNames[17].substring(1), StringUtil.escape(getFieldString(userIdSlot)));
	
		return a_node;
	}

}
