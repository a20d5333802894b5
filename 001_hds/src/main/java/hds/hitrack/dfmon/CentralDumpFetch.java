/*
 * Polls central servers over SOAP and HTTPS for dump and microcode-update requests, starts the
 * accepted ones, and posts their status back. A daemon worker runs cycles that reread settings,
 * rotate the enabled HTTPS transports, start due scheduled microcode requests, and build one
 * PollSites request for all monitored sites. That request goes to the first transport that
 * connects, followed by a Response message reporting the outcome. Accepted requests live in
 * dumpRequests or microcodeRequests under their getKey until the expiry passes drop them, and
 * refused or timed-out ones wait in rejectedDumps or rejectedMicrocode to be reported once.
 * Scheduled microcode requests are saved to an XML file on every change and reloaded by the
 * constructor, and other code reads dumpRequests through the find methods, which mark each hit as
 * handled.
 */
package hds.hitrack.dfmon;

import ipworks.Http;
import ipworks.IPWorksException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background task that polls central servers over HTTPS for dump and microcode-update requests,
 * runs them, and posts their status back. One instance is made by ensureStarted, and its worker
 * thread is started by startThread.
 */
final class CentralDumpFetch implements RpcTask {
	/**
	 * Passed as the first argument of every HttpEventHandler that connect creates.
	 */
	private static final int LISTENER_BASE_ID = 71000;

	/**
	 * The one instance; it is set by ensureStarted and used by stop to reach the worker thread,
	 * and it stays null until the first ensureStarted call.
	 */
	static CentralDumpFetch instance = null;

	/**
	 * Only the low 16 bits of a device code hold the type: getDeviceName and addDumpRequest mask
	 * with this, so a code of 0x20003 is treated as 3, TYPE_HNAS.
	 */
	private static int TYPE_MASK = 0xFFFF;
	/**
	 * The TYPE_ values match the case labels of getDeviceName and getDeviceLabel and are what
	 * getDeviceType returns; TYPE_NONE is its result for an unrecognised type string.
	 */
	private static int TYPE_NONE = 0;
	private static int TYPE_DF800 = 1;
	private static int TYPE_DF850 = 2;
	private static int TYPE_HNAS = 3;
	private static int TYPE_HNAS_SMU = 4;
	private static int TYPE_CB2500 = 5;
	private static int TYPE_CB500 = 6;
	private static int TYPE_CB2000 = 7;
	private static int TYPE_HPP = 8;
	private static int TYPE_BROCADE = 9;
	private static int TYPE_CISCO = 10;
	private static int TYPE_HCP = 11;
	private static int TYPE_HCPAW = 12;
	private static int TYPE_HCPSX0 = 13;
	private static int TYPE_HPE = 18;
	private static int TYPE_HM850 = 44;
	private static int TYPE_HM900 = 45;
	private static int TYPE_DF700 = 101;

	private static int COLOR_RED = 0x00FF0000;

	private static int FLAG_64K = 0x00010000;
	/**
	 * Given to each HttpEventHandler, and tested through Settings.hasFlags in postSoap to decide
	 * whether request and response bodies are logged.
	 */
	private static int FLAG_TRACE = 0x00020000;
	private static int FLAG_NONE = 0;

	private static int STATE_28 = 28;
	/**
	 * State code given to every dump request that addDumpRequestFromNode creates.
	 */
	private static int STATE_29 = 29;
	private static int STATE_30 = 30;
	private static int STATE_31 = 31;
	private static int STATE_32 = 32;
	private static int STATE_33 = 33;
	private static int STATE_34 = 34;
	private static int STATE_44_ALT = 44;

	/**
	 * Sent as the APIVersion attribute on every hit:Poll site element and on the hit:response
	 * element.
	 */
	private static final String API_VERSION = "4";
	/**
	 * This is a relative name, so the FileWriter in saveScheduledRequests resolves it against the
	 * process's working directory.
	 */
	private static final String SCHEDULE_FILE_NAME = "scheduledMicroRequests.xml";
	private static final boolean DEBUG_ENABLED = false;

	/**
	 * postSoap puts this placeholder into lastResponse before each post, so lastResponse is not
	 * null even when no reply can be parsed.
	 */
	private static XmlNode soapBody = new XmlNode("body");

	/**
	 * refreshConfig passes this to Settings.isBeforeLoad and resets it to the current time
	 * whenever it rereads the settings.
	 */
	private static Date lastConfigRead = new Date(0);

	private static String siteId = "NOT_SET";
	private static String buildId = "A0001440";
	private static String version = "v0.0";
	/**
	 * Seconds to sleep after a cycle that ended without an exception; a cycle that threw sleeps
	 * 3600 seconds instead.
	 */
	private static int retryDelaySeconds = 300;
	/**
	 * Refreshed by refreshConfig; while it is false, getHttpsTransports returns no transports, so
	 * no center is contacted and only the expiry passes run.
	 */
	private static boolean centralDumpEnabled = false;
	private static boolean configLoaded = false;
	
	private String threadName = "CDFA";

	private Thread worker;
	/**
	 * Set by processPollResponse when any new dump or microcode request is started; run then sends
	 * a second status Response after one minute.
	 */
	private boolean requestAccepted;
	/**
	 * Becomes true only after the worker's initial 30-second wait; the run loop tests it and
	 * isReady reads it.
	 */
	private boolean running;
	private long pollTimeoutMs;

	/**
	 * Time in milliseconds of the last "no transports" log, used to limit that message to once
	 * every eight hours; its starting value of 0 lets the first empty result log at once.
	 */
	private long lastNoTransportWarning = 0;
	private Date lastRunStart;

	/**
	 * Maps request keys to DumpFetchRequest objects; ConcurrentHashMap lets the expiry passes
	 * remove entries while iterating over its key set.
	 */
	private ConcurrentHashMap dumpRequests = new ConcurrentHashMap();
	private ConcurrentHashMap microcodeRequests = new ConcurrentHashMap();
	/**
	 * Rejections and timeouts wait here until the next sendResponse writes them into the Response
	 * and clears the list.
	 */
	private List rejectedDumps = new LinkedList();
	private List rejectedMicrocode = new LinkedList();
	/**
	 * Kept mirrored in SCHEDULE_FILE_NAME: every add or remove is followed by
	 * saveScheduledRequests.
	 */
	private List scheduledMicrocode = new LinkedList();	//List<MicrocodeUpdateRequests>

