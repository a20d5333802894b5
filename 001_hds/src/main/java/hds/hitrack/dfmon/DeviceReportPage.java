/*
 * Builds a storage device's detail report in two forms. render() writes a plain HTML page through
 * write() calls, and buildReport() assembles an XmlElement tree whose sections are also listed in
 * an outline. Both paths get the device's config tree from device.loadConfig() and copy PCB
 * details onto the matching Hardware nodes. They then walk named list nodes and turn each child
 * into a table row through static column tables of key and header pairs. Shared fields tie the
 * steps together: configTree must be loaded before any section method runs, and each add*Section
 * method appends to outline, which buildReport sets first. The nestedValues flag switches row
 * lookups from attributes to child element text, and callers set and clear it around the rows that
 * need it.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.HashMap;

abstract class DeviceReportPage extends CgiPage
{
	
	/**
	 * Each pair is a lookup key and a header. Index 0 is the attribute name, or the child element
	 * name when nestedValues is on, and writeRow/addRow read it. Index 1 is the header text, and
	 * writeTableHeader/newTable read it. Pair order is the column order on screen, and "replace"
	 * is a value built in the drive methods, not read from the config.
	 */
	private static String[][] driveColumns = new String[][]{
		{
			"location", "Location",
		},
		{
			"index", "Index",
		},
		{
			"modelCode", "Model",
		},
		{
			"status", "Status",
		},
		{
			"usage", "Usage",
		},
		{
			"replace", "Replace",
		},
		{
			"parityGroupId", "Parity-Group Id.",
		},
		{
			"serialNumber", "Serial",
		},
		{
			"driveTypeName", "Type",
		},
		{
			"totalCapacity", "Capacity (GB)",
		},
		{
			"driveSpeed", "Drive Speed",
		},
		{
			"usageType", "Usage",
		}
	};
	/**
	 * Firmware columns are read from each Detail child of Firmware/DetailList.
	 */
	private static String[][] firmwareColumns = new String[][]{{
			"current", "Current"
		},
		{
			"previous", "Previous"
		},
		{
			"subtype", "SubType"
		},
		{
			"type", "Type"
		},
		{
			"flash", "Flash"
		}
	};
	
	/**
	 * Host group columns are read as attributes of each HostGroup under HostGroupList.
	 */
	private static String[][] hostGroupColumns = new String[][]{
		{
			"hostGroupNumber", "Group #",
		},
		{
			"hostMode", "Host Mode",
		},
		{
			"portId", "Port Id.",
		},
		{
			"hostGroupName", "Group Name",
		},
		{
			"hostGroupId", "Group Id"
		}
	};
	
	
	private static String[][] spareColumns;
	
	/**
	 * Location and status only, shared by the LAN board and DKCPS power tables.
	 */
	private static String[][] basicStatusColumns = new String[][]{{
			"location", "Location",
		},
		{
			"status", "Status",
		},
	};
	
	/**
	 * The three vendor columns are filled in by mergePcbDetails from the PCBs SFP list, matched on
	 * portId.
	 */
	private static String[][] sfpColumns = new String[][]{
		{
			"portId", "Port Id.",
		},
		{
			"type", "Type",
		},
		{
			"speed", "Speed",
		},
		{
			"status", "Status",
		},
		{
			"vendorSN", "Vendor Serial",
		},
		{
			"vendorPN", "Vendor Part #",
		},
		{
			"vendorName", "Vendor Name",
		},
	};
	
	/**
	 * Used for cache modules, shared memory modules and, in render, the fan list.
	 */
	private static String[][] cacheColumns = new String[][]{{
			"location", "Location",
		},
		{
			"type", "Type",
		},
		{
			"status", "Status",
		},
	};
	
	/**
	 * Used for Ctrl, CHB and DKB boards. The last four keys exist on those nodes only after
	 * mergePcbDetails has copied them from the PCB records.
	 */
	private static String[][] controllerColumns = new String[][]{{
			"location", "Location",
		},
		{
			"type", "Type",
		},
		{
			"status", "Status",
		},
		{
			"number", "Number",
		},
		{
			"PKRev", "PK Rev",
		},
		{
			"PKName", "PK Name",
		},
		{
			"factory", "Factory",
		},
	};
	
	/**
	 * Logical device column set, for rows keyed by ldevId.
	 */
	private static String[][] ldevColumns = new String[][]{
		{
			"mpBladeId", "MP Blade Id.",
		},
		{
			"numOfUsedBlock", "Used Blocks",
		},
		{
			"emulationType", "Emulation Type",
		},
		{
			"label", "Label",
		},
		{
			"ssid", "SSID",
		},
		{
			"clprId", "CLP Id.",
		},
		{
			"isFullAllocationEnabled", "Full Allocation?",
		},
		{
			"blockCapacity", "Block Capacity",
		},
		{
			"ldevId", "LDEV Id.",
		},
		{
			"poolId", "Pool Id.",
		},
		{
			"dataReductionMode", "Data Reduction Mode",
		},
		{
			"dataReductionStatus", "Data ReductionStatus",
		},
		{
			"isAluaEnabled", "Alua Enabled?",
		},
		{
			"resourceGroup", "Resource Group",
		},
		{
			"byteFormatCapacity", "Capacity (bytes)",
		},
		{
			"numOfPorts", "Ports Count",
		},
		{
			"status", "Status",
		},
	};
	
	/**
	 * "displayDate" is not in the config data. The license methods compute it from installTime
	 * before any row is written.
	 */
	private static String[][] licenseColumns = new String[][]{{
			"productId", "Product Id"
		},
		{
			"meter", "Meter"
		},
		{
			"chargeType", "Charge Type"
		},
		{
			"expiredDays", "Expired Days"
		},
		{
			"used", "Used"
		},
		{
			"displayDate", "Installed"
		},
		{
			"installFlg", "Install Flag"
		},
		{
			"productName", "Product Name"
		},
		{
			"preInstallFlg", "Pre-Install Flag"
		},
		{
			"returnKeyType", "Return Key Type"
		},
		{
			"permitted", "Permitted"
		},
		{
			"trialPeriod", "Trial Period"
		},
		{
			"permanent", "Permanent"
		},
		{
			"term", "Term"
		},
		{
			"keyType", "Key Type"
		},
		{
			"status", "Status"
		}
	};
	
	/**
	 * Parity group columns are read as attributes of each ParityGroup child.
	 */
	private static String[][] parityGroupColumns = new String[][]{{
			"numberOfLdevs", "# Ldevs"
		},
		{
			"isAcceleratedCompressionEnabled", "AcceleratedCompression?"
		},
		{
			"physicalCapacity", "Physical Capacity"
		},
		{
			"totalCapacity", "Total Capacity"
		},
		{
			"usedCapacityRate", "Used Capacity Rate"
		},
		{
			"availableVolumeCapacity", "Available Volume Capacity"
		},
		{
			"driveType", "Drive Type"
		},
		{
			"raidLevel", "Raid Level"
		},
		{
			"raidType", "Raid Type"
		},
		{
			"clprId", "CLP Id."
		},
		{
			"parityGroupId", "Parity Group Id."
		},
		{
			"driveTypeName", "Drive Type Name"
		},
		{
			"driveSpeed", "Drive Speed"
		},
	};
	
	/**
	 * Cache DIMM rows come straight from PCB records of type CMDIMM, so they carry the PCB fields
	 * without any merge.
	 */
	private static String[][] cacheDimmColumns = new String[][]{{
			"number", "Number",
		},
		{
			"location", "Location",
		},
		{
			"PKRev", "PK Rev",
		},
		{
			"PKName", "PK Name",
		},
		{
			"factory", "Factory",
		},
	};
	
	/**
	 * Port columns are read from each Port under the config tree's PortList.
	 */
	private static String[][] portColumns = new String[][]{{
			"portType", "Type",
		},
		{
			"lunSecuritySetting", "LUN Security Setting",
		},
		{
			"loopId", "Loop Id.",
		},
		{
			"portConnection", "Connection",
		},
		{
			"portSpeed", "Speed",
		},
		{
			"fabricMode", "Fabric Mode",
		},
		{
			"portId", "Port Id.",
		},
		{
			"wwn", "WWN",
		},
		{
			"attributeList", "Attributes",
		},
	};
	
	
	/**
	 * System columns are read as child element text of sysInfo, so callers turn nestedValues on
	 * around these rows.
	 */
	private static String[][] systemColumns = new String[][]{
		{
			"storageSystemName", "Name",
		},
		{
			"ipAddressCTL1", "GUM CTL1",
		},
		{
			"ipAddressCTL2", "GUM CTL2",
		},
		
		{
			"gumLocation", "GUM Location",
		},
		
		{
			"storageSystemModel", "Model",
		},
		
		{
			"storageSystemModelName", "Model Name",
		},
		{
			"dkcStatus", "DKC Status",
		},
		{
			"alermStatus", "Alarm Status",
		},
		{
			"warningLedStatus", "Warning LED",
		},
		{
			"DKCMAINCurrentFirmware", "DKC Firmware"
		},
		{
			"SVPAddress", "SVP",
		}
	};
	
	/**
	 * System option columns are read as child element text of SystemOptions, under the same
	 * nestedValues rule as systemColumns.
	 */
	private static String[][] systemOptionColumns = new String[][]{
		{
			"spareDiskRecoverMode", "Spare Disk Recover Mode",
		},
		
		{
			"diskCopyPace", "Disk Copy Pace",
		},
		
		{
			"isCorrectionCopyEnabled", "Correction Copy",
		},
		{
			"isDynamicSparingEnabled", "Dynamic Sparing",
		},
		
		{
			"linkFailureThreshold", "Link Failure Threshold",
		},
	};
	
	/**
	 * This single column holds the enabled mode numbers of the "system" SystemOptionMode entry.
	 */
	private static String[][] systemOptionModeColumns = new String[][]{
		{
			"enabledModeNumbers", "Enabled Mode Numbers",
		},
	};
	
	private static final int REFRESH_PERIOD_MS = 90000;
	
	/**
	 * Device whose fields, config and SIM state feed every section. It is null when the
	 * constructor was given a Device that is not a DkcMonitor, and render then prints an error and
	 * stops.
	 */
	private DkcMonitor device;
	/**
	 * Numeric device id, written into the dump form's hidden "ref" field so the posted form
	 * reaches the same device.
	 */
	private long deviceRef;
	/**
	 * Starts as KIND_ONE, which makes render resolve it from the featureSet setting. After the
	 * first render it keeps the resolved kind.
	 */
	private int mode = DeviceKind.KIND_ONE;
	
	private HashMap attributes;
	
	private boolean isSummary;
	/**
	 * Root block of the report header, which every add*Section method appends its section to. It
	 * is only set inside buildReport.
	 */
	private XmlElement outline;
	
	/**
	 * Puts mode back to KIND_ONE so the next render reads the featureSet setting again.
	 */
	private void resetMode()
	{
		mode = DeviceKind.KIND_ONE;
	}
	
	/**
	 * Builds three tables in one block: cache modules from cacheNode's CMList, DIMMs from the PCB
	 * list filtered to type "CMDIMM", and shared memory modules read from configTree rather than
	 * from a parameter.
	 */
	private void addCacheSection(XmlNode cacheNode, XmlNode pcbNode)
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement cacheBlock = sectionBlock("Cache", block);
		outline.addChild(cacheBlock);
		XmlNode[] cms = cacheNode.getChild("CMList").getChildren(
			"CM");
		TableBuilder table = newTable(null, "Cache", cacheColumns);
		for (XmlNode cm : cms) {
			addRow(table, null, cm, cacheColumns);
		}
		block.addChild(table.build());
		
		// add cache memory dimm details
		XmlNode[] pcbs = pcbNode.getChildren("PCB");
		TableBuilder dimmTable = newTable(null, "Cache DIMM", cacheDimmColumns);
		for (XmlNode pcb : pcbs) {
			if (pcb.getAttribute("type").equals("CMDIMM")) {
				addRow(dimmTable, null, pcb, cacheDimmColumns);
			}
		}
		block.addChild(dimmTable.build());
		
		XmlNode sharedMemory = configTree
			.getChild("SharedMemory");
		
		XmlNode[] sharedCms = sharedMemory.getChild("CMList")
			.getChildren("CM");
		TableBuilder sharedTable = newTable(null, "Shared Memory Cache",
			cacheColumns);
		for (XmlNode cm : sharedCms) {
			addRow(sharedTable, null, cm, cacheColumns);
		}
		block.addChild(sharedTable.build());
	}
	
	/**
	 * Parsed device configuration, assigned by render and buildReport from device.loadConfig().
	 * Every section method reads it, so it must be set before they run.
	 */
	private XmlNode configTree;
	
	/**
	 * Copies identity fields from each PCBs/PCB record onto every Hardware node with the same type
	 * and location. The node is looked up in Hardware/<type>List, e.g. a PCB of type "DKB" is
	 * searched for in DKBList/DKB. It then copies vendor fields onto each Hardware SFP whose
	 * portId matches one in the PCBs SFP list. When the Hardware or PCBs segment is missing it
	 * only logs, and the tables show whatever the Hardware nodes already hold.
	 */
	private void mergePcbDetails()
	{
		XmlNode hardware = configTree.findChild("Hardware");
		XmlNode pcbs = configTree.findChild("PCBs");
		if (hardware == null || pcbs == null) {
			Logger.log(90509, "Missing Hardware or PCBs segment");
			return;
		}
		String[] fields = new String[]{
			"factory", "number", "PKRev", "PKName"
		};
		
		XmlNode[] pcbNodes = pcbs.getChildren("PCB");
		
		// The match list is looked up again only when the type differs from the previous PCB's.
		// For types DKB, DKB, CHB the loop makes two lookups, and the second DKB reuses the first
		// one's list.
		String lastType = null;
		XmlNode[] matches = null;
		
		for (XmlNode pcb : pcbNodes) {
			String type = pcb.getAttribute("type");
			String location = pcb.getAttribute("location");
			if (!type.equals(lastType)) {
				lastType = type;
				XmlNode matchContainer = hardware.getChild(type + "List");
				matches = matchContainer.getChildren(type);
			}
			// Every node at the matching location gets the fields, not just the first, because
			// there is no break.
			for (XmlNode match : matches) {
				if (!location.equals(match.getAttribute("location"))) {
					continue;
				}
				for (String field : fields) {
					match.setAttribute(field, pcb.getAttribute(field));
				}
			}
		}
		
		String[] sfpFields = new String[]{
			"vendorSN", "vendorName", "vendorPN"
		};
		
		XmlNode[] hardwareSfps = hardware.getChild("SFPList").getChildren(
			"SFP");
		
		XmlNode[] pcbSfps = pcbs.getChild("SFPList").getChildren("SFP");
		
		// Each Hardware SFP takes the vendor fields of every PCB SFP with the same portId. If more
		// than one matches, the last one's values remain.
		for (XmlNode sfp : hardwareSfps) {
			String portId = sfp.getAttribute("portId");
			for (XmlNode pcbSfp : pcbSfps) {
				if (!portId.equals(pcbSfp.getAttribute("portId"))) {
					continue;
				}
				for (String field : sfpFields) {
					sfp.setAttribute(field, pcbSfp.getAttribute(field));
				}
			}
			
		}
	}
	
	/**
	 * Writes the identity and status table, then a timestamps table, then the device's own field
	 * list. The numbers passed to getFieldString and getDate2 are field indexes of the device
	 * record, and the column headers show which index fills each column.
	 */
	private void writeDeviceSummary()
	{
		String[] deviceFields = new String[]{
			"Name", "Location", "Site ID.", "Serial", "Status"
		};
		
		String[] timeFields = new String[]{
			"Created", "Modified", "Last Reported Failure", "Last Communication",
			"Last Config-Poll", "Next Config-Poll"
		};
		
		writeHeading("Device", deviceFields);
		
		write("<tr>" +
			"<td>" + escape(device.getFieldString(0)) + "</td>" +
			"<td>" + escape(device.getFieldString(1)) + "</td>" +
			"<td>" + escape(device.getFieldString(4)) + "</td>" +
			"<td>" + escape(device.getFieldString(3)) + "</td>");
		
		// the low four status bits select the cell style
		switch (device.getStatusBits() & 0xf) {
			// Example: status bits 0x13 mask to 3, which gives the notMonitored style. Only the
			// low nibble decides the style.
			case 1:
				write("<td class=goodStatus>");
				break;
			// Codes 2 and 5 share the badTime style, and any unlisted code, including 0, gets a
			// plain cell.
			case 2:
			case 5:
				write("<td class=badTime>");
				break;
			case 3:
				write("<td class=notMonitored>");
				break;
			case 4:
				write("<td class=badStatus>");
				break;
			default:
				write("<td>");
				break;
		}
		write(escape(device.getFieldString(5)) + "</tr>");
		write("</table></p>\n\r\n");
		
		// time info
		
		writeHeading("Timestamps", timeFields);
		
		write("<tr><td>" +
			StringUtil.formatDate(device.getDate2(10),
				StringUtil.DATE_FORMAT) +
			"</td>" +
			"<td>" + StringUtil.formatDate(device.getDate2(11), StringUtil.DATE_FORMAT) +
			"</td>");
		// The "Last Reported Failure" cell is greyed with the same status-code-3 test the status
		// cell uses.
		if ((device.getStatusBits() & 0xf) == 3) {
			write("<td class=notMonitored>");
		}
		else {
			write("<td>");
		}
		write(StringUtil.formatDate(device.getDate2(12),
			StringUtil.DATE_FORMAT) + "</td>" +
			"<td>" + StringUtil.formatDate(device.getDate2(8),
				StringUtil.DATE_FORMAT) + "</td>" +
			"<td>" + device.getFieldString(-101) + "</td>" +
			"<td>" + device.getFieldString(-102) + "</tr>");
		write("</table></p>\n\r\n");
		
		writeDeviceFields(device);
	}
	
	private void addDiskControllerSection(XmlNode hardware)
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement section = sectionBlock("Disk Controllers", block);
		outline.addChild(section);
		addTableSection(block, hardware.getChild("DKBList"), "DKB",
			"Disk Controllers",
			controllerColumns);
	}
	
	/**
	 * HTML form of the drive listing. For each DriveBox it builds detached Drive nodes that copy
	 * the box-level fields and add "replace" and "matchLoc". It fills them from the config
	 * DriveList on driveLocationId == matchLoc and writes one table per box.
	 */
	private void writeDriveBoxes(XmlNode hardware)
	{
		if (hardware == null)
			return;
		String[] boxFields = new String[]{
			"modelCode", "usage", "index", "location",
			"status"
		};
		
		String[] driveFields = new String[]{
			"parityGroupId", "serialNumber", "driveLocationId",
			"driveTypeName", "totalCapacity", "driveSpeed",
			"usageType"
		};
		XmlNode[] boxes = hardware.getChild("DriveBoxList").getChildren("DriveBox");
		for (XmlNode box : boxes) {
			// Build tree of drives for this box
			XmlNode drives = new XmlNode("Drives");
			String location = box.getAttribute("location");
			String matchPrefix;
			// The prefix comes from the last two characters of the box location, dropping the
			// first of them if it is '0'. A location ending "12" gives "12-", one ending "05"
			// gives "5-", and an empty location gives "0-". A non-empty location must be at least
			// two characters long, or charAt throws.
			if (location.length() > 0) {
				if (location.charAt(location.length() - 2) != '0')
					matchPrefix = "" + location.charAt(location.length() - 2) +
						location.charAt(location.length() - 1) + "-";
				else
					matchPrefix = "" + location.charAt(location.length() - 1) + "-";
			}
			else {
				matchPrefix = "0-";
			}
			for (XmlNode drive : box.getChildren("Drive")) {
				XmlNode driveNode = new XmlNode("Drive");
				for (String field : boxFields) {
					driveNode.setAttribute(field, drive.getAttribute(field));
				}
				// Only the exact value "0" gives "no". Any other recommendReplacement value shows
				// "YES".
				driveNode.setAttribute(
					"replace",
					"0".equals(drive.getAttribute("recommendReplacement")) ?
						"no" : "YES");
				// The drive number is the text after the first '-', parsed as an int, so leading
				// zeros drop. "x-03" with prefix "12-" gives matchLoc "12-3". With no dash,
				// indexOf gives -1 and the whole string is parsed. A parse failure leaves -1,
				// giving "12--1".
				location = drive.getAttribute("location");
				int dash = location.indexOf('-');
				int lunit = -1;
				try {
					lunit = Integer.parseInt(location.substring(dash + 1));
				}
				catch (Exception ex) {
				}
				driveNode.setAttribute("matchLoc", matchPrefix + lunit);
				drives.addChild(driveNode);
			}
			XmlNode[] driveNodes = drives.getChildren("Drive");
			// Each config drive fills at most one drive node: the break stops at the first node
			// whose matchLoc equals its driveLocationId.
			for (XmlNode driveDetail : configTree.getChild("DriveList")
				.getChildren("Drive")) {
				String matchId = driveDetail.getAttribute("driveLocationId");
				for (XmlNode driveNode : driveNodes) {
					if (!matchId.equals(driveNode.getAttribute("matchLoc")))
						continue;
					for (String field : driveFields) {
						driveNode.setAttribute(field, driveDetail.getAttribute(field));
					}
					break;
				}
			}
			
			writeTableHeader(
				null,
				"DriveBox at " + box.getAttribute("location") + " Type " +
					box.getAttribute("type"), driveColumns);
			for (XmlNode node : driveNodes) {
				writeRow(null, node, driveColumns);
			}
			write("</table></p>\n");
			
		}
	}
	
	/**
	 * Does the same drive join as writeDriveBoxes but puts every box's drives into one "Drives"
	 * table. The section goes into outline before the null check, so a missing Hardware node still
	 * shows an empty Drives section.
	 */
	private void addDrivesSection(XmlNode hardware)
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement section = sectionBlock("Drives", block);
		outline.addChild(section);
		if (hardware == null)
			return;
		String[] boxFields = new String[]{
			"modelCode", "usage", "index", "location",
			"status"
		};
		
		String[] driveFields = new String[]{
			"parityGroupId", "serialNumber", "driveLocationId",
			"driveTypeName", "totalCapacity", "driveSpeed",
			"usageType"
		};
		XmlNode[] boxes = hardware.getChild("DriveBoxList").getChildren("DriveBox");
		TableBuilder table = newTable(null, "Drives", driveColumns);
		for (XmlNode box : boxes) {
			// Build tree of drives for this box
			XmlNode drives = new XmlNode("Drives");
			String location = box.getAttribute("location");
			String matchPrefix;
			if (location.length() > 0) {
				if (location.charAt(location.length() - 2) != '0')
					matchPrefix = "" + location.charAt(location.length() - 2) +
						location.charAt(location.length() - 1) + "-";
				else
					matchPrefix = "" + location.charAt(location.length() - 1) + "-";
			}
			else {
				matchPrefix = "0-";
			}
			for (XmlNode drive : box.getChildren("Drive")) {
				XmlNode driveNode = new XmlNode("Drive");
				for (String field : boxFields) {
					driveNode.setAttribute(field, drive.getAttribute(field));
				}
				driveNode.setAttribute(
					"replace",
					"0".equals(drive.getAttribute("recommendReplacement")) ?
						"no" : "YES");
				location = drive.getAttribute("location");
				int dash = location.indexOf('-');
				int lunit = -1;
				try {
					lunit = Integer.parseInt(location.substring(dash + 1));
				}
				catch (Exception ex) {
				}
				driveNode.setAttribute("matchLoc", matchPrefix + lunit);
				drives.addChild(driveNode);
			}
			XmlNode[] driveNodes = drives.getChildren("Drive");
			for (XmlNode driveDetail : configTree.getChild("DriveList")
				.getChildren("Drive")) {
				String matchId = driveDetail.getAttribute("driveLocationId");
				for (XmlNode driveNode : driveNodes) {
					if (!matchId.equals(driveNode.getAttribute("matchLoc")))
						continue;
					for (String field : driveFields) {
						driveNode.setAttribute(field, driveDetail.getAttribute(field));
					}
					break;
				}
			}
			for (XmlNode node : driveNodes) {
				addRow(table, null, node, driveColumns);
			}
		}
		block.addChild(table.build());
	}
	
	private void addFirmwareSection(XmlNode config)
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement section = sectionBlock("Firmware", block);
		outline.addChild(section);
		XmlNode firmware;
		// With no Firmware node the section header stays but its block is empty.
		if ((firmware = config.findChild("Firmware")) == null)
			return;
		addTableSection(block, firmware.getChild("DetailList"),
			"Detail", "Firmware", firmwareColumns);
	}
	
	/**
	 * Writes an "No <title>" heading when the named children are null or empty. Otherwise it
	 * writes a header row and one row per child, closing the table that writeTableHeader opened.
	 */
	private void writeTableSection(XmlNode parent, String section, String title,
		String[][] columns)
	{
		XmlNode[] rows;
		if ((rows = parent.getChildren(section)) == null || rows.length <= 0) {
			write("<h2>No " + title + "</h2>");
			return;
		}
		writeTableHeader(null, title, columns);
		for (XmlNode node : rows) {
			writeRow(null, node, columns);
		}
		write("</table></p>\n");
	}
	
	/**
	 * Builder form of writeTableSection: it adds a message block instead of a heading when there
	 * are no rows, or a built table.
	 */
	private void addTableSection(XmlElement table, XmlNode parent, String section,
		String title, String[][] columns)
	{
		XmlNode[] rows;
		if ((rows = parent.getChildren(section)) == null || rows.length <= 0) {
			table.addChild(messageBlock("No " + title));
			return;
		}
		TableBuilder tableBuilder = newTable(null, title, columns);
		for (XmlNode node : rows) {
			addRow(tableBuilder, null, node, columns);
		}
		table.addChild(tableBuilder.build());
	}
	
	private void addHostGroupsSection(XmlNode config)
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement section = sectionBlock("Host Groups", block);
		outline.addChild(section);
		addTableSection(block, config.getChild("HostGroupList"),
			"HostGroup", "Host Group", hostGroupColumns);
	}
	
	/**
	 * Converts installTime, counted in seconds, to milliseconds for Date. For example, 1,000 s
	 * becomes 1,000,000 ms. The result is stored on each license node as "displayDate" so the
	 * "Installed" column can read it. secs is a long, so the ×1000 cannot overflow int. The config
	 * tree itself is changed.
	 */
	private void writeLicenseRows(XmlNode node)
	{
		XmlNode container = node.getChild("licenseList");
		XmlNode[] rows;
		rows = container.getChildren("license");
		for (XmlNode license : rows) {
			long secs = license.getLong("installTime");
			license.setAttribute("displayDate",
				StringUtil.formatDate(new Date(secs * 1000),
					StringUtil.DATE_FORMAT));
		}
		writeTableSection(container, "license", "Licenses", licenseColumns);
	}
	
	private void addLicensesSection(XmlNode node)
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement section = sectionBlock("Licenses", block);
		outline.addChild(section);
		XmlNode container = node.getChild("licenseList");
		XmlNode[] rows;
		rows = container.getChildren("license");
		for (XmlNode license : rows) {
			long secs = license.getLong("installTime");
			license.setAttribute("displayDate",
				StringUtil.formatDate(new Date(secs * 1000),
					StringUtil.DATE_FORMAT));
		}
		addTableSection(block, container, "license", "Licenses",
			licenseColumns);
	}
	
	/**
	 * Writes the dump request form only when two checks pass. First, at least 2l*60*60*1000 =
	 * 7,200,000 ms must have passed since busyUntil: 90 minutes gives 5,400,000 and is refused,
	 * and a busyUntil in the future gives a negative gap and is also refused. Second, no dump
	 * request may be active for the device. The form posts cmd=LogFetch with the device ref, which
	 * render picks up on a post.
	 */
	private void writeDumpForm()
	{
		if (new Date().getTime() - device.busyUntil.getTime() < 2l * 60 * 60 *
			1000) {
			write("<p>No Dump Request allowed within 2 hours of last request." +
				"<br>Last dump request at: " +
				StringUtil.formatDate(device.busyUntil, StringUtil.DATE_TIME_FORMAT) +
				".</p>\n");
			return;
		}
		DumpFetchRequest activeRequest;
		if ((activeRequest = CentralDumpFetch.instance.findDumpRequest(device)) != null) {
			write("<p>Log Fetch Active: " + activeRequest.toString() + ".</p>\n ");
			return;
		}
		
		write("<p><form method=\"post\" action=\"CGI-HM850DISPLAY\">\n");
		write("<input type=\"hidden\" name=\"ref\" value=\"" + deviceRef + "\">\n");
		write("Dump Type: ");
		write("<select name=\"dumptype\">\n");
		write("<option value=\"quick\">Quick</option>\n");
		write("<option value=\"system\">System</option>\n");
		write("<option value=\"performance\">Performance</option>\n");
		write("<option value=\"mode31\">Mode31</option>\n");
		write("<option value=\"FMD\">FMD</option>\n");
		write("<option value=\"config\">Config</option>\n");
		// SVP option only when device field 21 is filled in
		if (device.getFieldString(21).length() > 1) {
			write("<option value=\"SVP\">SVP</option>\n");
		}
		write("</select>\n");
		write("Optional Parameters: ");
		write("<input type=\"text\" name=\"parameters\">");
		write("<input type=\"submit\" name=\"cmd\" value=\"LogFetch\">\n");
		write("</form></p>\n");
		write("<p>Collect Dump files from this device. FMD dumps require the target drive to be specified in xx-yy format.");
		write("<br>Performance dumps may specify a range in x-y format.");
	}
	
	/**
	 * One table cell with the value HTML-escaped.
	 */
	private String htmlCell(String value)
	{
		return "<td>" + escape(value) + "</td>";
	}
	
	protected String title;
	
	/**
	 * Constructor for building a report with no request and no supplied buffer. mode starts at
	 * KIND_ONE, and deviceRef keeps its default.
	 */
	DeviceReportPage(DkcMonitor device, boolean isSummary)
	{
		super((StringBuffer)null);
		this.device = device;
		this.isSummary = isSummary;
		mode = DeviceKind.KIND_ONE;
	}
	
	/**
	 * The request must carry a numeric "ref" parameter, or Long.parseLong throws. The cast means
	 * the stored object must be a DkcMonitor.
	 */
	DeviceReportPage(CgiRequest request)
	{
		super(request);
		deviceRef = Long.parseLong(getParameter("ref"));
		device = (DkcMonitor)DataStore.getSpecific2(deviceRef);
	}
	
	/**
	 * A Device that is not a DkcMonitor leaves device null and deviceRef 0, and render reports
	 * that as an invalid reference.
	 */
	DeviceReportPage(StringBuffer buffer, Device device)
	{
		super(buffer);
		
		try {
			this.device = (DkcMonitor)device;
			deviceRef = this.device.getDeviceId();
		}
		catch (ClassCastException cce) {
			this.device = null;
		}
	}
	
	/**
	 * Parity groups are read as attributes of each ParityGroup under ParityGroupList.
	 */
	private void addParityGroupsSection(XmlNode config)
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement section = sectionBlock("Parity Groups", block);
		outline.addChild(section);
		addTableSection(block, config.getChild("ParityGroupList"),
			"ParityGroup", "Parity Group", parityGroupColumns);
	}
	
	/**
	 * Writes "No Ports" when PortList has no Port children, otherwise the port table.
	 */
	private void writePorts(XmlNode config)
	{
		XmlNode container = config.getChild("PortList");
		XmlNode[] ports;
		if ((ports = container.getChildren("Port")) == null ||
			ports.length <= 0) {
			write("<h2>No Ports</h2>");
			return;
		}
		writeTableSection(container, "Port", "Ports", portColumns);
	}
	
	/**
	 * First a "HW Ports" table of CHB boards, using the controller columns and the fields merged
	 * from PCBs. Then the logical port list from configTree's PortList.
	 */
	private void addPortsSection(XmlNode hardware)
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement section = sectionBlock("Ports", block);
		outline.addChild(section);
		
		XmlNode[] chbs = hardware.getChild("CHBList").getChildren("CHB");
		TableBuilder table = newTable(null, "HW Ports", controllerColumns);
		for (XmlNode chb : chbs) {
			addRow(table, null, chb, controllerColumns);
		}
		block.addChild(table.build());
		// port list comes from the config tree, not the hardware node
		XmlNode container = configTree.getChild("PortList");
		container.getChildren("Port");
		addTableSection(block, container, "Port", "Ports", portColumns);
	}
	
	/**
	 * Power supplies listed with location and status only.
	 */
	private void addPowerSection(XmlNode hardware)
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement section = sectionBlock("Power", block);
		outline.addChild(section);
		addTableSection(block, hardware.getChild("DKCPSList"), "DKCPS",
			"DKCPS", basicStatusColumns);
	}
	
	@Override
	protected final void render()
	{
		// The title is written even when the device is missing, so an invalid reference still
		// shows a titled error page.
		writeTitle(title);
		if (device == null) {
			write("<p> <strong>LOGIC ERROR!</strong>\n");
			write("<br>Supplied reference was invalid.</p>\n");
			return;
		}
		// Only a POST with cmd "LogFetch" sets the dump type and starts a fetch. Any other POST is
		// logged as having no command, and GET requests skip this block.
		if (request != null && request.getMethod().equalsIgnoreCase("post")) {
			if ("LogFetch".equalsIgnoreCase(getParameter("cmd"))) {
				device.setDumpType(getParameter("dumpType"),
					getParameter("parameters"));
				GenericDumpFetch.startFetch(device);
				Logger.log(90100, "Starting Log Fetch");
			}
			else {
				Logger.log(600, "No Command !");
			}
		}
		
		writeDeviceSummary();
		
		switch (mode) {
			// On the first render, mode becomes KIND_TWO when the featureSet setting contains
			// "dismetrics", and KIND_THREE otherwise. The poll timer is shown for KIND_TWO now and
			// on later renders, and never for KIND_THREE.
			case DeviceKind.KIND_ONE:
				mode = ConfigManager.getStringOrDefault("featureSet",
					"").indexOf("dismetrics") >= 0 ? DeviceKind.KIND_TWO :
						DeviceKind.KIND_THREE;
				if (mode != DeviceKind.KIND_THREE) {
					write(device.pollTimer.toHtml());
				}
				break;
			case DeviceKind.KIND_TWO:
				write(device.pollTimer.toHtml());
				break;
		}
		
		// loadConfig answers an empty Config when config.xml is missing (never polled); a failed poll's has no Hardware.
		if ((configTree = device.loadConfig()).getChild("Hardware") != null) {
			// Runs before any table so controller and SFP rows carry the PCB and vendor fields.
			mergePcbDetails();
			// sysInfo values are child elements, so nested lookup is on only for that table. The
			// tables after it read attributes.
			nestedValues = true;
			writeSystemInfo();
			nestedValues = false;
			writeSimsInline();
			writeSystemOptionModes();
			
			XmlNode hardware = configTree.getChild("Hardware");
			configTree.getChild("PCBs");
			
			writeTableSection(hardware.getChild("CtrlList"), "Ctrl",
				"Controllers", controllerColumns);
			writeTableSection(hardware.getChild("CHBList"), "CHB", "CHBs",
				controllerColumns);
			writeTableSection(hardware.getChild("DKBList"), "DKB",
				"Disk Controllers",
				controllerColumns);
			writeTableSection(hardware.getChild("CMList"), "CM", "Cache",
				cacheColumns);
			writeTableSection(hardware.getChild("CFMList"), "CFM", "Fans",
				cacheColumns);
			writeTableSection(hardware.getChild("LanBoardList"), "LanBoard",
				"LANs", basicStatusColumns);
			writeTableSection(hardware.getChild("SFPList"), "SFP", "SFPs",
				sfpColumns);
			writeTableSection(hardware.getChild("DKCPSList"), "DKCPS", "DKCPS",
				basicStatusColumns);
			writeDriveBoxes(hardware);
			
			configTree.getChild("SharedMemory");
			
			writeLicenseRows(configTree);
			
			XmlNode firmware;
			if ((firmware = configTree.findChild("Firmware")) != null) {
				writeTableSection(firmware.getChild("DetailList"),
					"Detail", "Firmware", firmwareColumns);
			}
			
			writeTableSection(configTree.getChild("ParityGroupList"),
				"ParityGroup", "Parity Group", parityGroupColumns);
			
			writePorts(configTree);
			writeTableSection(configTree.getChild("HostGroupList"),
				"HostGroup", "Host Group", hostGroupColumns);
		}
		else {
			write("<h2>No Device Data Available.</h2>");
		}
		
		// Per-request actions need a request, so pages built from a buffer skip them.
		if (request != null) {
			handleAction(deviceRef);
		}
		
		writeDumpForm();
		
	}
	/**
	 * Builds the block-tree report. The title starts with the sysInfo model name when sysInfo
	 * exists, followed by device field 3. A config whose text is "null" (any case) gets only a
	 * sidebar message. Otherwise PCB details are merged first, and the sections are added in a
	 * fixed order that becomes the order of the outline.
	 */
	protected final String buildReport()
	{
		configTree = device.loadConfig();
		XmlNode sysInfo = configTree.getChild("sysInfo");
		XmlElement block = titledBlock((sysInfo == null ? "" : sysInfo
			.getChild("storageSystemModelName").text + " ") +
			device.getFieldString(3) + " Detail");
		
		outline = buildHeader(device);
		block.addChild(outline);
		
		configTree = device.loadConfig();
		if (configTree.text.equalsIgnoreCase("null")) {
			sidebarComponents.addChild(messageBlock(">No Device Data Available."));
			return block.toString();
		}
		
		mergePcbDetails();
		
		XmlNode hardware = configTree.getChild("Hardware");
		XmlNode pcbs = configTree.getChild("PCBs");
		addSystemSection(hardware);
		writeSimsSection();
		addCacheSection(hardware, pcbs);
		addDrivesSection(hardware);
		addDiskControllerSection(hardware);
		addFirmwareSection(configTree);
		addHostGroupsSection(configTree);
		addLicensesSection(configTree);
		addParityGroupsSection(configTree);
		addPortsSection(hardware);
		
		addPowerSection(hardware);
		addSfpsSection(hardware);
		
		return block.toString();
		
	}
	
	/**
	 * For each SIM state category, builds a table of active SIMs with six main cells and one
	 * sub-row group per action code. A category with no active SIMs gets a "No Recent SIMs for
	 * <name>" message instead.
	 */
	private void writeSimsSection()
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement section = sectionBlock("SIMs", block);
		outline.addChild(section);
		
		String[] simFields = new String[]{
			"alertID", "referenceCode", "datetime",
			"locationE", "errorSectionE",
			"errorDetailE"
		};
		boolean foundSims = false;
		XmlNode root = device.loadSimState();
		for (XmlNode category : root.getChildren("category")) {
			XmlNode activeNode = category.findChild("ActiveSIMs");
			XmlNode[] sims = activeNode.getChildren("SIM");
			if (sims == null || sims.length <= 0) {
				block.addChild(messageBlock("No Recent SIMs for "
					+ category.getAttribute("name")));
				continue;
			}
			foundSims = true;
			TableBuilder table = new TableBuilder(category.getAttribute("name"));
			table.setHeaders(new String[]{
				"ID.", "Ref. Code", "T:Time", "Location", "Error", "Detail"
			});
			table.setSubHeaders(new String[]{
				"Action Code", "Location Detail", "Failure Parts",
			});
			for (XmlNode sim : sims) {
				table.startRow();
				// Six cells match the six simFields and the six headers.
				for (int i = 0; i < 6; ++i) {
					table.addTextCell(sim.getAttribute(simFields[i]));
				}
				XmlNode actionNode = sim.getChild("actionCodes");
				XmlNode[] actionCodes;
				// A SIM with no action codes gets no sub-rows and the loop moves to the next SIM.
				if ((actionCodes = actionNode.getChildren("actionCode")) == null ||
					actionCodes.length <= 0)
					continue;
				table.startSubRows();
				for (XmlNode action : actionCodes) {
					table.addTextCell(action.getAttribute("actionCode"));
					table.addTextCell(action.getAttribute("accLocation"));
					table.addTextCell(action.getAttribute("possibleFailureParts"));
				}
				
			}
			block.addChild(table.build());
		}
		if (foundSims) {
			return;
		}
	}
	
	/**
	 * HTML form of the SIM listing: one small table per active SIM, under a heading per category.
	 * Categories with no active SIMs are skipped without any message.
	 */
	private void writeSimsInline()
	{
		String[] simFields = new String[]{
			"alertID", "referenceCode", "datetime",
			"locationE", "errorSectionE",
			"errorDetailE"
		};
		XmlNode root;
		boolean foundSims = false;
		
		root = device.loadSimState();
		for (XmlNode category : root.getChildren("category")) {
			XmlNode activeNode = category.findChild("ActiveSIMs");
			XmlNode[] sims = activeNode.getChildren("SIM");
			if (sims == null || sims.length <= 0)
				continue;
			foundSims = true;
			write("<h2>SIMs for " + escape(category.getAttribute("name")) + "</h2>");
			for (XmlNode sim : sims) {
				write("<p><table border>");
				write("<tr><th>Id.</th>" +
					"<th>Ref. Code</th>" +
					"<th>Time</th>" +
					"<th>Location</th>" +
					"<th>Error</th>" +
					"<th>Detail</th></tr>");
				write("<tr>");
				for (int i = 0; i < 6; ++i) {
					write(htmlCell(sim.getAttribute(simFields[i])));
				}
				write("</tr>");
				XmlNode actionNode = sim.getChild("actionCodes");
				XmlNode[] actionCodes;
				if ((actionCodes = actionNode.getChildren("actionCode")) != null &&
					actionCodes.length > 0) {
					// Each action column spans two cells, so three of them fill the six-column
					// width of the SIM row (3 × 2 = 6).
					write("<tr>" + "<th colspan=2>Action Code</th>" +
						"<th colspan=2>Location</th>" +
						"<th colspan=2>Failure Parts</th>" +
						"</tr>");
					for (XmlNode action : actionCodes) {
						write("<tr>" +
							"<td colspan=2>" +
							escape(action.getAttribute("actionCode")) +
							"</td>" +
							"<td colspan=2>" +
							escape(action.getAttribute("accLocation")) +
							"</td>" +
							"<td colspan=2>" +
							escape(action.getAttribute("possibleFailureParts")) +
							"</td>" +
							"</tr>");
					}
				}
				write("</table></p>\n");
			}
			
		}
		if (foundSims) {
			return;
		}
		
	}
	
	
	/**
	 * Uses the first SystemOptionMode whose option is "system" and writes "No SOM Info" when none
	 * exists. Nested lookup is on because enabledModeNumbers is a child element.
	 */
	private void writeSystemOptionModes()
	{
		XmlNode container = configTree.getChild("SystemOptionModes");
		XmlNode[] modeNodes = container
			.getChildren("SystemOptionMode");
		XmlNode systemMode = null;
		for (XmlNode mode : modeNodes) {
			if (mode.getAttribute("option").equals(
				"system")) {
				systemMode = mode;
				break;
			}
		}
		if (systemMode == null) {
			write("<h2>No SOM Info</h2>");
			return;
		}
		writeTableHeader(null, "System Option Modes", systemOptionModeColumns);
		nestedValues = true;
		writeRow(null, systemMode, systemOptionModeColumns);
		nestedValues = false;
		write("</table></p>\n");
	}
	
	/**
	 * Builder form of writeSystemOptionModes that does not set nestedValues itself.
	 * addSystemSection calls it while the flag is true.
	 */
	private XmlElement buildSystemOptionModes()
	{
		XmlNode container = configTree.getChild("SystemOptionModes");
		XmlNode[] modeNodes = container
			.getChildren("SystemOptionMode");
		XmlNode systemMode = null;
		for (XmlNode mode : modeNodes) {
			if (mode.getAttribute("option").equals(
				"system")) {
				systemMode = mode;
				break;
			}
		}
		if (systemMode == null) {
			return messageBlock("No SOM Info");
		}
		TableBuilder tableBuilder = newTable(null, "System Option Modes",
			systemOptionModeColumns);
		addRow(tableBuilder, null, systemMode, systemOptionModeColumns);
		return tableBuilder.build();
	}
	
	private void addSfpsSection(XmlNode hardware)
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement section = sectionBlock("SFPs", block);
		outline.addChild(section);
		addTableSection(block, hardware.getChild("SFPList"), "SFP",
			"SFPs",
			sfpColumns);
	}
	
	/**
	 * Opens a table, adds an escaped caption when a title is given, and writes header cells from
	 * index 1 of each pair. The table is left open for the caller's rows and closing tags.
	 */
	private void writeTableHeader(String section, String title, String[][] pairs)
	{
		write("<p><table border>");
		if (title != null) {
			write("<caption><strong>" + escape(title) + "</strong></caption>");
		}
		write("<tr>");
		for (int i = 0; i < pairs.length; ++i) {
			write("<th>" + pairs[i][1] + "</th>");
		}
		write("</tr>\r\n");
	}
	
	/**
	 * Header text is index 1 of each pair, kept in pair order.
	 */
	private static TableBuilder newTable(String id, String title,
		String[][] pairs)
	{
		TableBuilder table = new TableBuilder(title);
		String[] headers = new String[pairs.length];
		int i = 0;
		for (int p = 0; p < pairs.length; ++p) {
			headers[i++] = pairs[p][1];
		}
		table.setHeaders(headers);
		return table;
	}
	
	
	/**
	 * When true, row methods read each key as the text of the child element found by findChild
	 * instead of as an attribute. Callers set it before a row and clear it afterwards.
	 */
	private boolean nestedValues;
	
	/**
	 * Any exception while reading a column, such as findChild returning null in nested mode, gives
	 * a "Not Found: <key>" cell, and the rest of the row is still written.
	 */
	private void writeRow(String section, XmlNode container, String[][] pairs)
	{
		write("<tr>");
		for (int i = 0; i < pairs.length; ++i) {
			try {
				String value;
				if (nestedValues) {
					value = container.findChild(pairs[i][0]).text;
				}
				else {
					value = container.getAttribute(pairs[i][0]);
				}
				write("<td>");
				write(escape(value));
				write("</td>");
			}
			catch (Exception ex) {
				write("<td>Not Found: " + pairs[i][0]);
			}
		}
		write("</tr>\r\n");
	}
	
	/**
	 * Builder form of writeRow. Values starting with "cgi-detail" are added with 30 as the second
	 * addCell argument instead of 4. Failures give a "Not Found" text cell, as in writeRow.
	 */
	private void addRow(TableBuilder table, String section, XmlNode container,
		String[][] pairs)
	{
		table.startRow();
		for (int i = 0; i < pairs.length; ++i) {
			try {
				String value;
				if (nestedValues) {
					value = container.findChild(pairs[i][0]).text;
				}
				else {
					value = container.getAttribute(pairs[i][0]);
				}
				if (value.startsWith("cgi-detail")) {
					table.addCell(value, 30);
				}
				else {
					table.addCell(value, 4);
				}
			}
			catch (Exception ex) {
				table.addTextCell("Not Found: " + pairs[i][0]);
			}
		}
	}
	
	/**
	 * Builds a one-row table from a single config node.
	 */
	private XmlElement buildTable(String title, String[][] pairs,
		XmlNode configNode)
	{
		TableBuilder tableBuilder = newTable(null, title, pairs);
		addRow(tableBuilder, null, configNode, pairs);
		return tableBuilder.build();
	}
	
	/**
	 * One-row system table from sysInfo. render turns nestedValues on around this call because the
	 * values are child elements.
	 */
	private void writeSystemInfo()
	{
		XmlNode sysInfo = configTree.getChild("sysInfo");
		writeTableHeader(null, "System", systemColumns);
		writeRow(null, sysInfo, systemColumns);
		
		write("</table></p>\n");
	}
	
	private void addSystemSection(XmlNode hardware)
	{
		XmlElement block = new XmlElement("components").setLevel(1);
		XmlElement section = sectionBlock("System", block);
		outline.addChild(section);
		// sysInfo, SystemOptions and the system option modes all hold values as child elements, so
		// nested lookup stays on through buildSystemOptionModes. It is cleared before the
		// controller rows, which read attributes.
		nestedValues = true;
		XmlNode sysInfo = configTree.getChild("sysInfo");
		TableBuilder sysTable = newTable(null, "System", systemColumns);
		addRow(sysTable, null, sysInfo, systemColumns);
		block.addChild(sysTable.build());
		
		XmlNode sysOptions = configTree.getChild("SystemOptions");
		TableBuilder optionsTable = newTable(null, "System Options",
			systemOptionColumns);
		addRow(optionsTable, null, sysOptions, systemOptionColumns);
		block.addChild(optionsTable.build());
		
		block.addChild(buildSystemOptionModes());
		
		nestedValues = false;
		
		XmlNode[] ctrls = hardware.getChild("CtrlList").getChildren(
			"Ctrl");
		TableBuilder controllerTable = newTable(null, "Controllers",
			controllerColumns);
		for (XmlNode ctrl : ctrls) {
			addRow(controllerTable, null, ctrl, controllerColumns);
		}
		block.addChild(controllerTable.build());
	}
	
}
