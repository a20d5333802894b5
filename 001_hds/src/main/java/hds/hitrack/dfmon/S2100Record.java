package hds.hitrack.dfmon;

import melbevan.DirEntry;
import melbevan.DirEntryList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Device record for S2100
 * 
 * @see DeviceLookup
 */
final class S2100Record extends DeviceBase {
	private static final int LOG_BASE = 66000;
	private static int userIdSlot = 19;
	private static int lastEventSlot = 20;
	private static int lastUsageSlot = 21;
	private static int lastTicketSlot = 22;
	private static int lastHealthSlot = 23;
	private static int periodicUpdateSlot = 24;
	@SuppressWarnings("hiding")
	private static int slotCount = 25;
	@SuppressWarnings("hiding")
	private static int DIR_KEY = -201;
	// ---------------------------------------------------------------------------------------
	// Process Status Codes
	@SuppressWarnings("hiding")
	private static int STATE_NONE = 0;
	@SuppressWarnings("hiding")
	private static int STATE_WAIT_STABLE = 1;
	@SuppressWarnings("hiding")
	private static int STATE_MONITOR = 2;
	@SuppressWarnings("hiding")
	private static int STATE_WAIT_AND_MONITOR = 3;
	@SuppressWarnings("hiding")
	private static int STATE_FETCH = 4;
	@SuppressWarnings("hiding")
	private static int STATE_COUNT = 5;
	
	// Group offset that separates usage files from the persisted XML groups
	@SuppressWarnings("hiding")
	private static int TYPE_OFFSET = 100;
	// Flags for monitoring status
	@SuppressWarnings("hiding")
	private static int FLAG_MONITOR = 1;
	@SuppressWarnings("hiding")
	private static int FLAG_WAIT_STABLE = 2;
	@SuppressWarnings("hiding")
	private static int FLAG_FETCH = 4;
	// Incident reporting sensitivity
	private static long incidentRetentionMs = 604800000L;
	// ---------------------------------------------------------------------------------------
	private static final String localUsageDir = "/var/tmp/java/reports/out";
	private static final String supportUsageDir = "/support/reports/out";
	private static final String supportHealthDir = "/support/health";
	private static final String supportTicketDir = "/support/tickets";
	private static final String exportTicketDir = "/exports/support/tickets";
	private static final String persistDir = "/S2100/var/s2xmgr/persist";
	private static final String alertCatalogFile = "HPPAlertCatalog.csv";
	private static final String directoryListFile = "DirectoryList.xml";
	private static final String childrenListTag = "childrenList";
	private static final String incidentHistoryFile = "IncidentHistory.csv";
	private static final String copyHistoryFile = "CopyHistory.csv";
	// For XML processing and scanning
	// The last entry is for Notifications
	private static final String[] xmlPatterns = new String[] { "ChassisInfo.xml",
			"node\\d.xml", "License.xml", "StoragePool_\\d{1,3}.xml", "TapeDrive_\\d{1,3}.xml",
			"Notifications.xml" };
	private static final String[] usageReportNames = new String[] { 
		"Backup_Summary_Report.csv",
		"Cartridge-to-Backup_Summary.csv", 
		"OST_AutoImgRepl_History.csv",
		"OST_OPDUPE_History.csv",
		"Policy-Cartridge_Summary.csv",
		"System_Capacity_Report.csv",
		"TapeImageReplicationJobHistoryReport.csv", 
		"Backup_Summary_Report_minnow.csv",
		"Cartridge-to-Backup_Summary_minnow.csv",
		"OST_AutoImgRepl_History_minnow.csv",
		"OST_OPDUPE_History_minnow.csv",
		"Policy-Cartridge_Summary_minnow.csv",
		"System_Capacity_Report_minnow.csv", 
		"TapeImageReplicationJobHistoryReport_minnow.csv" };
	// ---------------------------------------------------------------------------------------
	// For Alert Interpretation
	@SuppressWarnings("hiding")
	private static int SEVERITY_INFO = 1;
	@SuppressWarnings("hiding")
	private static int SEVERITY_WARNING = 2;
	@SuppressWarnings("unused")
	private static int SEVERITY_ERROR = 4;
	@SuppressWarnings("unused")
	private static int SEVERITY_FATAL = 7;
	// Named states
	private static final String[] severityNames = new String[] { "(none)", "INFO", "WARNING",
			"ERROR", "SEVERE", "CRITICAL", "FATAL" };
	// ---------------------------------------------------------------------------------------
	static final String[] fetchModeNames = new String[] { "All", "Not-Ticket", "Not-Usage",
			"Not-Health", "Ticket-Only", "Usage-Only", "Health-Only", "Disabled" };
	private static Date lastCatalogLoad = new Date(0);
	private static String catalogDate = "20000101";
	private static int catalogSize = 1;
	private static final XmlNode editDotNamesTemplate;
	private static long oneDayMs = 86400000L;
	
	static {
		// Template applied to the report XML files
		editDotNamesTemplate = new XmlNode("EditDotNames");
		editDotNamesTemplate.setAttribute("dotNames", "all");
	}
	
	// ---------------------------------------------------------------------------------------
	// Static settings handling
	//
	static String productPrefix = "HPP";
	private static int dailyCallLimit = 300;
	private static String libraryDir = "library";
	private static boolean fetchTickets = true;
	private static boolean fetchUsage = true;
	private static boolean fetchHealth = true;
	private static String fileStoreDir = "FileStore";
	private static String hiddenIpText = "(masked)";
	private static boolean hideIpAddresses = false;
	private static int inhibitMinutes = 1440; // Default: 1 day
	private static int usageWaitMinutes = 15;
	private static long ticketSizeLimit = 5000000000L; // Default: 5 GB
	private static Date settingsLoaded = new Date(0);
	private static int periodicUpdateMins = 60;
	private static int periodicWindowMins = 15;
	
	// ---------------------------------------------------------------------------------------
	// For each device
	//
	private boolean fetchScheduled;
	@SuppressWarnings("unused")
	private boolean hasReportableEvent;
	private SftpClient sessionFactory;
	private FileStoreDevice statusSink;
	private HashMap directoryIndex;
	private FileData[] usageFiles;
	private List newEvents;
	// Event Attributes
	private XmlNode eventDecode;
	private SimpleDateFormat eventTimeFormat;
	private SimpleDateFormat healthTimeFormat;
	@SuppressWarnings("unused")
	private FetchThrottle fetchThrottle;
	//
	private String cachedModel;
	// Last Ticket fetched, names saved to avoid re-fetching the same one
	private String lastTicketName;
	
	// ---------------------------------------------------------------------------------------
	/**
	 * Construct blank device record from detail required for creation
	 * 
	 * @param portA value of the first field
	 * @param modelCode model field
	 * @param portNickName nickname field
	 * @param address remote address
	 * @param userId user ID for remote polling
	 */
	S2100Record(String portA, String modelCode, String portNickName, String address,
			String userId) {
		super('\u0140');
		defineFields();
		String ip = "NOT_SET";
		String tmp = address.trim();
		// A blank address leaves the attribute as "NOT_SET".
		if (tmp != null && tmp.length() > 0)
			ip = tmp;
		this.portA = new NetworkAddress(ip, 1);
		// Protect serial list change
		synchronized (DataStore.lock) {
			position = DataStore.findSpace(entryType);
			fieldTable[0].setValue(portA);
			fieldTable[1].setValue(modelCode);
			// Serial# below not yet known, because we have no file store directory as yet
			fieldTable[3].setValue("TMP" + getDeviceId());
			fieldTable[4].setValue(portNickName);
			fieldTable[userIdSlot].setValue(userId);
			fieldTable[5].setValue("New Entry");
			((ParentAddressField) fieldTable[14]).setValue(this.portA.getId());
			((IndexField) fieldTable[7]).setValue(12485);
			pollTimer.schedule(this, 2000);
			DeviceLookup.add(this);
		}
		initState();
	}
	
	// ---------------------------------------------------------------------------------------
	/**
	 * Constructs a device record from persisted state
	 * 
	 * @param file persistence file to read record from
	 * @throws IOException
	 */
	S2100Record(RandomAccessFile file) throws IOException {
		super('\u0140');
		defineFields();
		// Fields are read in slot order, which must match the order they were written in. Field 18
		// then supplies the delay passed to schedule.
		for (int ix = 0; ix < fieldTable.length; ix++) {
			// Read in order placed into file
			fieldTable[ix].read(file);
		}
		pollTimer.schedule(this, (int) fieldTable[18].getNumber());
		// initState creates an empty directoryIndex and usageFiles. It must run before
		// DirectoryList.xml is loaded below, or the loaded entries would be discarded.
		initState();
		// Segregate files, specifically DirectoryList
		XmlFile xml =
				new XmlFile(getFieldString(DIR_KEY) + File.separator + directoryListFile);
		if (xml.isValid()) {
			XmlNode root = xml.getRoot();
			XmlNode[] files = root.getChildren("FileData");
			for (XmlNode file2 : files) {
				FileData temp = new FileData(file2);
				int group = temp.getGroup();
				if (group >= TYPE_OFFSET) {
					// Usage report groups are stored as TYPE_OFFSET plus their index, so group 103
					// maps back to usageFiles[3], OST_OPDUPE_History.csv.
					usageFiles[temp.getGroup() - TYPE_OFFSET].setTimestamp(temp.getTimestamp());
				}
				else {
					// For tracking existing files
					directoryIndex.put(temp.getName(), temp);
				}
			}
		}
		syncSerialNumber();
	}
	
