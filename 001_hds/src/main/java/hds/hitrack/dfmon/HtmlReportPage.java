/*
 * Renders a detail report for a chassis device in two forms: HTML strings written straight to the
 * page buffer, and a tree of HtmlBlock nodes hung under rootNode. writeHtmlReport drives the
 * string path. It writes the device and timestamp tables, an optional poll timer, the chassis
 * tables, then one table for each module type the chassis reports. buildReportNode builds the node
 * path in the same order. Its helpers share the componentsNode field, so a later table can attach
 * to a section an earlier helper opened. Subclasses supply the LED and firmware column names, the
 * model name and the summary, cooling, power-supply and alert output. The constructors leave
 * target null when the device is not a ChassisDevice; writeHtmlReport checks for that, while
 * buildReportNode expects a non-null target.
 */
package hds.hitrack.dfmon;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base for pages that render HTML detail for a device.
 * Derived classes provide support for chassis and blades.
 *
 */
abstract class HtmlReportPage extends CgiPage
{
	/**
	 * Ninety seconds, expressed in milliseconds.
	 */
	private static int TIMEOUT_MILLIS = 90000;

	/**
	 * The reference id of the device.
	 */
	protected long referenceId;

	/**
	 * The device to report detail on.
	 * May be null if the supplied reference is bad.
	 */
	protected ChassisDevice target;

	/**
	 * The operating mode for state. 
	 */
	protected int pageMode;

	/**
	 * Root node of the output model.
	 */
	protected HtmlBlock rootNode;

	/**
	 * Component node of the output model.
	 */
	protected HtmlBlock componentsNode;

	protected boolean enabled;

	protected boolean initialized = false;

	/**
	 * Distinct LED type strings gathered by collectUniqueNames, kept in first-seen order.
	 */
	private List seenNames;

	/**
	 * writeSummary and writeCooling are called from writeChassisHtml, with cooling placed in the
	 * middle cell of the layout table and the summary written after it; writePowerSupplies and
	 * writeAlerts are called from buildChassisNode.
	 */
	abstract void writeSummary(ChassisInfo chassis);
	abstract void writePowerSupplies(ChassisInfo chassis);
	abstract void writeCooling(ChassisInfo chassis);
	abstract void writeAlerts(ChassisInfo chassis);
	/**
	 * Compared case-insensitively against one fixed model name to decide whether the HDD table is
	 * skipped, so it must not return null.
	 */
	abstract String getModelName();
	/**
	 * Each name must be a key of the chassis LED table, because the lookups dereference the result
	 * without a null check. buildChassisNode sizes its heading array from the table, so the list
	 * must not hold more names than the table has entries.
	 */
	abstract String[] getLedNames();
	/**
	 * Each name must be a key of the chassis firmware table; both report paths read currentVersion
	 * from each lookup directly.
	 */
	abstract String[] getFirmwareNames();

	/**
	 * Derived classes must pass along reference to the output stream.
	 */
	HtmlReportPage(StringBuffer outStream, Device inDevice)
	{
		super( outStream );

		// A device that is not a ChassisDevice fails the cast. That leaves target null and
		// referenceId at its default of zero.
		try {
			target = (ChassisDevice) inDevice;
			referenceId = target.getReferenceId();
		}
		catch (ClassCastException ex) {
			target = null;
		}
		// Starts in DumpMode.ONE, which writeHtmlReport resolves into a lasting mode on its first
		// call.
		pageMode = DumpMode.ONE;
		seenNames = new LinkedList();
	}

	HtmlReportPage(CgiRequest request)
	{
		super( request);

		// We should get "ref" out of the data set.
		try {
			// A missing or non-numeric "ref", a failed lookup or a device of the wrong type all
			// end in the catch below with target set to null.
			referenceId = Long.parseLong(getParameter("ref"));
			target = (ChassisDevice) DataStore.find(referenceId );
		}
		catch (Exception ex) {
			target = null;
		}
		pageMode = DumpMode.ONE;
		seenNames = new LinkedList();
	}

	/**
	 * Appends each entry's type string to seenNames unless an equal string is already there, using
	 * a linear scan. For example, types A, B, A leave [A, B].
	 */
	private void collectUniqueNames(List ledList)
	{
		Iterator ledIter = ledList.iterator();
		while (ledIter.hasNext()) {
			LedEntry hStr = (LedEntry) ledIter.next();
			String item = hStr.type;
			boolean unique=true;
			// The first name goes straight in, because an empty list has nothing to compare
			// against.
			if (seenNames.isEmpty()) {
				seenNames.add(item);
				continue;
			}
			Iterator known = seenNames.iterator();
			// The scan stops at the first match, and unique stays false, so the duplicate is not
			// added.
			while (known.hasNext() && unique) {
				String str = (String) known.next();
				unique = !(item.equals(str));
			}
			if (unique) {
				seenNames.add(item);
			}
		}
	}

	/**
	 * Write a table showing some details about the available blade slots.
	 */
	private void writeBladeDetails()
	{
		// The order of these field names must match the column headings written after Slot.
		final String []ITEM_NAMES = {
			"productName",
			"productModel",
			"productSerial",
			"FRUnumber",
		};
		Hashtable subTable = target.getSubModules( 0);
		// Hashtable iteration order is unspecified, so the slot keys are sorted to list rows in
		// ascending slot order.
		Integer[] allKeys = (Integer[]) subTable.keySet().toArray( new Integer[0] );
		Arrays.sort(allKeys);
		write("<p><table border><caption><strong>Blade Product Details</strong></caption>");
		write("<tr><th>Slot</th><th>Name</th><th>Model Number</th><th>Serial</th><th>FRU Part Number</th></tr>");
		for (Integer key : allKeys) {
			BladeSlot compInfo = (BladeSlot) subTable.get(key);
			// Absent slots produce no row, so slot numbers in the table can have gaps.
			if (!compInfo.isPresent() ) {
				continue;
			}
			write("<tr><td>" + compInfo.getSlot() + "</td>");
			for (String itemName : ITEM_NAMES) {
				write("<td>" + escapeHtml(compInfo.getField(itemName)) + "</td>");
			}
			write("</tr>");
		}
		write("</table></p>\n");
	}

