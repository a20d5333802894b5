package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Advanced Server DS7000 (kind "bull", 0x3010). Its management ports A to D each have an identity
 * card (identitycard_A.xml ...), and the system has a sensor list (sensors.xml) and a system event
 * log (sel.xml), all in the device folder under FileStore/DS7000/serial. A poll reads them: the
 * identity cards give the serial and the modules, the sensors give the status.
 */
final class Ds7000Record extends DeviceBase {

	static String folderName = "DS7000";
	private static final String[] PORTS = { "A", "B", "C", "D" };
	private static final int USER_ID = 19, PORT_C = 20, PORT_D = 21, FIELD_COUNT = 22;

	private NetworkAddress portC;
	private NetworkAddress portD;
	/** Module id to "BMC address;module id;slave address;port", from the identity cards. */
	private Map<String, String> modules;

	Ds7000Record(String name, String location, String siteId, String ip1, String ip2, String ip3, String ip4, String userId) {
		super('\u0144');
		setDefaultType(FIELD_COUNT);
		addFields();
		portA = new NetworkAddress(ip1.trim().length() > 0 ? ip1.trim() : "NOT_SET", 1);
		synchronized (DataStore.lock) {
			position = DataStore.findSpace(entryType);
			fieldTable[0].setValue(name);
			fieldTable[1].setValue(location);
			fieldTable[4].setValue(siteId);
			fieldTable[5].setValue("New Entry");
			fieldTable[3].setValue("TMP" + position);
			fieldTable[USER_ID].setValue(userId);
			((AddressField) fieldTable[14]).setValue(portA.getId());
			((IndexField) fieldTable[7]).setValue(0x3015); // kind 0x3010, status 5: not polled yet
			pollTimer.reset(this, 100);
			DataStore.writeRecord(this);
		}
		setPortB(ip2);
		setPortC(ip3);
		setPortD(ip4);
	}

	Ds7000Record(RandomAccessFile file) throws IOException {
		super('\u0144');
		setDefaultType(FIELD_COUNT);
		addFields();
		for (int i = 0; i < fieldTable.length; i++) {
			fieldTable[i].read(file);
		}
		pollTimer.reset(this, (int) fieldTable[18].getValue());
		readModules();
	}

	private void addFields() {
		fieldTable[USER_ID] = new StringField("Remote User ID", 40);
		fieldTable[PORT_C] = new AddressField("IP3 Address");
		fieldTable[PORT_D] = new AddressField("IP4 Address");
	}

	/** Port C is kept like port B: a blank host removes it. */
	final void setPortC(String host) {
		portC = setPort(getInterface(3), PORT_C, host);
	}

	final void setPortD(String host) {
		portD = setPort(getInterface(4), PORT_D, host);
	}

	private NetworkAddress setPort(NetworkAddress port, int field, String host) {
		host = (host == null) ? "" : host.trim();
		if (host.length() <= 0) {
			if (port != null) {
				port.markDirty();
				((AddressField) fieldTable[field]).setValue(0L);
				DataStore.writeRecord(this);
			}
			return null;
		}
		if (port != null) {
			port.setHost(host);
			return port;
		}
		port = new NetworkAddress(host, 1);
		((AddressField) fieldTable[field]).setValue(port.getId());
		DataStore.writeRecord(this);
		return port;
	}

	/** Ports 1 to 4 are A to D; 1 and 2 come from the base. */
	@Override
	final NetworkAddress getInterface(int inx) {
		if (inx == 3) {
			if (portC == null && fieldTable[PORT_C].getValue() != 0)
				portC = (NetworkAddress) DataStore.getSpecific2(fieldTable[PORT_C].getValue());
			return portC;
		}
		if (inx == 4) {
			if (portD == null && fieldTable[PORT_D].getValue() != 0)
				portD = (NetworkAddress) DataStore.getSpecific2(fieldTable[PORT_D].getValue());
			return portD;
		}
		return super.getInterface(inx);
	}

	/** -201 is the device folder, -203 the sensor file and -205 the event log file. */
	@Override
	final String getFieldString(int recFieldNr) {
		switch (recFieldNr) {
		case -201:
			return getDetail();
		case -203:
			return getDetail() + File.separator + "sensors.xml";
		case -205:
			return getDetail() + File.separator + "sel.xml";
		case -31:
			return "DS7000";
		}
		return super.getFieldString(recFieldNr);
	}

