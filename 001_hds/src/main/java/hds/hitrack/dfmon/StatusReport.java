/*
 * Builds the text replies served by the web UI service: an about block, configuration listings,
 * transport agents, device types, credential names, network interfaces, device summaries, device
 * details and stored report detail. Each builder assembles nested HtmlBlock objects from
 * ConfigManager, the registries or the device store, and returns the top block's toString(). The
 * static builders read only shared sources. The instance methods use the owning NewUiHttpService
 * for the user, session and request parameters, and attach it to a device before asking that
 * device for output. In the configuration loops a failing item is logged under code 90600 and
 * skipped, so the other items are still returned.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * Instances hold only the owning service, so one is needed only for the methods that read the
 * user, session or request parameters; the static builders can be called without one.
 */
final class StatusReport {

	/**
	 * 90 * 1000 gives 90000 milliseconds, that is 90 seconds.
	 */
	private static final int timeoutMillis = 90 * 1000;
	/**
	 * Captured once when the class initializes; buildDeviceSummary uses it to compute the offset
	 * sent with each summary.
	 */
	private static TimeZone timeZone = TimeZone.getDefault();
	/**
	 * Fallback text shown in the about block when Version or StartTime is not configured.
	 */
	private static String unknownText = "*unknown*";
	/**
	 * Set once by the constructor and read by the instance methods for the user, session and
	 * parameters; it is also assigned as a device's storageProvider before that device is asked
	 * for detail.
	 */
	private NewUiHttpService owner;

	StatusReport(NewUiHttpService hservice) {
		owner = hservice;
	}

	/********* ROUTINES -- STATUS/INFO/REPORT *********/

	// build about information

	final String buildAbout() {
		HtmlBlock about = new HtmlBlock("About");
		about.add("htmVersion", ConfigManager.getStringOrDefault("Version", unknownText));
		about.add("started", ConfigManager.getStringOrDefault("StartTime", unknownText));
		LogonUserSecurity u = owner.getUser();
		WebSession s = owner.getSession();
		// The user id is resolved in order: the placeholder, then field 1 of the logged-on user if
		// one exists, then the session's LDAP_LOGON_USERID if a session exists. The current value
		// is passed as the session default, so a session value wins, and without one the earlier
		// value stays.
		String userId = "*unknown*";
		if (u != null)
			userId = u.getFieldValue(1);
		if (s != null)
			userId = s.getString("LDAP_LOGON_USERID", userId);
		about.add("userid", userId);
		about.add("javaVM", System.getProperty("java.version"));
		about.add("hostOS", System.getProperty("os.name") + " " +
				System.getProperty("os.version") + " " + System.getProperty("os.arch"));
		// get memory stats
		Runtime runtime = Runtime.getRuntime();
		// Integer division by 1024 twice truncates to whole megabytes, giving free/total/max; for
		// example 157286400 free bytes becomes 150, so the text starts "150Mb/".
		StringBuffer mstats = new StringBuffer();
		mstats.append(runtime.freeMemory() / 1024 / 1024);
		mstats.append("Mb/");
		mstats.append(runtime.totalMemory() / 1024 / 1024);
		mstats.append("Mb/");
		mstats.append(runtime.maxMemory() / 1024 / 1024);
		mstats.append("Mb");
		about.add("memory", mstats.toString());
		return about.toString();
	}

	// build base configuration