	/**
	 * Build a blade details node.
	 */
	private void buildBladeDetailsNode()
	{
		final String []ITEM_NAMES = {
			"productName",
			"productModel",
			"productSerial",
			"FRUnumber",
		};
		Hashtable subTable = target.getSubModules(0);
		Integer[] allKeys = (Integer[]) subTable.keySet().toArray( new Integer[0] );
		Arrays.sort(allKeys);
		// Opens a fresh components node under a new "Blades" section. buildModuleTable for
		// "Blades" and buildBladeComponentTables then append to this same node, which is why
		// buildReportNode calls the three in that order.
		componentsNode = new HtmlBlock("components").withLevel(1);
		HtmlBlock node = createSection( 
			"Blades", componentsNode);
		rootNode.addChild(node);

		HtmlTable tab = new HtmlTable("Blade Product Details");
		tab.setStyle("grid");
		tab.setHeadings(new String[]{
			"Slot",
			"Name",
			"Model Nr.",
			"Serial",
			"FRU Part Number",
		});
		for (Integer key : allKeys) {
			BladeSlot compInfo = (BladeSlot) subTable.get(key);
			if (!compInfo.isPresent() ) {
				continue;
			}
			tab.newRow();
			tab.addNumber( compInfo.getSlot());
			for (String itemName : ITEM_NAMES) {
				tab.addText(compInfo.getField(itemName));
			}
		}
		componentsNode.addChild(tab.toBlock());
	}

	/**
	 * Write HTML tables displaying some details about the populated 
	 * blade components describing:
	 * 	CPUs
	 * 	DIMMs
	 * 	Mezzanine.
	 */
	private void writeBladeComponentsHtml()
	{
		Hashtable subTable = target.getSubModules(0);
		Integer[] allKeys = (Integer[]) subTable.keySet().toArray( new Integer[0] );
		Arrays.sort(allKeys);
		// Rows are gathered per table across all slots, and the four tables are laid out only
		// after every slot has been visited.
		StringBuilder cpuTableText = new StringBuilder();
		StringBuilder memTableText = new StringBuilder();
		StringBuilder mezTableText = new StringBuilder();
		StringBuilder hddTableText = new StringBuilder();
		cpuTableText.append("<tr><th>Slot</th>" +
			"<th>Socket</th><th>Name</th><th>Frequency</th><th>Stepping</th><th>Cores</th></tr>\r\n");
		memTableText.append("<tr><th>Slot</th>" +
			"<th>Socket</th>" +
			"<th>Type</th><th>Capacity</th>" +
			"<th>Frequency</th><th>FRU Part Nr.</th></tr>\r\n");
		mezTableText.append("<tr><th>Slot</th>" +
			"<th>Socket</th>" +
			"<th>Product Name</th><th>Model Number</th><th>Serial</th><th>FRU Part Nr.</th></tr>\r\n");
		hddTableText.append("<tr><th>Slot</th>" +
			"<th>HDD</th>" +
			"<th>Model Number</th><th>Serial</th><th>FRU Part Nr.</th></tr>\r\n");
		// DIMM rows are read only when the slot has a CPU table. Mezzanine rows are read only when
		// it also has a DIMM table, and HDD rows only when it also has a mezzanine table.
		for (Integer slotId : allKeys) {
			BladeSlot compInfo = (BladeSlot) subTable.get(slotId);
			if (!compInfo.isPresent() ) {
				continue;
			}
			Hashtable cpuTbl = compInfo.getComponentTable(1);
			if (cpuTbl != null) {
				Integer[] cpuKeys = (Integer[]) cpuTbl.keySet().toArray( new Integer[0] );
				Arrays.sort(cpuKeys);
				for (Integer cpuKey : cpuKeys) {
					CpuComponent cpu = (CpuComponent) cpuTbl.get(cpuKey);
					// Missing entries and entries flagged not present are skipped, so keys can
					// leave gaps in the socket numbers.
					if (cpu == null || !cpu.present ) {
						continue;
					}
					cpuTableText.append("<tr><td>" + slotId + "</td>");
					cpuTableText.append("<td>" + cpu.getIndex() + "</td>");
					cpuTableText.append("<td>" + escapeHtml(cpu.name) + "</td>");
					cpuTableText.append("<td>" + cpu.frequency + "</td>");
					cpuTableText.append("<td>" + cpu.stepping + "</td>");
					cpuTableText.append("<td>" + cpu.coreCount + "</td>");
					cpuTableText.append("</tr>\r\n");
				}
				Hashtable memTbl = compInfo.getComponentTable(2);
				if (memTbl != null) {
					Integer[] memKeys = (Integer[]) memTbl.keySet().toArray( new Integer[0] );
					Arrays.sort(memKeys);
					for (Integer memKey : memKeys) {
						DimmComponent mem = (DimmComponent) memTbl.get(memKey);
						if (mem == null || !mem.present ) {
							continue;
						}
						memTableText.append("<tr><td>" + slotId + "</td>");
						memTableText.append("<td>" + mem.getIndex() + "</td>");
						memTableText.append("<td>" + escapeHtml(mem.type) + "</td>");
						memTableText.append("<td>" + mem.capacity + "</td>"); // Cap
						memTableText.append("<td>" + mem.frequency + "</td>");
						memTableText.append("<td>" + escapeHtml(mem.fru) + "</td>");
						memTableText.append("</tr>\r\n");
					}
					Hashtable mezTbl = compInfo.getComponentTable(3);
					if (mezTbl != null) {
						Integer[] mezKeys = (Integer[]) mezTbl.keySet().toArray( new Integer[0] );
						Arrays.sort(mezKeys);
						for (Integer mezKey : mezKeys) {
							MezzanineInfo mezz = (MezzanineInfo) mezTbl.get(mezKey);
							if (mezz == null || !mezz.present ) {
								continue;
							}
							mezTableText.append("<tr><td>" + slotId + "</td>");
							mezTableText.append("<td>" + mezz.socket + "</td>");
							mezTableText.append("<td>" + escapeHtml(mezz.productName) + "</td>");
							mezTableText.append("<td>" + escapeHtml(mezz.model) + "</td>"); // Model
							mezTableText.append("<td>" + escapeHtml(mezz.serial) + "</td>"); // Serial
							mezTableText.append("<td>" + escapeHtml(mezz.fruNumber) + "</td>");
							mezTableText.append("</tr>\r\n");
						}
						Hashtable hddTbl = compInfo.getComponentTable(4);
						if (hddTbl != null) {
							Integer[] hddKeys = (Integer[]) hddTbl.keySet().toArray( new Integer[0] );
							Arrays.sort(hddKeys);
							for (Integer hddKey : hddKeys) {
								HddInfo mHdd = (HddInfo) hddTbl.get(hddKey);
								if (mHdd == null || !mHdd.present ) {
									continue;
								}
								hddTableText.append("<tr><td>" + slotId + "</td>");
								hddTableText.append("<td>" + mHdd.drive + "</td>");
								hddTableText.append("<td>" + escapeHtml(mHdd.model) + "</td>"); // Model
								hddTableText.append("<td>" + escapeHtml(mHdd.serial) + "</td>"); // Serial
								hddTableText.append("<td>" + escapeHtml(mHdd.fruNumber) + "</td>"); // FRU
								hddTableText.append("</tr>\r\n");
							}
						}
					}
				}
			} // cpuTbl
		} // bladeSlots

		// Outer layout: the first row holds CPUs and the DIMM table, which spans two rows; the
		// second row holds the mezzanines.
		write("<table><tr>");
		write( "<td class=outTable><table border><caption>"
			+ "<strong>Blade CPUs</strong></caption>" +
				cpuTableText.toString() + "</table></td>" );
		write( "<td class=outTable rowspan=2><table border>" 
			+ "<caption><strong>Blade DIMMs</strong></caption>" +
				memTableText.toString() + "</table></td>" );
		write("</tr>");
		write( "<tr><td class=outTable><table border>" 
			+ "<caption><strong>Blade Mezzanines</strong></caption>" +
				mezTableText.toString() + "</table></td>" );
		write("</tr>");
			
		String hddText = hddTableText.toString();
		// The header row ends in "</th></tr>\r\n", and each data row ends in "</td></tr>\r\n".
		// This test therefore adds the HDD table only when at least one drive row was appended.
		if (hddText.endsWith("</td></tr>\r\n") ) {
			write("<tr><td class=outTable>");
				write( "<table border><caption><strong>Blade Hdds</strong></caption>"
				+ hddText + "</table></td>");
				write("</tr>");
		}
		write("</table></p>\n");
	}

