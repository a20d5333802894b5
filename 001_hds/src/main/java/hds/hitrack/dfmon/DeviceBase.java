package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstract base class for status monitoring for a device.
 * The current implementation is to store input files on a local drive
 * using a directory structure.
 */
abstract class DeviceBase extends Device {
	
	private static final int LOG_BASE = 43000;
	private static int TYPE_CODE_16 = 16;
	private static int TYPE_CODE_48 = 48;
	private static int TYPE_CODE_64 = 64;
	private static int TYPE_CODE_80 = 80;
	private static int TYPE_DEVICE_SOFTWARE = 96;
	private static int TYPE_CODE_112 = 112;
	private static int TYPE_CODE_368 = 368;
	private static int TYPE_CODE_624 = 624;
	private static int TYPE_CODE_128 = 128;
	private static int TYPE_CODE_384 = 384;
	private static int TYPE_CODE_160 = 160;
	private static int TYPE_CODE_416 = 416;
	private static int TYPE_CODE_176 = 176;
	private static int TYPE_CODE_192 = 192;
	private static int TYPE_CODE_240 = 240;
	private static int TYPE_CODE_256 = 256;
	private static int TYPE_CODE_272 = 272;
	private static int FLAG_SWAP_PENDING = 0x040000;
	private static int FLAG_CODE_524288 = 0x080000;
	private static int FLAG_CODE_1048576 = 0x100000;
	private static int TYPE_HITACHI_ENTERPRISE = -10;
	private static int TYPE_ENTERPRISE_RAID = -11;
	private static int PROPERTY_STATUS = -12;
	private static int PROPERTY_LABEL = -13;
	// record type codes of the device classes walked by firstDevice/nextDevice
	private static char[] deviceKeys = {'\u0133', '\u0136', '\u0137', '\u013a', '\u0138', '&', '\u013c', '\u023c', '\u013d',
			'\u013e', '\u0140', '\u0143', '\u0134', '\u0144', '\u0145', '\u0146', '\u0147'};
	protected NetworkAddress portA;
	protected NetworkAddress portB;
	protected String statusText;
	// Optional label field, the use of which is user-controlled
	protected String label;
	
	/**
	 * Standard constructor calls generic constructor with a typeCode
	 * @param code record type code
	 */	
	DeviceBase(char code) {
		super(code);
		pollTimer = new PollStats();
		statusText = "";
		label = "";
		deviceLock = new ReentrantLock();
		}

	/**
	 * The FLAG_SWAP_PENDING bit records that port B exists. A null or blank value removes port B
	 * and sets field 15 to 0. Any other value updates the host or creates the port.
	 */
	final void setPortB(String value) {
		if (value == null) {
			value = "";
			}
		value = value.trim();
		if (value.length() <= 0) {
			// With no port B there is nothing to remove, and nothing is written.
			if ((getStatusBits() &  FLAG_SWAP_PENDING) != 0) {
				// there must have been a port B defined
				updateStatus(FLAG_SWAP_PENDING, 0);
				// release old port
				if (portB != null) {
					portB.markDirty();
					}
				portB = null;
				((ParentAddressField) fieldTable[15]).setValue(0L);
				DeviceLookup.writeRecord(this);
				}
		} else {
			// port B already exists: update its host
			if ((getStatusBits() &  FLAG_SWAP_PENDING) != 0) {
				// Changing only the host does not write the record here.
				getInterface(2).setHost(value);
			} else {
				// if there is no current port B, we must create one
				updateStatus(0, FLAG_SWAP_PENDING);
				portB = new NetworkAddress(value, 1);
				((ParentAddressField) fieldTable[15]).setValue(portB.getId());
				DeviceLookup.writeRecord(this);
				}
			}
		}

	/**
	 * Port A and port B are released here, before the base class removes the record.
	 */
	@Override
	void markDirty() {
		Logger.log(43100, "DeviceSoftware Delete: " + toString());
		if (portA != null) {
			portA.markDirty();
			}
		if ((getStatusBits() &  FLAG_SWAP_PENDING) != 0 && getInterface(2) != null) {
			portB.markDirty();
			}
		super.markDirty();
		}
	