	static String buildConfigBase() {
		HtmlBlock configBase = new HtmlBlock("ConfigBase");
		configBase.setMode(1);
		// Each row holds the config key, the label shown to the user and a units text, empty when
		// there are none; rows are emitted in this order.
		String[][] items = {
				{"SiteId",                   "Site ID.", ""},
				{"QueryInterval",            "Scan (Poll) Interval", "Seconds"},
				{"SnmpMaxPeriod",            "Max SNMP Poll Period", "Seconds"},
				{"SnmpTimeout",              "SNMP Timeout", "Seconds"},
				{"DailyCall",                "Daily Report", "Hours:Minutes"},
				{"ClarifyOpenCase",          "Open Case if Device Error if Daily Report?", ""},
				{"DailyLogReport",           "Send Monitor Agent Logfiles in Daily Report?", ""},
				{"CallHomeRetry",            "Transport Retry Time", "Seconds"},
				{"CallHomeCount",            "Transport Retry Count", ""},
				{"CentralDumpAcquisition",   "Allow Centralized Dump Acquisitions", ""},
				{"RemoteMicrocodeUpdate",    "Allow Remote Microcode Update", ""},
				{"KeepLogFiles",             "Keep Log Files", "Days"},
				{"MailUser_ThrottleCount",   "Email Limit Count", ""},
				{"MailUser_ThrottleMins",    "Email Limit Time", "Minutes"},
				{"CommsFailureDelay",        "Communication Failure Report Delay", "Seconds"},
				{"NotifyCommError",          "Report Communication Errors?", ""},
				{"HideIPaddresses",          "Hide IP addresses in Reports?", ""},
				{"HideIPmobileApp",          "Hide IP addresses in Mobile App?", ""},
				{"AutoSimpleTrace",          "Send Simple Trace on Device Error?", ""},
				{"TransportSaveDays",        "Keep Transported Files", "Days"},
				{"MaxCallHome24H",           "Maximum Number of Incident Notifications", "Number in 24 Hours"},
				{"DFTempHistoryEnable",      "Maintain Storage Temperature History?", ""},
				{"DF2driveReport",           "Allow HUS/AMS Multi-Drive Reporting?", ""},
				{"HNASreportIncidents",      "Allow HNAS Incident Reports?", ""},
				{"SmuCollect",               "Allow SMU Data Collection?", ""},
				{"HppFetchOptions",          "Allow HPP Additional Reports?", ""},
				{"HNASCiphers",              "HNAS Ciphers", ""},
				{"UcpMaxAgeHours",           "Maximum Age of UCP Director Events", "Hours"},
				{"CiscoIgnored",             "Report Cisco Unsupported PS as Ignored?", ""},
				{"BullSel",                  "Fetch DS7000 System Event Log?", ""},
				{"HM850FCGSData",            "Fetch VSP G/F130, G/F350, G/F370, G/F700, G/F900 FCGS Data?", ""},
				{"HM850ExtVols",             "Fetch VSP G/F130, G/F350, G/F370, G/F700, G/F900 External Volume Data?", ""},
				{"HcpCsEvents",              "HCP-CS Events to Fetch", ""}
		};

		for (int i = 0; i < items.length; i++) {
			try {
				ConfigValue item = ConfigManager.getItem(items[i][0]);
				HtmlBlock b = new HtmlBlock(items[i][0]);
				b.add("name", items[i][1]);
				b.add("type", item.getType());
				b.add("value", item.getValue());
				b.add("default", item.getDefaultValue());
				b.add("units", items[i][2]);
				// handle min and max & option values
				if(item.getType() == "value") {
					// Plain "value" items are read as LongConfigItem, and min and max are added
					// only when bit 0x80000 is set in the item's flags; otherwise the range is
					// left out.
					LongConfigItem lci = (LongConfigItem)item;
					if((lci.getFlags() & 0x80000) != 0) {
						b.add("min", lci.minValue);
						b.add("max", lci.maxValue);
					}
				}
				else if(item.getType() == "tod") {
					// Time-of-day items always carry their min and max.
					DailyTimeConfigItem ti = (DailyTimeConfigItem)item;
					b.add("min", ti.getMin());
					b.add("max", ti.getMax());
				}
				else if(item.getType() == "enum") {
					// Enum options are added as unnamed entries under "options"; null slots in the
					// option array are skipped, so the list can be shorter than the array.
					OptionConfigItem oi = (OptionConfigItem)item;
					String[] ovals = oi.getOptions();
					HtmlBlock opts = new HtmlBlock("options");
					opts.setMode(1);
					for (int n = 0; n < ovals.length; n++) {
						if(ovals[n] != null)
							opts.add(null, ovals[n]);
					}
					b.add(opts);
				}
				// Each item block is wrapped in an unnamed block before it joins the list, whereas
				// buildConfigTcpIp adds its item blocks to the ports block directly.
				HtmlBlock jb = new HtmlBlock();
				jb.add(b);
				configBase.add(jb);
			}
			catch(Exception ex) {
				// Any exception for one row, such as a missing item or a failed cast, is logged
				// with the key and that row is dropped; the loop goes on with the next key.
				Logger.log(90600, "FAILED TO CREATE CONFIG: " + items[i][0] + " - " + ex);
			}
		}
		return configBase.toString();
	}

	// build email configuration

