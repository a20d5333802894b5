package hds.hitrack.dfmon;

import ipworks.Http;
import ipworks.IPWorksException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;

/**
 * Device whose status comes from a status file fetched over http from the port A host. The file is
 * kept in a folder under the device folder, and that folder is named by the serial number in field
 * 3.
 */
final class IcmpDevice extends DeviceBase {
	
	private static final int PORT = 90000;
	static String deviceFolder = "USP";
	// name of the status file downloaded from the device
	private static String statusFileName = "SIMS.xml";
	private static String pendingName;
	private Http httpClient;
	// listener attached to the http client
	private HttpEventHandler httpListener;
	private FileStoreDevice storeContext;
	/**
	 * True if we are loading an existing record, false if adding a new one
	 */
	private boolean loading;
	private String statusFilePath;
	private String model;
	List errors;
	
	/**
	 * Create a new device structure at the user's request
	 * 
	 * @param siteName - descriptive name of the site
	 * @param siteLocation - site location
	 * @param siteId - unique site identifier
	 * @param ipAddress the ip of the device which delivers the status file
	 */
	IcmpDevice(String siteName, String siteLocation, String siteId, String ipAddress) {
		// This record type code is listed in DeviceBase.deviceKeys, so firstDevice/nextDevice
		// walks, and with them duplicate checks, include these devices.
		super('\u0136');
		super.setDefaultType(19);
		loading = false;
		String usp = ipAddress.trim();
		if (usp == null || usp.length() <= 0) {
			usp = "NOT_SET";
		}
		portA = createNamed(usp);
		// The temporary id, the initial field values and the first writeRecord all happen under
		// the one DataStore.lock hold.
		synchronized (DataStore.lock) {
			//	Get a temporary Serial Number before adding the record to the file
			position = DataStore.findSpace(entryType);
			fieldTable[0].setValue(siteName);
			fieldTable[1].setValue(siteLocation);
			fieldTable[4].setValue(siteId);
			fieldTable[5].setValue("New Entry");
			// Until a downloaded status file supplies a serial, the folder name is "TMP" plus the
			// temporary id.
			fieldTable[3].setValue("TMP" + getTempId());
			((ParentAddressField) fieldTable[14]).setValue(portA.getId());
			((IndexField) fieldTable[7]).setValue(12389);
			// A new entry starts with 100 as its poll value. A loaded one takes its value from
			// field 18.
			pollTimer.add(this, 100);
			DeviceLookup.writeRecord(this);
			}
		initialize();
		}
	
	// called when loading from an existing file
	IcmpDevice(RandomAccessFile inFile) throws IOException {
		super('\u0136');
		super.setDefaultType(19);
		loading = true;
		// Fields are read in table order, so this order must match the order in which the record
		// was written.
		for (int i = 0; i < fieldTable.length; i++) {
			fieldTable[i].read(inFile);
		}
		pollTimer.add(this, (int) fieldTable[18].getValue());
		// An empty serial would make getDetail name the device folder itself, and markDirty would
		// then delete every device's files.
		if (fieldTable[3].toString().length() <= 0) {
			fieldTable[3].setValue("TMP" + getTempId());
			Logger.log(90101,
					"Creating Temporary Serial Nr: " + fieldTable[3]);
		}
		initialize();
		// The saved status file is reloaded from disk without a download. This runs while loading
		// is still true.
		loadStatus();
		loading = false;
		}
	
	private String getTempId() {
		return String.valueOf(getId());
		}

	/**
	 * Must run after field 3 is set, because statusFilePath is built from getDetail.
	 */
	private void initialize() {
		// set up the http client
		httpClient = new Http();
		httpClient.setRuntimeLicense(Settings.getRuntimeLicense(1));
		httpListener = new HttpEventHandler(PORT, 4096);
		try {
			httpClient.addHttpEventListener(httpListener);
		} catch (TooManyListenersException e) {
			Logger.log(90602, "TOO MANY LISTENERS");
		}
		if (getFieldString(3).length() <= 0) {
			registerName(3, getTempId());
		}
		// This path stays fixed until loadStatus moves the folder to a new serial.
		statusFilePath = getDetail() + File.separatorChar + statusFileName;
		model = "RAID";
		errors = new LinkedList();
	}