	// ---------------------------------------------------------------------------------------
	private void initState() {
		// If the serial number (field 3) was never set use a temporary one
		if (getFieldString(3).length() <= 0) {
			setFieldValue(3, "TMP" + getDeviceId());
		}
		// Provide formatter for event timestamps
		eventTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS z");
		// Date format for name of health check zip file
		healthTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		newEvents = new LinkedList();
		directoryIndex = new HashMap();
		fetchScheduled = false;
		usageFiles = new FileData[usageReportNames.length];
		for (int ix = 0; ix < usageFiles.length; ix++) {
			usageFiles[ix] = new FileData(usageReportNames[ix], ix + TYPE_OFFSET);
		}
		fetchThrottle = new FetchThrottle(3, 86400L); // Daily info alerts
		cachedModel = " S2100";
	}
	
	private static void addChildValue(XmlNode parent, String name, String value) {
		XmlNode child = new XmlNode(name);
		child.value = value;
		parent.addChild(child, false);
	}
	
	// ---------------------------------------------------------------------------------------
	// Describe the fieldTable employed by a S2100Record
	//
	private void defineFields() {
		super.setDefaultType(slotCount);
		fieldTable[userIdSlot] = new TextField("UserId", 30);
		fieldTable[lastEventSlot] = new DateField("LastEvent", 0L);
		// New records start the usage, ticket and health dates at creation time, so tickets older
		// than the record are not fetched. A record read from a file replaces these values with
		// the stored ones.
		long tick = new Date().getTime();
		fieldTable[lastUsageSlot] = new DateField("Last Usage Report", tick);
		fieldTable[lastTicketSlot] = new DateField("Last Support Ticket Fetch", tick);
		fieldTable[lastHealthSlot] = new DateField("Last Health Report", tick);
		fieldTable[periodicUpdateSlot] = new DateField("Periodic Update After Incident", 0L);
		//
		lastTicketName = "unknown";
	}
	
	// ---------------------------------------------------------------------------------------
	private boolean hasHealthZipToFetch( SftpClient client) {
		if ( !fetchHealth)
			return false;
		String prefix = "HPP_Health_";
		String postfix = ".zip";
		for (DirEntry entry : client.listDirectory(supportHealthDir)) {
			String name = entry.getFileName();;
			if ( name.startsWith( prefix) && name.endsWith(postfix) && isPlainFileName( name)) {
				Date zdate = new Date(0);
				// The stamp is the 14 characters after the prefix, in yyyyMMddHHmmss form. The
				// parse only checks its format here; the parsed date is unused.
				String stamp = name.substring( prefix.length(), prefix.length() + 14);
				try {
					zdate = healthTimeFormat.parse(stamp);
					// A zip whose stamp starts with the formatted date of the last health report
					// is treated as already sent and skipped.
					String today = ByteUtils.format(getLastDate(lastHealthSlot), ByteUtils.STAMP_FORMAT);
					if ( stamp.startsWith( today)) {
						// Debug
						if ( Settings.hasFlags(4096)) {
							String msg = ByteUtils.format( "Ignore Health: %s %s contains %s", name, stamp, today);
							Logger.log( LOG_BASE + 432, msg);
						}
						continue;
					}
					Logger.log( LOG_BASE + 128, "Requesting Health-Zip: " + name);
					return true;
				} catch (ParseException e) {
					String msg = ByteUtils.format( "Bad Timestamp '%s' in name '%s'", stamp, name);
					Logger.log( LOG_BASE + 524, msg);
				}
			}
		}
		return false;
	}
	