	static String buildEmailSetup() {
		HtmlBlock emailSetup = new HtmlBlock("EmailSetup");
		emailSetup.setMode(1);
		// The registry entry named "Email" is cast to EmailSecurity, and that object writes its
		// own fields into the block.
		EmailSecurity es = (EmailSecurity)SecurityRegistry.getCredentials("Email");
		es.exportTo(emailSetup);
		return emailSetup.toString();
	}

	// build tcp configuration

	static String buildConfigTcpIp() {
		HtmlBlock configTcp = new HtmlBlock("ConfigTcpIp");
		HtmlBlock ports = new HtmlBlock("ServicePorts");
		// Same row layout as in buildConfigBase but without a units column; the rows end up inside
		// a "ServicePorts" block.
		String[][] items = {
				{"HTMLservicePort", "HTTP Service Port"},
				{"SNMPpollPort",    "SNMP Poll Port"           },
				{"DFsslPort",       "SSL DF Controller Port"   },
				{"ActivePortStart", "FTP First Active Port"  },
				{"ActivePortEnd",   "FTP Last Active Port"   }
		};
		for (int i = 0; i < items.length; i++) {
			try {
				ConfigValue item = ConfigManager.getItem(items[i][0]);
				HtmlBlock b = new HtmlBlock(items[i][0]);
				b.add("name", items[i][1]);
				b.add("type", item.getType());
				b.add("value", item.getValue());
				b.add("default", item.getDefaultValue());
				// handle min and max & option values
				if(item.getType() == "value") {
					LongConfigItem lci = (LongConfigItem)item;
					if((lci.getFlags() & 0x80000) != 0) {
						b.add("min", lci.minValue);
						b.add("max", lci.maxValue);
					}
				}
				else if(item.getType() == "tod") {
					DailyTimeConfigItem ti = (DailyTimeConfigItem)item;
					b.add("min", ti.getMin());
					b.add("max", ti.getMax());
				}
				else if(item.getType() == "enum") {
					OptionConfigItem oi = (OptionConfigItem)item;
					String[] ovals = oi.getOptions();
					HtmlBlock opts = new HtmlBlock("options");
					opts.setMode(1);
					for (int n = 0; n < ovals.length; n++) {
						if(ovals[n] != null)
							opts.add(null, ovals[n]);
					}
					b.add(opts);
				}
				ports.add(b);
			}
			catch(Exception ex) {
				Logger.log(90600, "FAILED TO CREATE CONFIG: " + items[i][0] + " - " + ex);
			}
		}
		configTcp.add(ports);

		// Both interface settings share one try, so if reading SftpdInterface fails, DefaultIFace
		// is not added either and one log line covers both.
		try {
			HtmlBlock iface = new HtmlBlock("SftpdInterface");
			iface.add("value", ConfigManager.getItem("SftpdInterface").getValue());
			configTcp.add(iface);

			iface = new HtmlBlock("DefaultIFace");
			iface.add("value", ConfigManager.getItem("DefaultIFace").getValue());
			configTcp.add(iface);
		}
		catch(Exception ex) {
			Logger.log(90600, "FAILED TO CREATE CONFIG: interfaces - " + ex);
		}

		return configTcp.toString();
	}

	// build transport agent list

