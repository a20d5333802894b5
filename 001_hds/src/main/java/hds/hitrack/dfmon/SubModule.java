/*
 * Holds the common state of one slot's submodule: product and board identity plus four maps
 * (status, LED, firmware, license) whose keys the subclass constructor fixes. parseSubModule fills
 * these from a 'subModule' XML node, accepting only seeded keys and logging the rest under code
 * 90500. getField, getCell and getInfo read values back by name for reports, HTML cells and data
 * cells, and report lets subclasses add alarm failures. Group ids 1 to 4 pick status, LED,
 * firmware and license names through getNames and index statusLabels and statusSuffixes.
 */
package hds.hitrack.dfmon;

import java.util.Hashtable;

/**
 * Base class of All Sub-Module classes. Handles the generic XmlNode that applies to most submodules, and can return results
 * as requested
 */
abstract class SubModule {

	private static final int MAX_SUBMODULE_CODE = 90000;

	final static String[] EMPTY_NAMES = new String[0];

	static private int STATUS_LIST = 1;

	static private int LED_LIST = 2;

	static private int FIRMWARE_LIST = 3;

	static private int LICENSE_LIST = 4;

	/**
	 * Index 0 is empty so that group ids 1 to 4 (status, LEDs, firmware, licenses) index these
	 * arrays directly.
	 */
	static final String[] statusLabels = { "", "Status", "LEDs", "Firmware", "Licenses" };

	static final String[] statusSuffixes = { "", " Status", " LED", " F/W", " License" };

	protected int slotNumber;

	private boolean present;

	private String productName;

	private String productModel;

	private String productSerial;

	private String manufacture;

	private String fruPartNumber;

	protected String boardProduct;

	private String boardSerial;

	protected String boardManufacture;

	private String overallHealth;

	protected Hashtable statusMap;

	protected Hashtable ledMap;

	private Hashtable firmwareMap;

	private Hashtable licenseMap;

	/**
	 * Seeds every map with the subclass's names so that parsing only updates known keys. Statuses
	 * and licenses start as "unknown", LEDs as new LedEntry objects, and firmware as FirmwareEntry
	 * objects named by their key.
	 */
	SubModule(int slot, String[] statusNames, String[] ledNames, String[] firmwareNames, String[] licenseNames) {
		// Loads values above
		slotNumber = slot;
		statusMap = new Hashtable();
		for (String key : statusNames) {
			statusMap.put(key, "unknown");
		}
		overallHealth = "unknown";

		// Loads default entries, filled in by parseSubModule()
		ledMap = new Hashtable();
		for (String key : ledNames) {
			LedEntry e = new LedEntry();
			ledMap.put(key, e);
		}

		firmwareMap = new Hashtable();
		for (String key : firmwareNames) {
			FirmwareEntry fe = new FirmwareEntry(key);
			firmwareMap.put(key, fe);
		}

		licenseMap = new Hashtable();
		for (String key : licenseNames) {
			licenseMap.put(key, "unknown");
		}
	}

	abstract void report(AlarmReport report);

	final void reportHealthFailure(AlarmReport report, String moduleName) {

		// A module whose overall health is already failed is skipped. Otherwise a "health" status
		// of failed, in any case, adds a line such as "Switch Module Slot #3 Health" to the
		// report.
		if ("failed".equalsIgnoreCase(overallHealth))
			return;
		String healthStatus = (String) statusMap.get("health");
		if (healthStatus != null && "failed".equalsIgnoreCase(healthStatus)) {
			report.addFailure(moduleName + " Slot #" + slotNumber + " Health");
		}
	}

	private void loadFirmware(XmlNode parent) {
		// Returns before the null check when the subclass has no firmware names, so modules
		// without firmware never log a missing list.
		if (firmwareMap.isEmpty())
			return;
		if (parent == null) {
			Logger.log(90500, "\'firmwareList\' null");
			return;
		}
		XmlNode[] children = parent.getChildren("firmware");
		for (XmlNode firmwareNode : children) {
			String type = firmwareNode.getAttribute("type");
			// Only seeded firmware types get their versions parsed; other types are logged and
			// ignored.
			if (firmwareMap.containsKey(type)) {
				FirmwareEntry entry = (FirmwareEntry) firmwareMap.get(type);
				entry.parseVersions(firmwareNode);
			} else {
				Logger.log(90500, "Unknown FirmwareList Type: " + type);
			}
		}
	}