	/**
	 * 	Add HTML tables displaying some details about the populated 
	 * blade components describing:
	 * 	CPUs
	 * 	DIMMs
	 * 	Mezzanine.
	 */
	private void buildBladeComponentTables()
	{
		Hashtable subTable = target.getSubModules(0);
		Integer[] allKeys = (Integer[]) subTable.keySet().toArray( new Integer[0] );
		Arrays.sort(allKeys);
		HtmlTable cpuTableText = new HtmlTable("Blade CPUs").setStyle("grid");
		HtmlTable memTableText = new HtmlTable("Blade DIMMs").setStyle("grid");
		HtmlTable mezTableText = new HtmlTable("Blade Mezzanines").setStyle("grid");
		HtmlTable hddTableText = new HtmlTable("Blade Hdds").setStyle("grid");
		cpuTableText.setHeadings(new String[]{
			"Slot",
			"Socket",
			"Name",
			"Frequency",
			"Stepping",
			"Cores",
		});
		memTableText.setHeadings(new String[]{
			"Slot",
			"Socket",
			"Type",
			"Capacity",
			"Frequency",
			"FRU Part Number",
		});
		mezTableText.setHeadings(new String[]{
			"Slot",
			"Socket",
			"Product Name",
			"Model Number",
			"Serial",
			"FRU Part Number",
		});
		hddTableText.setHeadings(new String[]{
			"Slot",
			"HDD",
			"Model Number",
			"Serial",
			"FRU Part Number",
		});
		// Builds the same four tables as HtmlTable objects appended to componentsNode, so
		// buildBladeDetailsNode must already have set that node.
		for (Integer slotId : allKeys) {
			BladeSlot compInfo = (BladeSlot) subTable.get(slotId);
			if (!compInfo.isPresent() ) {
				continue;
			}
			Hashtable cpuTbl = compInfo.getComponentTable(1);
			// This continue also skips the DIMM, mezzanine and HDD rows for the slot, so a slot
			// without a CPU table contributes nothing. The same holds further down for each
			// missing table.
			if (cpuTbl == null) {
				continue;
			}
			Integer[] cpuKeys = (Integer[]) cpuTbl.keySet().toArray( new Integer[0] );
			Arrays.sort(cpuKeys);
			for (Integer cpuKey : cpuKeys) {
				CpuComponent cpu = (CpuComponent) cpuTbl.get(cpuKey);
				if (cpu == null || !cpu.present ) {
					continue;
				}
				cpuTableText.newRow();
				cpuTableText.addNumber( slotId.intValue() );
				cpuTableText.addNumber( cpu.getIndex() );
				cpuTableText.addText( cpu.name );
				cpuTableText.addNumber( cpu.frequency );
				cpuTableText.addNumber( cpu.stepping );
				cpuTableText.addNumber( cpu.coreCount );
			}
			Hashtable memTbl = compInfo.getComponentTable(2);
			if (memTbl == null) {
				continue;
			}
			Integer[] memKeys = (Integer[]) memTbl.keySet().toArray( new Integer[0] );
			Arrays.sort(memKeys);
			for (Integer memKey : memKeys) {
				DimmComponent mem = (DimmComponent) memTbl.get(memKey);
				if (mem == null || !mem.present ) {
					continue;
				}
				memTableText.newRow();
				memTableText.addNumber( slotId.intValue() );
				memTableText.addNumber( mem.getIndex() );
				memTableText.addText( mem.type );
				memTableText.addNumber( mem.capacity );
				memTableText.addNumber( mem.frequency );
				memTableText.addText( mem.fru );
			}
			Hashtable mezTbl = compInfo.getComponentTable(3);
			if (mezTbl == null) {
				continue;
			}
			Integer[] mezKeys = (Integer[]) mezTbl.keySet().toArray( new Integer[0] );
			Arrays.sort(mezKeys);
			for (Integer mezKey : mezKeys) {
				MezzanineInfo mezz = (MezzanineInfo) mezTbl.get(mezKey);
				if (mezz == null || !mezz.present ) {
					continue;
				}
				mezTableText.newRow();
				mezTableText.addNumber( slotId.intValue() );
				mezTableText.addNumber( mezz.socket );
				mezTableText.addText( mezz.productName );
				mezTableText.addText( mezz.model ); // Model
				mezTableText.addText( mezz.serial ); // Serial
				mezTableText.addText( mezz.fruNumber );
			}
			Hashtable hddTbl = compInfo.getComponentTable(4);
			if (hddTbl == null) {
				continue;
			}
			Integer[] hddKeys = (Integer[]) hddTbl.keySet().toArray( new Integer[0] );
			Arrays.sort(hddKeys);
			for (Integer hddKey : hddKeys) {
				HddInfo mHdd = (HddInfo) hddTbl.get(hddKey);
				if (mHdd == null || !mHdd.present ) {
					continue;
				}
				hddTableText.newRow();
				hddTableText.addNumber( slotId.intValue() );
				hddTableText.addNumber( mHdd.drive );
				hddTableText.addText( mHdd.model ); // Model
				hddTableText.addText( mHdd.serial ); // Serial
				hddTableText.addText( mHdd.fruNumber ); // FRU
			}
		} // bladeSlots
		// All four tables are attached even when no rows were added, in the order CPUs, DIMMs,
		// mezzanines, HDDs.
		componentsNode.addChild(cpuTableText.toBlock());
		componentsNode.addChild(memTableText.toBlock());
		componentsNode.addChild(mezTableText.toBlock());
		componentsNode.addChild(hddTableText.toBlock());
	}