	static String buildTransportAgents() {
		HtmlBlock tAgents = new HtmlBlock("Transport Agents");
		// A fixed list of 14 choices: HTTPS, FTP and FTPS for each of four relays (ids HU01–04,
		// FNU01–04, FSU01–04), then two manual-entry types with ids HTTP and FTP.
		HtmlBlock replies = new HtmlBlock("New Transports");
		replies.setMode(1);

		HtmlBlock b = new HtmlBlock();
		b.add("id", "HU01");
		b.add("name", "HTTPS (relay01.example)");
		replies.add(b);
		b = new HtmlBlock();
		b.add("id", "HU02");
		b.add("name", "HTTPS (relay02.example)");
		replies.add(b);
		b= new HtmlBlock();
		b.add("id", "HU03");
		b.add("name", "HTTPS (relay03.example)");
		replies.add(b);
		b = new HtmlBlock();
		b.add("id", "HU04");
		b.add("name", "HTTPS (relay04.example)");
		replies.add(b);

		b = new HtmlBlock();
		b.add("id", "FNU01");
		b.add("name", "FTP (relay01.example)");
		replies.add(b);
		b = new HtmlBlock();
		b.add("id", "FNU02");
		b.add("name", "FTP (relay02.example)");
		replies.add(b);
		b= new HtmlBlock();
		b.add("id", "FNU03");
		b.add("name", "FTP (relay03.example)");
		replies.add(b);
		b = new HtmlBlock();
		b.add("id", "FNU04");
		b.add("name", "FTP (relay04.example)");
		replies.add(b);

		b = new HtmlBlock();
		b.add("id", "FSU01");
		b.add("name", "FTPS (relay01.example)");
		replies.add(b);
		b = new HtmlBlock();
		b.add("id", "FSU02");
		b.add("name", "FTPS (relay02.example)");
		replies.add(b);
		b= new HtmlBlock();
		b.add("id", "FSU03");
		b.add("name", "FTPS (relay03.example)");
		replies.add(b);
		b = new HtmlBlock();
		b.add("id", "FSU04");
		b.add("name", "FTPS (relay04.example)");
		replies.add(b);

		b = new HtmlBlock();
		b.add("id", "HTTP");
		b.add("name", "HTTPS (manual entry)");
		replies.add(b);

		b = new HtmlBlock();
		b.add("id", "FTP");
		b.add("name", "FTP(S) (manual entry)");
		replies.add(b);
		tAgents.add(replies);

		HtmlBlock current = new HtmlBlock("Current Transports");
		current.setMode(1);
		// Transports are numbered from 1 to count inclusive. A null slot is logged and skipped,
		// and each emitted "id" is the slot number, so ids can have gaps.
		for(int i = 1; i <= Transport.count(); i++) {
			Transport cha = Transport.get(i);
			if(cha == null)
				Logger.log(90600, "CHA-" + i + " is null !");
			else {
				b = new HtmlBlock();
				b.add("id", i);
				b.add("type", cha.getType());
				b.add("destination", cha.getDestination());
				b.add("enabled", cha.enabled);
				// The transport supplies its own attributes block, which is nested inside its
				// entry.
				HtmlBlock attributes = cha.getAttributes();
				b.add(attributes);
				current.add(b);
			}
		}
		tAgents.add(current);

		HtmlBlock relay = new HtmlBlock("File Relay");
		// Unset values fall back to an empty directory and an "idle" status.
		relay.add("directory", ConfigManager.getStringOrDefault("FileRelayDir", ""));
		relay.add("status", ConfigManager.getStringOrDefault("FileRelayStatus", "idle"));
		tAgents.add(relay);

		HtmlBlock snmp = new HtmlBlock("Snmp Agent");
		snmp.add("managerList", ConfigManager.getStringOrDefault("SNMPRemoteMgrList", ""));
		// The local port defaults to 6662, and each community name defaults to "None", when not
		// configured.
		snmp.add("localPort", ConfigManager.getIntOrDefault("SnmpAgentLocalPort", 6662));
		snmp.add("readName", ConfigManager.getStringOrDefault("SnmpAgentReadName", "None"));
		snmp.add("trapName", ConfigManager.getStringOrDefault("SnmpAgentTrapName", "None"));
		snmp.add("writeName", ConfigManager.getStringOrDefault("SnmpAgentWriteName", "None"));
		tAgents.add(snmp);

		return tAgents.toString();
	}

	static String buildDeviceTypes() {
		HtmlBlock deviceTypes = new HtmlBlock("DeviceTypes");
		deviceTypes.setMode(1);
		DeviceKind.getExportNames();
		// Types are visited by index; a type is left out if its flag letters contain 'q' or it has
		// no short name.
		for(int i = 0; i < DeviceKind.getCount(); i++) {
			DeviceKind dt = DeviceKind.getByIndex(i);
			// skip types flagged with 'q'
			if(dt.getFlagLetters().indexOf('q') >= 0)
				continue;
			// skip types without a short name
			if(dt.getShortName() == null)
				continue;
			HtmlBlock group = new HtmlBlock();
			group.add("typeMnemonic", dt.getShortName());
			group.add("typeName", dt.getDescription());
			group.add("options", dt.getFlagLetters());
			group.add("pollMultiple", dt.getPollMultiple());
			group.add("enabled", dt.isEnabled());
			group.add("displayGroup", dt.getPollFactor());
			group.add("pollGroup", dt.getDeviceClass());
			deviceTypes.add(group);
		}
		return deviceTypes.toString();
	}

	/********* ROUTINES -- DEVICE DETAILS *********/

	// get device detail