	// ---------------------------------------------------------------------------------------
	private boolean hasTicketToFetch( SftpClient client) {
		if ( !fetchTickets)
			return false;
		// Debug
		Date lastDate = getLastDate(lastTicketSlot);
		if ( Settings.hasFlags(4096)) {
			String msg = ByteUtils.format( "Last Ticket %s at: %s", lastTicketName, ByteUtils.format( lastDate, ByteUtils.LONG_FORMAT));
			Logger.log( LOG_BASE + 430, msg);
		}
		DirEntryList list = client.listDirectory( supportTicketDir);
		for ( DirEntry entry : list) {
			FileData tmp = new FileData( entry.getFileName());
			tmp.setTimestamp(entry.getFileTime());
			// Debug
			if ( Settings.hasFlags(4096)) {
				String msg = ByteUtils.format( "Ticket? %s date: %s", entry.getFileName(), ByteUtils.format( tmp.getTimestamp(), ByteUtils.LONG_FORMAT));
				Logger.log( LOG_BASE + 431, msg);
			}
			if ( tmp.parseTimestamp().after(getLastDate(lastTicketSlot))
					// Stops persistent duplication of a ticket
					&& !entry.getFileName().equals( lastTicketName)
					&& entry.getFileName().endsWith("ticket.tgz")
					&& isPlainFileName( entry.getFileName())) {
				Logger.log( LOG_BASE + 128, "Requesting Support Ticket: " + entry.getFileName());
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------
	private int checkUsageEntry( DirEntry entry, String subdir) {
		int rtn = 0;
		for ( int ix = 0; ix < usageFiles.length; ix++) {
			if ( entry.getFileName().equals( usageFiles[ ix].getName())) {
				usageFiles[ ix].subDir = subdir;
				// If the date has changed, check other things
				if ( !entry.getFileTime().equals(usageFiles[ ix].getTimestamp())) {
					// Start monitor if not already monitored
					int flags = usageFiles[ ix].flags;
					// A file seen for the first time has its size reset to 0. Unless the remote
					// file is empty, the size comparison below then counts as a change. So a new
					// file always reports bit 2 (still growing) on its first scan and cannot be
					// fetched in that cycle.
					if ( flags == STATE_NONE) {
						usageFiles[ ix].size = 0;
						usageFiles[ ix].checkDate = new Date();
						flags = FLAG_MONITOR;
					}
					int minsWaited = 0;
					if ( usageFiles[ix].size != entry.getFileSize()) {
						usageFiles[ix].size = entry.getFileSize();
						usageFiles[ix].checkDate = new Date();
						// Size changed, restart monitoring
						flags = FLAG_MONITOR;
						rtn |= 2;
					}
					// Else check how long the file has been stable
					else {
						flags |= FLAG_WAIT_STABLE;
						// How many minutes has it been stable
						long elapsed = new Date().getTime() - usageFiles[ix].checkDate.getTime();
						minsWaited = (int) (elapsed/60000L);
						if ( minsWaited >= usageWaitMinutes) {
							// Wait is done, set desired date as timestamp
							usageFiles[ ix].setTimestamp( entry.getFileTime());
							flags |= FLAG_FETCH;
							rtn |= 1;
						}
					}
					if ( flags != usageFiles[ix].flags) {
						// debug
						String msg = ByteUtils.format( "Usage Check '%s', state was %s, is now %s, Wait For %d Mins", 
								entry.getFileName(), getEscapedField( usageFiles[ ix].flags), 
								getEscapedField(flags), usageWaitMinutes - minsWaited);
						Logger.log( LOG_BASE + 125, msg);
						usageFiles[ix].flags = flags;
					}
				}
			}
		}
		return rtn;
	}


	// ---------------------------------------------------------------------------------------
	/**
	 * Checks the path for usage files and manages their 'stable' state
	 * 
	 * @param path file path to scan
	 * @param client to access remote file system
	 * @return true if there are new files to fetch
	 */
	private boolean scanUsageDir( String path, SftpClient client) {
		if ( !fetchUsage)
			return false;
		boolean yes = false;
		boolean pending = false;
		List<String> subDirs = null;
		DirEntryList list = client.listDirectory(path);
		for (DirEntry entry : list) {
			if ( entry.getIsDir()) {
				if ( !".".equals( entry.getFileName())
						&& !"..".equals( entry.getFileName())) {
					if ( subDirs == null)
						subDirs = new LinkedList<String>();
					subDirs.add( entry.getFileName());
				}
				continue;
			}
			int check = checkUsageEntry(entry, "");
			if ((check & 2) != 0)
				pending = true;
			if ((check & 1) != 0)
				yes = true;
		}
		// Perform the subdirectory scan
		if ( subDirs != null)
			for ( String subdir : subDirs) {
				Logger.log( LOG_BASE + 401, "Getting SubDirectory: " + path + "/" + subdir);
				for (DirEntry entry : client.listDirectory( path + "/" + subdir)) {
					int check = checkUsageEntry(entry, subdir);
					if ((check & 2) != 0)
						pending = true;
					if ((check & 1) != 0)
						yes = true;
				}
			}
		// If there are files still not stable, don't fetch
		if ( pending)
			return false;
		// Else, let the fetch happen
		return yes;
	}
	
	// ---------------------------------------------------------------------------------------
	/**
	 * Scan both usage report directories for stable files to fetch.
	 * 
	 * @param client to access remote FS
	 * @return true if files to fetch, false if not enabled or not stable
	 */
	private boolean scanUsageDirs( SftpClient client) {
		synchronized (usageFiles) {
			boolean rtn = false;
			// Both directories are always scanned, with no short-circuit, so monitoring state
			// advances in each. The same lock on usageFiles is taken by fetchUsageReports.
			if ( scanUsageDir( localUsageDir, client))
				rtn = true;
			if ( scanUsageDir( supportUsageDir, client))
				rtn = true;
			return rtn;
		}
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * Checks all of the Notifications to see if any are new and reportable
	 * 
	 * @return Response
	 */
	private AlarmReport processNotifications() {
		AlarmReport response = new AlarmReport();
		FileData template = (FileData) directoryIndex.get( xmlPatterns[ 5]);
		if ( template == null) {
			Logger.log( LOG_BASE + 502, "No Notifications Template");
			return response;
		}
		XmlFile file = new XmlFile( pathFor(template));
		if ( !file.isValid()) {
			Logger.log( LOG_BASE + 503, "No Notifications File");
			return response;
		}
		XmlNode topTag = file.getRoot();
		XmlNode eventList = topTag.getChild("eventObjectList");
		XmlNode[] events = eventList.getChildren("com.sepaton.s2xmgr.events.EventObject");
		Date lastUsed = ((DateField) fieldTable[lastEventSlot]).getDate();
		Date latest = lastUsed;
		// Collect only events in the last 24 hours
		Date stale = new Date(new Date().getTime() - 86400000L);
		hasReportableEvent = false;
		// This walks from the last event backwards and stops at the first one older than 24 hours,
		// so it relies on the file listing events in ascending time. An unparseable timestamp
		// becomes the epoch and also ends the walk.
		for (int ix = events.length-1; ix >= 0; ix--) {
			Date when = parseEventTime(events[ix]);
			// Stop when out of date range
			if ( when.before(stale))
				break;
			// latest used to prevent re-processing the same entry
			if ( when.after(latest))
				latest = when;
			boolean okay = decodeEvent( events[ix], false);
			if ( okay)
				response.addText(eventDecode.getChild("Description").value);
			// Only new reportable events are recorded and get the decode attached
			if ( when.after(lastUsed) && okay) {
				boolean yes = updateIncidentHistory();
				if ( yes)
					response.deviceAlarm = true;
				events[ix].addChild(eventDecode, false);
				newEvents.add(events[ix]);
			}
		}
		// Summarize when there are more than two errors
		if ( response.itemCount > 2) {
			response.detail.setLength(0);
			response.detail.append( Integer.toString(response.itemCount) + " Errors"); 
		}
		((DateField) fieldTable[lastEventSlot]).setDate(latest);
		return response;
	}

	// ---------------------------------------------------------------------------------------
	@Override // DeviceBase
	final void markDirty() {
		deleteQuietly( getFieldString( DIR_KEY));
		super.markDirty();
	}

	/**
	 * For every HPP device, removes sub-directories and files of its store directory under
	 * the given path that are not in the device's directory index.
	 * 
	 * @param path
	 */
	static void cleanDirectory(String path) {
		for (DeviceBase dev = (DeviceBase) DeviceBase.firstDevice(); dev != null; dev = (DeviceBase)dev
				.nextDevice()) {
			if ((dev.getStatusBits() & 0xff0) != 192)
				continue;
			// Only devices with these status bits are cleaned. Every file in a device's store
			// directory not in its directoryIndex is deleted, except DirectoryList.xml.
			String label = "NOT_SET";
			String logPath = "NOT_SET";
			try {
				logPath = path + File.separator + dev.getFieldString(3);
				File dir = new File(logPath);
				if (!dir.isDirectory()) {
					Logger.log(LOG_BASE + 515, logPath + " is not a directory");
					return;
				}
				String[] list = dir.list(); // No wildcards
				for (String label2 : list) {
					File file = new File(logPath + File.separator + (label = label2));
					if (file.isDirectory()) {
						// Should not be sub-directories, but anyway catches
						deleteRecursive(logPath + File.separator + label);
					}
					// Given list of files and each field
					else if ( !directoryListFile.equals( label)) {
						// Matches 
						if ( ((S2100Record) dev).directoryIndex.get( label) == null) {
							if (file.delete())
								Logger.log(LOG_BASE + 133, "File " + label + " deleted");
							else
								Logger.log(LOG_BASE + 634, "FILE " + label + " COULD NOT BE DELETED");
						}
					}
				}
			} catch (Exception ex) {
				String msg = ByteUtils.format(
						"HPP DIRECTORY MAINTENANCE ERROR, PATH %s File % - %s", logPath, label, ex);
				Logger.log(LOG_BASE + 635, msg);
			}
		}
	}

	/**
	 * Determine the ALERT CATALOG entry if any that matches this event. The catalog's date and
	 * size are refreshed at most once per minute. <br>
	 * If the catalog cannot be decoded (either the file is missing or the event cannot be matched)
	 * the severity reported is "None".
	 * 
	 * @param event that has just arrived
	 * @param runTest true to skip building the event decode
	 * @return true if severity is not None
	 */
	final boolean decodeEvent( XmlNode event, boolean runTest) {
		if ( !runTest)
			eventDecode = new XmlNode( "EventDecode");
		File file = new File( libraryDir + File.separator + alertCatalogFile);
		Date now = new Date();
		// Only the date and size reported in CatalogAvailable are refreshed, at most once per
		// 60000 ms. The catalog rows themselves are re-read on every call.
		if (now.getTime() - lastCatalogLoad.getTime() > 60000L && file.exists()) {
			// debug info
			lastCatalogLoad = now;
			catalogDate = ByteUtils.format( new Date( file.lastModified()), ByteUtils.STAMP_FORMAT);
			catalogSize = (int) file.length();
		}
		CsvWriter catalog = new CsvWriter( libraryDir + File.separator + alertCatalogFile);
		String eventText = event.getChild("faultMessage").value;
		// An empty faultMessage, or the literal text "null", falls back to faultType as the text
		// to match.
		if ( eventText == null || eventText.length() <= 0 || "null".equalsIgnoreCase(eventText))
			eventText = event.getChild("faultType").value;
		String[] elements;
		boolean foundCatalog = false;
		boolean matchFound = false;
		// The first catalog row whose template matches wins. After the break, elements still holds
		// that row. When nothing matched, elements is null, which is why the values below are
		// guarded by matchFound.
		while ((elements = catalog.readRow()) != null) {
			// Rows need at least id, severity, a third column and the template (elements[3]).
			// Shorter rows are ignored and do not count as a found catalog.
			if ( elements.length < 4)
				continue;
			foundCatalog = true;
			if ( elements[0].equals( "100000703"))
				Logger.log( 401, 
						ByteUtils.format( "Id:%s, Sev:%s Ex:%s Template(%s) ", elements[0], elements[1], elements[2], elements[3]));
			// Skip translated text prefix
			if ( elements[3].startsWith("%:")) {
				int marker = elements[3].indexOf(':', 2);
				if ( marker < 0)
					continue;
				elements[3] = elements[3].substring( marker+1);
			}
			// Ignore if after translated text
			if ( elements[3].length() < 3)
				continue;
			// Else, split on the wildcards
			String[] parts = elements[3].split("%");
			// Find the matching position of head and each segment, if any
			int where = 0;
			if ( parts[0].length() > 0) {
				// Must match head if no leading %
				where = eventText.indexOf( parts[0]);
				if ( where != 0)
					continue;
				where = parts[0].length();
			}
			// Find remaining parts in sequence
			boolean allMatched = true;
			for ( int ix=1; ix < parts.length; ix++) {
				String part = parts[ix];
				if ( part.length() <= 0)
					continue;
				int found = eventText.indexOf( part, where);
				// if not found reject the candidate
				if ( found < 0) {
					allMatched = false;
					break;
				}
				// Continue after last match position
				where = found + part.length();
			}
			if ( !allMatched)
				continue;
			// To match, the last segment must terminate text or be %
			if ( where < eventText.length() && elements[3].charAt(elements[3].length()-1) != '%')
				continue;
			// If here, a complete match was found
			matchFound = true;
			break;
		}
		catalog.close();
		String severity = matchFound ? elements[1] : "None";
		if ( runTest)
			return !"None".equals( severity);
		String id = matchFound ? elements[0] : "0";
		String desc = matchFound ? eventText : "Not Found";
		// Attach to the decoded alert
		addChildValue(eventDecode, "CatalogAvailable", Boolean.toString(foundCatalog));			
		addChildValue(eventDecode, "PatternMatch", Boolean.toString(matchFound));
		addChildValue(eventDecode, "CatalogId", id);
		addChildValue(eventDecode, "CatalogSeverity", severity);
		addChildValue(eventDecode, "Description", desc);
		addChildValue(eventDecode, "SearchPattern", 
			event.getChild("chassisSerial").value + ":" + eventText);
		XmlNode cat = eventDecode.getChild("CatalogAvailable");
		cat.setAttribute("date", catalogDate);
		cat.setAttribute("size", Integer.toString( catalogSize));
		return !"None".equals( severity);
	}


	// ---------------------------------------------------------------------------------------
	/**
	 * Does one string match the test pattern
	 * 
	 * @param probe string with % wildcards
	 * @param pattern string to check
	 * @return true if pattern matches probe
	 */
	private static boolean matchPattern( String probe, String pattern) {
		if ( pattern == null || probe == null)
			return false;
		if ( pattern.length() <= 0 || probe.length() <= 0)
			return false;
		int patternIx = 0;
		int probeIx = 0;
	    char pat0 = pattern.charAt( patternIx);
	    char text0 = probe.charAt( probeIx);
	    boolean locked = false;
	    boolean wildcard = text0 == '%' ? true : false;
	    if ( wildcard) {
	    	probeIx++;
	    	// If wildcarded but no trailing text
	        if (1 == probe.length())
	            return false;
	        text0 = probe.charAt( probeIx);
	    }
	    do {
	    	// Exit only at end of input
	        if ( wildcard) {
	        	// Wait until pattern matches after wildcard 
	            if ( pat0 == text0) {
	                wildcard = false;
	                locked = true;
	            }
	        }
	        // Else, match char by char until wildcard
	        else {
	            if ( pat0 != text0)
	                return false;
	            locked = true;
	        }
	        if ((patternIx+1) == pattern.length()) 
	        	return true;
	        pat0 = pattern.charAt( ++patternIx);
	        
	        // Once locked, advance the probe with every pattern char
	        if (locked) {
	            if ((probeIx +1) == probe.length())
	                return false;
	            
	            text0 = probe.charAt( ++probeIx);

	            // If next probe char is % then text does not have to match 	
	            if (text0 == '%') {
	                wildcard = true;
	                // If NO trailing text
	                if((probeIx +1) == probe.length())
	                    return true;
	                text0 = probe.charAt( ++probeIx);
	            }
	        }
	    } while (true);
	}

	// ---------------------------------------------------------------------------------------
	final Date parseEventTime(XmlNode event) {
		Date date = new Date(0);
		String stamp = event.getChild("timeStamp").value;
		try {
			date = eventTimeFormat.parse(stamp);
		} catch (ParseException e) {
			Logger.log(LOG_BASE + 504, "Invalid Event Timestamp: " + stamp);
		}
		return date;
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * On scan, establish existing contents of local directory as well as scanning remote
	 * 
	 * @param client to access remote FS
	 * @return false if the local directory cannot be created
	 */
	private boolean prepareDirectory( SftpClient client) {
		// Ensure that the HPP file store directory exists
		String path = getFieldString( DIR_KEY);
		File local = new File( path);
		if ( !local.exists()) {
			if (!local.mkdirs()) {
				Logger.log(LOG_BASE + 607, "FAILED TO CREATE DIRECTORY: " + path);
				return false;
			}
			Logger.log(LOG_BASE + 106, "Created directory: " + path);
		}
		// Scan all of the persist files to find type and update local index
		DirEntryList dirList = client.listDirectory( persistDir);
		// The index is built from the remote listing only when it is empty, meaning nothing was
		// loaded from DirectoryList.xml. Each file's group is the index of the first xmlPatterns
		// entry it fully matches. If it matches several patterns, the last one wins. In the
		// patterns, '.' is a regex wildcard.
		if (directoryIndex.isEmpty()) {
			for ( DirEntry entryPtr : dirList) {
				for( int ix=0; ix < xmlPatterns.length; ix++) {
					String pattern = xmlPatterns[ ix];
					if (entryPtr.getFileName().matches( pattern))
						directoryIndex.put( entryPtr.getFileName(), 
								new FileData( entryPtr.getFileName(), ix));
				}
			}
		}
		// Update existing timestamps in case we have lost DirectoryList as on first scan
		for ( DirEntry entryPtr : dirList) {
			FileData referenceFile = (FileData) directoryIndex.get( entryPtr.getFileName());
			if ( referenceFile != null) {
				// Confirm actual disk file matches persisted date stamp
				File localFile = new File( pathFor( referenceFile));
				// Clearing the timestamp first makes the remote time below register as a change. A
				// locally missing copy is therefore downloaded again even if its remote date is
				// unchanged.
				if ( !localFile.exists())
					referenceFile.setTimestamp("");
				// Sets to remote file date if changed
				referenceFile.updateFromEntry( entryPtr);
			}
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------
	private void fetchHealthReport(SftpClient client) {
		String prefix = "HPP_Health_";
		String postfix = ".zip";
		for (DirEntry entry : client.listDirectory(supportHealthDir)) {
			String name = entry.getFileName();;
			if ( name.startsWith( prefix) && name.endsWith(postfix) && isPlainFileName( name)) {
				Date zdate = new Date(0);
				String stamp = name.substring( prefix.length(), prefix.length() + 14);
				try {
					zdate = healthTimeFormat.parse(stamp);
					String today = ByteUtils.format(getLastDate(lastHealthSlot), ByteUtils.STAMP_FORMAT);
					if ( stamp.startsWith( today))
						continue;
					((DateField) fieldTable[lastHealthSlot]).setDate(zdate);
					onStart();

					String path = getFieldString( DIR_KEY) + File.separator + name;
					Logger.log(LOG_BASE + 126, "fetching Health-Zip: " + name);
					if ( client.downloadFile( name, path)) {
						// Send the zip to the server with appropriate description text
						DumpWriter zip = new DumpWriter( this, 
								"<siteid>_<serial>_<timestamp>_<unique>_HPP_Health.zip", 'D');
						zip.setDescription(22, "Health Report");
						zip.setFlag(true);
						zip.setFormat("BINARY");
						zip.addFile( path);
						zip.setFormat("ZIP");
						zip.setDescription(0, "Health");
						zip.setSite(getDeviceIndex(), periodicType, 0);
						zip.finish();
						// Remove locally after zipping includes it
						new File(path).delete();
					}
					else
						Logger.log(LOG_BASE + 527, "Failed to fetch Health-Zip: " + name);
				} catch (ParseException e) {
					String msg = ByteUtils.format( "Bad Timestamp '%s' in name '%s'", stamp, name);
					Logger.log(524, msg);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * If a new support ticket is available, fetch the most recent one. The file is fetched
	 * locally and then transferred to the server.
	 * 
	 * @param client to access remote FS
	 * @see #process(FileStoreDevice)
	 */
	private void fetchSupportTicket(SftpClient client) {
		if ( !fetchTickets)
			return;
		FileData mostRecent = null;
		for ( DirEntry entry : client.listDirectory( supportTicketDir)) {
			if ( entry.getFileName().endsWith("ticket.tgz") && isPlainFileName( entry.getFileName())) {
				FileData tmp = new FileData( entry.getFileName());
				tmp.setTimestamp(entry.getFileTime());
				// Only tickets newer than the last fetched one qualify, and of those the newest is
				// taken. Older unfetched tickets in between are passed over.
				if ( tmp.parseTimestamp().after(getLastDate(lastTicketSlot))) {
					tmp.size = entry.getFileSize();
					if ( mostRecent == null)
						mostRecent = tmp;
					else if ( tmp.parseTimestamp().after(mostRecent.parseTimestamp()))
						mostRecent = tmp;
				}
			}
		}
		if ( mostRecent == null)
			return;
		// An oversized or already-fetched ticket still advances the last-ticket date. Neither
		// hasTicketToFetch nor this method offers it again.
		if ( mostRecent.size >= ticketSizeLimit) {
			String msg = ByteUtils.format( "Support Ticket '%s' TOO BIG at %d (limit is %d)",
					mostRecent.getName(), mostRecent.size, ticketSizeLimit);
			Logger.log(LOG_BASE + 529, msg);
			((DateField) fieldTable[lastTicketSlot]).setDate(mostRecent.getTimestamp());
			return;
		}
		// If this ticket was already fetched, reject it
		if ( mostRecent.getName().equals( lastTicketName)) {
			Logger.log( LOG_BASE + 130, "Duplicate SupportTicket Fetch Rejected: " + lastTicketName);
			((DateField) fieldTable[lastTicketSlot]).setDate(mostRecent.getTimestamp());
			return;
		}
		// Track name of fetched ticket
		lastTicketName = mostRecent.getName();
		String path = getFieldString( DIR_KEY) + File.separator + mostRecent.getName();
		Logger.log(LOG_BASE + 126, "Fetching Support Ticket: " + mostRecent.getName() + ", Size: " + mostRecent.size);
		if ( client.downloadFile( mostRecent.getName(), path)) {
			DumpWriter zip = new DumpWriter( this, 
					"<siteid>_<serial>_<timestamp>_<unique>_HPP_SupportTicket.tgz", 'D');
			zip.setDescription(22, "Support Ticket");
			zip.setFlag(true);
			zip.addFile( path);
			zip.setDescription(0, "Support Ticket");
			zip.setSite(getDeviceIndex(), periodicType, 0);
			zip.finish();
			((DateField) fieldTable[lastTicketSlot]).setDate(mostRecent.getTimestamp());
			// Remove locally after zipping includes it
			new File(path).delete();
		}
		else
			Logger.log(LOG_BASE + 527, "Failed to fetch Support Ticket: " + mostRecent.getName());
	}


	// ---------------------------------------------------------------------------------------
	private void fetchListedFiles( SftpClient client) {
		// If there are no persisted file types don't do anything
		if (directoryIndex.isEmpty())
			return;
		Set keys = directoryIndex.keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			FileData fileLocal = (FileData) directoryIndex.get( key);
			// Fetch each modified file from list
			if (fileLocal != null && fileLocal.isChanged()) {
				boolean yes = client.downloadFile( fileLocal.getName(), pathFor( fileLocal));
				if (!yes) {
					Logger.log(LOG_BASE + 507, "Unable to fetch: " + fileLocal.getName());
					continue;
				}
				if ( Settings.hasFlags(4096))
					Logger.log(LOG_BASE + 408, "Fetched: " + fileLocal.getName());
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	private List fetchUsageReports( String sourceDir, SftpClient client) {
		List<String> list = new LinkedList<String>();
		synchronized (usageFiles) {
			for ( int ix = 0; ix < usageFiles.length; ix++) {
				if ( (usageFiles[ix].flags & FLAG_FETCH) != 0) {
					if ( list.isEmpty())
						client.setRemoteDirectory(sourceDir);
					// Account for sub-folder or direct root location of file when fetching remote
					String remotePath = usageFiles[ix].getName();
					if ( usageFiles[ix].subDir != null && usageFiles[ix].subDir.length() > 0)
						remotePath = usageFiles[ix].subDir + "/" + usageFiles[ix].getName();
					Logger.log(LOG_BASE + 126, "Fetching Usage Report: " + remotePath);
					// The flag is cleared only on success, so a failed download stays marked and
					// is retried. A file downloaded under the first source is not tried again
					// under the second.
					if ( client.downloadFile( remotePath, pathFor( usageFiles[ix]))) {
						list.add( usageFiles[ix].getName());
						usageFiles[ix].flags = STATE_NONE;
					}
					else
						Logger.log(LOG_BASE + 509, "Failed to Download UsageReport: " + usageFiles[ix].getName());
				}
			}
		}
		return list;
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * Package a zip and send if files to send.
	 * 
	 * @param client to access remote FS
	 */
	private void packageUsageReports( SftpClient client) {
		String[] paths = new String[] { localUsageDir, supportUsageDir };
		DumpWriter zip = null;
		for (int ix = 0; ix < paths.length; ix++) {
			List list = fetchUsageReports( paths[ ix], client);
			if ( list.isEmpty())
				continue;
			// Do not create until there is something to send in case fetched is empty
			if (zip == null) {
				zip = new DumpWriter( this, 
						"<siteid>_<serial>_<timestamp>_<unique>_HPP_Usage.zip", 'D');
			}
			zip.setDescription(22, "Usage Report");		
			// Add each fetched file to the zip
			for (Object filenameObject : list) {
				String filename = (String) filenameObject;
				String filepath = getFieldString( DIR_KEY) + File.separator + filename;
				zip.addEntry( filename, null);
				zip.addFile( filepath);
				// The local copy is deleted once added to the zip, so these files never stay in
				// the store directory.
				new File(filepath).delete();
			}
		}
		// If anything was fetched, close and send, else do nothing
		if ( zip != null) {
			zip.setFlag(true);
			zip.setDescription(0, "Usage Report");
			zip.setSite(getDeviceIndex(), periodicType, 0);
			zip.finish();
		}
	}
	
	// ---------------------------------------------------------------------------------------
	@Override // DeviceBase
	final String getFieldString(int index) {
		switch (index) {
		case -201:
			// For example, fileStoreDir "FileStore" and serial field "ABC123" give
			// FileStore/HPP/ABC123. Changing field 3 therefore changes this path, which is why
			// syncSerialNumber renames the directory.
			return fileStoreDir + File.separator + productPrefix + File.separator + getFieldString( 3);
		case -31:
			// Try to establish the model in the first chassis file
			if ( !cachedModel.startsWith(" "))
				return cachedModel;
			try {
				List files = listUsageFilesByState(STATE_NONE);
				XmlFile notices = new XmlFile( (String) files.get( 0));
				XmlNode root = notices.getRoot();
				String model = root.getChild( "model").value;
				if (!"null".equalsIgnoreCase(model))
					cachedModel = model;
			} catch (Exception e) {
			}
			return cachedModel;
		case -30:
			return "HPP";
		case -11:
			return "HPP";
		case -10:
			return "Data Backup Appliance";
		default:
			return super.getFieldString(index);
		}
	}

	// ---------------------------------------------------------------------------------------
	final List listUsageFilesByState( int stateCode) {
		List list = new LinkedList();
		// List the local paths of the files in this group
		Set keys = directoryIndex.keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			FileData fd = (FileData) directoryIndex.get( key);
			if ( stateCode == fd.getGroup()) {
				list.add( pathFor(fd));
			}
		}
		if ( list.size() > 1)
			Collections.sort( list);
		return list;
	}
	
	// ---------------------------------------------------------------------------------------
	@Override // DeviceBase
	protected final String getJsonDetail( boolean forSummary) {
		HppDeviceReport packer = new HppDeviceReport( this, forSummary);
		return packer.buildHtml();
	}
	
	// ---------------------------------------------------------------------------------------
	private String pathFor(FileData file) {
		return getFieldString( DIR_KEY) + File.separator + file.getName();
	}

	// ---------------------------------------------------------------------------------------
	private static boolean isPlainFileName(String name) {
		// Remote names are joined onto the store directory. Rejecting separators, "." and "..",
		// and NUL keeps the result a single entry inside that directory.
		return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
	}

	// ---------------------------------------------------------------------------------------
	private SftpClient connectRemote() {
		SecurityInterface security = SecurityRegistry.getSecurity( getFieldString( userIdSlot));
		// Only a security entry of type 10 is used. Any other entry, or none, asks for a valid
		// user ID and returns null.
		if ( security != null && security.getTypeId() == 10) {
			// Defaults to port 22 if no port specified
			IpAddressPort remote = new IpAddressPort( getFieldValue( "ip1"), 22);
			SftpClient client = new SftpClient( remote.host, remote.port, getFieldString( userIdSlot));
			// Printout of session detail
			client.setDebug(Settings.hasFlags(4096));
			boolean connected = client.connect();
			if (!connected) {
				// Recorded in the status field so the failure shows for the record. The caller
				// then keeps status 2.
				setFieldValue(5, "Connect Failed");
				return null;
			}
			return client;
		}
		// Cannot poll w/o required SSH key parameters
		setNotMonitored( "Invalid User ID", "A valid Remote-User ID must be defined.");
		return null;
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * Fetch and send support tickets, usage reports and health reports
	 * 
	 * @param queue
	 */
	@Override // DeviceBase
	final void performDumpFetch2(GenericDumpFetch queue) {
		SftpClient client = connectRemote();
		if (client != null) {
			if ( fetchTickets)
				fetchSupportTicket(client);
			// Create a zip out of all the usage reports and send
			packageUsageReports(client);
			fetchHealthReport(client);
			client.disconnect();
		}
		// Saved even when the connection failed, so usage flags cleared by a successful download
		// are not re-fetched after a restart.
		saveDirectoryList();
		onStart();
		fetchScheduled = false;
	}
	
	// ---------------------------------------------------------------------------------------
	private void markChildrenAsNodes( XmlNode parent) {
		// Each childrenList child is detached and re-added, recursing through every level below
		// it.
		XmlNode[] children = parent.getChildren( childrenListTag);
		for ( XmlNode child : children) {
			// Breaks connection to parent
			parent.detach(child);
			parent.addChild(child, false);
			// Continue with grand-children
			markChildrenAsNodes( child);
		}
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * Top-level process method for S2100Record
	 * 
	 * @param callback where the results are sent
	 */
	@Override // DeviceBase
	protected final int process(FileStoreDevice callback) {
		boolean hasCarryOver = false;
		statusSink = callback;
		statusText = "No Access";
		// Allow notify to change sensitivity of event alert
		boolean regressionMode = "re-enabled".equalsIgnoreCase(getFieldString(5));
		// Status 2: no access, 1: okay, 4: errors, 6: incident to report
		int status = 2;
		loadSettings();
		newEvents.clear();
		SftpClient client = connectRemote();
		if (client != null) {
			if ( prepareDirectory( client)) {
				status = 1;
				statusText = "Okay";
				setDate2( 8);
				// This fetches from listed set
				fetchListedFiles( client);
				// While a fetch is already queued, no new scan is made. This keeps one record from
				// being enqueued twice before performDumpFetch2 clears the flag.
				if ( !fetchScheduled) {
					if ( hasTicketToFetch(client)) 
						hasCarryOver = true;
					if ( scanUsageDirs( client)) 
						hasCarryOver = true;
					if ( hasHealthZipToFetch(client)) 
						hasCarryOver = true;
				}
				else {
					statusSink.queueAction( "DA");
				}
				if ( hasCarryOver) 
					statusSink.queueAction( "ND");
				//
				setDate2( 9);
				client.disconnect();
				// Cover for first naming when the serial was not known when created
				syncSerialNumber();
				AlarmReport status2 = processNotifications();
				if ( status2.itemCount > 0) {
					status = 4;
					statusText = status2.detail.toString();
				}
				if ( status2.deviceAlarm) {
					if ( regressionMode)
						status = 4;
					else
						status = 6;
				}
			}
		}
		// An incident schedules a periodic update periodicUpdateMins from now; the default of 60
		// gives 3600000 ms. Status 2 (no access) never runs the periodic branch.
		if ( status == 6 && periodicUpdateMins > 0) {
			long delta = 60L*1000L*periodicUpdateMins;
			((DateField) fieldTable[periodicUpdateSlot]).setDate(new Date().getTime() + delta);
		}
		else {
			// Update is due if the stored time is still in the future
			long updateTime = getLastDate( periodicUpdateSlot).getTime();
			long now = new Date().getTime();
			if ( status != 2 && updateTime > now) {
				long deltaId = HitDFmon.instance.getMillisUntilReport();
				long windowMs = 60*1000L*periodicWindowMins;
				// A negative delta is treated as no daily report pending. Otherwise the periodic
				// report is skipped when the daily report is due within periodicWindowMins; the
				// default of 15 is 900000 ms. Either way the slot is cleared to 0.
				if ( deltaId < 0 || deltaId > windowMs) {
					buildReportXml( 'P');
				}
				else {
					String msg = "Periodic Update Cancelled - Too Close to Daily Report";
					Logger.log( LOG_BASE + 100, msg);
				}
				((DateField) fieldTable[periodicUpdateSlot]).setDate( 0L);				
			}
		}
		// Saved before enqueueing, so usage monitoring state and timestamps reach
		// DirectoryList.xml before the fetch runs.
		saveDirectoryList();
		onStart();
		statusSink = null;
		if ( hasCarryOver) {
			GenericDumpFetch.enqueue(this);
			fetchScheduled = true;
		}				
		return status;
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * Build the XML report zip and send it
	 * 
	 * @param reportType report type character
	 */
	@Override // DeviceBase
	protected final void onChar(char reportType) {
		if ( !isReadyToReport())
			return;
		// Field 3 holds the serial number, "TMP" followed by digits is a temporary one
		String serial = getFieldString( 3);
		if ( serial.startsWith("TMP")) {
			try {
				// A serial of "TMP" followed by a number is a placeholder and cancels the report,
				// so "TMP42" is cancelled. "TMPX1", or "TMP" alone, fails parseInt and is sent as
				// if real.
				Integer.parseInt( serial.substring(3));
				String msg = "Report Cancelled with Temporary Serial: " + serial;
				Logger.log( LOG_BASE + 123, msg);
				return;
			} catch (NumberFormatException e) {
				// Continue
			}
		}
		DumpWriter zip = new DumpWriter( this, 
				"<siteid>_<serial>_<timestamp>_<unique>_HPP_xml.zip", reportType);
		try {
			String prefix = "<siteid>_";
			prefix += "<serial>_<timestamp>_";
			prefix += "<unique>_HPP_";
			String name = prefix + "xml.xml";
			zip.addEntry(name, null);
			String report = buildReportXml(reportType);
			byte[] buf = report.getBytes();
			zip.addBytes(buf, 0, buf.length);
			// Mark the 'Periodic' report
			if ( reportType == 'P')
				zip.setFlag(true);
			zip.setSite( getDeviceIndex(), periodicType, 0);
		} catch (IOException e) {
			String msg = "FAILED TO CREATE REPORT ZIPFILE - " + e;
			Logger.log( LOG_BASE + 610, msg);
		}
		// finish runs even when building the entry failed, so a started zip is always closed.
		zip.finish();
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * Reloads the static settings when they have changed.
	 */
	private static void loadSettings() {
		if ( !Settings.isBeforeLoad( settingsLoaded))
			return;
		settingsLoaded = new Date();
		dailyCallLimit = Settings.getIntOrDefault( "DailyCall", dailyCallLimit);
		fileStoreDir = Settings.getStringOrDefault( "FileStore", fileStoreDir);
		libraryDir = Settings.getStringOrDefault( "library", libraryDir);
		hideIpAddresses = Settings.getBoolean( "HideIPaddresses");
		hiddenIpText = Settings.getStringOrDefault( "HiddenIPText", hiddenIpText);
		usageWaitMinutes = Settings.getIntOrDefault( "HppUsageMonitorMins", usageWaitMinutes);
		// All three are cleared before the mode is applied, so an unrecognised mode such as
		// "disabled" leaves every fetch off. "both" is accepted as "all".
		fetchTickets = false;
		fetchUsage = false;
		fetchHealth = false;
		String mode = Settings.getStringOrDefault( "HppFetchOptions", "All").toLowerCase();
		if ( "all".equals( mode) || "both".equals(mode)) {
			fetchTickets = true;
			fetchUsage = true;
			fetchHealth = true;
		}
		else if ( "ticket-only".equals( mode)) {
			fetchTickets = true;			
		}
		else if ( "usage-only".equals( mode)) {
			fetchUsage = true;			
		}
		else if ( "health-only".equals( mode)) {
			fetchHealth = true;
		}
		else if ( "not-health".equals( mode)) {
			fetchTickets = true;
			fetchUsage = true;
		}
		else if ( "not-usage".equals( mode)) {
			fetchTickets = true;
			fetchHealth = true;
		}
		else if ( "not-ticket".equals( mode)) {
			fetchUsage = true;			
			fetchHealth = true;
		}
		// Inhibit period units: "30m" is 30 minutes, "2d" is 2880, "4h" or a bare "4" is 240. Any
		// other letter is taken as hours, so "3x" is 180. The result is clamped to 0..10080 (7
		// days). On a parse error, including an empty value, the previous inhibitMinutes is kept.
		String delayMins = Settings.getStringOrDefault( "HppInhibitPeriod", "4h").toLowerCase();
		try {
			char units = Character.toLowerCase( delayMins.charAt( delayMins.length()-1));
			int base;
			// A plain number is taken as hours
			if ( units >= '0' && units <= '9')
				base = 60*Integer.parseInt( delayMins);
			else {
				base = Integer.parseInt( delayMins.substring( 0, delayMins.length()-1));
				base = units == 'm' ? base : units == 'd' ? 1440*base : 60*base;
			}
			inhibitMinutes = base;
			if ( inhibitMinutes < 0)
				inhibitMinutes = 0;
			if ( inhibitMinutes > 10080)
				inhibitMinutes = 10080;
		} catch (Exception e) {
			String msg = "Invalid Inhibit Period '" + delayMins + "' using " + inhibitMinutes;
			Logger.log( LOG_BASE + 518, msg);
		}
		// Get the limit in bytes
		ticketSizeLimit = 
				Settings.getLongOrDefault("HppTicketSizeLimit", 8589934592L);
		// Get time of update in minutes
		periodicUpdateMins = (int) Settings.getLongOrDefault("HppPeriodicUpdate", periodicUpdateMins);
		// Get window size in minutes
		periodicWindowMins = (int) Settings.getLongOrDefault("HppPeriodicWindow", periodicWindowMins);
	}

	// ---------------------------------------------------------------------------------------
	// Loads the directoryList from disk, populates directory & usageFiles
	//
	private void loadDirectoryList() {
		XmlFile dirList =
				new XmlFile(getFieldString(DIR_KEY) + File.separator + directoryListFile);
		if (!dirList.isValid())
			return;
		XmlNode root = dirList.getRoot();
		XmlNode[] files = root.getChildren("FileData");
		for (XmlNode child : files) {
			FileData temp = new FileData(child);
			int group = temp.getGroup();
			if (group >= TYPE_OFFSET) {
				usageFiles[temp.getGroup() - TYPE_OFFSET].setTimestamp(temp.getTimestamp());
			}
			else
				directoryIndex.put( temp.getName(), temp);
		}
	}

	// ---------------------------------------------------------------------------------------
	private String buildReportXml( char reportType) {
		StringBuilder rpt = new StringBuilder();
		rpt.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
		rpt.append("<Report>\r\n");
		appendReport( rpt, hideIpAddresses, reportType);
		List list;
		String filepath;
		// Groups 0..5 follow the xmlPatterns order: chassis, nodes, license, storage pools, tape
		// drives and notifications. The STATE_ constants double as those group numbers. Groups 1,
		// 3 and 4 are wrapped in list elements.
		for (int ix = STATE_NONE; ix <= STATE_COUNT; ix++) {
			// List includes only persisted files and this getter also sorts
			switch ( ix) {
			case 1: rpt.append("<NodeList>\r\n"); break;
			case 3:	rpt.append("<StoragePoolsList>\r\n"); break;
			case 4: rpt.append("<TapeDriveList>\r\n"); break;
			}
			for (Iterator iter = (list = listUsageFilesByState(ix)).iterator(); iter.hasNext();) {
				filepath = (String) iter.next();
				// Filter out bad input
				XmlFile file = new XmlFile( filepath);
				if ( !file.isValid()) {
					Logger.log(LOG_BASE + 511, "Unable to access file: " + filepath);
					continue;
				}
				XmlNode root = file.getRoot();
				XmlNode.applyTemplate( editDotNamesTemplate, root);
				markChildrenAsNodes(root);
				switch ( ix) {
				// Contact details are removed from the chassis file before it is included in the
				// report.
				case 0:
					root.removeChild( "companyName");
					root.removeChild( "contactPerson");
					root.removeChild( "contactPhone");
					root.removeChild( "contactEmail");
					break;
				case 1:
					// Change top node name
					root.tag = "Node";
					groupEntriesByType( root.getChild( childrenListTag));
					// Group the entries of each enclosure
					XmlNode contr = root.getChild( childrenListTag);
					XmlNode[] enclosures = contr.getChild("EnclosureList").getChildren("Enclosure");
					for( XmlNode ec: enclosures)
						groupEntriesByType( ec.getChild( childrenListTag));
					// Group the entries of each network configuration
					XmlNode[] nets = contr.getChild("NetworkConfigList").getChildren("NetworkConfig");
					for( XmlNode net: nets) {
						groupEntriesByType( net.getChild( childrenListTag));
						markChildrenAsNodes( net);
					}
					break;
				case 2:
					// Rename license names that carry a "defined-in" attribute
					XmlNode[] lics = root.getChild("licenseDevList").getChildren("LicenseDev");
					for ( XmlNode lic : lics) {
						XmlNode[] names = lic.getChildren("name");
						for ( XmlNode name : names) {
							if ( name.getAttribute("defined-in").length() > 0)
								name.tag = "nameObject";
						}
					}
					break;
				default:
					break;
				}
				rpt.append(root.toXml());
			}
			switch ( ix) {
			case 1: rpt.append("</NodeList>\r\n"); break;
			case 3:	rpt.append("</StoragePoolsList>\r\n"); break;
			case 4: rpt.append("</TapeDriveList>\r\n"); break;
			}
		}
		// Include new events only for event alert reports
		if ( reportType == 'I') {
			rpt.append("<NewEvents>\r\n");
			for (Iterator iter = newEvents.iterator(); iter.hasNext();) {
				XmlNode ev = (XmlNode) iter.next();
				ev.tag = "EventObject";
				rpt.append(ev.toXml());				
			}			
			rpt.append("</NewEvents>\r\n");
		}
		rpt.append("</Report>\r\n");
		return rpt.toString();
	}

	@Override // DeviceBase
	protected final String getExtraScript(String prefix) {
		StringBuilder builder = new StringBuilder(1000);
		NetworkAddress attr = getInterface(1);
		builder.append(prefix	+ propertyNames[6]+ "=\"" + ByteUtils.escape(attr.getText()) + "\";\r\n");
		builder.append(prefix	+ propertyNames[17]	+ "=\"" + ByteUtils.escape(getFieldString( userIdSlot)) + "\";\r\n");
		return builder.toString();
	}

	@Override // DeviceBase
	protected final HtmlBlock getExtraReport() {
		HtmlBlock block = new HtmlBlock("deviceSpecificSetting");
		NetworkAddress attr = getInterface(1);
		block.add(propertyNames[6].substring(1), ByteUtils.escape(attr.getText()));
		block.add(propertyNames[17].substring(1), ByteUtils.escape(getFieldString( userIdSlot)));
		return block;
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * Ensures the serial number of the device always matches the one of the chassis XML file
	 * 
	 * @see #process(FileStoreDevice)
	 */
	private void syncSerialNumber() {
		FileData templateFile = (FileData) directoryIndex.get( xmlPatterns[0]);
		if ( templateFile == null)
			return;
		XmlFile file = new XmlFile( pathFor( templateFile));
		if ( !file.isValid())
			return;
		String originalSerial = getFieldString(3);
		XmlNode root = file.getRoot();
		XmlNode serial = root.getChild("serial");
		if ( originalSerial.equals(serial.value))
			return;
		// The serial becomes a directory name, so a value that is not a plain file name is refused
		// and the old directory is kept.
		if ( !isPlainFileName( serial.value)) {
			String msg = "FAILED TO CHANGE SERIAL NUMBER FROM " + originalSerial + " - invalid serial: " + serial.value;
			Logger.log(LOG_BASE + 613, msg);
			return;
		}
		File oldLocation = new File( getFieldString(DIR_KEY));
		// The field is changed before the rename so that DIR_KEY yields the new directory path.
		setFieldValue(3, serial.value);
		if ( oldLocation.renameTo( new File( getFieldString(DIR_KEY)))) {
			String msg = "Serial Number changed from " + originalSerial + " to " + getFieldString(3);
			Logger.log(LOG_BASE + 112, msg);
		}
		else {
			String msg = "FAILED TO CHANGE SERIAL NUMBER FROM " + originalSerial + " to " + getFieldString(3);
			Logger.log(LOG_BASE + 613, msg);
		}
	}
	
	/**
	 * Change any mixed case string to match a severity name if it is an exact match or starts with
	 * first letter. 
	 * @param input
	 * @return the standard case version if not matched to contents
	 */
	private static String normalizeSeverity( String input) {
		// An exact name wins; otherwise the first letter decides, so "warn" gives "WARNING" and
		// "c" gives "CRITICAL". No match gives "(none)".
		String name = input.toUpperCase();
		for( int ix=SEVERITY_INFO; ix < severityNames.length; ix++)
			if ( name.equals( severityNames[ ix]))
				return severityNames[ ix];
		for( int ix=SEVERITY_INFO; ix < severityNames.length; ix++)
			if ( name.charAt(0) == severityNames[ ix].charAt(0))
				return severityNames[ ix];
		return severityNames[ 0];
	}
	
	/**
	 * Compare two severity strings.
	 * @param current
	 * @param proposed
	 * @return negative, 0, positive if current is less than, equal to, or greater than proposed
	 */
	private static int compareSeverity( String current, String proposed) {
		// Ranks are the severityNames indices found by exact match, and an unknown name ranks 0.
		// For example, "WARNING" against "ERROR" is 2 against 3, giving -1.
		if ( current.equalsIgnoreCase(proposed))
			return 0;
		int original = 6;
		while ( original > 0 && !current.equals( severityNames[ original]))
			original--;
		int check = 6;
		while ( check > 0 && !proposed.equals( severityNames[ check]))
			check--;
		if ( original < check)
			return -1;
		if ( original > check)
			return 1;
		return 0;
	}

	/**
	 * Names the monitoring state of a usage file
	 *
	 * @param flags monitoring flags
	 * @return state name
	 */
	private static String getEscapedField( int flags) {
		// The highest flag present decides the name, so flags 7 give "Fetch".
		if ((flags & FLAG_FETCH) != 0)
			return "Fetch";
		if ((flags & FLAG_WAIT_STABLE) != 0)
			return "WaitStable";
		if ((flags & FLAG_MONITOR) != 0)
			return "Monitor";
		return "NotMonitored";
	}

	private boolean updateIncidentHistory() {
		String catalogId = eventDecode.getChild("CatalogId").value;
		String csvPath = getFieldString( DIR_KEY) + File.separator;
		// Report unless the same catalog entry was reported within the inhibit period
		boolean yes = true;
		int match24hr = 1;
		int match7days = 1;
		long now = new Date().getTime();
		Date retained = new Date( now - incidentRetentionMs);
		Date inhibited = new Date( now - inhibitMinutes*60L*1000L);
		Date lastReport = new Date(0);
		CsvWriter hist = new CsvWriter( csvPath + incidentHistoryFile);
		String[] elements;
		CsvWriter temp = null;
		boolean required = false;
		// Rewrite old history if required
		while ((elements = hist.readRow()) != null) {
			if ( elements.length < 3)
				continue;
			Date incident = new Date(0);
			try {
				incident = new Date( Long.parseLong( elements[0]));
			} catch (NumberFormatException e) {
				// Ignore errors
			}
			if ( incident.before( retained)) {
				required = true;
				continue;
			}
			if ( required) {
				if ( temp == null)
					temp = new CsvWriter( csvPath + copyHistoryFile);
				temp.writeRow( elements);
			}
			if ( catalogId.equals( elements[1])) {
				lastReport = incident;
				long delta = now - incident.getTime();
				if ( delta < oneDayMs)
					match24hr++;
				if ( delta < oneDayMs*7)
					match7days++;
				if ( incident.after( inhibited) && "true".equalsIgnoreCase( elements[2]))
					yes = false;
			}
		}
		hist.close();
		// Register the new incident
		String[] building = new String[3];
		building[0] = Long.toString( now);
		building[1] = catalogId;
		building[2] = Boolean.toString( yes);
		String msg = ByteUtils.format( "Update History %s '%s' Report? %s 24hr:%d 7day:%d", 
				catalogId,  eventDecode.getChild("Description").value,
				building[2], match24hr, match7days);
		Logger.log( LOG_BASE + 117, msg);
		addChildValue(eventDecode, "NumberSameCatalog24Hours", Integer.toString( match24hr));
		addChildValue(eventDecode, "NumberSameCatalog7Days", Integer.toString( match7days));
		addChildValue(eventDecode, "LastSameCatalogReport", ByteUtils.format( lastReport, ByteUtils.DAY_FORMAT));
		// Old entries were dropped, replace the history with the copy
		if ( temp != null) {
			temp.writeRow( building);
			temp.close();
			File entriesFile;
			if (!( entriesFile = new File( csvPath + incidentHistoryFile)).delete())
				Logger.log( LOG_BASE + 619, "FAILED TO DELETE INICDENT HISTORY: " + incidentHistoryFile);				
			if (!( new File( csvPath + copyHistoryFile)).renameTo( new File( csvPath + incidentHistoryFile)))
				Logger.log( LOG_BASE + 620, "FAILED TO RENAME INCIDENT HISTORY");				
		}
		else {
			CsvWriter add = new CsvWriter( csvPath + incidentHistoryFile);
			add.setAppend( true);
			add.writeRow( building);
			add.close();			
		}
		return yes;
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * Moves the children of each "entry" element (other than its "string") into lists named
	 * after their tag plus "List", attaches the entry's "string" to them and appends the lists
	 * to the parent.
	 * 
	 * @param parent parent of grouped content
	 */
	static void groupEntriesByType( XmlNode parent) {
		XmlNode[] children = parent.getChildren( "entry");
		// Collect new children by tag name
		HashMap newMap = new HashMap();
		for( XmlNode entry: children) {
			XmlNode texted = entry.findChild( "string");
			// List all child tags in order
			String[] names = entry.getChildNames();
			for( String test: names) {
				// Only reparent grandchildren (not the string)
				if ( test.equals("string"))
					continue;
				String tag = test;
				// If dotted, use the last part
				int marker = test.lastIndexOf('.');
				if ( marker > 0)
					tag = tag.substring( marker+1);
				String listTag = tag + "List";
				// Lookup or new list
				XmlNode messages = (XmlNode) newMap.get( listTag);
				if ( messages == null) {
					messages = new XmlNode( listTag);
					newMap.put( listTag, messages);
				}
				XmlNode ev = entry.findChild( test);
				ev.tag = tag; 
				if ( ev != null) {
					if ( texted != null) 
						ev.addChild( texted, true);
					messages.attachChild( ev, "string", false);
					parent.detach( entry);
				}
			}
		}
		// Insert new groups at end
		Set keys = newMap.keySet();
		for( Iterator iter = keys.iterator(); iter.hasNext();) {
			String key = (String) iter.next();;
			parent.addChild( (XmlNode)newMap.get( key), false);
		}
	}

	// ---------------------------------------------------------------------------------------
	/**
	 * Saves the directory index and usage file states to DirectoryList.xml
	 */
	private synchronized void saveDirectoryList() {
		// Usage files are written with groups of 100 and up, which is how loading separates them
		// from the persisted XML files.
		StringBuilder buf = new StringBuilder();
		buf.append("<?xml version=\"1.0\"?>\r\n");
		buf.append("<DirectoryList>\r\n");
		Set keys = directoryIndex.keySet();
		for ( Iterator iter = keys.iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			buf.append(((FileData) directoryIndex.get( key)).toXml());
		}
		for( int ix=0; ix < usageFiles.length; ix++)
			buf.append( usageFiles[ix].toXml());
		buf.append("</DirectoryList>\r\n");
		writeTextFile(directoryListFile, buf.toString());
	}


	/**
	 * Saves the defined XML file at path
	 * 
	 * @param fileName to save locally
	 * @param rootTag top
	 */
	private static void writeXmlFile(String fileName, XmlNode rootTag) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter( fileName));
			writer.write("<?xml version=\"1.0\"?>\r\n");
			writer.write(rootTag.toXml());
		} catch (IOException e) {
			String msg = ByteUtils.format("FAILED TO WRITE XML File '%s' - %s", fileName,
					e.getMessage());
			Logger.log(LOG_BASE + 621, msg);
		}
		try {
			if (writer != null)
				writer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * @param fileName to save inside directory
	 * @param contents text to write
	 */
	private void writeTextFile(String fileName, String contents) {
		// Always written inside the device store directory. Failures are logged, not thrown.
		String path = getFieldString( DIR_KEY) + File.separator + fileName;
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter( path));
			writer.write( contents);
		} catch (IOException e) {
			String msg = ByteUtils.format("FAILED TO WRITE XML File '%s' - %s", fileName,
					e.getMessage());
			Logger.log(LOG_BASE + 622, msg);
		}
		try {
			if (writer != null)
				writer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes a sample event and logs the result
	 * 
	 * @param record record to decode with
	 * @param severity sample severity
	 * @param alertText sample fault text
	 */
	private static void testDecodeSample( S2100Record record, String severity, String alertText) {
		String alert = 
			"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\r\n" +
			"<com.sepaton.s2xmgr.events.EventObject>" +
			"<isValid>true</isValid>" +
				"<timeStamp>2016-03-08 13:55:07.448 EST</timeStamp>" +
				"<eventId>ceb9510e-2163-453a-a3c1-bcfdddb5a9f4</eventId>" +
				"<severity>" + severity + "</severity>" +
				"<fault>" + alertText + "</fault>" + 
				"<faultMessage>" + alertText + "</faultMessage>" +
				"<longMessage></longMessage>" + 
					"<fqEvent>" +
					"<com.sepaton.s2xmgr.events.EventPathEntry>" +
						"<name>hpp.site.example</name>" +
						"<objectType>Chassis</objectType>" +
						"<product>DL380-G7</product>" +
		      "</com.sepaton.s2xmgr.events.EventPathEntry>" +
			    "<com.sepaton.s2xmgr.events.EventPathEntry>" +
			      "<name>node0</name>" +
			      "<objectType>Head</objectType>" +
			      "<product>DL380-G7</product>" +
			    "</com.sepaton.s2xmgr.events.EventPathEntry>" +
			    "<com.sepaton.s2xmgr.events.EventPathEntry>" +
			      "<name>Enclosure_0</name>" +
			      "<objectType>Enclosure</objectType>" +
			      "<product></product>" +
			    "</com.sepaton.s2xmgr.events.EventPathEntry>" +
			    "<com.sepaton.s2xmgr.events.EventPathEntry>" +
			      "<name>PowerSupply_2</name>" +
			      "<objectType>PowerSupply</objectType>" +
			      "<product></product>" +
			    "</com.sepaton.s2xmgr.events.EventPathEntry>" +
				"</fqEvent>" +
				"<attachments class=\"vector\"/>" +
				"<chassisId>hpp.site.example</chassisId>" +
				"<chassisSerial>10998</chassisSerial>" +
			  "<companyName>Unknown</companyName>" +
				"<softwareRevision>8.1.0.1</softwareRevision>" +
			"</com.sepaton.s2xmgr.events.EventObject>\r\n";
		XmlFile temp = new XmlFile( alert.getBytes());
		if ( !temp.isValid()) {
			Logger.log(LOG_BASE + 600, "Cannot Create XML Event!");
			return;
		}
		// Only faultMessage, faultType and chassisSerial are read by the decode. The severity
		// element is ignored, and the catalog decides severity.
		boolean reportable = record.decodeEvent( temp.getRoot(), false);
		Logger.log( LOG_BASE + 401, "Event Is Reportable? " + reportable);
		if ( reportable) 
			Logger.log( LOG_BASE + 401, "EventDecode:\r\n" + record.eventDecode.toString());
	}

	private void runSampleCycle() {
		loadSettings();
		String severity = "WARN";
		String alertText = "DeltaView Manager Node is not reachable";
		String alert = 
			"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\r\n" +
			"<com.sepaton.s2xmgr.events.EventObject>" +
				"<isValid>true</isValid>" +
				"<timeStamp>2016-03-08 13:55:07.448 EST</timeStamp>" +
				"<eventId>ceb9510e-2163-453a-a3c1-bcfdddb5a9f4</eventId>" +
				"<severity>" + severity + "</severity>" +
				"<fault>" + alertText + "</fault>" + 
				"<faultMessage>" + alertText + "</faultMessage>" +
				"<longMessage></longMessage>" + 
					"<fqEvent>" +
					"<com.sepaton.s2xmgr.events.EventPathEntry>" +
						"<name>hpp.site.example</name>" +
						"<objectType>Chassis</objectType>" +
						"<product>DL380-G7</product>" +
					"</com.sepaton.s2xmgr.events.EventPathEntry>" +
					"<com.sepaton.s2xmgr.events.EventPathEntry>" +
						"<name>node0</name>" +
						"<objectType>Head</objectType>" +
						"<product>DL380-G7</product>" +
					"</com.sepaton.s2xmgr.events.EventPathEntry>" +
					"<com.sepaton.s2xmgr.events.EventPathEntry>" +
						"<name>Enclosure_0</name>" +
						"<objectType>Enclosure</objectType>" +
						"<product></product>" +
					"</com.sepaton.s2xmgr.events.EventPathEntry>" +
					"<com.sepaton.s2xmgr.events.EventPathEntry>" +
						"<name>PowerSupply_2</name>" +
						"<objectType>PowerSupply</objectType>" +
						"<product></product>" +
					"</com.sepaton.s2xmgr.events.EventPathEntry>" +
			"</fqEvent>" +
			"<attachments class=\"vector\"/>" +
			"<chassisId>hpp.site.example</chassisId>" +
			"<chassisSerial>10998</chassisSerial>" +
			"<companyName>Unknown</companyName>" +
			"<softwareRevision>8.1.0.1</softwareRevision>" +
			"</com.sepaton.s2xmgr.events.EventObject>\r\n";
		XmlFile temp = new XmlFile( alert.getBytes());
		if ( !temp.isValid()) {
			Logger.log(LOG_BASE + 600, "Cannot Create XML Event!");
			return;
		}
		// This replaces eventDecode on this record, just as a real event would.
		boolean reportable = decodeEvent( temp.getRoot(), false);
		Logger.log( LOG_BASE + 401, "Event Is Reportable? " + reportable);
		if ( reportable)
			Logger.log( LOG_BASE + 401, "EventDecode:\r\n" + eventDecode.toString());
	}

 // -----------------------------------------------------------------------------------------------

}