	/**
	 * Replaces the five markup-significant characters with entities, so "A&B<1>" becomes
	 * "A&amp;B&lt;1&gt;". Null comes back as null, so writeCell can still emit its placeholder.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null) {
			return null;
		}
		// The builder starts at the input length and grows as entities lengthen the text.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the text unescaped, so callers escape it first. Null or empty text is replaced by
	 * "<br>" so that no cell is left empty.
	 */
	protected final void writeCell(String text)
	{
		write("<td>");
		if (text!= null && text.length() > 0) {
			write( text);
		}
		else {
			write("<br>");
		}
		write("</td>");
	}

	/**
	 * Write an HTML representation of the chassis information.
	 */
	private void writeChassisHtml()
	{
		// When there is no chassis table, only the heading is written. writeHtmlReport then stops
		// as well, because it checks the same chassis value.
		ChassisInfo chassis = target.getChassisInfo();
		if (chassis == null) {
			write("<h2>No Chassis Table</h2>");
			return;
		}
		final int NUM_PROD_ITEMS = 8;
		// Chassis field indexes in column order. The first four fill the Product group, the next
		// three fill the Status group, and the last fills the FRU column: 4 + 3 + 1 = 8, matching
		// NUM_PROD_ITEMS.
		int [] prodItems = {1, 2, 3, 5, 6, 7, 8, 14};
		write(
			"<p><table border><caption><strong>Chassis</strong></caption>");

		// The FRU heading spans both header rows. Its text depends on chassisType, and only the
		// value 2 gives the MotherBoard label.
		write("<tr><th colSpan=4>Product</th><th colSpan=3>Status</th><th rowSpan=2>" +
			((chassis.chassisType != 2)?
				"Midplane FRU Part Nr." : "MotherBoard FRU Part Nr.") + "</th></tr>");

		write("<tr><th>Name</th><th>Model</th><th>Serial</th><th>Chassis Id.</th>" +
			"<th>Power</th><th>Health</th>" +
			"<th>Power Consumption (kW)</th></tr>");

		write("<tr>");
		for (int j=0; j<NUM_PROD_ITEMS; j++) {
			writeCell(
				escapeHtml(chassis.getField( prodItems[j])));
		}
		write("</table></p>\n");

		write( "<p><table><tr><td class=outTable>");

		if (! chassis.hasField(9)) {
			write("<p><table border><tr><th>Front Panel</th></tr>");
			write("<tr><td>" + 
				 escapeHtml(chassis.getField(9)) + "</td></tr>");
			write("</table></p>\n");
		}
		else {
			// The LED heading spans as many columns as the LED table has entries, while the
			// columns themselves come from getLedNames. The two counts should agree for the header
			// to line up.
			Hashtable led_Table = chassis.getLedTable();
			write("<p><table border>" +
				"<tr><th colSpan=" + led_Table.size() + ">LEDs" +
					"</th><th rowSpan=2>FRU Part Nr.</th></tr><tr>");
			String [] ledNames = getLedNames();
			for (String itemName : ledNames) {
				write("<th>" + itemName + "</th>");
			}
			write("</tr>");
			write( "<tr>");
			for (String ledName : ledNames) {
				// A name that is not in the LED table gives null here, and toHtmlCell then throws
				// a NullPointerException.
				LedEntry hStr = (LedEntry) led_Table.get(ledName);
				write(hStr.toHtmlCell());
			}
			writeCell(
				escapeHtml(chassis.getField( 13)) );
			write("</tr></table></p>\n");
		}
		// The outer one-row table holds three cells, in order: the front panel or LED table, the
		// subclass cooling output, and the firmware table.
		write( "</td><td class=outTable>");

		writeCooling(chassis);

		write( "</td><td class=outTable>");

		Hashtable firmwTable = chassis.getFirmwareTable();
		write("<p><table border><tr><th colSpan=" +
			firmwTable.size() + ">Firmware</th></tr><tr>");

		String [] comNames = getFirmwareNames();
		for (String compName : comNames) {
			write("<th>" + compName + "</th>");
		}
		write("</tr>");

		write( "<tr>");
		for (String compName : comNames) {
			// A missing firmware name gives null, and reading currentVersion then throws a
			// NullPointerException.
			FirmwareEntry hStr = (FirmwareEntry) firmwTable.get(compName);
			writeCell( escapeHtml(hStr.currentVersion));
		}
		write("</tr></table></p>\n");

		write( "</td></tr></table></p>\n");

		// The summary comes after the whole layout table has been closed.
		writeSummary(chassis);
	}