	/**
	 * Create a port object for a host name; an empty name becomes NOT_SET
	 * @param portSpec host name
	 * @return new port object with a key
	 */
	private static NetworkAddress createNamed(String portSpec) {
		String name = portSpec.trim();
		if (name == null || name.length() <= 0) {
			name = "NOT_SET";
		}
		return new NetworkAddress(name, 1);
	}

	/**
	 * Always returns false, and callers ignore the result. Any exception, such as a missing or
	 * unreadable file, is logged, and fields already set before it stay changed.
	 */
	private boolean loadStatus() {
		// called when loading a saved record or after the http download
		try {
			XmlFile xmlFile = new XmlFile(statusFilePath);
			XmlNode base = xmlFile.getRoot();
			model = base.getValue("Model");
			String serial = base.getValue("Serial");
			String status = base.getValue("Status");
			String message = base.getValue("StatusText");
			String lastUpdate = base.getValue("LastError");
			// A serial is used as a folder name only if it resolves to a direct child of the
			// device folder. Anything else, such as "../x" or "a/b", is ignored.
			if (serial != null && isDeviceSubfolder(serial)) {
				String old = getFieldString(3);
				if (!serial.equals(old)) {
					Logger.log(90100, "Rename file from " + old + " to " + serial);
					// The old folder is captured before field 3 changes, because getDetail reads
					// field 3.
					File oldFile = new File(getDetail());
					setFieldValue(3, serial);
					String newName = getDetail();
					File newFile = new File(newName);
					// A folder already under the new name is removed first so that renameTo can
					// succeed.
					if (newFile.exists()) {
						deleteRecursive(newName);
						}
					// If the rename fails, field 3 already holds the new serial but statusFilePath
					// still points into the old folder.
					if (!oldFile.renameTo(newFile)) {
						Logger.log(90634, "FAILED TO RENAME " + oldFile + " to " + newFile);
					} else {
						statusFilePath = newName + File.separator + statusFileName;
						}
					}
				}
			try {
				// A missing LastError, or one shorter than 16 characters, gives the epoch date (0
				// ms).
				if (lastUpdate == null || lastUpdate.length() < 16) {
					((DateField) fieldTable[12]).setValue(new Date(0));
				} else {
					((DateField) fieldTable[12]).setValue(ByteUtils.isoFormat.parse(lastUpdate));
					}
			} catch (ParseException e) {
				Logger.log(90500, "Failed to Parse Date: " + lastUpdate);
				}
			// A Status of "error" in any letter case gives 4. Anything else, missing included,
			// gives 1.
			if ("error".equalsIgnoreCase(status)) {
				updateStatus(15, 4);
			} else {
				updateStatus(15, 1);
				}
			setFieldValue(5, message);
			// The list is cleared before reparsing. A missing ErrorList or Component leaves it
			// empty, and getExtraInfo then returns null.
			errors.clear();
			XmlNode errList = base.getChild("ErrorList");
			if (errList == null) {
				return false;
				}
			XmlNode[] kids = errList.getChildren("Component");
			if (kids == null) {
				return false;
				}
			for (int i = 0; i < kids.length; i++) {
				errors.add(new ComponentRecord(kids[i]));
				}
		} catch (Exception e) {
			Logger.log(90600, "USP COMPARE FAILURE: " + e);
			}
		return false;
		}
	
	@Override
	final void markDirty() {
		// The downloaded files are removed before the base class releases port A and the record.
		String detail = getDetail();
		deleteRecursive(detail);
		super.markDirty();
		}

	static void noOp() {
		return;
		}