	private String centerHost;
	/**
	 * Must be set before connect, because connect writes it into the SOAPAction header: run sets
	 * "PollSites" for the poll and sendResponse sets "Response".
	 */
	private String soapAction = "";
	private Http httpClient;
	private HttpEventHandler httpListener;
	private HttpsTransport transport;
	/**
	 * Holds the Body of the last parsed reply, or the soapBody placeholder when the post or the
	 * parse failed.
	 */
	private XmlNode lastResponse;
	private XmlNode lastRequest;
	/**
	 * Label for the outcome of the last request handled, such as "Successful", "Duplicate-Request"
	 * or "Expired-Request".
	 */
	private String lastStatus;

	/**
	 * Rewrites the schedule file right away, so the file never keeps a removed request.
	 */
	private void removeScheduledRequest(MicrocodeUpdateRequest scheduleReq) {
		scheduledMicrocode.remove(scheduleReq);
		saveScheduledRequests();
	}

	/**
	 * Builds a fresh Http client for one transport, taking the host from field 1, the user from
	 * field 2, the password from field 4, and the security profile named in field 3. A profile
	 * whose kind is 5 sets a firewall, kind 8 sets a proxy, and any other kind uses the registry's
	 * default firewall; an unknown profile name falls back to "None". Any exception thrown while
	 * configuring the client is logged and gives false; on success the time is stored in field 6.
	 */
	private boolean connect(HttpsTransport thisTransport) {
		SecurityInterface sec;
		Exception error;
		// Kept in fields so that postSoap can write failure text into this transport's field 7 and
		// can use its host.
		transport = thisTransport;
		centerHost = transport.getField(1);
		sec = SecurityRegistry.find(transport.getField(3));
		httpClient = new Http();
		httpListener = new HttpEventHandler(LISTENER_BASE_ID, FLAG_TRACE);
		httpClient.setRuntimeLicense(Settings.buildKey(1));
		try {
			httpClient.addHttpEventListener(httpListener);
			httpClient.config("GUIAvailable=false");
			httpClient.config("UseDaemonThreads=true");
			httpClient.setUser(transport.getField(2));
			httpClient.setPassword(transport.getField(4));
			if (sec == null) {
				sec = SecurityRegistry.find("None");
			}
			switch (sec.getKind()) {
			case 5:
				httpClient.setFirewall(((FirewallInterface) sec).toFirewall());
				break;

			case 8:
				httpClient.setProxy(((SecurityProxy) sec).toProxy());
				break;

			default:
				httpClient.setFirewall(SecurityRegistry.defaultFirewall);
			}
			httpListener.enableDumpAll();
			httpListener.enableResetOnServer();
			httpClient.setContentType("text/xml; charset=utf-8");
			// The header joins a fixed namespace with soapAction, so the same client setup serves
			// both the PollSites and the Response calls.
			httpClient.setOtherHeaders("Host: " + centerHost + "\r\n" + "SOAPAction: \""
					+ "https://poll-center.example/HiTrack/HiTrackPoll/HiTrackPollInterface/" + soapAction + "\"");
			transport.setField(6, ByteUtils.formatDate(new Date(), ByteUtils.DATE_FORMAT));
			Logger.log(71119, "Connected to Center: " + centerHost);
			return true;
		} catch (Exception e) {
			error = e;
			Logger.log(71616, "Connect To Center '" + centerHost + "' FAILED - " + error);
		}
		return false;
	}

	/**
	 * Builds the PollSites body, hit:PollSites holding hit:poll, which holds one hit:Poll element
	 * per distinct site id from device field 4. Devices whose low four status bits equal 3, and
	 * devices whose site id is null or "not_set" in any case, are skipped. Cluster devices add one
	 * Systems entry per node, SMU devices tag or add an entry, and every other device adds its
	 * getTransport XML.
	 */
	private static XmlNode buildPollRequest() {
		Device device;
		XmlNode transportXml;
		String siteId2;
		String build = Settings.getStringOrDefault("BuildId", "A0001440");
		String version2 = Settings.getStringOrDefault("Version", "V0.0");
		// Drops the first character and the character at index 2, so "V1.2" becomes "1" + "2" =
		// "12" and the default "V0.0" becomes "00"; the value needs at least three characters or
		// substring throws.
		String version3 = version2.substring(1, 2) + version2.substring(3);
		String siteIds = "";
		XmlNode knownSites[] = null;
		XmlNode site = null;
		XmlNode pollSitesRequest = new XmlNode("hit:PollSites");
		XmlNode pollRequest = new XmlNode("hit:poll");
		XmlNode systems[];

		for (device = Device.lookupDevice(); device != null; device = device.lookupDeviceFor()) {
			if ((device.getStatusBits() & 0xf) == 3) {
				continue;
			}
			String siteId1 = device.getFieldString(4);
			if ((siteId1 == null) || (siteId1.equalsIgnoreCase("not_set"))) {
				continue;
			}
			site = null;
			// siteIds is a space-separated string, so this test matches whole entries. If no
			// hit:Poll child has exactly this SiteID, site stays null and the device is logged and
			// skipped below.
			if ((" " + siteIds).indexOf(" " + siteId1 + " ") >= 0) {
				for (XmlNode known : knownSites) {
					if (siteId1.equals(known.getAttribute("SiteID"))) {
						site = known;
						break;
					}
				}
			} else {
				// For example, after sites A and B the string is "A B ", and a later B device
				// matches " B " inside " A B ".
				siteIds = siteIds + siteId1 + " ";
				site = new XmlNode("hit:Poll");
				site.setAttribute("SiteID", siteId1);
				site.setAttribute("Build", build);
				site.setAttribute("APIVersion", API_VERSION);
				site.setAttribute("Agent", "Monitor");
				site.setAttribute("AgentVersion", version3);
				pollRequest.addChild(site);
				// The array is refreshed after each new site is added, so the lookup branch above
				// can find sites added earlier in the same walk.
				knownSites = pollRequest.getChildren("hit:Poll");
			}
			if (site == null) {
				Logger.log(71534, "Failed to find SiteId XML for " + device.toString());
				continue;
			}
			// For a cluster, each node's serial (property 3) is matched against this site's
			// Systems entries. A match whose NodeType lacks "Node" gets ";Node" appended; an entry
			// that already contains "Node" does not count as a match.
			if (device.getDeviceCode() == TYPE_HNAS) {
				try {
					List nodes;
					HnasCluster server = (HnasCluster) device;
					nodes = server.getNodes();
					HnasSmuNodeRecord node;
					for (int lcv = 0; lcv < nodes.size(); lcv++) {
						node = (HnasSmuNodeRecord) nodes.get(lcv);
						boolean found = false;
						siteId2 = node.getPropertyValue(3);
						systems = site.getChildren("Systems");
						XmlNode sys;
						for (int l = 0; l < systems.length; l++) {
							sys = systems[l];
							if (sys.getAttribute("Serial").equals(siteId2)
									&& !sys.getAttribute("NodeType").contains("Node")) {
								sys.updateAttribute("NodeType",
										sys.getAttribute("NodeType") + ";Node");
								found = true;
								break;
							}
						}
						if (!found) {
							// Read again for each unmatched node, so with CentralDumpAcquisition
							// off, cluster nodes only tag existing entries and never add new ones.
							if (Settings.getBoolean("CentralDumpAcquisition") == false) {
								continue;
							}
							if (node.hardwareSuffixed) {
								continue;
							}
							sys = new XmlNode("Systems");
							sys.setAttribute("Serial", node.getPropertyValue(3));
							sys.setAttribute("DeviceType", getDeviceLabel(TYPE_HNAS));
							sys.setAttribute("NodeType", "Node");
							sys.setAttribute("Polling", "Dump");
							if (sys != null)
								site.addChild(sys);
						}
					}
				} catch (ClassCastException e) {
					Logger.log(71533, "Not HNAS: " + device);
				}
				continue;
			}
			// An SMU can only tag a Systems entry that is already in this site, for example one
			// added by a cluster visited earlier; otherwise the device's own transport XML is
			// added.
			if (device.getDeviceCode() == TYPE_HNAS_SMU) {
				boolean found = false;
				String serial = device.getFieldString(3);
				systems = site.getChildren("Systems");
				for (int l = 0; l < systems.length; l++) {
					XmlNode sys = systems[l];
					if (sys.getAttribute("Serial").equals(serial)) {
						sys.updateAttribute("NodeType",
								sys.getAttribute("NodeType") + ";SMU");
						found = true;
						break;
					}
				}
				if (!found) {
					transportXml = device.getTransport();
					if (transportXml != null) {
						site.addChild(transportXml);
					}
				}
				continue;
			}

			// Devices whose getTransport returns null add nothing to the site.
			transportXml = device.getTransport();
			if (transportXml != null) {
				site.addChild(transportXml);
			}
		}
		pollSitesRequest.addChild(pollRequest);
		return pollSitesRequest;
	}