	/**
	 * Build the output model nodes for the chassis information.
	 */
	private void buildChassisNode()
	{
		ChassisInfo chassis = target.getChassisInfo();
		// The Chassis section is added to rootNode before the null check, so a device without a
		// chassis table still gets the section, carrying a message.
		componentsNode = new HtmlBlock("components").withLevel(1);
		HtmlBlock node = createSection( 
			"Chassis", componentsNode);
		rootNode.addChild(node);
		if (chassis == null) {
			componentsNode.addChild(
				createMessage("No Chassis table"));
			return;
		}
		final int NUM_PROD_ITEMS = 8;
		int [] prodItems = {1, 2, 3, 5, 6, 7, 8, 14};

		// Table	of Product items.
		String [] headings = new String[]{
			"Product Name",
			"Model",
			"Serial",
			"Chassis Id.",
			"Power Status",
			"Health Status",
			"Power Consumption (kW)",
			"Midplane FRU Part Nr.",
		};

		HtmlTable tab = new HtmlTable("Chassis");
		tab.setHeadings(headings);
		tab.newRow();
		for (int index = 0; index < NUM_PROD_ITEMS; ++index) {
			tab.addText(chassis.getField( prodItems[index]));
		}
		componentsNode.addChild(tab.toBlock());

		// Table of front Panel info.
		if (! chassis.hasField(9)) {
			componentsNode.addChild(
				createMessage("Front Panel does not exist"));
		}
		else {
			Hashtable led_Table = chassis.getLedTable();
			String [] ledNames = getLedNames();
			// One slot per LED table entry plus one for the FRU heading. The fill loop leaves i at
			// ledNames.length, so with 3 names and 3 entries the names fill indexes 0–2 and the
			// FRU heading goes at 3.
			headings = new String[ led_Table.size() + 1];
			tab = new HtmlTable("LEDs");
			int i = 0;
			for (i = 0; i < ledNames.length; i++) {
				headings[i] = ledNames[i];
			}
			headings[i] = "FRU Part Number";
			tab.setHeadings(headings);
			tab.newRow();
			for (String itemName : ledNames) {
				LedEntry hStr = (LedEntry) led_Table.get(itemName);
				tab.addText(hStr.value);
			}
			// The last cell reads field 13, the same field the HTML path shows under its FRU Part
			// Nr. heading.
			tab.addText(
				chassis.getField( 13));
			componentsNode.addChild(tab.toBlock());
		}

		// Table of power supplies.
		writePowerSupplies(chassis);

		// Table	of firmware data.
		tab = new HtmlTable("Firmware");
		Hashtable firmwTable = chassis.getFirmwareTable();
		String [] comNames = getFirmwareNames();
		// formatLabels turns the firmware names into headings, so "bootRom" becomes "Boot Rom",
		// while the raw names stay the lookup keys below.
		headings = formatLabels(comNames);
		tab.setHeadings(headings);
		tab.newRow();
		for (String compName : comNames) {
			FirmwareEntry hStr = (FirmwareEntry) firmwTable.get(compName);
			tab.addText( hStr.currentVersion);
		}
		componentsNode.addChild(tab.toBlock());

		// Alerts are the last output of the chassis section.
		writeAlerts(chassis);
	}

	/**
	 * Write the device and timestamps tables, with the same basic 
	 * information as on the device overview page.
	 */
	private void writeDeviceHtml()
	{
		String [] devHeading = new String[]{
			"Name", 
			"Location", 
			"Site ID.", 
			"Serial", 
			"Status" 
		};
		String [] timeHeading = new String[]{
			"Created", 
			"Modified", 
			"Last Reported Failure", 
			"Last Communication",
		};

		writeTableStart(
			"Device", devHeading);


		write("<tr>");
		// The first four cells read device fields 0, 1, 4 and 3, in that order, to match Name,
		// Location, Site ID. and Serial.
		write("<td>" + formatValue(
			target.getFieldString( 0 ) ) + "</td>");	
		write("<td>" + formatValue(
			target.getFieldString( 1 ) ) + "</td>");	
		write("<td>" + formatValue(
			target.getFieldString( 4 ) )+ "</td>");	
		write("<td>" + formatValue(
			target.getFieldString( 3 ) )+ "</td>");	

		// Only the low four bits of the status select the cell class: 1 good, 4 bad, 3 not
		// monitored, 2 or 5 badTime, anything else plain.
		switch ( target.getStatusBits() & 0xf )
		{
			case 1:
				write( "<td class=goodStatus>");
				break;
			case 4:
				write( "<td class=badStatus>");
				break;
			case 3:
				write( "<td class=notMonitored>");
				break;
			case 2:
			case 5:
				write( "<td class=badTime>");
				break;
			default:
				write( "<td>");
				break;
		}
		String devStatus = target.getFieldString(
				5);
		// An empty status becomes the "<br>" placeholder; any other status text is escaped before
		// it is written.
		if (devStatus == null || devStatus.length() <= 0) {
			devStatus = "<br>";
		}
		else {
			devStatus = escapeHtml(devStatus);
		}
		write(devStatus + "</tr>");
		write("</table></p>\n\r\n");

		//Timestamps table.
		writeTableStart(
			"Timestamps", timeHeading);
		// The first three dates read device dates 10, 11 and 12, in the heading order Created,
		// Modified, Last Reported Failure.
		write("<tr><td>" + StringUtil.formatDate( target.getDate2(
			10), StringUtil.DATE_FORMAT) + "</td>" );	
		write("<td>" + StringUtil.formatDate( target.getDate2(
			11), StringUtil.DATE_FORMAT)+ "</td>");					
		write("<td>" + StringUtil.formatDate( target.getDate2(
			12), StringUtil.DATE_FORMAT)+ "</td>");					
		// The Last Communication cell takes the not-monitored class under the same low-bits value
		// 3 that marks the status cell.
		if ((target.getStatusBits() & 0xf) != 3) {
			write( "<td>");
		}
		else {
			write( "<td class=notMonitored>");
		}
		write(StringUtil.formatDate( target.getDate2(
			8), StringUtil.DATE_FORMAT)+ "</td>");					
		write("</tr>");

		write("</table></p>\n\r\n");
		// Called only after both tables are closed, so its output follows them.
		writeDeviceInfo( target );
	}