	private void loadLeds(XmlNode parent) {
		// A missing ledList returns silently, unlike the status, firmware and license lists.
		if (parent == null)
			return;
		XmlNode[] children = parent.getChildren("led");
		for (XmlNode ledNode : children) {
			String type = ledNode.getAttribute("type");
			LedEntry entry = (LedEntry) ledMap.get(type);
			if (entry != null) {
				entry.parseLed(ledNode);
			} else {
				Logger.log(90500, "No Entry for LED: " + type);
			}
		}
	}

	private void loadLicenses(XmlNode parent) {

		// As with firmware, a module with no license names neither reads nor logs the list.
		if (licenseMap.isEmpty())
			return;
		if (parent == null) {
			Logger.log(90500, "\'licenseList\' null");
			return;
		}
		XmlNode[] children = parent.getChildren("license");
		for (XmlNode licenseNode : children) {
			String type = licenseNode.getAttribute("type");
			if (licenseMap.containsKey(type)) {
				String value = licenseNode.getAttribute("value");
				licenseMap.put(type, value);
			} else {
				Logger.log(90500, "Unknown LicenseList Type: " + type);
			}
		}
	}

	private void loadStatuses(XmlNode parent) {
		if (parent == null) {
			Logger.log(90500, "\'statusList\' null");
			return;
		}
		XmlNode[] children = parent.getChildren("status");
		for (XmlNode statusNode : children) {
			String type = statusNode.getAttribute("type");
			String value = statusNode.getAttribute("value");
			// Unknown types are logged instead of added, so the map keeps the subclass's fixed key
			// set.
			if (statusMap.containsKey(type)) {
				statusMap.put(type, value);
			} else {
				Logger.log(90500, "Unknown StatusList Type: " + type);
			}
		}
	}

	/* Virtual function */
	String getField(String key) {

		// Checks slot and exist first, then the four maps with the key exactly as passed
		// (Hashtable keys are case-sensitive). Only after that does it compare a lowercased copy
		// with the identity fields. An unmatched key returns a "Field '...' unknown" message, not
		// null.
		if ("slot".equalsIgnoreCase(key))
			return Integer.toString(slotNumber);
		if ("exist".equalsIgnoreCase(key)) {
			if (present)
				return "True";
			return "False";
		}
		if (statusMap.containsKey(key))
			return (String) statusMap.get(key);
		if (ledMap.containsKey(key)) {
			LedEntry entry = (LedEntry) ledMap.get(key);
			return entry.value;
		}
		if (firmwareMap.containsKey(key)) {
			FirmwareEntry entry = (FirmwareEntry) firmwareMap.get(key);
			return entry.currentVersion;
		}
		if (licenseMap.containsKey(key)) {
			return (String) licenseMap.get(key);
		}
		String lkey = key.toLowerCase();
		if ("productname".equals(lkey))
			return productName;
		if ("productmodel".equals(lkey))
			return productModel;
		if ("productserial".equals(lkey))
			return productSerial;
		if ("frunumber".equals(lkey))
			return fruPartNumber;
		// Space-separated names accepted by the lookups below; subclasses override this with their
		// own list.
		if ("fieldnames".equals(lkey))
			return "productname productmodel productserial manufacture frunumber boardproduct boardserial boardmanufacture";
		if ("manufacture".equals(lkey))
			return manufacture;
		if ("boardproduct".equals(lkey))
			return boardProduct;
		if ("boardserial".equals(lkey))
			return boardSerial;
		if ("boardmanufacture".equals(lkey))
			return boardManufacture;
		return "Field '" + key + "' unknown";
	}

	static int slotNumberOf(XmlNode node) {
		// A missing node yields -1 as the slot.
		if (node == null)
			return -1;
		return node.getInt("slotNumber");
	}