	/**
	 * Transport indices run from 1 to count inclusive. The cast relies on each transport whose
	 * protocol is "HTTPS" being an HttpsTransport.
	 */
	private List getHttpsTransports() {
		long now;
		List list = new LinkedList();
		int i;
		HttpsTransport temp;
		for (i = 1; i <= Transport.count(); i++) {
			Transport agent = Transport.get(i);
			if ((agent.getProtocol().equals("HTTPS")) && (agent.enabled) && (centralDumpEnabled)) {
				temp = (HttpsTransport) agent;
				list.add(temp);
			}
		}
		if ((list.size() <= 0)) {
			now = new Date().getTime();
			// 8 * 60 * 60 * 1000 = 28,800,000 ms; the message says whether polling is disabled or
			// whether no HTTPS transport is enabled.
			if ((now - lastNoTransportWarning) > (8 * 60 * 60 * 1000)) {
				if (centralDumpEnabled) {
					Logger.log(71109, "No HTTPs Transports for Central Dump Fetch");
				} else {
					Logger.log(71109, "Centralized polling is disabled");
				}
				lastNoTransportWarning = now;
			}
		}
		return list;
	}
	/**
	 * For a TYPE_HNAS cluster, returns the first request stored under any of its nodes' keys; for
	 * other devices, returns the request stored under the device's own key. The request found is
	 * marked handled, and the result is null when nothing matches.
	 */
	final DumpFetchRequest findDumpRequest( Device device ) {
		int i1;
		HnasSmuNodeRecord node;
		List list;

		DumpFetchRequest logfj;
		if( device.getDeviceCode() == TYPE_HNAS )
		{
			HnasCluster server = (HnasCluster) device;
			list = server.getNodes();
			for( i1=0; i1 < list.size(); i1 ++) {
				node = (HnasSmuNodeRecord) list.get( i1 );
				logfj =  (DumpFetchRequest)dumpRequests.get( DumpFetchRequest.keyOf( node ));
				if( logfj != null ) {
					logfj.markHandled();
					return logfj;
				}
			}
			logfj = null;
		}
		else {
			logfj = (DumpFetchRequest)dumpRequests.get( DumpFetchRequest.keyOf( device ));
			if( logfj != null ) logfj.markHandled();
		}
		return logfj;
	}

	/**
	 * Same lookup as findDumpRequest, but it collects every match and marks each one handled; with
	 * no matches it returns an empty list rather than null.
	 */
	final List findDumpRequests( Device device ) {
		int i1;
		HnasSmuNodeRecord node;
		List list, res = new ArrayList();

		DumpFetchRequest logfj;
		if( device.getDeviceCode() == TYPE_HNAS )
		{
			HnasCluster server = (HnasCluster) device;
			list = server.getNodes();
			for( i1=0; i1 < list.size(); i1 ++) {
				node = (HnasSmuNodeRecord) list.get( i1 );
				logfj =  (DumpFetchRequest)dumpRequests.get( DumpFetchRequest.keyOf( node ));
				if( logfj != null ) {
					logfj.markHandled();
					res.add( logfj );
				}
			}
		}
		else {
			logfj = (DumpFetchRequest)dumpRequests.get( DumpFetchRequest.keyOf( device ));
			if( logfj != null ) {
				logfj.markHandled();
				res.add( logfj );
			}
		}
		return res;
	}


	/**
	 * For a cluster, skips node requests that are already handled and marks the one it returns, so
	 * repeated calls step through the nodes' requests one by one until null.
	 */
	final DumpFetchRequest findAvailableDumpRequest( Device device ) {
		int i1;
		HnasSmuNodeRecord node;
		List list;

		DumpFetchRequest logfj;
		if( device.getDeviceCode() == TYPE_HNAS )
		{
			HnasCluster server = (HnasCluster) device;
			list = server.getNodes();
			for( i1=0; i1 < list.size(); i1 ++) {
				node = (HnasSmuNodeRecord) list.get( i1 );
				logfj =  (DumpFetchRequest)dumpRequests.get( DumpFetchRequest.keyOf( node ));
				if( logfj != null && !logfj.isHandled() ) {
					logfj.markHandled();
					return logfj;
				}
			}
			logfj = null;
		}
		else {
			logfj = (DumpFetchRequest)dumpRequests.get( DumpFetchRequest.keyOf( device ));
			if( logfj != null ) logfj.markHandled();
		}
		return logfj;
	}