	final String getDeviceDetail(String recordId, boolean isJson) {
		Device d = null;
		try {
			// A recordId that is not a number throws here; the catch below logs it and the method
			// returns an empty string.
			long lrecid = Long.parseLong(recordId);
			d = (Device)DataStore.getSpecific2(lrecid);
			if(d == null)
				return new HtmlBlock("error").add("text", "invalid reference").toString();
			// The owning service is attached to the device before its detail is built.
			d.storageProvider = owner;
			// isJson is passed straight to the device, which chooses the output form.
			return d.getJsonDetail(isJson);
		}
		catch(Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Logger.log(90600, "FAILED TO GET DEVICE DETAIL: " + ex);
		}
		return "";
	}

	// request a dump

	final String requestDump(String recordId) {
		Device d = null;
		try {
			long lrecid = Long.parseLong(recordId);
			// Same lookup as getDeviceDetail; an unknown id gives the "invalid reference" error
			// block, and a parse or lookup failure gives an empty string.
			d = (Device)DataStore.getSpecific2(lrecid);
			if(d == null)
				return new HtmlBlock("error").add("text", "invalid reference").toString();
			d.storageProvider = owner;
			// The reply is whatever the device returns as its custom field for an empty key.
			return d.getCustomField("");
		}
		catch(Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Logger.log(90600, "FAILED TO REQUEST DUMP: " + ex);
		}
		return "";
	}

	/********* ROUTINES -- REPORTS *********/

	// read JSON report detail