	final int getSlot() {
		return slotNumber;
	}

	abstract String[] getNames(int id);

	// The report pages read the group names, titles and cells under these names.
	static final String[] GROUP_TITLES = statusLabels, GROUP_SUFFIXES = statusSuffixes;
	final String[] getGroupFields(int id) { return getNames(id); }
	final String getHtmlCell(String name) { return getCell(name); }

	final boolean isPresent() {
		return present;
	}

	final String getCell(String name) {
		// LED cells come ready-made from LedEntry; other values are HTML-escaped, and null or
		// empty ones are shown as <br>.
		if (ledMap.containsKey(name)) {
			LedEntry entry = (LedEntry) ledMap.get(name);
			return entry.toHtmlCell();
		}
		String value = getField(name);
		if (value == null || value.length() <= 0)
			value = "<br>";
		else
			value = escapeHtml(value);
		String cellText = "<td>";
		// Health cells are coloured by value: normal is green, failed is red, and anything else,
		// e.g. "unknown", is yellow.
		if (name.equalsIgnoreCase("health")) {
			if (value.equalsIgnoreCase("normal")) {
				cellText = "<td style=\"color:green\">";
			} else if (value.equalsIgnoreCase("failed")) {
				cellText = "<td style=\"color:red\">";
			} else {
				cellText = "<td style=\"color:yellow\">";
			}
		}
		// Write end of column
		return cellText + value + "</td>";
	}

	/**
	 * Escapes the five HTML-special characters, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
		// Starts at the input length; each replacement only adds characters.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	final DataCell getInfo(String name) {
		DataCell cell = new DataCell(name);
		if (ledMap.containsKey(name)) {
			LedEntry entry = (LedEntry) ledMap.get(name);
			cell.value = entry.value;
		} else {
			cell.value = getField(name);
			// Only a field named health gets a status code; for other names, status stays as
			// DataCell sets it.
			if (name.equalsIgnoreCase("health")) {
				// 1 = normal, 2 = other, 3 = failed
				if (cell.value.equalsIgnoreCase("normal")) {
					cell.status = 1;
				} else if (cell.value.equalsIgnoreCase("failed")) {
					cell.status = 3;
				} else {
					cell.status = 2;
				}
			}
		}
		return cell;
	}

	/** Load data from a 'subModule' node */
	void parseSubModule(XmlNode node) {

		// A null node is logged and leaves every earlier value unchanged.
		if (node == null) {
			Logger.log(90500, "XmlElement \'subModule\' null");
			return; // no Top Elem so invalid format
		}
		String exist = node.getAttribute("exist");
		// Present only when exist equals "true" in any case; a missing or other value marks the
		// slot empty.
		if (exist != null && exist.equalsIgnoreCase("true")) {
			present = true;
		} else {
			present = false;
		}

		productName = node.getAttribute("productName");
		productModel = node.getAttribute("productModelNumber");
		productSerial = node.getAttribute("productSerialNumber");
		manufacture = node.getAttribute("productManufacture");
		fruPartNumber = node.getAttribute("fruPartNumber");

		XmlNode child = node.getChild("others");
		// Board fields are overwritten only when an 'others' child exists; otherwise they keep
		// earlier values, which are null on a new object.
		if (child != null) {
			boardProduct = child.getAttribute("boardProductName");
			boardSerial = child.getAttribute("boardSerialNumber");
			boardManufacture = child.getAttribute("boardManufacture");
		}
		// Each loader checks for a null list itself, so a missing list does not stop the others
		// from loading.
		loadStatuses(node.getChild("statusList"));
		loadLeds(node.getChild("ledList"));
		loadFirmware(node.getChild("firmwareList"));
		loadLicenses(node.getChild("licenseList"));
	}

	/** Checks that the 'subModule' node is present */
	void parseBase(XmlNode node) {

		// Only logs a null node; nothing is read from it.
		if (node == null) {
			Logger.log(90500, "XmlElement \'subModule\' null");
			return; // no Top Elem so invalid format
		}
	}
}