	/**
	 * recursively delete all files in a directory
	 * @param deleteName - directory or file name to delete
	 */
	static void deleteRecursive(String deleteName) {
		File deleteFile = new File(deleteName);
		// Children go first because File.delete fails on a directory that is not empty. If list()
		// returns null, the children are skipped and the failed delete is logged. Nothing is
		// thrown.
		if (deleteFile.isDirectory()) {
			String[] fileList = deleteFile.list();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					deleteRecursive(deleteName + File.separator + fileList[i]);
					}
				}
			}
		try {
			if (!deleteFile.delete()) {
				Logger.log(43602, "FAILED TO DELETE FILE: " + deleteFile.getCanonicalFile());
			} else {
				Logger.log(43101, "Delete File: " + deleteFile.getCanonicalFile());
				}
		} catch (IOException ex) {
			Logger.log(43700, "Unable to Get Canonical Path: " + ex);
			}
		}

	/**
	 * recursively delete all files in a directory, logging only failures
	 * @param deleteName - directory or file name to delete
	 */
	static void deleteQuietly(String deleteName) {
		File deleteFile = new File(deleteName);
		if (deleteFile.isDirectory()) {
			String[] fileList = deleteFile.list();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					deleteQuietly(deleteName + File.separator + fileList[i]);
					}
				}
			}
		try {
			if (!deleteFile.delete()) {
				Logger.log(43628, "FAILED TO DELETE FILE: " + deleteFile.getCanonicalFile());
				}
		} catch (IOException ex) {
			Logger.log(43700, "Unable to Get Canonical Path: " + ex);
			}
		}

	/**
	 * Clean the file store: plain files are deleted, known device folders
	 * are handed to their device class, any other folder is deleted
	 */
	static void cleanFileStore() {
		// Nothing is touched in idle mode or when the store does not exist.
		if (HitDFmon.instance.idleMode) {
			return;
			}
		File topdir = new File(FileStoreDevice.fileStorePath);
		if (!topdir.exists()) {
			return;
			}
		if (!topdir.isDirectory()) {
			Logger.log(43603, "FILESTORE " + FileStoreDevice.fileStorePath + " IS NOT A DIRECTORY !");
			return;
			}
		// Plain files at the top level are always deleted. Known folders are passed to their
		// owners. Any unknown folder is deleted with its contents, so a new device folder must be
		// added to this chain.
		String[] fileList = topdir.list();
		for (int i = 0; i < fileList.length; i++) {
			String entity = FileStoreDevice.fileStorePath + File.separatorChar + fileList[i];
			File file = new File(entity);
			if (!file.isDirectory()) {
				if (file.delete()) {
					Logger.log(43104, "Deleted " + entity + " in FileStore direcory; no files allowed");
				} else {
					Logger.log(43605, "COULD NOT DELETE: " + entity);
					}				
			} else if ("DF800".equals(fileList[i])
					|| "DF850".equals(fileList[i])) {
				ResponseHandler.remove(entity);
			} else if (HcpSystem.HCP_FOLDER.equals(fileList[i])) {
				HcpSystem.purgeDumpFiles(entity);
			} else if (Ds7000Record.folderName.endsWith(fileList[i])) {
				Ds7000Record.clean(entity);
			} else if (HciPoller.productName.equals(fileList[i])) {
				HciPoller.reportSerials(entity);
			} else if (HcpCsCollector.productName.endsWith(fileList[i])) {
				HcpCsCollector.purgeStaleReports(entity);
			} else if (AutomatorCollector.productCode.equals(fileList[i])) {
				AutomatorCollector.scanAndExport(entity);
			} else if (HdiCollector.hdiDirName.equals(fileList[i])) {
				HdiCollector.exportHdiEntries(entity);
			} else if (TelemetryReporter.hdidFolderName.equals(fileList[i])) {
				TelemetryReporter.notifyReportTasks(entity);
			} else if ("CB500".equals(fileList[i])) {
				Cb500Record.startDumpForAll(entity);
			} else if ("CB2500".equals(fileList[i])) {
				Cb2500Record.startDumpForAll(entity);
			} else if ("HTMON".equals(fileList[i])) {
				AuditLog.purge();
			} else if (DumpFileStore.modelTag.equals(fileList[i])) {
				DumpFileStore.notifyDevices(entity);
			} else if (S2100Record.productPrefix.equals(fileList[i])) {
				S2100Record.cleanDirectory(entity);
			} else if (HsmuDumpFetch.productDir.equals(fileList[i])) {
				HsmuDumpFetch.broadcastMessage(entity);
			} else if (HnasCluster.CLUSTER_DIR_NAME.equals(fileList[i])) {
				HnasCluster.cleanUpClusterDirs(entity);
			} else if (UcpDirector.dirName2.equals(fileList[i])) {
				UcpDirector.exportChassisList(entity);
			} else if (ReportCollector.filePrefix.equals(fileList[i])) {
				ReportCollector.exportEvents(entity);
			} else if (IcmpDevice.deviceFolder.equals(fileList[i])) {
				IcmpDevice.noOp();
			} else if ("HM850".endsWith(fileList[i])) {
				VspGfDevice.notifyGroups(entity);
			} else if (HpeDumpCollector.vendorName.endsWith(fileList[i])) {
				HpeDumpCollector.sendToAgents(entity);
			} else if ("HM900".endsWith(fileList[i])) {
				VspE990Monitor.notifyGroups(entity);
			} else {
				Logger.log(43109, "Directory: " + fileList[i] + " no longer current");
				deleteRecursive(entity);
				}
			} 
		}

	/**
	 * Purge a directory with an age limit of 24 hours.
	 * @see #purgeOlderThan(List, String, long)
	 */
	protected static void purgeDirectory(List ignoreList, String listFolderName) {
		purgeOlderThan(ignoreList, listFolderName, 24L);
		}
		
	/**
	 * Purge a directory: files and subfolders not named in the list are deleted;
	 * in the listed subfolders, entries older than the age limit are deleted.
	 * @param ignoreList names of subfolders that are kept
	 * @param holeDigger directory to purge
	 * @param ageInHours age limit for entries in kept subfolders
	 */
	protected static void purgeOlderThan(List ignoreList, String holeDigger, long ageInHours) {
		// Top-level files are always deleted. Subfolders not in ignoreList, compared by exact
		// name, are deleted whole. In listed subfolders only entries older than the limit go.
		File topDir = new File(holeDigger);
		if (!topDir.isDirectory()) {
			return;
			}
		String[] fileList = topDir.list();
		if (fileList == null) {
			return;
			}
		Date now = new Date();
		long tnow = now.getTime();
		// Long arithmetic, so no overflow. 24 hours is 24 * 3600 * 1000 = 86,400,000 ms before
		// now.
		long oldest = tnow - (ageInHours * 3600l * 1000l);
		for (int i = 0; i < fileList.length; i++) {
			String err = fileList[i];
			String childName = holeDigger + File.separator + err;
			File child = new File(childName);
			if (child.isFile()) {
				// no files allowed here
				if (child.delete()) {
					Logger.log(90100, "No files allowed in " + childName);
				} else {
					Logger.log(90600, "FILE " + childName + " CANNOT BE DELETED");
					}
			} else {
				boolean ignore = false;
				if (ignoreList != null) {
					Iterator it = ignoreList.iterator();
					while (it.hasNext()) {
						String caught = (String) it.next();
						if (err.equals(caught)) {
							ignore = true;
							break;
							}
						}
					}
				if (ignore) {
					String[] micro = child.list();
					for (int j = 0; j < micro.length; j++) {
						String targetName = childName + File.separator + micro[j];
						File target = new File(targetName);
						// delete any entries older than the age limit
						if (target.lastModified() < oldest) {
							// An old directory is removed whole, without checking the age of what
							// it contains.
							if (target.isDirectory()) {
								DeviceBase.deleteRecursive(targetName);
							} else {
								if (target.delete()) {
									Logger.log(43100, "File " + targetName + " deleted");
								} else {
									Logger.log(43600, "FILE " + targetName + " COULD NOT BE DELETED");
									}
								}
							}
						}
				} else {
					DeviceBase.deleteRecursive(childName);
					}
				}
			}
		}

	@Override
	final String getTypeName() {
		return "";
		}

	@Override
	String getFieldString(int recFieldNr) {
		switch(recFieldNr) {
		case -13:
			return label;
		case -12:
			return statusText;
			}
		return super.getFieldString(recFieldNr);
		}
	
	/**
	 * Walks only records whose type code is in deviceKeys. Returns null when there are none.
	 */
	static Device firstDevice() {
		return (DeviceBase) DeviceLookup.nextRecord(null, deviceKeys);
		}

	/**
	 * Answer the name of a folder/directory on the local file system 
	 * to contain the results for this unit
	 * @return directory path
	 */
	String getDetail() {
		// Placeholder that subclasses override with their real folder. It does not depend on the
		// device.
		return "LocalDirectoryName";
		}

	@Override
	XmlNode getTransport() {
		return null;
		}

	/**
	 * Get the port object for the specified port
	 * @param inx - 1 = port A, 2 = port B
	 * @return null if not found or not assigned
	 */
	@Override
	NetworkAddress getInterface(int inx) {
		// Any index below 2, including 0 or negative, means port A. Anything else means port B.
		// Ports are loaded once from the ids in fields 14 and 15 and then cached.
		if (inx < 2) {
			if (portA == null) {
				portA = (NetworkAddress)
					DeviceLookup.getSpecific2(fieldTable[14].getValue());
				}
			return portA;
			}
		if (portB == null) {
			portB = (NetworkAddress)
				DeviceLookup.getSpecific2(fieldTable[15].getValue());
			}
		return portB;
		}
	
	final Device nextDevice() {
		return (DeviceBase) DeviceLookup.nextRecord(this, deviceKeys);
		}

	/**
	 * Calls the overridden process() method under a lock; this is the 
	 * controlling method for all device status collection
	 * @param context Polling state holder storing current state
	 * @return overall current status of device as assessed by process()
	 */
	protected final int runLocked(FileStoreDevice context) {
		int dStatus = 2;
		try {
			// Waits at most 10 seconds. A timeout or an interrupt returns 2 without calling
			// process.
			if (deviceLock.tryLock(10, TimeUnit.SECONDS)) {
				dStatus = process(context);
			} else {
				statusText = "Locked Out";
				setFieldValue(5, "Locked Out");
				dStatus = 2;
				}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			dStatus = 2;
		} finally {
			// If tryLock failed or was interrupted, the lock is not held and unlock throws
			// IllegalMonitorStateException. That exception is ignored here.
			try {
				deviceLock.unlock();
			} catch (Exception e) {
				}
			}
		return dStatus;
		}

	/**
	 * Collect and save the device status. Called from poll thread
	 * @param context gives access to global resources
	 * @return new (current) device status
	 */
	protected abstract int process(FileStoreDevice context);

	/**
	 * Run onChar under the device lock, unless another thread holds it
	 * @return false if the lock is held by another thread
	 */
	@Override
	protected final boolean supportsType(char typeCode) {
		// Returns false if another thread holds the lock. The lock is reentrant, so a thread
		// already inside runLocked can still call this.
		if (deviceLock.isLocked() && !deviceLock.isHeldByCurrentThread()) {
			return false;
			}
		deviceLock.lock();
		try {
			onChar(typeCode);
		} finally {
			deviceLock.unlock();
			}
		return true;
		}

	/**
	 * Type-specific support method, called with the deviceLock held by the current thread.
	 * @param typeCode type code passed to supportsType
	 */
	protected abstract void onChar(char typeCode);
	
	/**
	 * Append the unit details in XML format to a string buffer
	 * @param buf buffer supplied by the controlling thread
	 * @param stripVendor if true, the site IP address is masked
	 * @param SN200 report type code
	 */
	final void appendReport(StringBuilder buf, boolean stripVendor, char SN200) {
		buf.append("<Unit>\r\n");
		buf.append(ByteUtils.xmlElement("Type", getFieldString(-31)));
		buf.append(ByteUtils.xmlElement("Serial", fieldTable[3].toString()));
		buf.append(ByteUtils.xmlElement("SiteID", fieldTable[4].toString()));
		buf.append(ByteUtils.xmlElement("SiteName", fieldTable[0].toString()));
		buf.append(ByteUtils.xmlElement("SiteLocation", fieldTable[1].toString()));
		NetworkAddress endp = getInterface(1);
		if (endp != null) {
			buf.append(ByteUtils.xmlElement("SiteIPAddress", 
					stripVendor ? Settings.getStringOrDefault("HiddenIPtext", "(masked)") : endp.getHost()));
		} else {
			buf.append(ByteUtils.xmlElement("SiteIPAddress", "Unknown"));
			}
		buf.append(ByteUtils.xmlElement("ReportTime", ByteUtils.formatTime(new Date(), ByteUtils.timeFormat)));
		buf.append(ByteUtils.xmlElement("LastCommunication", ByteUtils.formatTime(getDate2(9), ByteUtils.timeFormat)));
		// Remembers where the dump section starts inside buf.
		deviceIndex = buf.length();
		periodicType = DumpWriter.create();
		buf.append(DumpWriter.getSection(periodicType));
		// 2 is the status runLocked and process return when the lock or the download could not be
		// had.
		buf.append(ByteUtils.xmlElement("CommError", ((getStatusBits() & 0xf) == 2 ? "True" : "False")));
		buf.append(ByteUtils.xmlElement("ReportType", getTypeLabel(SN200)));
		buf.append(getCommsErrorLabel());
		buf.append(ByteUtils.xmlElement("HtmVersion", Settings.getStringOrDefault("Version", "V0.0")));
		buf.append("</Unit>\r\n");
		}

	/**
	 * Create the Xml structure of the unit report.
	 * @param stripVendor if true, the site IP address is masked
	 * @return highest level endpoint for the device report
	 */
	final XmlNode buildXmlDocument(boolean stripVendor, char SN200) {
		StringBuilder buf = new StringBuilder();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
		appendReport(buf, stripVendor, SN200);
		XmlFile xml = new XmlFile(buf.toString().getBytes());
		// An unparsable report yields an empty "Unit" endpoint, never null.
		if (!xml.isValid()) {
			return new XmlNode("Unit");
		} else {
			return xml.getRoot();
			}
		}

	@Override
	void onStart() {
		DeviceLookup.writeRecord(this);
		}

	@Override
	int computeStatus(XmlNode json) {
		return 0;
		}

	@Override
	void showStorage2() {
		Logger.log(43210, "");
		Logger.log(43211,
				getDisplayName() + " Device Software: " + toString());
		getInterface(1);
		if (portA != null) {
			portA.logEvent("Port A");
			}
		}

	/**
	 * Swap port A and port B. Only possible if port A exists and port B is set to a usable host.
	 *
	 * @return true if swap successful
	 */
	protected final boolean swapPorts() {
		// Port B must exist and have a host of at least 3 characters other than "NOT_SET".
		getInterface(2);
		if (this.portB == null) {
			return false;
			} 
		if (this.portB.getHost() == null) {
			return false;
			}
		if (this.portB.getHost().length() < 3) {
			return false;
			}
		if (this.portB.getHost().equals("NOT_SET")) {
			return false;
			}
		// Port A is loaded before the log line reads its host.
		this.getInterface(1);
		if (this.portA == null) {
			return false;
			}
		Logger.log(43133,
				ByteUtils.format("Swapping Ports (A) %s <- (B) %s", this.portA.getHost(), this.portB.getHost()));
		// store the swapped ids, then reload both ports
		this.getInterface(1);
		((ParentAddressField) this.fieldTable[14]).setValue(this.portB.getId());
		((ParentAddressField) this.fieldTable[15]).setValue(this.portA.getId());
		// The cached objects are cleared so that getInterface reloads both ports from the swapped
		// ids. The record is not written here.
		this.portA = null;
		this.portB = null;
		this.getInterface(1);
		this.getInterface(2);
		return true;
		}
}