	/**
	 * Create XML element(s) containing component errors
	 */
	@Override
	final String getExtraInfo() {
		// Returns null when there are no component errors. Otherwise every record's XML goes
		// inside one ErrorList element.
		int count = errors.size();
		if (count <= 0) {
			return null;
			}
		StringBuilder buf = null;
		Iterator it = errors.iterator();
		while(it.hasNext()) {
			ComponentRecord cr = (ComponentRecord) it.next();
			if (buf == null)
				buf = new StringBuilder("<ErrorList>\r\n");
			buf.append(cr.toXml());
			}
		buf.append("</ErrorList>\r\n");
		return buf.toString();
		}
	
	@Override
	final String getFieldString(int recFieldNr) {
		// device-specific properties, others from the base class
		switch (recFieldNr) {
		// Negative numbers are device-specific properties. -31 is the model from the last status
		// file, "RAID" until one is loaded.
		case -31:
			return model;
		case -30:
			return "RAID";
		case -11:
			return "Enterprise RAID";
		case -10:
			return "Hitachi Enterprise RAID";
			}
		return super.getFieldString(recFieldNr);
		}

	/**
	 * Answer the name of a folder/directory on the local file system 
	 * to contain the results for this unit
	 * @return directory path
	 */
	@Override
	final String getDetail() {
		return FileStoreDevice.fileStorePath + File.separatorChar + deviceFolder + File.separatorChar + getFieldString(3);
		}

	/**
	 * Runs on the poll thread. Returns false when port A is missing or has an empty host, and true
	 * once get returns without an exception.
	 */
	private synchronized boolean downloadStatus() {
		// called from process in poll thread. Uses the http object to download the item
		NetworkAddress endp = getInterface(1);
		if (endp != null && endp.getHost().length() > 0) {
			IpAddressPort nextURL = new IpAddressPort(endp.getHost(), 80);
			String getString = "http://" + nextURL.host + ":" + nextURL.port + "/" + statusFileName;
			if (Settings.hasFlags(4096)) {
				Logger.log(90408, "Device " + toString() + " download start: " + getString);
				}
			try {
				// Client and listener state are reset so nothing carries over from the previous
				// poll.
				httpClient.reset();
				httpListener.resetBuffer();
				httpClient.setLocalFile(statusFilePath);
				httpClient.get(getString);
				return true;
			} catch (IPWorksException e) {
				Logger.log(90510, "Failed to Get: [" + getString + "] - " + e);
				}
			}
		return false;
		}
	
	/**
	 * Check whether another active device of this type has the same
	 * address or the same serial number
	 * @return true if a duplicate was found
	 */
	private boolean isDuplicate() {
		// Only other devices are compared, and only those whose low status bits are not 3 and
		// whose bits 0xff0 equal 96. A match marks this device 3 / "Duplicate" and saves it.
		DeviceBase entry = (DeviceBase) DeviceBase.firstDevice();
		while (entry != null) {
			if (entry != this && (entry.getStatusBits() & 0xf) != 3 &&
					(entry.getStatusBits() & 0xff0) == 96) {
				// Empty hosts come back as "this" and "other", so two devices without a host never
				// match on address.
				if (getPortName(entry, 1).equals(getPortName(this, 1))
					|| entry.getFieldString(3).equals(getFieldString(3))) {
					updateStatus(15, 3);
					setFieldValue(5, "Duplicate");
					DeviceLookup.writeRecord(this);
					Logger.log(90115,
							"Duplicate of " + entry);
					return true;
					}
				}
			entry = (DeviceBase) entry.nextDevice();
			}
		return false;
		}
	
	/**
	 * An empty host gives "this" for this device and "other" for any other, so blank addresses
	 * never compare equal.
	 */
	private String getPortName(DeviceBase ent, int port) {
		NetworkAddress endp = ent.getInterface(1);
		String portName = endp.getHost();
		if (portName == null || portName.length() <= 0) {
			portName = (ent == this) ? "this" : "other";
			}
		return portName;
		}