	@Override
	final String getDetail() {
		return FileStoreDevice.fileStorePath + File.separator + folderName + File.separator + getFieldString(3);
	}

	/** Modules found in the identity cards, or null before any card was read. */
	final Map<String, String> getModules() {
		return modules;
	}

	/** Sensor states that are not watched: the sensor is switched off or the part is not fitted. */
	static boolean isUnmonitoredStatus(String status) {
		return status != null && (status.equalsIgnoreCase("Disabled") || status.equalsIgnoreCase("Not Present")
			|| status.equalsIgnoreCase("Absent") || status.equalsIgnoreCase("Not Monitored"));
	}

	/** "Critical" and "Non Recoverable" (in any spelling) mark a failed sensor; "Non Critical" does not. */
	static boolean isFailedSeverity(String severity) {
		String s = (severity == null) ? "" : severity.toLowerCase().replaceAll("[^a-z]", "");
		return s.equals("critical") || s.equals("nonrecoverable");
	}

	/** Removes the folders of DS7000 devices that are no longer configured, and files older than 72 hours. */
	static void clean(String entity) {
		List<String> serials = new LinkedList<String>();
		for (Device d = firstDevice(); d != null; d = ((DeviceBase) d).nextDevice()) {
			if (d instanceof Ds7000Record)
				serials.add(d.getFieldString(3));
		}
		purgeOlderThan(serials, entity, 72L);
	}

	/** Reads the identity cards: the serial from the first card, the modules from all. */
	private boolean readModules() {
		Map<String, String> found = new TreeMap<String, String>();
		String serial = null;
		for (String port : PORTS) {
			XmlFile card = new XmlFile(getDetail() + File.separator + "identitycard_" + port + ".xml", true);
			XmlNode root = card.exists() ? card.parse() : null;
			XmlNode platform = (root == null) ? null : root.getChild("Platform");
			if (platform == null)
				continue;
			if (serial == null)
				serial = text(child(child(child(child(platform, "FRU"), "EEPROM"), "Product"), "ProductSerialNumber"));
			for (XmlNode partition : platform.getChildren("Partition")) {
				for (XmlNode module : partition.getChildren("Module")) {
					String id = module.getString("id");
					found.put(id, text(child(module, "BMCIPAddress")) + ";" + id + ";"
						+ text(child(child(module, "SDR"), "DeviceSlaveAddress")) + ";" + port);
				}
			}
		}
		if (found.isEmpty())
			return false;
		modules = found;
		if (serial != null && serial.length() > 0 && !serial.equals(getFieldString(3))) {
			File old = new File(getDetail());
			fieldTable[3].setValue(serial);
			old.renameTo(new File(getDetail()));
		}
		return true;
	}

	private static XmlNode child(XmlNode node, String name) {
		return (node == null) ? null : node.getChild(name);
	}

	private static String text(XmlNode node) {
		return (node == null || node.value == null) ? "" : node.value.trim();
	}

	/**
	 * Status from the sensor list: 4 (failed) when a watched sensor is critical or non
	 * recoverable, 1 (good) otherwise, 2 (no data) without identity cards or sensor list.
	 */
	@Override
	protected final int process(FileStoreDevice context) {
		File folder = new File(getDetail());
		if (!folder.isDirectory() && !folder.mkdirs()) {
			Logger.log(90616, "FAILED TO ESTABLISH TARGET DIRECTORY: " + folder);
			setFieldValue(5, "Directory Error");
			return 3;
		}
		XmlFile sensors = new XmlFile(getFieldString(-203), true);
		int status;
		if (!readModules() || !sensors.exists() || sensors.parse() == null) {
			status = 2;
			statusText = "No Data";
		} else {
			status = 1;
			statusText = "OK";
			for (XmlNode sensor : sensors.parse().getChildren("Sensor")) {
				String severity = sensor.getString("Severity");
				if (!isUnmonitoredStatus(sensor.getString("Status")) && isFailedSeverity(severity)) {
					status = 4;
					statusText = sensor.getString("Name") + ": " + severity;
					break;
				}
			}
			setDate2(9);
		}
		setFieldValue(5, statusText);
		setDate2(8);
		DataStore.writeRecord(this);
		return status;
	}

	@Override
	protected final void onChar(char typeCode) {
	}

	@Override
	final void markDirty() {
		deleteRecursive(getDetail());
		if (getInterface(3) != null) portC.markDirty();
		if (getInterface(4) != null) portD.markDirty();
		super.markDirty();
	}
}