	/**
	 * Add a node that offers to request a dump file from the device.
	 */
	protected final void buildDumpFetchNode()
	{
		// The section is added to rootNode, so buildReportNode must have set rootNode first.
		HtmlBlock node = createSection(
			"Dump Fetch", new HtmlBlock("components").withLevel(1));
		rootNode.addChild(node);
		boolean isError = false;
		String errorText = "";
		String introText = "";
		// Requires target to be a BladeDumpDevice, or the cast throws. When a dump cannot be
		// requested, the node carries an error text instead of the intro.
		if (((BladeDumpDevice) target).startDumpFetch(false)) {
			// The intro carries the device's dumpUser text as the result of the previous fetch.
			introText = "Request a dump file be produced and sent to the report center. Previous Fetch Result: "
				+ ((BladeDumpDevice) target).dumpUser;
		}
		else {
			isError = true;
			errorText = "A Dump File is currently being produced";
		}
		HtmlBlock dumpNode = new HtmlBlock("dump");
		// All three attributes are always set. On success errorText is empty, and on failure
		// introText is empty.
		dumpNode.setAttribute("error", isError);
		dumpNode.setAttribute("errorText", errorText);
		dumpNode.setAttribute("introText", introText);
		node.addChild(dumpNode);
	}


	/**
	 * Write the top of the report page, which includes HTML table with the 
	 * same basic information as on the device overview page.  After 
	 * that is a set of tables describing the chassis and its related 
	 * components.
	 */
	protected final void writeHtmlReport(String pageTitle)
	{
		// With no valid target the page gets only an error message: no header and no tables.
		if (target == null) {
			write("<p> <strong>LOGIC ERROR!</strong>\n");
			write("<br>Supplied reference was invalid.</p>\n");
			return;
		}

		writeHeader(pageTitle);

		//Device table.
		writeDeviceHtml();

		// The mode is kept on the instance. The first call in ONE reads the featureSet setting: if
		// it contains "dismetrics" the mode becomes TWO and the poll timer is written, otherwise
		// it becomes THREE and no timer is written. Later calls write the timer only in TWO.
		switch (pageMode) {
			case DumpMode.ONE:
				pageMode = ConfigManager.getStringOrDefault(
					"featureSet","").indexOf("dismetrics") >=0 ?
						DumpMode.TWO:
						DumpMode.THREE;
				if (pageMode != DumpMode.THREE) {
					write( target.pollTimer.toHtml());
				}
				break;
			case DumpMode.TWO:
				write( target.pollTimer.toHtml());
				break;
			default:
				break;
		}

		// Chassis data.
		writeChassisHtml();
		// Report for any/all modules.
		ChassisInfo chassis = target.getChassisInfo();
		// writeChassisHtml has already written its "No Chassis Table" heading, so no module tables
		// follow.
		if (chassis == null) {
			return;
		}
		// Blades get three tables, in this order: product details, the generic module table, then
		// the component tables.
		if (chassis.hasModuleType("serverBlade")) {
			writeBladeDetails();
			writeModuleTable( target.getSubModules( 0), "Blades");
			writeBladeComponentsHtml();
		}
		if (chassis.hasModuleType("managementModule")) {
			writeModuleTable( target.getSubModules( 1), "Management Modules");
		}
		if (chassis.hasModuleType("switchModule")) {
			writeModuleTable( target.getSubModules( 2), "Switch Modules");
		}
		if (chassis.hasModuleType("fanModule")) {
			writeModuleTable( target.getSubModules( 3), "Fan Modules");
		}
		if (chassis.hasModuleType("powerSupplyModule")) {
			writeModuleTable( target.getSubModules( 4), "Power Supply Modules");
		}
		// HDD modules are listed for every model except the one excluded model name, whatever its
		// letter case.
		if (chassis.hasModuleType("HDD") &&
				!getModelName().equalsIgnoreCase("CGI-CR220DISPLAY")) {
			writeModuleTable( target.getSubModules( 5), "HDDs");
		}
	} // writeHtmlReport