	static String readReportDetail(String name) {
		// The report path is ftpDir/TransportControlDir/<name>Report.xml, with defaults "ftpDir"
		// and "tControl"; for example, name "Daily" gives ftpDir/tControl/DailyReport.xml.
		String ftpDir = ConfigManager.getStringOrDefault("ftpDir", "ftpDir");
		String controlDir = ftpDir + File.separator +
				ConfigManager.getStringOrDefault("TransportControlDir", "tControl");
		String reportName = controlDir + File.separator +
				name + "Report.xml";
		// The caller supplies name, so the resolved path is checked to lie under the control
		// directory; a name such as "../x" is answered with "Report Not Found".
		if(!isInsideDir(new File(controlDir), new File(reportName)))
			return new HtmlBlock().add(new HtmlBlock("note").add("text", "Report Not Found")).toString();
		// read the companion XML file...
		XmlFile xfile = new XmlFile(reportName, false);
		if(!xfile.isValid())
			return new HtmlBlock().add(new HtmlBlock("note").add("text", "Report Not Found")).toString();
		// The XML's DetailJson child holds the path of the JSON detail file, which is read as
		// given.
		XmlNode detail = xfile.getRoot().findChild("DetailJson");
		if(detail == null)
			return new HtmlBlock().add(new HtmlBlock("note").add("text", "No Report Detail")).toString();
		String detailName = detail.text;
		// open the JSON detail file
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(detailName));
			String jrecord = "";
			String line;
			// Lines are joined with no separator, so the line breaks of the file are dropped; the
			// JSON stays valid only if no token was split across lines.
			while ((line = br.readLine()) != null) {
				jrecord += line;
			}
			br.close();
			return jrecord;
		}
		catch(Exception ex) {
			// On a read failure the reader is closed quietly and the method falls through to the
			// "failed to read Report Detail" note.
			Logger.log(90600, "FAILED TO READ JSON DETAIL '" + detailName + " - " + ex);
			if(br != null)
				try {br.close();}
			catch(Exception ex2) { }
		}
		return new HtmlBlock().add(new HtmlBlock("note").add("text", "failed to read Report Detail")).toString();
	}

	private static boolean isInsideDir(File base, File file) {
		try {
			// Canonical paths resolve "." and ".." segments and symbolic links, so a path that
			// only looks like it is inside the base cannot pass.
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// A trailing separator is ensured so that a sibling such as tControl2/x does not match
			// the base tControl.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		}
		catch(IOException ex) {
			// A path that cannot be resolved counts as outside the directory.
			return false;
		}
	}

	/********* ROUTINES -- BUILD ITEMS *********/


	private static String[] listNicAddresses() {
		// For each interface that has at least one non-loopback address, the interface name is
		// added once, followed by one "name:address" entry per address; for example eth0 with
		// addresses a1 and a2 yields "eth0", "eth0:a1", "eth0:a2".
		NetworkInterface nic;
		// get list of network interfaces
		LinkedList<String> nilist = new LinkedList<String>();
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while(nics.hasMoreElements()) {
				nic = nics.nextElement();
				// add it if it has at least one IP address (other than loopback)
				Enumeration<InetAddress> ips = nic.getInetAddresses();
				boolean first = false;
				InetAddress adrs;
				while(ips.hasMoreElements()) {
					adrs = ips.nextElement();
					if(adrs.isLoopbackAddress())
						continue;
					if(!first)
						nilist.add(nic.getName());
					first = true;
					nilist.add(nic.getName() + ":" + adrs.getHostAddress());
				}
			}
		}
		catch(SocketException sex) {
			// On a SocketException the entries gathered so far are still returned.
			Logger.log(90400, "error in creating NIC list");
		}
		return nilist.toArray(new String[nilist.size()]);
	}

	static String buildNicsJson() {
		NetworkInterface nic;
		// get list of network interfaces
		HtmlBlock nicJson = new HtmlBlock("nics");
		// "NotSet" is sent when no default interface is configured.
		nicJson.add("default", ConfigManager.getStringOrDefault("DefaultIFace", "NotSet"));
		HtmlBlock nicList = new HtmlBlock("nicList");
		nicList.setMode(1);
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while(nics.hasMoreElements()) {
				nic = nics.nextElement();
				// add it if it has at least one IP address (other than loopback)
				Enumeration<InetAddress> ips = nic.getInetAddresses();
				HtmlBlock anic = null;
				InetAddress adrs;
				while(ips.hasMoreElements()) {
					adrs = ips.nextElement();
					if(adrs.isLoopbackAddress())
						continue;
					// The block for an interface is created only on its first non-loopback
					// address, so interfaces with only loopback addresses are left out of nicList.
					if(anic == null) {
						anic = new HtmlBlock(nic.getName());
						anic.setMode(1);
						nicList.add(anic);
						anic.setLevel(4);
					}
					// entry is the IP address of the network interface
					anic.add(null, adrs.getHostAddress());
				}
			}
			// nicList is attached only after enumeration finishes; on a SocketException the reply
			// holds just the default value and no list.
			nicJson.add(nicList);
		}
		catch(SocketException sex) {
			Logger.log(90400, "error in creating NIC list");
		}
		return nicJson.toString();
	}

	private static String buildSecurityNames() {
		HtmlBlock securityNames = new HtmlBlock("securityNames");
		securityNames.setMode(1);
		// Credential names are gathered for types 0 through 7; each entry carries field 0 of the
		// credential and its type label.
		String[] names = SecurityRegistry.getNames(new int[] {0, 1, 2, 3, 4, 5, 6, 7});
		for(String name : names) {
			Credentials cred = SecurityRegistry.getCredentials(name);
			HtmlBlock ci = new HtmlBlock();
			ci.add("name", cred.getFieldText(0));
			ci.add("type", SecurityRegistry.typeLabel(cred.getType()));
			securityNames.add(ci);
		}
		return securityNames.toString();
	}

	final String buildSecurityNamesReport() {
		// A non-empty PARAMALL parameter switches to the per-type listing; otherwise the reply has
		// three parts: Types, Groups and Current.
		String paramAll = owner.getParameter("PARAMALL");
		if(paramAll != null && paramAll.length() > 0)
			return buildSecurityNamesFor(paramAll);
		HtmlBlock securityNames = new HtmlBlock("SecurityNames");
		// definition of types
		HtmlBlock types = new HtmlBlock("Types");
		types.setMode(1);
		// typeDescriptions and typeIndices are read by the same index, so typeIndices must have at
		// least as many entries as typeDescriptions.
		for(int i = 0; i < SecurityRegistry.typeDescriptions.length; i++) {
			HtmlBlock ti = new HtmlBlock();
			ti.add("description", SecurityRegistry.typeDescriptions[i]);
			ti.add("index", SecurityRegistry.typeIndices[i]);
			types.add(ti);		// add to JSON array of Types
		}
		securityNames.add(types);
		HtmlBlock groups = new HtmlBlock("Groups");
		groups.setMode(1);
		// definition of groups
		int[][] groupIndices = {
				SecurityRegistry.groupSnmp, SecurityRegistry.groupSock, SecurityRegistry.groupSSL, SecurityRegistry.groupDF,
				SecurityRegistry.groupHTTPS, SecurityRegistry.groupSymphony, SecurityRegistry.groupRemote
		};
		// groupNames, groupIndices and optionChars are matched by position; the loop runs over
		// groupNames.length, so the other two arrays must keep the same order and at least that
		// length. A blank optionChar is sent as a one-space string.
		String[] groupNames = {"groupSnmp", "groupSock", "groupSSL", "groupDF",
				"groupHTTPS", "groupSymphony", "groupRemote"};
		char[] optionChars = {'c', ' ', ' ', 'f', ' ', 'y', 't'};
		for(int i = 0; i < groupNames.length; i++) {
			HtmlBlock gi = new HtmlBlock();
			gi.add("name", groupNames[i]);
			gi.add("optionChar", Character.toString(optionChars[i]));
			HtmlBlock indices = new HtmlBlock("indices");
			indices.setMode(1);
			for(int j = 0; j < groupIndices[i].length; j++) {
				indices.add(null, groupIndices[i][j]);
			}
			gi.add(indices);
			groups.add(gi);
		}
		securityNames.add(groups);
		// current credentials settings
		HtmlBlock namesArray = new HtmlBlock("Current");
		namesArray.setMode(1);
		// The Current list covers only types 1, 3, 4, 6, 9 and 10, unlike buildSecurityNames.
		String[] names = SecurityRegistry.getNames(new int[] {1, 3, 4, 6, 9, 10});
		for(String name : names) {
			Credentials cred = SecurityRegistry.getCredentials(name);
			HtmlBlock ci = new HtmlBlock();
			ci.add("name", cred.getFieldText(0));
			ci.add("type", SecurityRegistry.typeLabel(cred.getType()));
			namesArray.add(ci);		// add name detail to JSON array of Current
		}
		securityNames.add(namesArray);
		return securityNames.toString();
	}

	private static String buildSecurityNamesFor(String parameter) {
		// The lowercased parameter also names the array. "snmpv3" or "snmp v3" selects level 4 and
		// any other value selects level 0; for example "SNMP V3" becomes "snmp v3" and selects 4.
		String p = parameter.toLowerCase();
		HtmlBlock securityNames = new HtmlBlock("SecurityNames");
		HtmlBlock namesArray = new HtmlBlock(p);
		namesArray.setMode(1);
		securityNames.add(namesArray);
		int typep = 0;
		if(p.equals("snmpv3") || p.equals("snmp v3"))
			typep = 4;
		String[] names = SecurityRegistry.getNamesByLevel(typep);
		for(String name : names) {
			HtmlBlock ci = new HtmlBlock();
			Credentials cred = SecurityRegistry.getCredentials(name);
			// The entry name here is the registry key, not field 0, and the credential then adds
			// its own fields through fill.
			ci.add("name", name);
			cred.fill(ci);
			namesArray.add(ci);
		}
		return securityNames.toString();
	}

	/********* ROUTINES -- DEVICE SUMMARY *********/

	static String buildDeviceSummary(String favs) {
		HtmlBlock devSummary = new HtmlBlock("DeviceSummary");
		// The timestamp is milliseconds since the epoch, and the offset is the zone's offset in
		// milliseconds at that instant, daylight saving included.
		long ts1 = new Date().getTime();
		devSummary.add("htmTimestamp", ts1);
		devSummary.add("timezoneOffset", timeZone.getOffset(ts1));
		// favs is echoed as "response" only when it is non-null.
		if(favs != null)
			devSummary.add("response", favs);
		HtmlBlock devices = new HtmlBlock("Devices");
		devices.setMode(1);
		// Devices are walked as a chain from firstDevice through lookupDeviceFor until it returns
		// null, and each device supplies its own element.
		Device d = Device.firstDevice();
		while(d != null) {
			XmlElement dev = d.toJson();
			devices.add(dev);
			d = d.lookupDeviceFor();
		}
		devSummary.add(devices);
		return devSummary.toString();
	}

	/********* ROUTINES -- DEVICE DESCRIPTION *********/

	// get device description

	static String getDeviceDescription(String recordId) {
		Device d = null;
		// There is no catch here, so a non-numeric recordId throws to the caller instead of
		// returning an empty string, and no storageProvider is set before newUiTest is called.
		long lrecid = Long.parseLong(recordId);
		d = (Device)DataStore.getSpecific2(lrecid);
		if(d == null)
			return "invalid reference";
		return d.newUiTest();
	}

}
