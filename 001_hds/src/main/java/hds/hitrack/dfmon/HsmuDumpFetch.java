/*
 * Polls a storage management unit over SSH and collects its diagnostic logs. process opens a
 * session, reads the server menu to decide whether the unit is embedded or stand-alone and which
 * clusters it manages, and captures the shell prompt. It then refreshes per-cluster credentials
 * from a properties file and, when asked or once a day, runs a log command and downloads the zip
 * it names into a directory keyed by serial number. onChar later packs those zips with an XML
 * report into a dump. Configuration is static and shared by every instance; fetchRequested is set
 * by requestFetch and consumed by the next runScheduledFetch.
 */
package hds.hitrack.dfmon;

import ipworkszip.Zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class HsmuDumpFetch extends DeviceBase {

	/**
	 * Offset added to every event number logged here, so codes run from 90000 upward.
	 */
	private static final int EVENT_BASE = 90000;
	
	// Key Property Indices
	private static int userIdIndex			= 19;
	/**
	 * Fields 19 and 20 extend the base field table; propertyCount, set below, must stay one past
	 * the last index used.
	 */
	private static int promptIndex			= 20;
	
	// transient object status
	private static int propertiesTimestampIndex	= 21;
	/**
	 * These two DateFields start at epoch 0, which runScheduledFetch and readProperties treat as
	 * "never done".
	 */
	private static int diagnosticsTimestampIndex = 22;
	/**
	 * Passed to setDefaultType in initFields as the table size, so fields 0 to 22 exist.
	 */
	private static int propertyCount		= 23;
	
	// transient field values
	private static int statusKey			= -100;
	/**
	 * Negative keys have no slot in the field table; getFieldString answers them from instance
	 * state.
	 */
	private static int fetchPendingKey		= -101;
	/**
	 * getFieldString returns "true" for this key when diagnosticsEnabled is set, and null
	 * otherwise.
	 */
	private static int diagnosticsKey		= -102;
	
	// Status bits:
	private static final int EMBEDDED_FLAG	= 0x10000;
	
	// Transient Status Strings
	private static String localUserStatus	= "Local User";
	/**
	 * Assigned to fetchStatusText in runScheduledFetch to record why the last fetch ran.
	 */
	private static String centralDumpStatus	= "Central Dump-Fetch";
	private static String dailyReportStatus	= "Daily Report";
	
	// Operations:
	private static String propertiesPath	= "/var/opt/smu/conf/mgr/mms.properties";
	
	// Product Code
	static String productDir				= "HSMU";
	/**
	 * Only one of these two modes is acted on in this file: diagnostics collection, enabled by the
	 * SmuCollect setting.
	 */
	static final String [] MODES			= { "Diagnostics", "None" };
	
	// Configuration
	private static final long MINUTES_PER_HOUR	= 60;

	/**
	 * Epoch 0 makes ConfigManager.isBeforeLoad report stale on the first loadConfig call, so the
	 * settings load once at startup.
	 */
	private static Date lastConfigLoad		= new Date(0);
	/**
	 * Minute of the day for the daily report, 0 to 1439; 720 is 12:00.
	 */
	private static int dailyCallMinutes		= 720;
	private static int loginTimeoutSeconds	= 30;
	private static boolean hideIpAddresses	= false;
	private static boolean diagnosticsEnabled	= false;
	/**
	 * When set, process uses allocateSerialSmus75 instead of allocateSerialDefault.
	 */
	private static boolean smus75Control	= false;
	private static String hnasCiphers		= "";
	/**
	 * Remote and local log files are recognised only by containing this text; loadConfig can
	 * replace it.
	 */
	private static String diagPrefix		= "smu_logs";
	
	// instance data:
	private FileStoreDevice poller;
	/**
	 * Open only during a process call; it is set to null before process returns.
	 */
	private SshSession session;
	/**
	 * Synchronized map from server number to HnasCluster. Number 1 is the stand-alone entry.
	 */
	private Map servers;
	/**
	 * Prompt captured after leaving the menu. Commands wait on it to know their output has ended.
	 */
	private String prompt;
	/**
	 * Remote path parsed from the log command's output. process resets it to null on each poll, so
	 * a download happens only after a fetch in that same poll.
	 */
	private String diagnosticsFile;			// Generated Filename
	private boolean fetchRequested;
	private String fetchStatusText;
	
	/**
	 * initFields must run first: it sizes the field table and creates fields 19 to 22, which the
	 * setters below fill. The first poll is scheduled 3 seconds after the record is written.
	 */
	HsmuDumpFetch(String name, String currentService, String regionName, String serialNo, String ipAddress, String hnasUserId) {
		super('\u0138');		
		
		initFields();
		
		// A blank address after trimming is stored as "NOT_SET", so portA always receives some
		// host text.
		String ipuse = ipAddress.trim();
		
		if (ipuse == null || ipuse.length() <= 0)
			ipuse = "NOT_SET";
		

		portA = new NetworkAddress(ipuse, 1);	

		synchronized (DataStore.lock) {
			
			// The slot is reserved and the record written under DataStore.lock, so two new devices
			// cannot claim the same position.
			position = DataStore.findSpace(entryType);

			fieldTable[0].set(name);
			fieldTable[1].set(currentService);
			fieldTable[3].set(regionName);
			fieldTable[4].set(serialNo);
			fieldTable[userIdIndex].set(hnasUserId);
			fieldTable[promptIndex].set("NOT_SET");	// default prompt
			
			fieldTable[5].set("New Entry");
			
			((AddressField)fieldTable[14]).set(portA.getId());
			((IntField)fieldTable[7]).set(12421);
		
			pollTimer.schedule(this, 3000);
			DataStore.writeRecord(this);
		}
	}
	
	/**
	 * Reads each field in table order, so the on-disk record layout must match the order
	 * initFields builds. The next poll is then scheduled from the delay stored in field 18.
	 */
	HsmuDumpFetch(RandomAccessFile raf)		throws IOException {
		super('\u0138');
		
		initFields();
		
		// read fields:
		for (int ix = 0; ix < fieldTable.length; ix++) 	
			fieldTable[ix].readFrom(raf);
		pollTimer.schedule(this, (int)fieldTable[18].getLongValue());
	}
		
	/**
	 * Add an HNAS Server to this SMU
	 * @param hnasServer
	 */
	final void addServer(HnasCluster hnasServer) {
		// Keyed by the cluster's node count. A second cluster with the same count replaces the
		// first.
		servers.put(hnasServer.getNodeCount(), hnasServer);
	}

	
	/**
	 * setDefaultType must run first, because it creates the table that the four added fields are
	 * stored in. Configuration is loaded here so that static settings are current before the first
	 * poll.
	 */
	private void initFields() {
		super.setDefaultType(propertyCount);	
		fieldTable[userIdIndex]	= new StringField("UserId", 30);
		fieldTable[promptIndex]	= new StringField("Prompt", 30, 2);
		fieldTable[propertiesTimestampIndex] = new DateField("Read Properties Timestamp", new Date(0), StringUtil.DATE_FORMAT);
		fieldTable[diagnosticsTimestampIndex] = new DateField("Diagnostics Timestamp", new Date(0), StringUtil.DATE_FORMAT);
		servers	= Collections.synchronizedMap(new HashMap());
		
		fetchRequested = false;
		fetchStatusText = "Unknown";
		
		// load Configuration settings:
		loadConfig();
	}

	/**
	 * Performs the same embedded or stand-alone detection that process runs inline. A "Server: "
	 * menu means an embedded unit and sets EMBEDDED_FLAG. Otherwise stand-alone cluster 1 reads
	 * the "MAC ID" banner, the flag is cleared, and the prompt is captured after "exit".
	 */
	private boolean identifyServers() {
		boolean rv = false;
		
		if ((getStatusBits() & EMBEDDED_FLAG) == 0 
			&& session.waitForPromptOrEnd("Server: ", loginTimeoutSeconds, false)) {
			
			decodeServers();
			updateStatus(EMBEDDED_FLAG, 0);
			return true;
		}
		
		// not an embedded SMU
		if (servers.isEmpty()) 
			servers.put(1, new HnasCluster(this, (short) 1, portA.getHost()));
				
		HnasCluster cluster = (HnasCluster)servers.get(1);	// StandAlone
		
		if (session.waitForPromptOrEnd("MAC ID", 10, false) 
			&& cluster.readServerPrompt(session, session.getReceived())) {

			updateStatus(0, EMBEDDED_FLAG);
			rv = true;
			
			// Get the Command Prompt
			session.send("exit\n");
			session.waitForPromptOrEnd(getFieldString(promptIndex), 5, false);
			fieldTable[promptIndex].set(session.getLineBuffer());
		}
		
		return rv;
	}
	
	/**
	 * Reconciles the servers map with the menu text in the session's received lines. Existing
	 * server numbers start as set bits. Each table row found clears its bit and adds or updates
	 * the cluster. Clusters whose bits are still set afterwards are removed, unless a query is
	 * due.
	 */
	private boolean decodeServers() {
		int status = 0;
		long bitmap = 0;

		for (Iterator it = servers.keySet().iterator(); it.hasNext(); ) {
			int num = ((Integer)it.next()).intValue();
			// Server number n sets bit n, so server 3 contributes 8.
			bitmap |= (1 << num);
		}

		List list = session.getReceived();

		synchronized (list) {
			for (Iterator it = list.iterator(); it.hasNext(); ) {
				String line = (String)it.next();
				// State machine: 0 waits for "available servers:", 1 waits for the "=========="
				// rule, and 2 parses table rows until "please choose a server" moves it to 3.
				switch (status) {
				case 0:
					if (line.toLowerCase().startsWith("available servers:"))
						status = 1;
					break;

				case 1:
					if (line.startsWith("=========="))
						status = 2;
					break;

				case 2:
					// Without a break here, the line that moves the state to 3 is still tried as a
					// table row below.
					if (line.toLowerCase().startsWith("please choose a server"))
						status = 3;

					// A row such as "  2) <ip> ..." splits into "", "2)" and "<ip>", because the
					// leading whitespace gives an empty first token. That yields server 2 with
					// local address "<ip>".
					String tokens[] = line.split("\\s+");	// Split by White Space
					int num = -1;
					try {
						// table of servers
						if (tokens.length >= 3) {
							int ix = tokens[1].indexOf(')');
							// A ')' at index 0 or a missing one leaves num at -1, and the row is
							// ignored.
							if (ix > 0)
								num = Integer.parseInt(tokens[1].substring(0, ix));		// Server number
							
							if (num > 0) {	// valid server number
								HnasCluster hnas = (HnasCluster)servers.get(num);
								if (hnas == null) {
									hnas = new HnasCluster(this, (short)num, tokens[2]);
									servers.put(num, hnas);
								}
								
								hnas.setLocalIp(tokens[2]);
								bitmap &= ~ (1 << num);
							} 
						}

					} catch (Exception ex) {
						// A number that fails to parse only skips that row; decoding goes on with
						// the next line.
						Logger.log(EVENT_BASE + 600, "DecodeServers Error - " + ex);
					}
					break;
				}
			}
		}

		// If the rule or the closing question was never seen, the menu was incomplete, so nothing
		// is purged.
		if (status < 3) {
			Logger.log(EVENT_BASE + 216, "State " + status + " Invalid - Servers Not Checked");
			bitmap = 0;
		}

		// purge remaining items
		for (int num = 0; bitmap != 0 && num < 63; num++, bitmap >>= 1) {
			// num counts up while bitmap shifts right, so bit 0 always refers to server num. The
			// loop ends early once no bits remain.
			if ((bitmap & 0x01l) != 0) {
				HnasCluster hnas = (HnasCluster)servers.get(num);
				if (hnas != null) {
					// A cluster with a query due is kept even though the menu no longer lists it.
					if (hnas.isQueryDue()) {
						Logger.log(EVENT_BASE + 215, "Server # " + num + " NOT deleted: Poll Current");
					} else {
						hnas.markDirty();
						servers.remove(num);
						Logger.log(EVENT_BASE + 103, "Server # " + num + " deleted");
					}
				} else {
					Logger.log(EVENT_BASE + 204, "Server # " + num + " no longer exists");
				}
			}
		}
		return true;
	}


	/**
	 * Mark this as requiring update
	 */
	@Override
	final void markDirty() {
		// Marks every cluster dirty before this device, so a change here also reaches the cluster
		// records.
		for (Iterator it = getServers().iterator(); it.hasNext(); ) {
			HnasCluster hnas = (HnasCluster)it.next();
			hnas.markDirty();
		}
		super.markDirty();
	}

	
	/**
	 * Broadcast a message to all active devices
	 * @param msg
	 */
	static void broadcastMessage(String msg) {
		// Collects the field-3 value of each device whose status bits, masked with 0xff0, equal
		// 128. The list stays null when there are none and is passed to purgeOlderThan with 48.
		List<String> receivers = null;
	
		for (DeviceBase fd = (DeviceBase)firstDevice(); fd != null; fd = (DeviceBase)fd.nextDevice())
			if ((fd.getStatusBits() & 0xff0) == 128) {

				if (receivers == null)
					receivers = new LinkedList<String>();

				receivers.add(fd.getFieldString(3));
			}
		purgeOlderThan(receivers, msg, 48L);
	}

	/**
	 * Run the Daily Report or Schedule a Remote Dump-Fetch
	 * @return
	 */
	private boolean runScheduledFetch() {
		// If no Diagnostics retrieval => return
		if (!diagnosticsEnabled)
			return false;

		// Dump Fetch Service Request:
		Calendar cal;
		
		// Looked up before any work so that status messages can be posted on a central request
		// that already exists.
		DumpFetchRequest dumpRequest = CentralDumpFetch.instance.findDumpRequest(this);
		
		boolean purgeAndFetch = false;		// assume nothing to do
		
		// If there is a request for Remote Fetch
		if (fetchRequested) {
			// The flag is cleared as soon as it is read, so one requestFetch causes one fetch.
			fetchRequested = false;
			purgeAndFetch = true;
			poller.notifyState("UR");
			((DateField)fieldTable[diagnosticsTimestampIndex]).set(new Date());
			
			// fetchStatusText records whether the fetch came from a central dump request or a local
			// request. It is read back through field key -100.
			if (dumpRequest == null)
				fetchStatusText = localUserStatus;
			else
				fetchStatusText = centralDumpStatus;
		}
		
		// check for Scheduled retrieval
		if (!purgeAndFetch) {

			cal = Calendar.getInstance(); 

			// A poll is due from one hour before the DailyCall minute of the day
			int startMinute = (int)(dailyCallMinutes - MINUTES_PER_HOUR);
			
			boolean isWrapped = false;
			
			// DailyCall at 30 gives -30, which becomes 1410 (23:30 the day before). A current time
			// of 00:20 is then shifted to 20 + 1440 = 1460 and counts as inside the window.
			if (startMinute < 0) {
				isWrapped = true;
				startMinute = startMinute + 1440;	// Prior Day
			}
			
			int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
			
			if (isWrapped && nowMinutes < MINUTES_PER_HOUR)
				nowMinutes = nowMinutes + 1440; // Next Day
			
			boolean inDueTime = false;
			if (nowMinutes > startMinute)
				inDueTime = true;

			int todayYear = cal.get(Calendar.DAY_OF_YEAR);
			
			long nowMS = new Date().getTime();
			long lastPoll = fieldTable[diagnosticsTimestampIndex].getLongValue();
			
			// If there is no prior poll OR a later day has been reached
			cal.setTime(
				((DateField)fieldTable[diagnosticsTimestampIndex]).getDate());
			
			// Runs when no fetch has ever been recorded, or when the last one fell on a different
			// day of the year and the window is open. The timestamp is written at once, so later
			// polls that day skip.
			if (lastPoll == 0 || (cal.get(Calendar.DAY_OF_YEAR) != todayYear && inDueTime)) {
				
				((DateField)fieldTable[diagnosticsTimestampIndex]).set(new Date());
				
				if (!diagnosticsEnabled) {
					poller.notifyState("ID");
					return true;
				}
				
				// scheduled daily report
				purgeAndFetch = true;
				fetchStatusText = dailyReportStatus;
			}
		}
		
		if (purgeAndFetch) {
			String line;
			List received;
			
			// add dump request (if required)
			if (dumpRequest == null) {
				// A newly added request is not assigned to dumpRequest, so the started and
				// completed messages below are posted only for a request found at entry.
				if (!CentralDumpFetch.instance.addDumpRequest(this, 30))
					Logger.log(EVENT_BASE + 600, "Failed to Create Local DumpRequest");
			}
			
			// during
			if (dumpRequest != null)
				dumpRequest.setStatusWithMessage(2, "DumpStarted", 
					StringUtil.formatDate(new Date(), StringUtil.LOG_DATE_FORMAT)
					+ " Requesting Dump");						
			
			received = new LinkedList();
			session.send("sudo smu-getlogs\n");
			// The log command can run long, so the wait here is 250 against 10 for other commands.
			if (session.waitForPromptOrEnd(prompt, 250, false)) {
				boolean gotName = false;
				
				received = session.getReceived();
				synchronized (received) {
					for (Iterator it = received.iterator(); it.hasNext(); ) {
						line = (String)it.next();		
						final String matchLine = "[zip] Building zip: ";
						int ix;
						// A "[zip] Building zip: " line gives the path directly and stops the
						// scan. Otherwise the line after "smu logs saved to:" is taken, and a
						// later match overwrites it.
						if ((ix = line.indexOf(matchLine)) >= 0) {
							diagnosticsFile = line.substring(ix + matchLine.length());
							break;
						}
						if (gotName) {		// line after "smu logs saved to:"
							gotName = false;
							diagnosticsFile = line.trim();
						}
						if (line.trim().toLowerCase().startsWith("smu logs saved to:")) {
							gotName = true;
						}
					}
				}
			}
			
			// on Dump Completed:
			if (dumpRequest != null)
				dumpRequest.setStatusWithMessage(7, 
					"DumpCompleted", 
					StringUtil.formatDate(new Date(), StringUtil.LOG_DATE_FORMAT) + " Dump Generated");						
			
			// if matching did not work
			if (diagnosticsFile == null) {
				// If the wait failed, received is still the empty list, so only the count 0 is
				// logged.
				int size = received.size();
				Logger.log(EVENT_BASE + 605, "FAILED TO FIND DIAGNOSTICS FILE: " + size);
				
				synchronized (received) {
					for (Iterator it = received.iterator(); it.hasNext(); ) {
						line = (String)it.next();
						if (size-- < 10)
							Logger.log(EVENT_BASE + 605, line);
					}
				}
			}
		}
		
		return true;
	}


	@Override
	final String getDisplayStatus() {
		return "Available";
	}

	@Override
	final int getDeviceCode() {
		return 4;
	}

	@Override
	final String getExtraInfo() {
		return new String("");
	}

	/**
	 * Negative keys return fixed labels or transient state. Keys -101 and -102 give "true" or
	 * null, never "false".
	 */
	@Override
	final String getFieldString(int ix) {
		switch (ix) {
		default:	
			return super.getFieldString(ix);
			
		case -30:		return "Server";
		case -31:		return "SMU";

		case -10:		return "HNAS SMU";
		case -11:		return "Server";
		case -102:
			if (diagnosticsEnabled)
				return "true";
			break;
		case -101:
			if (fetchRequested)
				return "true";
			break;
		case -100:
			return fetchStatusText;
		}
		return null;
	}
	
	/**
	 * The directory includes the serial in field 3, so changing the serial moves the directory;
	 * the allocateSerial methods rename it.
	 */
	@Override
	final String getDetail() {
		return FileStoreDevice.fileStorePath + File.separatorChar + productDir 
			+ File.separatorChar + getFieldString(3);
	}

	/**
	 * A serial starting with "TMP" is the placeholder set by the allocateSerial methods, so no
	 * transport is returned until a real serial is known.
	 */
	@Override
	final XmlNode getTransport() {
		// check if remote dump acquisition
		if (!ConfigManager.getBoolean("CentralDumpAcquisition"))
			return null;
		
		// Do not upload if no serial number:
		if (getFieldString(3).startsWith("TMP"))
			return null;
		
		XmlNode xn;
		xn = new XmlNode("Systems");
		xn.setAttribute("Serial", getFieldString(3));
		xn.setAttribute("DeviceType", CentralDumpFetch.getDeviceLabel(4));
		xn.setAttribute("NodeType", "SMU");
		xn.setAttribute("Polling", "Dump");

		return xn;
	}

	/**
	 * Copies the map's values into a new list, so callers walk a snapshot rather than the live
	 * map.
	 */
	final List getServers() {
		List list = new LinkedList();
		
		for (Iterator it = servers.keySet().iterator(); it.hasNext(); ) {
			Integer snum = (Integer) it.next();
			list.add(servers.get(snum));
		}

		return list;
	}

	/**
	 * true iff is Embedded SMU
	 * @return
	 */
	final boolean isEmbedded() {
		return (getStatusBits() & EMBEDDED_FLAG) != 0;
	}

	/** Event line format of this SMU's servers for ClusterEvent: 1 (no node column) when embedded, else 0. */
	final int getEventFormat() {
		return isEmbedded() ? 1 : 0;
	}
	
	/**
	 * Open Session to the HNAS SMU
	 * @return open SshSession or null on error
	 */
	final SshSession openSession() {
		// Only credentials of type 10 are accepted. Missing or other types mark the device not
		// monitored and return null without connecting.
		Credentials cred = SecurityRegistry.findCredentials(getFieldString(userIdIndex));
		if (cred == null || cred.getType() != 10) {
			setNotMonitored("Invalid User ID", "A valid Remote-User ID must be defined.");
			return null;
		}
		
		// Always uses port 22 on interface 1's host. The same address is used for the SftpClient
		// download in process.
		IpAddressPort ipPort = new IpAddressPort(getInterface(1).getHost(), 22);
		SshSession mySession = new SshSession(ipPort.host, ipPort.port);

		// Connection Options:
		mySession.setDebug(ConfigManager.hasFlags4(4096));
		mySession.setCiphers(hnasCiphers);
		
		// Credential values 1 and 2 are passed to logOn. A failed logon returns null, which
		// process reports as "Logon Failed".
		if (mySession.logOn(cred.getValue(1), cred.getValue(2))) 
			return 	mySession;
		return null;
	}
	

	@Override
	protected final String getJsonDetail(boolean html) {
		SmuDumpPage page;
		page = new SmuDumpPage(this, html);
		return page.renderXml();	
	}

	/**
	 * Acts only on an existing central request. requestFetch(true) sets the flag even though that
	 * request exists, and the next process run does the fetch.
	 */
	@Override
	final void performDumpFetch2(GenericDumpFetch dumpFetch) {
		
		DumpFetchRequest dumpRequest;		// assume Diagnostics Retrieval
		
		if ((dumpRequest = CentralDumpFetch.instance.findDumpRequest(this)) == null) {
			Logger.log(EVENT_BASE + 500, "No DumpFetchRequest");
			return;
		}
		
		if (!requestFetch(true)) {
			dumpRequest.setStatusWithMessage(5, "DumpFailed", "Unable to request");
			Logger.log(EVENT_BASE + 500, "Unable to Request");
			return;
		}
			
		Logger.log(EVENT_BASE + 100, "Diagnostic Dump Requested for Poll Thread");
	}
	
	/**
	 * Returns 1 after a normal poll, 2 after a failed logon and 3 after a directory error. The
	 * directory-error path returns before setDate2(8) and onStart, so the record is not rewritten
	 * on that path.
	 */
	@Override
	protected final int process(FileStoreDevice poller) {
		this.poller = poller;
		
		statusText = "Okay";
		label = "";

		// Load Configuration:
		loadConfig();
		
		// May Need to Allocate Serial Number:
		if (smus75Control)
			allocateSerialSmus75();
		else
			allocateSerialDefault();
			
		// SMU Diagnostic Filename from log-fetch (default = no diagnostics file)
		diagnosticsFile = null;
		// Reset each poll, so a download happens only if runScheduledFetch finds a file name in
		// this session.
		int poll_done	= 1;
		
		session = openSession();
		if (session != null) {
			boolean gotPrompt = false;
			
			// If not embedded SMU
			if ((getStatusBits() & EMBEDDED_FLAG) == 0) {

				// This computer is not the embedded SMU
				if (session.waitForPromptOrEnd("Server: ", loginTimeoutSeconds, false)) {
					decodeServers();
					updateStatus(EMBEDDED_FLAG, 0);
					gotPrompt = true;
				}
			}

			// not an embedded SMU
			if (!gotPrompt) {
				if (servers.isEmpty()) 
					servers.put(1, new HnasCluster(this, (short)1, portA.getHost()));
				HnasCluster cluster = (HnasCluster)servers.get(1);	// StandAlone
				if (session.waitForPromptOrEnd("MAC ID", 10, false) 
					&& cluster.readServerPrompt(session, session.getReceived())) {
					updateStatus(0, EMBEDDED_FLAG);
					gotPrompt = true;
					
					// Get the Command Prompt
					session.send("exit\n");
					session.waitForPromptOrEnd(getFieldString(promptIndex), 5, false);
					fieldTable[promptIndex].set(session.getLineBuffer());
				}
			}

			// leave the menu and capture the command prompt
			session.send("q\n");
			session.waitForPromptOrEnd(getFieldString(promptIndex), 3, false);
			prompt = session.getLineBuffer();
			setFieldValue(promptIndex, prompt);
			
			// create File store directory
			String dirname = getDetail();	
			File detail = new File(dirname);
			// Both the check and mkdirs must fail for this to count as an error, so an existing
			// directory is reused.
			if (!detail.isDirectory() && !detail.mkdirs()) {
				Logger.log(EVENT_BASE + 612, "FAILED TO ESTABLISH TARGET DIRECTORY: " + dirname);
				updateStatus(15, 3);
				setFieldValue(5, "Directory Error");
				session.logOff();
				session = null;
				return 3;
			}

			// Get properties from mms.properties
			readProperties();
			
			// Must come after readProperties and the prompt capture, since it sends commands on
			// the same session and waits on prompt.
			runScheduledFetch();
			
			// end the session:
			session.logOff();

			
			// Download Diagnostics (if any)
			if (diagnosticsFile != null) {
				IpAddressPort ipPort = new IpAddressPort(getInterface(1).getHost(), 22);
				SftpClient sftp = new SftpClient(ipPort.host, ipPort.port, getFieldString(userIdIndex));

				// Connection Options:
				sftp.setDebug(ConfigManager.hasFlags4(4096));
				
				// Check the Filename
				int ix;
				
				// The local name starts at the prefix, so "/tmp/smu_logs_1.zip" is saved as
				// "smu_logs_1.zip" in the detail directory. A path without the prefix is logged
				// and not downloaded.
				if ((ix = diagnosticsFile.indexOf(diagPrefix)) < 0)
					Logger.log(EVENT_BASE + 500, "Diag Filename Invalid: " + diagnosticsFile);
				
				if (ix >= 0 && sftp.connect()) {
					try {
						// the unqualified local filename:
						String fileName = diagnosticsFile.substring(ix);
						String localName = getDetail() + File.separatorChar + fileName;

						if (sftp.downloadFile(diagnosticsFile, localName)) {
							// The remote copy is deleted only after a successful download. A
							// failed delete is logged, and processing continues.
							if (!sftp.deleteFile(diagnosticsFile))
								Logger.log(EVENT_BASE + 506, "Remote Delete Failed ! - " + diagnosticsFile);
							
							Logger.log(EVENT_BASE + 107, "Downloaded: " + diagnosticsFile + " to " + localName);
							
							// .zip open and delete pgdump.sql
							try {
								Zip zipTool = new Zip();
								zipTool.setRuntimeLicense(ConfigManager.buildKey(4));
								zipTool.setArchiveFile(localName);
								// Removes the pgdump.sql entry from the downloaded archive. A
								// failure is logged, and the download is still kept.
								zipTool.delete("pgdump.sql");
							} catch (Exception exx) {
								Logger.log(EVENT_BASE + 617, "FAILED TO DELETE PGDUMP - " + exx);
							}
							
							// Delete Prior Entries
							File pathdir = new File(getDetail());
							if (pathdir.isDirectory()) {
								String [] fileList = pathdir.list();
								
								for (String dirFile : fileList) {
									
									// Keeps the new file and any file without the prefix; every
									// other prefixed regular file is deleted.
									if (dirFile.equals(fileName))
										continue;	// just created
									
									if (dirFile.indexOf(diagPrefix) < 0)
										continue;	// don't delete other files
									
									String deleteMe = getDetail() + File.separatorChar + dirFile;
									File delFile = new File(deleteMe);
									if (delFile.isFile()) {
										if (delFile.delete())
											Logger.log(EVENT_BASE + 100, "File Deleted: " + dirFile);
										else
											Logger.log(EVENT_BASE + 500, "FAILED TO DELETE: " + dirFile);
									}
								}
								
							} else 
								Logger.log(EVENT_BASE + 500, "Local Diag Directory - not a Directory");
						}
						
					} catch (Exception ex) {
						Logger.log(EVENT_BASE + 616, "FAILED TO PROCESS DIAGNOSTIC FETCH: " + ex);
					}
				
					sftp.disconnect();
				}
				
				// report the dump if it was requested
				poller.notifyState("DG");
				DumpFetchRequest dumpRequest;					
				if ((dumpRequest = CentralDumpFetch.instance.findDumpRequest(this)) != null)
					supportsType('D');
			}
			
			// Set only after a successful logon; setDate2(8) below runs after both logon outcomes.
			setDate2(9);

		} else {

			Logger.log(EVENT_BASE + 509, "Logon Failed");
			
			poll_done = 2;
			statusText = "Logon Failed";
		}
		
		session = null;
		
		setDate2(8);
		onStart();
		return poll_done;
	}

	
	/**
	 * Builds one zip holding an XML report first and then every regular file in the detail
	 * directory whose name starts with diagPrefix.
	 */
	@Override
	protected final void onChar(char type) {

		// If there is no activity
		if (!isReadyToReport())
			return;
		
		DumpWriter dumpFile = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_hsmu.zip", type);
		try {
			String reportName = "<siteid>_<serial>_<timestamp>_<unique>_hsmu.xml";
			dumpFile.beginEntry(reportName, null);
			
			// Create the Report
			String report = buildXmlReport(type);
			
			byte [] chunk = report.getBytes();
			dumpFile.write(chunk, 0, chunk.length);			
			
			// add files
			File pathdir = new File(getDetail());
			if (pathdir.isDirectory()) {
				String [] fileList = pathdir.list();
								
				for (String shortName : fileList) {
	
					File dirFile = new File(getDetail()  + File.separatorChar + shortName);
					if (!dirFile.isFile() || !shortName.startsWith(diagPrefix))
						continue;
					
					// Underscores become hyphens and ".zip" gains a "<srnum>" suffix, so
					// "smu_logs_1.zip" becomes "smu-logs-1<srnum>.zip" after the common prefix.
					String entryName = StringUtil.format("<siteid>_<serial>_" +
							"<timestamp>_<unique>_%s", new Object[] { shortName.replace('_', '-').replace(".zip", "<srnum>.zip") });
					
					dumpFile.beginEntry(entryName, null);

					// Copied in 1024-byte chunks. The finally block closes the file even if a
					// write fails.
					InputStream is = new FileInputStream(dirFile);
					try {
						// read data
						int nread;
						byte[] bytes = new byte [1024];
						while ((nread = is.read(bytes)) > 0)
							dumpFile.write(bytes, 0, nread);
					} finally {
						is.close();
					}
				}
			} 
			
			if (type == 'D') {
				dumpFile.finishEntry();
				dumpFile.addRecord(0, "Dump Request");
			}
			
			dumpFile.writeSummary(deviceIndex, periodicType, 0);
			
		} catch (IOException ex) {
			Logger.log(EVENT_BASE + 607, "FAILED TO CREATE REPORT ZIPFILE - " + ex);
		}
		// Outside the try, so the writer is closed whether the report succeeded or an IOException
		// was logged.
		dumpFile.close();		
	}
	
	
	
	
	/**
	 * This Method Load Configuration Parameters:<br>
	 * DailyCall<br>
	 * HideIPaddresses<br>
	 * SmuCollect<br>
	 * HNASciphers<br>
	 */
	private static void loadConfig() {
	
		// Every field is static, so one reload serves every instance. Nothing is reread until
		// ConfigManager reports a newer load than lastConfigLoad.
		if (ConfigManager.isBeforeLoad(lastConfigLoad)) {
			lastConfigLoad = new Date();
			
			dailyCallMinutes = ConfigManager.getIntOrDefault("DailyCall", 720);
			hideIpAddresses	= ConfigManager.getBoolean("HideIPaddresses");
			// Enabled when SmuCollect contains "diagnostic" in any case, so "Diagnostics" matches
			// too.
			diagnosticsEnabled = (ConfigManager.getStringOrDefault("SmuCollect", "").toLowerCase().indexOf("diagnostic") >= 0);
			hnasCiphers = ConfigManager.getStringOrDefault("HNASciphers", hnasCiphers);
			smus75Control = (ConfigManager.getStringOrDefault("TuneSWControl", "").toLowerCase().indexOf("smus75") >= 0);
			
			diagPrefix = ConfigManager.getStringOrDefault("HnasSmuDiagPrefix", diagPrefix);
			
			loginTimeoutSeconds = ConfigManager.getIntOrDefault("HNASSmuLoginTimeoutSeconds", 30);
		}
	}
	
	/**
	 * Read the mms.properties file to get HNAS Usernames and Passwords
	 * No Commands Executed if embedded Smu
	 * Skipped if the last read is newer than an hour
	 */
	private void readProperties() {
		// The timestamp is written before the command runs, so a failed read also waits an hour
		// before the next try.
		if (isEmbedded())
			return;	// no action 
					
		Date now = new Date();
		if ((now.getTime() - fieldTable[propertiesTimestampIndex].getLongValue()) < 3600000)
			return;
		
		((DateField)fieldTable[propertiesTimestampIndex]).set(now);

		
		poller.notifyState("RP");

		// Debug is off while the file is printed and is restored only after the prompt returns. If
		// the wait fails, it stays off until the next change.
		session.setDebug(false);
		session.send("cat " + propertiesPath + "\n");
		if (session.waitForPromptOrEnd(prompt, 10, false)) {

			session.setDebug(ConfigManager.hasFlags4(4096));
			
			Set snums = servers.keySet();
			List received = session.getReceived();
			
			synchronized (received) {
				String line;
				
				for (Iterator it = received.iterator(); it.hasNext(); ) {
					line = (String)it.next();
					
					// A "cat: " line is the shell's error for an unreadable file; parsing stops
					// there.
					if (line.startsWith("cat: ")) {
						Logger.log(EVENT_BASE + 502, "Cannot Read Properties file: " + line);
						break;
					}
	
					// Lines with at least four ';' fields are taken as
					// address;user;password;version. Any "key=" before the address is removed, so
					// "x=<ip>;u;p;v" yields "<ip>".
					String [] fields =  line.split(";");	// Split by ";"
					
					//	ip__;__user;__pass;__ver_
					if (fields.length >= 4) {
						int ix;
						if ((ix = fields[0].indexOf('=')) >= 0)
							fields[0] = fields[0].substring(ix + 1);
						
						for (Iterator itx = snums.iterator(); itx.hasNext(); ) {
							Integer snum = (Integer)itx.next();
							HnasCluster hnas = (HnasCluster)servers.get(snum);
							
							// Matches each cluster's field 22 against the address and stores the
							// user in field 29 and the password in field 30.
							if (hnas.getFieldString(22).equals(fields[0])) {
								Logger.log(EVENT_BASE + 119, "Read username and password for: " + fields[0] + " " + fields[1]);
								hnas.setFieldValue(29, fields[1]);
								hnas.setFieldValue(30, fields[2]);
							}
						}
					}
				}
			}
		
		}
	
	}
	
	
	/**
	 * Emits the common report, the two timestamps, then each cluster element followed by a Nodes
	 * list of index and serial from node properties 1 and 3.
	 */
	private String buildXmlReport(char type) {
		StringBuilder xml = new StringBuilder(5000);
		
		xml.append("<?xml version=\"1.0\"?>\r\n");
		xml.append("<Report>\r\n");
		appendReport(xml, hideIpAddresses, type);
		
		xml.append("<Files>\r\n");
		xml.append("<File type=\"diagnostics\" timestamp=\"" +
			getFieldString(diagnosticsTimestampIndex) + "\"/>\r\n");
		xml.append("<File type=\"properties\" timestamp=\"" +
			getFieldString(propertiesTimestampIndex) + "\"/>\r\n");
		xml.append("</Files>\r\n");
		
		// Report Cluster Data
		xml.append("<Clusters>\r\n");
		
		Set snums = servers.keySet();
		for (Iterator it = snums.iterator(); it.hasNext(); ) {
			Integer snum = (Integer)it.next();
			HnasCluster hnas = (HnasCluster) servers.get(snum);
			xml.append("<Cluster index=\"" + snum 
				+ "\" serial=\"" + hnas.getFieldString(3) + "\"/>\r\n");
			
			List nodes = hnas.getNodes();
			xml.append("<Nodes>\r\n");
			for (Iterator itx = nodes.iterator(); itx.hasNext(); ) {
				HnasSmuNodeRecord node = (HnasSmuNodeRecord)itx.next();
				xml.append("<Node index=\"");
				xml.append(node.getPropertyValue(1));
				xml.append("\" serial=\"");
				xml.append(node.getPropertyValue(3));
				xml.append("\"/>\r\n");
			}
			
			xml.append("</Nodes>\r\n");
		}

		xml.append("</Clusters>\r\n");
		

		xml.append("</Report>\r\n");
				
		return xml.toString();
	}
	
	/**
	 * Asks for a fetch without allowing a prior central request. The reply notes whether it was
	 * started, and the next process run does the work.
	 */
	@Override
	protected final String getCustomField(String name) {

		XmlElement detail = new XmlElement("dump");
		
		boolean goodStatus = false;		// assume failure
		String  statusNote = "";
		
		if (!requestFetch(false)) {
			goodStatus = false;
			Logger.log(EVENT_BASE + 600, "FAILED TO START LOGFETCH! ");
			detail.addChild(new XmlElement("note").setAttribute("text", "LogFetch could not be started"));
		} else {
			Logger.log(EVENT_BASE + 100, "Starting Log Fetch");
			goodStatus = true;
			statusNote = "Log Fetch Started.";
			detail.addChild(new XmlElement("note").setAttribute("text", "LogFetch was started"));
		}
		
		detail.setAttribute("error", goodStatus);
		detail.setAttribute("errorText", statusNote);
		
		return detail.toString();
	}
	
	/**
	 * Writing the record is what assigns position, so it is written before the position is
	 * returned.
	 */
	@Override
	final long allocatePosition() {
		DataStore.writeRecord(this);
		return position;
	}
	
	@Override
	final void onStart() {
		DataStore.writeRecord(this);
	}

	/**
	 * Emits lines of the form name="value"; for the host and the user ID, with both values
	 * escaped.
	 */
	@Override
	protected final String getExtraScript(String indent) {
		StringBuilder xml = new StringBuilder(1000);

		NetworkAddress iface = getInterface(1);

		xml.append(indent + propertyNames[6] +
			"=\"" + StringUtil.escape(iface.getHost()) + "\";\r\n");
		xml.append(indent + propertyNames[17] +
			"=\"" + StringUtil.escape(getFieldString(userIdIndex)) + "\";\r\n");
		
		return xml.toString();
	}

	@Override
	protected final XmlElement getExtraReport() {
		XmlElement xml = new XmlElement("deviceSpecificSetting");

		NetworkAddress iface = getInterface(1);

		// The first character of each property name is dropped to form the attribute name.
		xml.setAttribute(propertyNames[6].substring(1),
			StringUtil.escape(iface.getHost()));
		xml.setAttribute(propertyNames[17].substring(1),
			StringUtil.escape(getFieldString(userIdIndex)));

		return xml;
	}

	@Override
	final int computeStatus(XmlNode node) {
		return 30;
	}

	
	/**
	 * Allocate Serial Number:<br>
	 * Uses Serial of Corresponding node as serial number<br>
	 * It not found use TMPnnn format.
	 */
	private void allocateSerial() {
		// Chooses the same strategy as process, based on the TuneSWControl setting.
		if (smus75Control)
			allocateSerialSmus75();
		else
			allocateSerialDefault();
	}

	/**
	 * Allocate Serial Number:<br>
	 * Uses Serial of Corresponding node as serial number<br>
	 * It not found use TMPnnn format.
	 */
	private void allocateSerialDefault() {
		// Keeps the current serial if any node reports it. Otherwise it takes the first node
		// serial that no other active device with a different IP1 already uses. The scan goes on
		// after a candidate is found, in case a later node matches the current serial.
		String newSerial = "NOT_SET";
		String curSerial = getFieldString(3);

		File drop = new File(getDetail());
		
		// productDir is one shared static string, so serial choice and the directory rename do not
		// run at the same time across instances.
		synchronized (productDir) {

			outer:
			for (Iterator it = servers.keySet().iterator(); it.hasNext(); ) {

				Integer num = (Integer) it.next();
				HnasCluster node = (HnasCluster)servers.get(num);

				if (node == null)
					continue;

				List nodes = node.getNodes();
				for (Iterator itxx = nodes.iterator(); itxx.hasNext(); ) {
					HnasSmuNodeRecord hdn = (HnasSmuNodeRecord) itxx.next();
					String nodeSerial = hdn.getPropertyValue(3);
					if (curSerial.equals(nodeSerial)) {
						newSerial = nodeSerial;
						break outer;
					}

					// allocate other Serial Number
					boolean found = false;

					for (DeviceBase fd = (DeviceBase)firstDevice(); fd != null; fd = (DeviceBase)fd.nextDevice()) 
						if ((fd.getStatusBits() & 0xff0) == 128		// active HNAS
							&& !fd.getFieldValue("IP1").equals(getFieldValue("IP1"))	/* this HNAS_SMU */
							&& fd.getFieldString(3).equals(nodeSerial)) {
							found = true;
							break;
						}

					if (!found && newSerial.equals("NOT_SET")) {
						newSerial = nodeSerial;
						Logger.log(EVENT_BASE + 114, "Allocate Serial " + nodeSerial + " From Cluster " + num);
					}
				}
			}
		}

		// With no candidate, a "TMP" plus position serial is given only when field 3 is empty; an
		// existing serial is left alone.
		if (newSerial.equals("NOT_SET")) {

			if (getFieldString(3).length() <= 0) {
				newSerial = "TMP" + getPosition();
				setFieldValue(3, newSerial);
				Logger.log(EVENT_BASE + 114, "Allocate Serial " + newSerial);
			}

		} else if (!curSerial.equals(newSerial)) {
			setFieldValue(3, newSerial);

			// perhaps move the old one
			if (!drop.renameTo(new File(getDetail())))
				Logger.log(EVENT_BASE + 613, "FAILED TO RENAME DIRECTORY FROM " + curSerial + " TO " + getDetail());
		}
	}

	
	
	/**
	 * Allocate Serial Number:<br>
	 * Uses Serial of Corresponding node as serial number<br>
	 * It not found use TMPnnn format.
	 */
	private void allocateSerialSmus75() {
		
		// A real serial is never replaced. Only an empty or "TMP" serial is replaced, by the first
		// node serial no other active device with a different IP1 uses.
		String curSerial = getFieldString(3);
		
		// if already allocated, use that
		if (curSerial.length() > 0)
			if (!curSerial.startsWith("TMP"))
				return;
		
		File drop = new File(getDetail());

		synchronized (productDir) {
			outer:
			for (Iterator it = servers.keySet().iterator(); it.hasNext(); ) {

				Integer num = (Integer) it.next();
				HnasCluster cluster = (HnasCluster)servers.get(num);

				if (cluster == null)
					continue;

				List nodes = cluster.getNodes();
				for (Iterator itxx = nodes.iterator(); itxx.hasNext(); ) {
					HnasSmuNodeRecord node = (HnasSmuNodeRecord) itxx.next();
					String nodeSerial = node.getPropertyValue(3);

					boolean socketMatch = false;

					for (DeviceBase fd = (DeviceBase)firstDevice(); fd != null; fd = (DeviceBase)fd.nextDevice()) 
						if ((fd.getStatusBits() & 0xff0) == 128		// active HNAS
							&& !fd.getFieldValue("IP1").equals(getFieldValue("IP1"))	/* this HNAS_SMU */
							&& fd.getFieldString(3).equals(nodeSerial)) {
							socketMatch = true;
							break;
						}

					if (!socketMatch) {
						setFieldValue(3, nodeSerial);
						Logger.log(EVENT_BASE + 114, "Allocate Serial " + nodeSerial + " From Cluster " + num);
						break outer;
					}
				}
			}
		}
		
		// The directory is renamed only when moving from a "TMP" serial to a real one. An empty
		// serial had no directory name to move from.
		if (curSerial.startsWith("TMP") && !getFieldString(3).startsWith("TMP"))
			if (!drop.renameTo(new File(getDetail())))
				Logger.log(EVENT_BASE + 613, "FAILED TO RENAME DIRECTORY FROM " + curSerial + " TO " + getDetail());

		// Runs after the rename check, so a newly given "TMP" serial keeps whatever directory its
		// path names.
		if (getFieldString(3).length() <= 0) {
			String tmpSerial = "TMP" + getPosition();
			setFieldValue(3, tmpSerial);

			Logger.log(EVENT_BASE + 114, "Allocate Serial " + tmpSerial);
		}
	}
	

	@Override
	final void showStorage2() {
		Logger.log(EVENT_BASE, "");

		boolean isEmbedded = isEmbedded(); 
		String embedded = (isEmbedded) ? " SMU (Embedded): " : " SMU (StandAlone): ";
			
		Logger.log(EVENT_BASE + 201, getName() + embedded + toString());
		
		getInterface(1);
		
		if (portA != null)
			portA.logEvent("Port A");

		for (Iterator it = getServers().iterator(); it.hasNext(); ) {
			HnasCluster server = (HnasCluster)it.next();			
			Logger.log(EVENT_BASE + 201, "  Server: " + server.getName());
		}
	}


	/**
	 * Fails when diagnostics are disabled, and also when allowPrior is false and a central request
	 * exists. On success it only sets fetchRequested; the fetch runs in the next process call.
	 */
	final boolean requestFetch(boolean allowPrior) {
		if (!diagnosticsEnabled) {
			Logger.log(EVENT_BASE + 100, "Diagnostics Not Enabled");
			return false;	// not monitoring Diagnostics
		}
		
		if (!allowPrior) {
			DumpFetchRequest dumpFetch = CentralDumpFetch.instance.findDumpRequest(this);
			if (dumpFetch != null) {
				Logger.log(EVENT_BASE + 500, "Prior DumpFetchRequest: " + dumpFetch.toString());
				return false;
			}
		}
		
		fetchRequested = true;
		return true;
	}

}