	/**
	 * Build the report model, with the device node followed by the 
	 * nodes describing the chassis and its related components.
	 */
	protected final HtmlBlock buildReportNode()
	{
		// The title is built from device field -31 and field 3, the serial field used in the
		// device table.
		HtmlBlock here = createPage( 
			"Northwind  " + target.getFieldString(-31) + " " +
				target.getFieldString( 3 ) + " Detail");
		// rootNode must be set before any build helper runs, because each of them adds its section
		// to it.
		rootNode = createDeviceNode(target);
		here.addChild(rootNode);

		// Chassis data.
		buildChassisNode();
		// Report for any/all modules.
		ChassisInfo chassis = target.getChassisInfo();
		// buildChassisNode has already added the "No Chassis table" message, so the page is
		// returned as it stands.
		if (chassis == null) {
			return here;
		}
		if (chassis.hasModuleType("serverBlade")) {
			// The blade helpers rely on the shared componentsNode. The details node opens the
			// Blades section, and the next two calls append to it.
			buildBladeDetailsNode();
			buildModuleTable( target.getSubModules( 0), "Blades");
			buildBladeComponentTables();
		}
		if (chassis.hasModuleType("managementModule")) {
			buildModuleTable( target.getSubModules( 1), "Management Modules");
		}
		if (chassis.hasModuleType("switchModule")) {
			buildModuleTable( target.getSubModules( 2), "Switch Modules");
		}
		if (chassis.hasModuleType("fanModule")) {
			buildModuleTable( target.getSubModules( 3), "Fan Modules");
		}
		if (chassis.hasModuleType("powerSupplyModule")) {
			buildModuleTable( target.getSubModules( 4), "Power Supply Modules");
		}
		if (chassis.hasModuleType("HDD") &&
				!getModelName().equalsIgnoreCase("CGI-CR220DISPLAY")) {
			buildModuleTable( target.getSubModules( 5), "HDDs");
		}
		return here;
	} // buildReportNode

	/**
	 * Generate a table from the component data into the report page 
	 * output stream.
	 */
	private void writeModuleTable(
		Hashtable subTable,
		String tabName)
	{
		String[] itemNames;

		boolean ok = false;
		// An empty module table gets only a heading, and no table is opened.
		if (subTable.isEmpty()) {
			write("<h2>No " + tabName + "</h2>");
			return;
		}
		Integer[] allKeys = (Integer[])subTable.keySet().toArray( new Integer[0] );
		Arrays.sort(allKeys);
		itemNames = new String[0];		
		for (Integer key : allKeys) {
			SubModule compInfo = (SubModule) subTable.get(key);
			if (!compInfo.isPresent() ) {
				continue;
			}
			// The header is written once, from the first present module. Its space-separated
			// "fieldnames" field fixes the plain columns for every row, so later modules are read
			// with the same field names. For example, "productname frunumber" gives the columns
			// Name and FRU Part Number.
			if (!ok) {
				ok = true;
				itemNames = compInfo.getField(
					"fieldnames").split(" ");
				write("<p><table border><caption>" +
					"<strong>" + tabName + "</strong></caption><tr>");		// Row 1
				write( "<th rowSpan=\"2\">Slot</th>");
				// Known lowercase field keys map to display labels; any other key is shown as it
				// is.
				for (String itemName : itemNames) {
					if ("productname".equals(itemName) ){
						itemName = "Name";
					}
					else if ("productmodel".equals(itemName) ){
						itemName = "Model Number";
					}
					else if ("productserial".equals(itemName) ){
						itemName = "Serial";
					}
					else if ("manufacture".equals(itemName) ){
						itemName = "Manufacturer";
					}
					else if ("frunumber".equals(itemName) ){
						itemName = "FRU Part Number";
					}
					else if ("boardproduct".equals(itemName) ){
						itemName = "Board Name";
					}
					else if ("boardserial".equals(itemName) ){
						itemName = "Board Serial";
					}
					else if ("boardmanufacture".equals(itemName) ){
						itemName = "Board Manufacturer";
					}
					else if ("modulename".equals(itemName) ){
						itemName = "Module Name";
					}
					else if ("modelnumber".equals(itemName) ){
						itemName = "Module Number";
					}
					else if ("modulemanufacture".equals(itemName) ){
						itemName = "Module Manufacturer";
					}
					else if ("partsname".equals(itemName) ){
						itemName = "Parts Name";
					}
					else if ("fantype".equals(itemName) ){
						itemName = "Type";
					}
					else if ("fancount".equals(itemName) ){
						itemName = "Number Fans";
					}
					write( "<th rowSpan=\"2\">" + escapeHtml(itemName) +"</th>");
				}
				int index1;
				String [] topRow;
				// Groups 1 to 4 each get a title cell spanning their field count, and a group with
				// no fields adds no cell. Group 0 is not shown.
				for (index1 = 1; index1 < 5; ++index1) {
					topRow = compInfo.getGroupFields( index1);
					if (topRow.length > 0) {
						write("<th colSpan=\"" + topRow.length + "\">"
							+ SubModule.GROUP_TITLES[index1] + "</th>");
					}
				}
				write("</tr><tr>");								// Row 2
				for (index1 = 1; index1 < 5; ++index1) {
					topRow = compInfo.getGroupFields(index1);
					// Group 2 names are shown unformatted.
					if (index1 != 2) {
						topRow = formatLabels(topRow);
					}
					if (topRow.length > 0) {
						for (int i = 0; i < topRow.length; i++) {
							// The check runs after formatLabels, so in a formatted group a raw
							// name such as "powerConsumption" matches "Power Consumption" and
							// gains " (W)".
							if (tabName.equals("Blades") && 
								topRow[i].equals("Power Consumption")) {
									topRow[i] = topRow[i] + " (W)";
							}
							write( "<th>" + escapeHtml(topRow[i]) + "</th>");
						}
					}
				}
				write("</tr>");
			} // Table header rows that print once.

			// Row 3 and items rows if any.
			write("<tr>");
			// Each row follows the header order: slot, the plain fields escaped, then each group's
			// cells from getHtmlCell, groups 1 to 4.
			writeCell(Integer.toString( compInfo.getSlot()) );
			for (String itemName : itemNames) {
				writeCell(	
					escapeHtml(compInfo.getField(itemName)));
			}
			for (int index1 = 1; index1 < 5; ++index1) {
				String []items1 = compInfo.getGroupFields(index1);
				for (int i = 0; i < items1.length; i++) {
					String itemName = items1[i];
					write( compInfo.getHtmlCell(itemName));
				}
			}
			write("</tr>");
		}
		// ok stays false when every module is absent, and then a message is written instead of a
		// table.
		if (ok) {
			write("</table></p>\n");
		}
		else {
			write("<p>No " + tabName + " entries exist.");
		}
	}

