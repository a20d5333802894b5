package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/** DataStore Record for the File Relay Directory Monitor */
final class FileRelayRecord extends DataStoreEntry {
// Class Constants
/** Offset for Unique Error Codes */
private static final int CODE_BASE							= 90000;
// Status Values
private static int STATE_OK								= 0;
private static int STATE_WARN								= 1;
private static int STATE_ERROR								= 2;

/** Standard Serial Number Pattern */
private static final String SERIAL_PATTERN					= "([0-9A-Z]{7})";
/** Serial Pattern Minimum 5 Digits */
private static final String FIVE_DIGIT_PATTERN				= "\\d{5}";
/** Serial Pattern Minimum 3 Letters */
private static final String NAME_PATTERN					= "([0-9A-Za-z\\-]{3,})";
/** Serial Pattern For Dates */
private static final String DATE14_PATTERN					= "(\\d{14})";

/** Value to Indicate Field is Not Set */
private static final String NOT_SET							= "Not Set";

  	/** Static Device Record instance */
	static FileRelayRecord instance								= null;

/** Relay Directory Path */
private static String relayDir								= "";
/** Date of Last Configuration Lookup */
private static Date lastConfigRead							= new Date(0);

// Instance Variables
/** Flag set if any Files Changed */
private boolean changed;
/** Total Files Relayed Today */
private int totalToday;
/** Day Counter */
private int dayCount;
/** List of Files Available */
private Hashtable monitoredFiles;

/** Array of Field Sets for Each Field in this Entry */
private FieldSet[] fields;

/** Construct a new Entry */
FileRelayRecord() { // 3
	// Both constructors pass this same type code; the new-record constructor also runs
	// createFields so that fields[1] exists before its default is set.
	super((char)3);
	// Create Fields
	createFields();
	// Synchronize around Slot Creation
	synchronized(DataStore.lock) {
		// Set Position of Record in File
		position = DataStore.findSpace(entryType);
	// Assign Default Values
	fields[1].setValue(NOT_SET);
	// Write Record in DataStore
	DeviceLookup.writeRecord(this);
	} // End sychronized()
	// Reset Last Values
	changed = false;
	// The counters and the changed flag are kept only in memory; dataStoreWrite stores just the
	// two fields.
	totalToday = dayCount = 0;
} // end of FileRelayRecord()

/** Construct a new Record from a File
  * @param file File to Read From */
FileRelayRecord(RandomAccessFile file) throws IOException { // 3
	// Only this reading constructor makes the record the active instance.
	super((char)3);
	// Create Field Sets
	createFields();
	// Read Values from File
	for(int i = 0; i < fields.length; ++i)
		fields[i].readFrom(file);
	// Set as Active Instance
	instance = this;
} // end of FileRelayRecord()

/** Create Fields */
private void createFields() { // 1+
	// Create Array of Fields
	fields = new FieldSet[2];
	// Create Each Field
	fields[0] = new DateField("CheckDate", 0L);
	// fields[1] holds the status text; isSet and daysSinceCheck treat the value "Not Set" as never
	// checked. fields[0] is stamped on each poll that finds a valid directory.
	fields[1] = new TextField("Status"  , 80, 2);
} // end of createFields()

/** Check Relay Directory and Update Monitored Files
  * @return true if File Relay Dir is Available */
private boolean checkRelayDir() { // 2+
	// Relay Directory
	File dir;
	// Check File Relay Directory
	if(relayDir != null && relayDir.length() > 0) {
		// Get Relay Directory
		if(!(dir = new File(relayDir)).exists())
			// Return Warning Status
			return setStatus("Directory " + relayDir + " does not exist");
		// Its an Error If Dir is Not a Directory
		else if(!dir.isDirectory())
			// Return Warning Status
			return setStatus(relayDir + " is not a directory");
	} else { // No Relay Directory Configured
		// setStatus always returns false, so every early exit, including a missing directory or a
		// non-directory path, reports false.
		setStatus("Idle");
		return false;
	} // end if()
////////////////////////////////////////////////////////////////////////////////////////////
// Use Good Time for Date
	((DateField)fields[0]).setValue(new Date());
	// Get Current Day of Month
	int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	// Check New Day
	if(day != dayCount) {
		dayCount = day;
		totalToday = 0;
	} // end if()
	// Update Status
	setStatus("Monitoring Directory: " + relayDir);
////////////////////////////////////////////////////////////////////////////////////////////
// Check for New Files
	// Check Monitored File List
	if(monitoredFiles == null)
		// Create New Table of Monitored Files
		monitoredFiles = new Hashtable();
	// Get Files in Device Dir
	String[] names = dir.list();
	if(names == null)
		names = new String[0];
	// Get Each Name
	for(String name : names) {
		// Get File in Relay Directory
		File file = new File(relayDir + File.separator + name);
		// Check File
		if(file.isFile()) {
			// Get Matching MonitoredFile
			MonitoredFile monFile = (MonitoredFile)monitoredFiles.get(name);
			// Create New Queue Entry
			if(monFile == null) {
				// Create New Queue Entry
				monitoredFiles.put(name, (monFile = new MonitoredFile(name)));
				// Check if Local File
				if(name.startsWith(".") || name.startsWith("local.")) {
					// Log Local File as Created
					Logger.log(90108, "Ignoring Local File: " + name);
					// Mark File as Ignored
					monFile.markIgnored();
				} else // Log File as Created
					Logger.log(90101, "Monitoring FileRelay file: "+name);
			} // eif()
			// Update Queue Entry
			if(monFile.update(file)) // Set Queue to be Recalculated if Changed
				changed = true;
		} else { // Its a Directory or Does Not Exist Anymore!
			// Get Matching MonitoredFile
			MonitoredFile monFile = (MonitoredFile)monitoredFiles.get(name);
			// Create New Queue Entry
			if(monFile == null) {
				// Create Ignored Queue Entry
				monitoredFiles.put(name, (monFile = new MonitoredFile(name)));
				monFile.markIgnored();
				// Format WARNING MESSAGE
				String msg = name + " is a directory - Ignore";
				// Log Directory
				Logger.log(90102, msg);
			} // eif()
		} // end if()
	} // end for()
	// Write Status Back to DataStore
	DeviceLookup.writeRecord(this);
	// True only when the path exists and is a directory. The record is written back even when no
	// file changed.
	return true;
} // end of checkRelayDir()

/** Polling Routine Checks Relay Directory and Queues Files if Any Changed */
final void pollRelayDir() { // 2
	// relayDir is re-read only when Settings.isBeforeLoad(lastConfigRead) is true. relayDir is
	// static, so a new value applies to every instance.
	if(Settings.isBeforeLoad(lastConfigRead)) {
		// Set Last Config Read
		lastConfigRead = new Date();
		// Get Relay Dir
		relayDir = Settings.getStringOrDefault("FileRelayDir", "");
	} // end if
	// Reset Changed Flag
	changed = false;
////////////////////////////////////////////////////////////////////////////////////////////
// Check Relay Directory
	checkRelayDir();
	// Queue Files if Any Changed
	if(changed)
		// Check Queued Files
		queueFiles();
////////////////////////////////////////////////////////////////////////////////////////////
} // end of pollRelayDir()

/** Write Entry in DataStore
  * @param file DataStore File to Write To */
@Override
final void dataStoreWrite(RandomAccessFile file) throws IOException { // 1+
	// Write order must match the read loop in the reading constructor. Reordering or adding fields
	// breaks records already in the DataStore.
	for(int i = 0; i < fields.length; ++i)
		fields[i].writeTo(file);
} // end of dataStoreWrite()

/** Get Number of Days Since Last Check
  * @return Number of Days Since Last Check */
final int daysSinceCheck() { // 1
	// 36524 days is about 100 years, so an unset record always looks overdue. Otherwise the
	// elapsed time is truncated to whole days, e.g. 1.9 days of milliseconds gives 1.
	if(fields[1].equals(NOT_SET))
		// Set as Elapsed Older Than 100 Years
		return 36524;
	else // Get Time Since Last Check
		return (int)((new Date().getTime() - fields[0].getValue()) / 1000 / 60 / 60 / 24);
} // end of daysSinceCheck()

/** Check if Field is Set
  * @return true if Field is Set */
final boolean isSet() { // 1
	// Same "Not Set" test as daysSinceCheck.
	if(!fields[1].equals(NOT_SET)) return true;
	else return false;
} // end of isSet()

/** Refresh relayDir if Configuration File is Newer Than Last Check */
private static void refreshRelayDir() {
	// Same reload rule as the block at the start of pollRelayDir.
	if(Settings.isBeforeLoad(lastConfigRead)) {
		// Set Last Config Read
		lastConfigRead = new Date();
		// Get Relay Dir
		relayDir = Settings.getStringOrDefault("FileRelayDir", "");
	} // end if
} // end of refreshRelayDir()

/** Queue Ready Files for Relay */
private void queueFiles() { // 2+
	// Create List of Files to be Removed
	LinkedList<String> removable = new LinkedList<String>();
	// Get All Monitored Files
	Enumeration files = monitoredFiles.elements();
	// Calculate Time 25 Hours Ago
	long cutoffTime = (new Date().getTime() - 25L * 60 * 60 * 1000);
	// Process Each File in Queue
	while(files.hasMoreElements()) {
		// Get MonitoredFile
		MonitoredFile monFile = (MonitoredFile)files.nextElement();
		// Check if MonitoredFile is Ready As-Is
		if(monFile.isReady()) {
			// Get File Name
			String fName = monFile.getName();
			// Get File
			File file = new File(relayDir + File.separator + fName);
			// Check if File is More than 25 Hours Old
			if(file.lastModified() < cutoffTime) {
				// Keep Modification Time Before Delete
				long modTime = file.lastModified();
				// Delete File
				if(file.delete()) {
					// Add File to List of Removable Files
					removable.add(fName);
					// Log Old File and Deleted
					String msg = ByteUtils.format("FileRelay File Too Old (%s) '%s' Deleted, Not Sent",
								ByteUtils.formatDate(new Date(modTime)
									, ByteUtils.DATE_FORMAT_LONG),
								fName);
					// Log File as Deleted
					Logger.log(FileRelayRecord.CODE_BASE + 103, msg);
					// Deleted File is Not Sent
					continue;
				} else { // Mark Monitored File as Ignored
					monFile.markIgnored();
					// Log Cannot Delete
					Logger.log(90504, "Cannot Delete FileRelay File: " + fName);
				} // end if
			} // end if
			// Create DumpFileWriter
			DumpWriter dumpFile = new DumpWriter(null, fName, 'R');
			// Create Packet for Relay File
			dumpFile.writeFile(file);
			// Finish with DumpFileWriter
			dumpFile.finish();
			// Increment Files Relayed Today
			++totalToday;
			// Delete File
			if(file.delete()) {
				// Add Entry to be Removed from Monitored Files List
				removable.add(fName);
				// Log File as Queued
				Logger.log(90105, "FileRelay queued: " + fName
										+ " Total: " + totalToday);
			} else { // Mark Monitored File as Ignored
				// A relayed file that cannot be deleted stays in monitoredFiles, because only
				// deleted names go into removable. Names are removed only after the enumeration
				// finishes.
				monFile.markIgnored();
				// Log Cannot Delete
				Logger.log(90504, "Cannot Delete FileRelay File: " + fName);
			} // end if()
		} // end if()
	} // end while()
		// Remove Entries From Monitored Files List
		for(String name : removable)
			// Delete Entry
			monitoredFiles.remove(name);
} // end of queueFiles()

/** Make Status Report for this  Device
  * @return Status as String */
final String statusReport() { // 1+
	// Get Status Message
	String statusMessage = fields[1].toString();
	// Create String Buffer
	StringBuilder sb = new StringBuilder();
	// Append Fixed Fields
	sb.append("\r\n\r\nFileRelay Directory: " + relayDir
						+ "\r\nStatus: " + statusMessage
						+ "\r\nDay " + dayCount
						+ ", Total Today: " + totalToday
						+ "\r\n");
	// The listing is built only while the last poll found a valid directory.
	if(statusMessage.startsWith("Monitoring")) {
		// There is no else here. The listing still runs, and every entry shows "---".
		if(monitoredFiles == null)
			sb.append("No Monitored Files\r\n");
		// File.list returns null if the directory has vanished or cannot be read. The loop then
		// throws, and the report ends with "TERMINATED EARLY!".
		try { // Append Individual Status
			// Get File List from Directory
			String[] fileList = (new File(relayDir)).list();
			// Process Each File
			for(String entryName : fileList) {
				// Entries not yet seen by a poll keep the "---" status token.
				MonitoredFile monFile = null;
				// Get MonitoredFile Entry
				if(monitoredFiles != null)
					monFile = (MonitoredFile)monitoredFiles.get(entryName);
				// Set Default Status Line Token
				String monStatus = "---";
				// Get MonitoredFile Status
				if(monFile != null)
					monStatus = monFile.getStatus();
				// Get Directory Entry
				File checkFile = new File(relayDir + File.separator + entryName);
				// Check if Directory
				if(checkFile.isDirectory())
					// List Directory and Date
					sb.append(ByteUtils.format("         -dir- " +
										" %s %s %s\r\n",
										ByteUtils.formatDate(new Date(checkFile.lastModified()),
											ByteUtils.DATE_FORMAT_SHORT),
										monStatus,
										entryName));
				else // Append File Size, Date, Status, File Name
					sb.append(ByteUtils.format("%,15d %s %s %s\r\n",
										checkFile.length(),
										ByteUtils.formatDate(new Date(checkFile.lastModified()),
											ByteUtils.DATE_FORMAT_SHORT),
										monStatus,
										entryName));
			} // end for()
		} catch(Exception ex) {
			// Append Error Message
			sb.append("TERMINATED EARLY!\r\n");
			// Log Failure to Access Relay Directory
			Logger.log(90606, "ERROR In SERVICEZIP: " + String.valueOf(ex));
		} // end try/catch
	} // end if
	// Return Result String
	return sb.toString();
} // end of statusReport()

/** Set Status
  * @param statusMessage New Status Message
  * @return false  */
private boolean setStatus(String statusMessage) { // 1+
	// Check New Status
	if(!statusMessage.equals(fields[1].toString())) {
		// Save Status
		fields[1].setValue(statusMessage);
		// Failure to update the config item is swallowed. The status is still stored in fields[1]
		// and logged.
		try { // Save New Status in Config Item
			ConfigValue v = Settings.getItem("FileRelayStatus");
			v.setValue(statusMessage);
		} catch(Exception ex) {
		} // end try/catch
		// Log Status
		Logger.log(90107, "FileRelay Status: " + statusMessage);
	} // end if
	// Always false, so callers can write "return setStatus(...)" to set the message and report
	// failure in one step.
	return false;
} // end of setStatus()
} // end of class FileRelayRecord