	/**
	 * Uses the node's property 3 directly as the map key, so it finds a request only when that
	 * request's getKey equals this value, and it does not mark anything handled.
	 */
	final DumpFetchRequest findDumpRequestBySerial( HnasSmuNodeRecord node ) {
		return (DumpFetchRequest)dumpRequests.get( node.getPropertyValue(3) );
	}

	/**
	 * Insertion sort by created time, oldest first. Because before() is strict, a request with the
	 * same time as one already in the list goes after it; for times 5, 1, 3 the result is 1, 3, 5.
	 */
	final synchronized List getSortedDumpRequests() {
		List list = new LinkedList();
		if (dumpRequests.isEmpty()) {
			return list;
		}
		Object keys[] = dumpRequests.keySet().toArray();
		for (int lcv = 0; lcv < keys.length; lcv++) {
			DumpFetchRequest req = (DumpFetchRequest) dumpRequests.get(keys[lcv]);
			if (list.isEmpty()) {
				list.add(req);
			} else {
				boolean added = false;
				Date ct = req.getCreatedTime();
				for (int j = 0; j < list.size(); j++) {
					Date lt = ((DumpFetchRequest) list.get(j)).getCreatedTime();
					if (ct.before(lt)) {
						list.add(j, req);
						added = true;
						break;
					}
				}
				if (!added) {
					list.add(req);
				}
			}
		}
		return list;
	}

	/**
	 * Masks first, so bits above the low 16 are ignored: 0x10003 gives "HNAS". Codes 3 and 4 both
	 * give "HNAS", and anything not listed gives "Unknown".
	 */
	static String getDeviceName(int deviceCode) {
		String name = "Unknown";
		int i = (deviceCode & TYPE_MASK);
		switch (i) {
		case 3:
			name = "HNAS";
			break;
		case 4:
			name = "HNAS";
			break;
		case 1:
			name = "DF800";
			break;
		case 2:
			name = "DF850";
			break;
		case 5:
			name = "CB2500";
			break;
		case 6:
			name = "CB500";
			break;
		case 7:
			name = "CB2000";
			break;
		case 8:
			name = "HPP";
			break;
		case 9:
			name = "Brocade";
			break;
		case 10:
			name = "Cisco";
			break;
		case 11:
			name = "HCP";
			break;
		case 12:
			name = "HCPAW";
			break;
		case 13:
			name = "HCPSX0";
			break;
		case 18:
			name = "HPE";
			break;
		case 44:
			name = "HM850";
			break;
		case 45:
			name = "HM900";
			break;
		case 101:
			name = "DF700";
			break;
		}
		return name;
	}

	/**
	 * Looks up by the describeEntry key and, unlike the dump lookups, does not change the request.
	 */
	final MicrocodeUpdateRequest findMicrocodeRequest(Device serviceRequester) {
		String key = MicrocodeUpdateRequest.describeEntry(serviceRequester);
		return (MicrocodeUpdateRequest) microcodeRequests.get(key);
	}