	/**
	 * Build a table node from the component data.
	 */
	private void buildModuleTable(
		Hashtable subTable,
		String tabName)
	{
		String[] itemNames;
		// The Blades table reuses the componentsNode opened by buildBladeDetailsNode; every other
		// module type opens its own section.
		boolean isBladeTable = "Blades".equals(tabName);

		if (!isBladeTable) {
			componentsNode = new HtmlBlock("components").withLevel(1);
			HtmlBlock node = createSection( 
				tabName, componentsNode);
			rootNode.addChild(node);
		}

		if (subTable.isEmpty()) {
			componentsNode.addChild(
				createMessage("No " + tabName));
			return;
		}
		HtmlTable tab = null;
		Integer[] allKeys = (Integer[])subTable.keySet().toArray( new Integer[0] );
		Arrays.sort(allKeys);
		itemNames = new String[0];		
		for (Integer key : allKeys) {
			SubModule compInfo = (SubModule) subTable.get(key);
			if (!compInfo.isPresent() ) {
				continue;
			}
			// The table is created lazily from the first present module. The node form has one
			// heading row, so group field names carry GROUP_SUFFIXES in place of the title row
			// used in HTML.
			if (tab == null) {
				itemNames = compInfo.getField(
					"fieldnames").split(" ");
				LinkedList headings = new LinkedList();
				headings.add("Slot");
				for (int i = 0; i < itemNames.length; i++) {
					String itemName = itemNames[i];
					if ("productname".equals(itemName) ){
						itemName = "Name";
					}
					else if ("productmodel".equals(itemName) ){
						itemName = "Model Number";
					}
					else if ("productserial".equals(itemName) ){
						itemName = "Serial";
					}
					else if ("manufacture".equals(itemName) ){
						itemName = "Manufacturer";
					}
					else if ("frunumber".equals(itemName) ){
						itemName = "FRU Part Number";
					}
					else if ("boardproduct".equals(itemName) ){
						itemName = "Board Name";
					}
					else if ("boardserial".equals(itemName) ){
						itemName = "Board Serial";
					}
					else if ("boardmanufacture".equals(itemName) ){
						itemName = "Board Manufacturer";
					}
					else if ("modulename".equals(itemName) ){
						itemName = "Module Name";
					}
					else if ("modelnumber".equals(itemName) ){
						itemName = "Module Number";
					}
					else if ("modulemanufacture".equals(itemName) ){
						itemName = "Module Manufacturer";
					}
					else if ("partsname".equals(itemName) ){
						itemName = "Parts Name";
					}
					else if ("fantype".equals(itemName) ){
						itemName = "Type";
					}
					else if ("fancount".equals(itemName) ){
						itemName = "Number Fans";
					}
					headings.add( itemName);
				}
				int index1;
				String [] topRow;
				for (index1 = 1; index1 < 5; ++index1) {
					topRow = compInfo.getGroupFields( index1);
					if (topRow.length > 0) {
						// Group 2 names are shown unformatted.
						if (index1 != 2) {
							topRow = formatLabels(topRow);
						}
						for (int i = 0; i < topRow.length; i++) {
							// For example, a group-1 "Power Consumption" heading becomes that text
							// plus GROUP_SUFFIXES[1], and in the Blades table " (W)" is added
							// after the suffix.
							String heading = topRow[i] + SubModule.GROUP_SUFFIXES[index1];
							if (tabName.equals("Blades") &&
								topRow[i].equals("Power Consumption")) {
								heading = heading + " (W)";
							}
							headings.add(heading);
						}
					}
				}
				tab = new HtmlTable(tabName);
				tab.setStyle("grid");
				tab.setHeadings((String[])headings.toArray( new String[0] ));
			}

			// Row 3 and items rows if any.
			tab.newRow();
			tab.addNumber(compInfo.getSlot());
			for (String itemName : itemNames) {
				tab.addText(
					compInfo.getField(itemName));
			}
			for (int index1 = 1; index1 < 5; ++index1) {
				String []items1 = compInfo.getGroupFields(index1);
				for (int i = 0; i < items1.length; i++) {
					String itemName = items1[i];
					// Group cells take the getInfo value for each field, in the same group order
					// as the headings.
					tab.addCell( compInfo.getInfo(itemName));
				}
			}
		}
		// tab is still null only when no module was present.
		if (tab!= null) {
			componentsNode.addChild(tab.toBlock());
		}
		else {
			componentsNode.addChild(
					createMessage("No " + tabName + " entries exist."));
		}
	}

	/** 
	 * Format for labels with spaces.
	 */ 
	@Override
	protected final String [] formatLabels(String[] items)
	{
		// Splits camelCase labels. The first character is capitalised when it is a lowercase ASCII
		// letter, and a space goes before an uppercase letter whose next character is not
		// uppercase. So "fanSpeedRPM" becomes "Fan Speed RPM" and "chassisID" becomes "ChassisID".
		String [] result = new String[items.length];
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < items.length; j++) {
			// The builder is reused, so it is cleared for each item.
			sb.setLength(0);
			for (int i=0; i < items[j].length(); i++) {
				char ch = items[j].charAt(i);

				if (i==0) {
					if (ch >='a' && ch <= 'z') { 
						// In ASCII each lowercase letter sits 32 above its uppercase form.
						ch -= 32;
					}
				}
				else {
					if (ch >='A' && ch <= 'Z') { 
						// The last character never gets a space before it, which keeps a trailing
						// capital run such as "RPM" together.
						if ( i < (items[j].length() -1)) {
							char ch1 = items[j].charAt(i + 1);
							if (ch1 < 'A' || ch1 > 'Z') {
								sb.append(' ');
							}
						}
					}
				}
				sb.append(ch);
			}
			result[j] = sb.toString();
		}
		return result;
	}

}