	/**
	 * Build the detail report for this device
	 * @param addFiles passed on to the report page
	 */
	@Override
	protected final String getJsonDetail(boolean addFiles) {
		DevicePage subs = new DevicePage(this, addFiles);
		return subs.toXmlReport();
		}
	
	/**
	 * Download the status file from the device and load it.
	 * @return new device status
	 */
	@Override
	protected final int process(FileStoreDevice context) {
		// Order: duplicate check, folder creation, download, parse. A duplicate or a folder that
		// cannot be created returns 3 without contacting the device.
		storeContext = context;
		boolean dup = isDuplicate();
		if (dup) {
			return 3;
			}
		String fileName = getDetail();
		File directory = new File(fileName);
		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				Logger.log(90616, "FAILED TO ESTABLISH TARGET DIRECTORY: " + fileName);
				updateStatus(15, 3);
				setFieldValue(5, "Directory Error");
				return 3;
				}
			}
		// The folder follows the FileStore setting, which the pollers read after the record was loaded.
		statusFilePath = fileName + File.separatorChar + statusFileName;
		// If the download could not be started, the result is 2 and the status file is not
		// reparsed.
		boolean result = downloadStatus();
		int workStatus;
		if (result) {
			loadStatus();
			workStatus = getStatusBits() & 0xf;
			statusText = getFieldString(5);
			// Date 9, reported as LastCommunication, moves only after a successful download. Date
			// 8 moves on every poll that gets this far.
			setDate2(9);
		} else {
			workStatus = 2;
			}
		setDate2(8);
		DeviceLookup.writeRecord(this);
		return workStatus;
		}
	
	@Override
	protected final void onChar(char typeCode) {
		}
	
	@Override
	protected final String getExtraScript(String tabName) {
		StringBuilder buf = new StringBuilder(1000);
		NetworkAddress endp = getInterface(1);
		buf.append(tabName + propertyNames[6] + "=\"" + ByteUtils.escape(endp.getHost()) + "\";\r\n");
		return buf.toString();
		}
	
	@Override
	protected final HtmlBlock getExtraReport() {
		HtmlBlock subsection = new HtmlBlock("deviceSpecificSetting");
		NetworkAddress endp = getInterface(1);
		subsection.add(propertyNames[6].substring(1), ByteUtils.escape(endp.getHost()));
		return subsection;
		}
	
	/**
	 * Check that a serial number names a direct subfolder of the device folder
	 * @param name serial number used as folder name
	 * @return true if the resulting folder lies directly inside the device folder
	 */
	private static boolean isDeviceSubfolder(String name) {
		// Canonical paths resolve ".." and extra separators before the parent is compared. An
		// IOException counts as outside the folder.
		String basePath = FileStoreDevice.fileStorePath + File.separatorChar + deviceFolder;
		try {
			File base = new File(basePath).getCanonicalFile();
			File target = new File(basePath + File.separatorChar + name).getCanonicalFile();
			return base.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
			}
		}

	/**
	 * Follows the same rules as the rename inside loadStatus: the name must be a direct subfolder,
	 * the old path is taken before field 3 changes, and any existing target is deleted.
	 */
	private void renameDirectory(String newName) {
		if (newName == null || !isDeviceSubfolder(newName)) {
			return;
			}
		String old = getFieldString(3);
		if (!newName.equals(old)) {
			Logger.log(90100, "Rename file from " + old + " to " + newName);
			File oldFile = new File(getDetail());
			setFieldValue(3, newName);
			String nextName = getDetail();
			File newFile = new File(nextName);
			if (newFile.exists()) {
				deleteRecursive(nextName);
				}
			if (!oldFile.renameTo(newFile)) {
				Logger.log(90634, "FAILED TO RENAME " + oldFile + " to " + newFile);
			} else {
				statusFilePath = nextName + File.separator + statusFileName;
				}
			}
		}
}