	/**
	 * Linear scan over the active requests by id; it returns null when none matches, and every
	 * stored request must have a non-null id.
	 */
	private MicrocodeUpdateRequest findMicrocodeById(String requestId) {
		Iterator iter = microcodeRequests.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			MicrocodeUpdateRequest testRequest = (MicrocodeUpdateRequest) microcodeRequests.get(key);
			if (testRequest.getId().equals(requestId)) {
				return testRequest;
			}
		}
		return null;
	}

	private MicrocodeUpdateRequest findScheduledById(String requestId) {
		Iterator iter = scheduledMicrocode.iterator();
		while (iter.hasNext()) {
			MicrocodeUpdateRequest testRequest = (MicrocodeUpdateRequest) iter.next();
			if (testRequest.getId().equals(requestId)) {
				return testRequest;
			}
		}
		return null;
	}

	/**
	 * Reads ParamSet/item pairs from key/string and value/string text. Pairs whose key or value
	 * text is "null" in any case are dropped, and a repeated key overwrites the earlier value; the
	 * ParamSet child must be present.
	 */
	private static HashMap parseParamSet(XmlNode toFind) {
		HashMap hash = new HashMap();
		XmlNode ps = toFind.getChild("ParamSet");
		XmlNode[] items = ps.getChildren("item");
		for (XmlNode item : items) {
			String key = item.getChild("key").getChild("string").text;
			String value = item.getChild("value").getChild("string").text;
			if ("null".equalsIgnoreCase(key) || "null".equalsIgnoreCase(value)) {
				continue;
			}
			hash.put(key, value);
		}
		return hash;

	}


	@Override
	public final long getId() {
		return 0;
	}

	/**
	 * Creates the single instance on first call. startThread() is what starts its worker thread.
	 */
	static void ensureStarted()
	{
		// Only the first call creates and starts the worker; later calls do nothing, even after
		// that worker has ended.
		if( instance == null ) {
			instance = new CentralDumpFetch();
			instance.startThread();
		}
	}
	/**
	 * Persisted schedules are loaded here, before ensureStarted calls startThread, so the worker's
	 * first cycle already sees them.
	 */
	private CentralDumpFetch() {
		loadScheduledRequests();
	}

	/**
	 * The key comes from serial field 3, the masked type, the state code and the origin "Local";
	 * an existing entry under that key is kept, and false is returned. Unlike requests from the
	 * center, the new request is stored but not started here.
	 */
	final boolean addDumpRequest( Device dev, int stateCode )
	{
		boolean added = true;
		DumpFetchRequest job = new DumpFetchRequest( dev.getFieldString( 3 ), (dev.getDeviceCode() & TYPE_MASK), stateCode, "Local" ); 
		if( dumpRequests.containsKey( job.getKey() )) {
			added = false;
		}
		else {
			dumpRequests.put( job.getKey(), job );
		}
		return added;
	}

	final boolean addDumpRequestFromNode( HnasSmuNodeRecord node )
	{
		boolean added = true;
		DumpFetchRequest job = new DumpFetchRequest( node.getPropertyValue(3), TYPE_HNAS, STATE_29, "Local" ); 
		if( dumpRequests.containsKey( job.getKey() )) {
			added = false;
		}
		else {
			// The node's device is attached only when the request is new, so an existing entry is
			// left unchanged.
			job.setDevice( node.getNode() );
			dumpRequests.put( job.getKey(), job );
		}
		return added;
	}

	/**
	 * Completed requests (field 15 equal to "true") are removed once they were created more than
	 * five minutes ago. Incomplete ones with no update for eight hours are removed, marked status
	 * 5 "TimedOut", and queued in rejectedDumps so the next Response reports them.
	 */
	private void expireDumpRequests()
	{
		// These are 300,000 ms and 28,800,000 ms; for example, a completed request created at
		// minute 0 is dropped on the first pass after minute 5.
		long FIVE_MINUTES = 1000 * 60 * 5;
		long EIGHT_HOURS = 1000 * 60 * 60 * 8;
		long COMPLETED = (new Date()).getTime() - FIVE_MINUTES;
		long ACTIVE = (new Date()).getTime() - EIGHT_HOURS;
		Iterator iter = dumpRequests.keySet().iterator();
		while( iter.hasNext() )
		{
			String key = (String) iter.next();
			DumpFetchRequest testJob = (DumpFetchRequest) dumpRequests.get( key );
			if( testJob.getField( 15 ).equalsIgnoreCase("true") ) {
				if( testJob.getCreatedTime().getTime() < COMPLETED) {
					Logger.log( 71124, "Delete Completed Dump Request: "+testJob.toString());
					dumpRequests.remove( key );
				}
			}
			else if( testJob.getUpdatedTime().getTime() < ACTIVE ) {
				Logger.log( 71125, "Delete Failed? Dump Request: "+testJob.toString());
				dumpRequests.remove( key );
				testJob.setStatusWithMessage( 5, "TimedOut", "This dump request has timed out." );
				rejectedDumps.add( testJob );
			}
		}
	}

	/**
	 * Completed microcode requests are removed on the next pass with no grace period. Ones with no
	 * update for four hours (14,400,000 ms) get status 12 "TimedOut" and are queued for the next
	 * Response.
	 */
	private void expireMicrocodeRequests()
	{
		long FOUR_HOURS = 1000 * 60 * 60 * 4;
		long ACTIVE = (new Date()).getTime() - FOUR_HOURS;

		Iterator iter = microcodeRequests.keySet().iterator();
		while( iter.hasNext() )
		{
			String key = (String) iter.next();
			MicrocodeUpdateRequest testJob = (MicrocodeUpdateRequest) microcodeRequests.get( key );
			if( testJob.getAttribute( 15 ).equalsIgnoreCase("true") ) {
				Logger.log( 71135, "Delete Completed Microcode Request: "+testJob.toString());
				microcodeRequests.remove( key );
			}
			else if( testJob.getUpdatedTime().getTime() < ACTIVE ) {
				Logger.log( 71136, "Delete Failed? Microcode Request: "+testJob.toString());
				microcodeRequests.remove( key );
				testJob.updateStatus( 12, "TimedOut", "This microcode update request has timed out." ); 
				rejectedMicrocode.add( testJob );
			}
		}
	}

	/**
	 * Requests that are no longer active are rejected with status 12; requests whose start time
	 * has come are moved into microcodeRequests, started, and set to status 8. Requests that are
	 * neither stay scheduled.
	 */
	private void startScheduledMicrocode() {
		Iterator iter = scheduledMicrocode.iterator();
		List remove = new LinkedList();
		while (iter.hasNext()) {
			MicrocodeUpdateRequest testRequest = (MicrocodeUpdateRequest) iter.next();
			if (testRequest.isActive() == false) {
				Logger.log(71237, "EXPIRED REQUEST!");
				lastStatus = "Expired-Request";
				testRequest.updateStatus(12, "Rejected", "This microcode update request has an end time in the past.");
				rejectedMicrocode.add(testRequest);
				remove.add(testRequest);
			} else if (testRequest.hasStarted()) {
				Logger.log(71138, "Scheduled microcode request is starting");
				microcodeRequests.put(testRequest.getKey(), testRequest);
				testRequest.startUpdate();
				lastStatus = "Successful";
				testRequest.setStatus(8);
				remove.add(testRequest);
			}
		}
		// Removal is deferred to this second list because removing from scheduledMicrocode during
		// its own iteration would make the LinkedList iterator throw
		// ConcurrentModificationException; the file is rewritten once, and only if something was
		// removed.
		if (remove.size() > 0) {
			iter = remove.iterator();
			while (iter.hasNext()) {
				MicrocodeUpdateRequest testRequest = (MicrocodeUpdateRequest) iter.next();
				scheduledMicrocode.remove(testRequest);
			}
			saveScheduledRequests();
		}
	}

	/**
	 * Unlike getDeviceName, this does not mask the code, so 0x10003 gives "unknown", lowercase.
	 */
	static String getDeviceLabel(int devCode) {
		String deviceLabel = "unknown";
		switch (devCode) {
		case 1:
			deviceLabel = "DF800";
			break;
		case 2:
			deviceLabel = "DF850";
			break;
		case 3:
			deviceLabel = "HNAS";
			break;
		case 4:
			deviceLabel = "HNAS";
			break;
		case 5:
			deviceLabel = "CB2500";
			break;
		case 6:
			deviceLabel = "CB500";
			break;
		case 7:
			deviceLabel = "CB2000";
			break;
		case 8:
			deviceLabel = "HPP";
			break;
		case 9:
			deviceLabel = "Brocade";
			break;
		case 10:
			deviceLabel = "Cisco";
			break;
		case 11:
			deviceLabel = "HCP";
			break;
		case 12:
			deviceLabel = "HCPAW";
			break;
		case 13:
			deviceLabel = "HCPSX0";
			break;
		case 44:
			deviceLabel = "HM850";
			break;
		case 45:
			deviceLabel = "HM900";
			break;
		case 18:
			deviceLabel = "HPE";
			break;
		case 101:
			deviceLabel = "DF700";
			break;
		}
		return deviceLabel;
	}

	/**
	 * Reverse of getDeviceLabel. "HNAS" with the variant exactly "SMU Diagnostic" gives
	 * TYPE_HNAS_SMU, any other variant gives TYPE_HNAS, and a null or unlisted type gives
	 * TYPE_NONE.
	 */
	static int getDeviceType(String type, String variant) {
		int devCode = TYPE_NONE;
		if ("DF700".equals(type)) {
			devCode = TYPE_DF700;
		} else if ("DF800".equals(type)) {
			devCode = TYPE_DF800;
		} else if ("DF850".equals(type)) {
			devCode = TYPE_DF850;
		} else if ("HNAS".equals(type)) {
			if ("SMU Diagnostic".equals(variant)) {
				devCode = TYPE_HNAS_SMU;
			} else {
				devCode = TYPE_HNAS;
			}
		} else if ("CB2500".equals(type)) {
			devCode = TYPE_CB2500;
		} else if ("CB500".equals(type)) {
			devCode = TYPE_CB500;
		} else if ("CB2000".equals(type)) {
			devCode = TYPE_CB2000;
		} else if ("HPP".equals(type)) {
			devCode = TYPE_HPP;
		} else if ("Brocade".equals(type)) {
			devCode = TYPE_BROCADE;
		} else if ("Cisco".equals(type)) {
			devCode = TYPE_CISCO;
		} else if ("HCP".equals(type)) {
			devCode = TYPE_HCP;
		} else if ("HCPAW".equals(type)) {
			devCode = TYPE_HCPAW;
		} else if ("HCPSX0".equals(type)) {
			devCode = TYPE_HCPSX0;
		} else if ("HM850".equals(type)) {
			devCode = TYPE_HM850;
		} else if ("HM900".equals(type)) {
			devCode = TYPE_HM900;
		} else if ("HPE".equals(type)) {
			devCode = TYPE_HPE;
		}
		return devCode;
	}

	/**
	 * Returns false only when no PollSitesResponse comes back; otherwise every returned request is
	 * handled by its Category and the result is true, even if some were rejected. Requests in
	 * other categories are ignored.
	 */
	private boolean processPollResponse(XmlNode request) {
		XmlNode body = wrapSoapEnvelope(request);
		XmlNode response = null;
		if (postSoap(body)) {
			response = lastResponse.findChild("PollSitesResponse");
		}
		if (response == null) {
			Logger.log(71528, "Poll Response is NULL");
			return false;
		}
		XmlNode result = response.getChild("PollSitesResult");
		XmlNode[] requests = result.getChildren("Requests");
		for (XmlNode tRequest : requests) {
			if (tRequest.getAttribute("Category").equals("Dump")) {
				DumpFetchRequest job = new DumpFetchRequest(tRequest, "CDF");
				// A Dump request whose key is already active is not replaced; a rejection record
				// with status 8 and fields 11 and 18 set is queued instead.
				if (dumpRequests.containsKey(job.getKey())) {
					Logger.log(71401, "DUPLICATE REQUEST!");
					lastStatus = "Duplicate-Request";
					job.setStatus(8);
					job.setField(11, "Rejected");
					job.setField(18, "DuplicateRequest");
					rejectedDumps.add(job);
				} else {
					dumpRequests.put(job.getKey(), job);
					job.startCentralDump();
					job.setStatus(1);
					lastStatus = "Successful";
					requestAccepted = true;
				}
			} else if (tRequest.getAttribute("Category").equals("MicrocodeUpdate")) {
				MicrocodeUpdateRequest microRequest = new MicrocodeUpdateRequest(tRequest, "CDF");
				if (microcodeRequests.containsKey(microRequest.getKey())) {
					Logger.log(71539, "DUPLICATE REQUEST!");
					lastStatus = "Duplicate-Request";
					microRequest.updateStatus(12, "Rejected", "Duplicate Request");
					rejectedMicrocode.add(microRequest);
				} else if (microRequest.isActive() == false) {
					Logger.log(71540, "EXPIRED REQUEST!");
					lastStatus = "Expired-Request";
					microRequest.updateStatus(12, "Rejected", "This microcode update request has an end time in the past.");
					rejectedMicrocode.add(microRequest);
				} else {
					microcodeRequests.put(microRequest.getKey(), microRequest);
					microRequest.startUpdate();
					microRequest.setStatus(1);
					lastStatus = "Successful";
					requestAccepted = true;
				}
			} else if (tRequest.getAttribute("Category").equals("MicrocodeCancel")) {
				// A cancel that matches a scheduled request marks it cancelled with status 16,
				// moves it into microcodeRequests so the next Response reports it, and removes it
				// from the schedule and the file.
				MicrocodeUpdateRequest cancelRequest = findScheduledById(tRequest.getAttribute("ID"));
				if (cancelRequest != null) {
					cancelRequest.markCancelled();
					cancelRequest.setStatus(16);
					microcodeRequests.put(cancelRequest.getKey(), cancelRequest);
					removeScheduledRequest(cancelRequest);
				} else {
					cancelRequest = findMicrocodeById(tRequest.getAttribute("ID"));
					if (cancelRequest == null) {
						Logger.log(71541, "UNKNOWN MICROCODE REQUEST!");
						cancelRequest = new MicrocodeUpdateRequest(tRequest, "CDF");
						lastStatus = "Invalid-Request";
						cancelRequest.updateStatus(12, "InvalidRequest",
								"Received a cancellation request " + tRequest.getAttribute("ID")
										+ " where the original request was not found.");
						rejectedMicrocode.add(cancelRequest);
					} else if (cancelRequest.getAttribute(12).equals("Applying")) {
						Logger.log(71542, "REQUEST TOO LATE TO CANCEL!");
						cancelRequest = new MicrocodeUpdateRequest(tRequest, "CDF");
						lastStatus = "Cancel-Failed";
						cancelRequest.updateStatus(12, "CancelFailed", "Failed to cancel request: too late to cancel.");
						rejectedMicrocode.add(cancelRequest);
					}
					// In the not-found and too-late branches, cancelRequest is the new rejection
					// record by this point, so this marks that record and not a running request.
					cancelRequest.markCancelled();
				}
			}
		}

		return true;
	}

	/**
	 * Rereads the cached values only when Settings.isBeforeLoad reports newer settings. Polling is
	 * enabled if either CentralDumpAcquisition or RemoteMicrocodeUpdate is set, and it is forced
	 * off while the monitor is in idle mode.
	 */
	private static void refreshConfig() {
		if (Settings.isBeforeLoad(lastConfigRead)) {
			lastConfigRead = new Date();
			siteId = Settings.getStringOrDefault("SiteId", siteId);
			buildId = Settings.getStringOrDefault("BuildId", buildId);
			version = Settings.getStringOrDefault("version", version);
			centralDumpEnabled =  Settings.getBoolean("CentralDumpAcquisition") || Settings.getBoolean("RemoteMicrocodeUpdate") ;
            if (HitDFmon.instance.idleMode) {
                centralDumpEnabled = false;
            }
		}
	}

	/**
	 * A missing or unparsable file leaves the schedule empty without logging; a parsed file
	 * without a root is logged. Each Request child becomes one MicrocodeUpdateRequest.
	 */
	private void loadScheduledRequests() {
		XmlFile tXml = new XmlFile(SCHEDULE_FILE_NAME);
		if (tXml.isParsed() == false) {
			return;
		}
		XmlNode root = tXml.getRoot();
		if (root == null) {

			Logger.log(71543, "FAILED TO READ SCHEDULED XML: " + SCHEDULE_FILE_NAME);
			return;
		}
		XmlNode[] nodes = root.getChildren("Request");
		for (XmlNode node : nodes) {
			MicrocodeUpdateRequest request = new MicrocodeUpdateRequest(node);
			scheduledMicrocode.add(request);
		}
	}

	/**
	 * Runs one cycle per sleep: poll at most one center, send responses, run both expiry passes,
	 * then sleep retryDelaySeconds, or one hour after an exception. The cycle and the sleep repeat
	 * until an interrupt ends them.
	 */
	@Override
	public final void run() {
		int siteIndex = -1;
		HitDFmon.instance.registerThread(this);
		Logger.log(71108, "CentralDumpFetch Thread Starting");
		int waitSeconds = retryDelaySeconds;
		try {
			// Waits 30 s after start before the first poll; a stop during it ends the thread too.
			ByteUtils.sleep(30000);
			running = true;
			while (running) {
				try {
					refreshConfig();
					lastRunStart = new Date();
					List inList = getHttpsTransports();
					if (inList.size() > 0) {
						List outList = new LinkedList();
						// Rotates the starting transport each cycle: with three transports,
						// successive cycles start at 0, 1, 2, 0; a start index of 1 gives the
						// order t1, t2, t0.
						siteIndex++;
						if (siteIndex >= inList.size()) {
							siteIndex = 0;
						}
						int j = siteIndex;
						for (int i = 0; i < inList.size(); i++) {
							outList.add((HttpsTransport) inList.get(j++));
							if (j >= inList.size()) {
								j = 0;
							}
						}

						startScheduledMicrocode();
						// One request is built per cycle and reused for each transport tried.
						XmlNode request = buildPollRequest();

						requestAccepted = false;
						Iterator iter = outList.iterator();
						while (iter.hasNext()) {
							if (requestAccepted) {
								Logger.log(71126, "Delay before next transport");
								ByteUtils.sleep(120 * 1000);
								requestAccepted = false;
							}
							soapAction = "PollSites";
							HttpsTransport httpsTransport = (HttpsTransport) iter.next();
							// Transports are tried in order until one connects; after that one is
							// polled and answered, the break leaves the loop, so at most one
							// center is polled per cycle.
							if (connect(httpsTransport)) {
								processPollResponse(request);
								// The poll connection is closed first, because sendResponse builds
								// a new client with the "Response" action.
								httpClient.setConnected(false);
								sendResponse(httpsTransport);
								if (requestAccepted) {
									// After a request was accepted, a second Response is sent one
									// minute later so that status from after the start reaches the
									// center.
									ByteUtils.sleep(1 * 60 * 1000);
									sendResponse(httpsTransport);
								}
								httpClient = null;
								httpListener = null;
								Logger.log(71122, "Disconnect from Center: " + centerHost);
								break;
							}
						}
						// The expiry passes run in every cycle, whether or not any transport is
						// available.
						expireDumpRequests();
						expireMicrocodeRequests();
						waitSeconds = retryDelaySeconds;
					} else {
						expireDumpRequests();
						expireMicrocodeRequests();
					}
				} catch (Exception e) {
				waitSeconds = 60 * 60;
                Logger.log( 71610,  "Central Dump Fetch FAILED! - " + e + ", Sleep for " + waitSeconds + " seconds");
				}
				ByteUtils.sleep(waitSeconds * 1000);
			}
		} catch (ThreadInterruptedError TIE) {
			Logger.log(71127, "Termination Requested");
		}
		HitDFmon.instance.removeThread();
		Logger.log(71111, "CentralDumpFetch Thread Ending");
	}

	/**
	 * Appends the request and rewrites the schedule file at once; the worker starts it on the
	 * first cycle after its start time.
	 */
	public final void scheduleMicrocode(MicrocodeUpdateRequest request) {
		scheduledMicrocode.add(request);
		saveScheduledRequests();
	}

	/**
	 * Wraps the payload as soapenv:Envelope holding soapenv:Body holding the payload, and declares
	 * the hit and soapenv namespaces.
	 */
	private static XmlNode wrapSoapEnvelope(XmlNode toWrap) {
		XmlNode envelope = new XmlNode("soapenv:Envelope");
		envelope.setAttribute("xmlns:hit", "https://poll-center.example/HiTrack/HiTrackPoll/");
		envelope.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
		XmlNode body = new XmlNode("soapenv:Body");
		envelope.addChild(body, true);
		body.addChild(toWrap, true);
		return envelope;
	}

	/**
	 * Posts the XML declaration plus the request to /HiTrackPoll.svc on centerHost. If the post
	 * throws, it logs the first text value of Body as the command name, writes "Request Failed" to
	 * transport field 7, and still tries to parse whatever the listener buffered.
	 */
	private boolean postSoap(XmlNode request) {
		boolean success = true;
		try {
			lastResponse = soapBody;
			String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + request.toString();
			if (Settings.hasFlags(FLAG_TRACE)) {
				Logger.log(71402, "REQUEST: \r\n" + body);
			}
			httpClient.setPostData(body.getBytes());
			httpClient.post("https://" + centerHost + "/HiTrackPoll.svc");
		} catch (IPWorksException e) {
			String[] data = request.getChild("Body").getTextValues();
			String name = "NO SOAP COMMAND!";
			if (data.length > 0) {
				name = data[0];
			}
			Logger.log(71518, ByteUtils.format("Failed to Issue SOAP Request: %s to Center %s - %s", name, centerHost, e));
			transport.setField(7, "Request Failed");
			success = false;
		}
		if (Settings.hasFlags(FLAG_TRACE)) {
			Logger.log(71404, "RESPONSE: \r\n" + httpListener.getBuffer());
		}
		try {
			XmlFile resFile = new XmlFile(httpListener.getBuffer().getBytes());

			// A reply that parses sets lastResponse to its Body even when it holds a SOAP Fault. A
			// Fault writes "FAILED [code] reason" to field 7 and gives false; a reply that does
			// not parse also gives false.
			if (resFile.isParsed()) {
				XmlNode responseRoot = resFile.getRoot();
				XmlNode body = responseRoot.getChild("Body");
				XmlNode fault = body.findChild("Fault");
				lastResponse = body;
				if (fault != null) {
					String code = fault.getChild("faultcode").text;
					String reason = fault.getChild("faultstring").text;
					String detail = fault.getChild("detail").text;
					Logger.log(71605, ByteUtils.format("FAILED ! Code: '%s' String: '%s' %s", code, reason, (detail.length() <= 0) ? "" : detail));
					transport.setField(7, "FAILED [" + code + "] " + reason);
					success = false;
				}
			} else {
				success = false;
			}
		} catch (Exception e) {
			String[] data = request.getChild("Body").getTextValues();
			String name = "NO SOAP COMMAND!";
			if (data.length > 0) {
				name = data[0];
			}
			Logger.log(71518, ByteUtils.format("Failed to Parse SOAP Response: %s to Center %s - %s", name, centerHost, e));
			transport.setField(7, "Request Failed");
			return false;
		}
		return success;
	}

	/**
	 * Interrupts the worker and waits 500 ms without checking that it has ended; instance is not
	 * cleared, so a later ensureStarted does not start another worker. Any exception is logged.
	 */
	static void stop() {
		try
		{
			if( instance != null ) {
       			instance.worker.interrupt();
      			ByteUtils.sleep(500);
			}
		} catch( Exception t ) {
    		Logger.log( 71612, "FAILED TO STOP CentralDumpFetch");
		}
	}

	@Override
	public final boolean isRunning() {
		return false;
	}

	/**
	 * True only when running has been set and the worker thread is no longer alive.
	 */
	@Override
	public final boolean isReady() {
		if( !running ) return false;
        if( !worker.isAlive() ) return true;
        return false;
	}

	/**
	 * Each call creates and starts a new daemon thread and replaces worker; as a daemon, it does
	 * not keep the JVM alive.
	 */
	@Override
	public final boolean startThread() {

		try {
			worker = new Thread(this, threadName);
			worker.setDaemon(true);
			worker.start();
			Logger.log(71113, "Created Central Dump-Fetch Thread [" + threadName + "]");
		} catch (IllegalThreadStateException t) {
			Logger.log(71614, "FAILED TO START CentralDumpFetch THREAD " + t);
			return false;
		}
		return true;
	}

	/**
	 * Returns without connecting unless there is something to report. Active dumps are those whose
	 * isCancelled is false, active microcode requests are those whose isNewRequestFlag is false,
	 * and both rejection lists count.
	 */
	private void sendResponse(HttpsTransport httpsTransport) {
		if (dumpRequests.isEmpty() && microcodeRequests.isEmpty() && rejectedDumps.isEmpty() && rejectedMicrocode.isEmpty()) {
			Logger.log( 400, "No Current Requests");
			return;
		}
		List activeDumps = null;
		synchronized (dumpRequests) {
			Iterator iter = dumpRequests.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				DumpFetchRequest job = (DumpFetchRequest) dumpRequests.get(key);
				if (!job.isCancelled()) {
					if (activeDumps == null) {
						activeDumps = new LinkedList();
					}
					activeDumps.add(job);
				}
			}
		}

		List activeMicrocode = null;

		synchronized (microcodeRequests) {
			Iterator iter = microcodeRequests.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				MicrocodeUpdateRequest updateReq = (MicrocodeUpdateRequest)microcodeRequests.get(key);
				if (!updateReq.isNewRequestFlag()) {
					if (activeMicrocode == null) {
						activeMicrocode = new LinkedList();
					}
					activeMicrocode.add(updateReq);
				}
			}

		}

		if ((activeDumps == null) && (activeMicrocode == null) && rejectedDumps.isEmpty() && rejectedMicrocode.isEmpty()) {
			Logger.log( 400, "No Active Requests");
			return;


		}
		// The action must be set before connect, because connect writes it into the SOAPAction
		// header.
		soapAction = "Response";
		if (connect(httpsTransport) == false) {
			Logger.log(71500, "Failed to Reconnect for Response !");
			return;
		}

		XmlNode resp = new XmlNode("hit:Response");
		XmlNode response = new XmlNode("hit:response");
		response.setAttribute("APIVersion", API_VERSION);
		resp.addChild(response);
		if (activeDumps != null) {
			Iterator iter = activeDumps.iterator();
			XmlNode requests;
			while (iter.hasNext()) {
				DumpFetchRequest job = (DumpFetchRequest) iter.next();
				requests = new XmlNode("Requests");
				job.fillRequest(requests);
				response.addChild(requests);
				// After its status is written, each reported dump is cancelled and each reported
				// microcode request has its queue reset.
				job.cancel();
			}
		}

		if (activeMicrocode != null) {
			Iterator iter = activeMicrocode.iterator();
			while (iter.hasNext()) {
				MicrocodeUpdateRequest updateReq = (MicrocodeUpdateRequest) iter.next();
				XmlNode requests = new XmlNode("Requests");
				updateReq.writeStatusXml(requests);
				response.addChild(requests);
				updateReq.resetQueue();
			}
		}

		Iterator iter = rejectedDumps.iterator();
		while (iter.hasNext()) {
			DumpFetchRequest job = (DumpFetchRequest) iter.next();
			XmlNode requests = new XmlNode("Requests");
			job.fillRequest(requests);
			response.addChild(requests);
		}
		// The rejection lists are cleared before the post, so each rejection is sent at most once.
		rejectedDumps.clear();

		iter = rejectedMicrocode.iterator();
		while (iter.hasNext()) {
			MicrocodeUpdateRequest updateReq = (MicrocodeUpdateRequest) iter.next();
			XmlNode requests = new XmlNode("Requests");
			updateReq.writeStatusXml(requests);
			response.addChild(requests);
		}
		rejectedMicrocode.clear();

		XmlNode body = wrapSoapEnvelope(resp);
		if (postSoap(body)) {
			lastResponse.findChild("PollResponse");
		}
		try {
			httpClient.setConnected(false);
		} catch (Exception e) {
			Logger.log(71500, "Failed to Disconnect after Response - " + e);
		}
	}

	/**
	 * Rewrites the whole file from the current list, one Request child per entry filled by
	 * writeSummaryXml; an empty list writes just the ScheduledRequests root. A write failure is
	 * only logged, and the in-memory list is unchanged.
	 */
	private void saveScheduledRequests() {
		String fileName = SCHEDULE_FILE_NAME;
		Logger.log(71144, "Writing scheduled microcode update requests to file...");
		Iterator iter = scheduledMicrocode.iterator();
		XmlNode scheduleList = new XmlNode("ScheduledRequests");
		while (iter.hasNext()) {
			XmlNode request = new XmlNode("Request");
			MicrocodeUpdateRequest scheduledRequest = (MicrocodeUpdateRequest) iter.next();
			scheduledRequest.writeSummaryXml(request);
			scheduleList.addChild(request);
		}
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
			out.write("<?xml version=\"1.0\"?>\r\n");
			out.write(scheduleList.toXml());
			out.close();
		} catch (IOException e) {
			Logger.log(71645, "FAILED TO WRITE PROPERTIES: '" + fileName + "' - " + e);
		}
	}

}
