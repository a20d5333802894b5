package hds.hitrack.dfmon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Base web page for the DF Storage device detail report.
 *
 * <p>
 * The page outputs diagnostic information for a device, either as HTML
 * or as content elements. Subclasses may customize the display.
 */
abstract class ReportPage extends CgiPage {
	private static String abnormalLabel = "ABNORMAL";
	private static String noLabel = "No";
	private static String yesLabel = "Yes";
	private static String tickCell = "<td><img src=\"tick.gif\"></td>";
	private static String crossCell = "<td><img src=\"cross.gif\"></td>";
	private static String blankCell = "<td><br></td>";
	private static String blankCellAlt = "<td><br></td>";

	private static SimpleDateFormat dayFormat = new SimpleDateFormat("(E) yyyy/MM/dd");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/** The device for this page. */
	DeviceRecord device;
	/** Unit number of the device. */
	private int unitNumber;
	/** Page index. */
	private int pageIndex;
	/** Display stage. */
	private int stage;
	/** Link flag given at construction. */
	private boolean linked;
	/** Document for this report. */
	XmlElement contentRoot;

	/**
	 * Initialize from a device record.
	 * @param deviceRecord the device for this page.
	 * @param keepUnit the link flag.
	 */
	ReportPage(DeviceRecord deviceRecord, boolean keepUnit) {
		super((StringBuffer)null);
		device = deviceRecord;
		linked = keepUnit;
		stage = DisplayMode.INITIAL;
	}


	/**
	 * Initialize from a request.
	 * @param request the request describing the device of interest.
	 * <p> A reference number (the REF parameter of the request) is used
	 * to find the device. If the reference is not a number, or does not
	 * match a device record, the <b>device</b> field is set null.
	 */
	ReportPage(CgiRequest request) {
		super(request);
		stage = DisplayMode.INITIAL;
		try {
			// If REF is missing or not a number, the page ends up with no device.
			refId = Long.parseLong(getParameter("REF"));
		} catch(NumberFormatException ee) {
			device = null;
			return;
		}
		try {
			// A match that is not a DeviceRecord is treated the same as no match.
			device = (DeviceRecord)Device.findDevice(refId);
		} catch(ClassCastException ee) {
			device = null;
		}
	}


	/**
	 * Initialize by attaching existing report for the specified device.
	 * @param buffer the HTML page under construction (already initialized).
	 * @param deviceRecord the record describing the device of interest.
	 */
	ReportPage(StringBuffer buffer, Device deviceRecord) {
		super(buffer);
		stage = DisplayMode.INITIAL;
		try {
			device = (DeviceRecord)deviceRecord;
		} catch(ClassCastException ee) {
			device = null;
		}
	}

	/** The source of diagnostic data */
	DeviceLink dataSource;
	/** Page code being examined. */
	int pageCode;
	/** Array giving number of entries in the grid for the current
	 *  pageCode and dataSource.
	 */
	ComponentCount gridInfo;
	/** Current row position during table display. */
	int rowIndex;
	/** Current column position during table display. */
	private int colIndex;
	/** Reference ID. */
	long refId;

	/**
	 * Display Cahce Status
	 *
	 * <P>this section provides information on the hardware status of
	 * each cache device on the controller board.
	 */
	protected final void writeCacheStatus() {
		pageCode = 6;
		gridInfo = dataSource.getComponentCount(pageCode);
		write("<p><table border>" +
			  "<caption><strong>Cache Status</strong></caption>");
		write("<tr><td rowspan=2 colspan=2></td>");
		write("<th colspan=2>Controller 0</th> "+
			  "<th colspan=2>Controller 1</th> " +
			  "</tr>"); 
		write("<tr>");
		for(int i=0; i<2; i++) 
			write("<th>Size(MB)</th> <th>Status</th>"); 
		write("</tr>"); 
		write("<tr><th rowSpan=" + gridInfo.rows + ">Option</th>");
		for(int i=1; i<=gridInfo.rows; i++) {
			if(i>1) write("<tr>");
			write("<th>" + (i-1) + "</th>");
			for(int j=1; j<=gridInfo.columns; j++) {
				int status;
				if(((status = dataSource.getStatus(pageCode,i,j))
						& 0xf) == 3) {
					// A low nibble of 3 marks a size entry, and the size is the remaining high
					// bits. For example, 0x403 / 16 = 64 MB. A size of 0 shows as a blank cell.
					int size = status / 16;
					if(size > 0)
						write("<td>" + size + "</td>\n");
					else
						write(blankCell + "\n");
				}
				else {
					// Other entries are matched on the whole status value, so only exactly 0x21
					// gives a tick and only exactly 0x22 gives a cross.
					switch(status) {
						case 0x21: write(tickCell);
								   break;
						case 0x22: write(crossCell);
								   break;
						default: write(blankCell);
								break;
					}
				}
			}
			write("</tr>");
		}
		write("</table></p>\n");
	}

	/**
	 * Display Cache Status.
	 *
	 * <P>this section provides information on the hardware status of
	 * each cache device on the controller board.
	 */
	protected final XmlElement buildCacheStatus() {
		pageCode = 6;
		gridInfo = dataSource.getComponentCount(pageCode);
		TableBuilder table = new TableBuilder("Cache Status");
		table.setStyle("grid");
		table.setHeaders(new String[] { 
			"Option", 
			"Ctrl0-Size(MB)", "I:Status", "Ctrl1-Size(MB)", "I:Status" });
		for(int i=1; i<=gridInfo.rows; i++) {
			table.nextRow().addCell(Integer.toString(i-1));
			for(int j=1; j<=gridInfo.columns; j++) {
				int status;
				if(((status = dataSource.getStatus(pageCode,i,j))
						& 0xf) == 3) {
					int size = status / 16;
					if(size > 0)
						table.addCell(Integer.toString(size));
					else
						table.addCell("");
				}
				else {
					switch(status) {
						case 0x21: 
							table.addIconCell("fa fa-check", 11);
							break;
						case 0x22: 
							table.addIconCell("fa fa-times", 13);
							break;
						default: 
							table.addCell("");
							break;
					}
				}
			}
		}
		return table.build();
	}

	/**
	 * Display Controller Mode Status.
	 *
	 * @param ctlindex the Index of DF Controller Unit.
	 *
	 * <P>this section provides information on the mode of the 
	 * controllers - dual or single.
	 */
	protected final void writeControllerModeHtml(int ctlindex) {
		String[] ctlName = { "undefined", 
							 "Ctrl-0 Mate (Ctrl-1)",
							 "Ctrl-1 Mate (Ctrl-0)" };
		byte[] data = dataSource.getRawBytes();
		write("<p><table border>" +
			  "<caption><strong>Controller Mode" +
			  "</strong></caption>");
		write("<tr><th>ControllerMode</th><td>");
			// Only the low two bits of byte 4 select the controller mode. A value of 0 shows
			// "undefined".
			switch(data[4] & 0x03) {
			case 0x01: write("Dual - Active");
					  break;
			case 0x02: write("Single Controller");
					  break;
			case 0x03: write("Dual - Hot Standby");
					  break;
			default: write("undefined");
					  break;
			}
        write("</td></tr>");
		for(int i = 1; i <= 2; i++) {
			NetworkAddress address = device.getInterface(i);
            if(address == null) continue; 
			write("<tr><th>" + ctlName[i] + "</th>");
			byte status = address.getType();
			// When bit 0x80 is clear the interface is shown as Single. Otherwise bits 0x60 choose
			// between Standby, Recovering, Detached, and Normal (when both bits are clear).
			if((status & 0x80) == 0) write("<td class=goodStatus>Single");
            else {
                switch(status & 0x60) {
                    case 0x20: write("<td class=goodStatus>Standby");
                            break;
                    case 0x40: write("<td class=badTime>Recovering");
                            break;
                    case 0x60: write("<td class=badStatus>Detached");
                            break;
                    default: write("<td class=goodStatus>Normal");
                            break;
                }
            }
            write("</td></tr>");
		} 
		write("</table></p>\n");
	}

	/**
	 * Display Controller Mode Status.
	 *
	 * @param ctlindex the Index of DF Controller Unit.
	 *
	 * <P>this section provides information on the mode of the 
	 * controllers - dual or single.
	 */
	protected final XmlElement buildControllerModeTable(int ctlindex) {
		String[] ctlName = { "undefined", 
							 "Ctrl-0 Mate (Ctrl-1)",
							 "Ctrl-1 Mate (Ctrl-0)" };
		byte[] status = dataSource.getRawBytes();
		TableBuilder table = new TableBuilder("Controller Mode");
		table.setStyle("grid");
		table.setHeaders(new String[] { "Mode", ctlName[1], ctlName[2] });
		table.nextRow(); 
			switch(status[4] & 0x03) {
			case 0x01: table.addCell("Dual - Active");
					   break;
			case 0x02: table.addCell("Single Controller");
					   break;
			case 0x03: table.addCell("Dual - Hot Standby");
					   break;
			default:   table.addCell("undefined");
					   break;
			}
		for(int i = 1; i <= 2; i++) {
			NetworkAddress address = device.getInterface(i);
            // An empty cell keeps the two controller columns aligned when an interface is missing.
            if(address == null) {
				table.addCell("");
				continue; 
            }
			byte type = address.getType();
			if((type & 0x80) == 0) 
				table.addIconCell("Single", 1);
            else {
                switch(type & 0x60) {
                    case 0x20: table.addIconCell("Standby", 1);
						break;
                    case 0x40: table.addIconCell("Recovering", 2);
						break;
                    case 0x60: table.addIconCell("Detached", 3);
						break;
                    default: table.addIconCell("Normal", 1);
						break;
                }
            }
		}
		return table.build();
	}

	/**
	 * Display Device Status.
	 *
	 * <P>this section displays the name, serial, location, site, last
	 * date and time, controller, version and type of the device.
	 */
	private void writeDeviceHtml() {
		Date reportDate = device.getDate2(9);
		NetworkAddress interf = device.getInterface(1);
		// Interface 1 must exist, since its last update is read without a null check. Interface 2
		// is optional.
		long earliest = interf.getLastUpdate().getTime();
		char aortb = 'A';
		String[] headers = {
			"Name", "Serial", "Location", "Site ID.", "Date", "Time",
			"Ctlr A/B", "Version", "Type" };

		interf = device.getInterface(2);
		// Controller B is shown only when interface 2 has updated strictly later than interface 1.
		// A tie shows A.
		if(interf != null && earliest < interf.getLastUpdate().getTime()) 
			aortb = 'B';
		write("<p><table border>" +
			  "<caption><strong>Device</strong></caption>");
		write("<tr>");
		for(int i=0; i<9; i++) write("<th>" + headers[i] + "</th>");
		write("</tr>");
		String sysver = "*unknown*";
		if(dataSource != null) sysver = dataSource.getSystemName();
		String mdate = "", mtime = "<br>";
		// A zero date means the device was never reported. The time cell then stays an HTML line
		// break so the row keeps its shape.
		if(reportDate.getTime() == 0L) { mdate = "*never*"; }
		else {
			mdate = StringUtil.formatDate(reportDate, 
					StringUtil.DATE_FORMAT); 
			mtime = StringUtil.formatDate(reportDate, 
					StringUtil.TIME_FORMAT);
		}
		write("<tr>" +
			"<td>" + cell(device.getFieldString(0))+
			"</td><td>" + cell(device.getFieldString(3))+
			"</td><td>" + cell(device.getFieldString(1))+
			"</td><td>" + cell(device.getFieldString(4))+
			"</td><td>" + cell(mdate) + 
			"</td><td>" + cell(mtime) + 
			"</td><td>" + aortb + 
			"</td><td>" + cell(sysver) + 
			"</td><td>" + cell(device.getDetail()) + 
			"</tr>"); 
		write("</table></p>\n");
	}

	/**
	 * Create table showing drive (HDD) status information.
	 *
	 * @return Node containing drive status table.
	 */
	protected final XmlElement buildDriveStatusTable() {
		DataBlock db = dataSource.getDataBlock(48);
		byte[] data = db == null ? null : db.getBytes();
		ComponentCount driveCounts = dataSource.getComponentCount(7);
		int rows = driveCounts.rows;
		TableBuilder table = new TableBuilder("Drive (HDD) Status");
		table.setStyle("grid");
		String[] headers = new String[driveCounts.columns + 1];
		headers[0] = "Unit";
		for(int i=0; i<driveCounts.columns; i++)
			headers[i+1] = "I:"+Integer.toString(i);
		table.setHeaders(headers);
		// Units are listed from the highest number down. Row i is labelled "Unit (i-1)".
		for(int i=rows; i>0; i--) {
			table.startRow("Unit " + (i-1));
			for(int j=1; j<=driveCounts.columns; j++) {
				int status = dataSource.getStatus(7,
						i, j, data);
				switch(status) {
					case 0x12: table.addIconCell("fa fa-hdd-o", 13); 
							break;
					case 0x21: table.addIconCell("fa fa-hdd-o", 14); 
							break;
					case 0x61: table.addIconCell("fa fa-hdd-o", 11); 
							break;
					case 0x261:
					case 0x262: table.addIconCell("fa fa-hdd-o", 16); 
							break;
					case 0x461: table.addIconCell("fa fa-hdd-o", 12); 
							break;
					case 0x801: table.addIconCell("fa fa-hdd-o", 11); 
							break;
					case 0x802: table.addIconCell("fa fa-hdd-o", 10); 
							break;
					default: table.addCell(""); 
							break;
				}
			}
		}
		return table.build();
	}

	/**
	 * Writes the page footer.
	 */
	abstract protected void writeFooter();

	/**
	 * Create the legend table for the drive and status icons.
	 *
	 * @return node containing the legend table.
	 */
	protected static XmlElement buildLegendTable() {
		TableBuilder table = new TableBuilder("Legend");
		table.setStyle("grid");
		table.setHeaders(new String[] { "I:Icon", "Definition" });
		table.nextRow().addIconCell("fa fa-hdd-o", 11).addCell("Drive is Normal");
		table.nextRow().addIconCell("fa fa-hdd-o", 13).addCell("Drive is Blocked (Error)");
		table.nextRow().addIconCell("fa fa-hdd-o", 14).addCell("Drive is defined in a raid group but has no LUNs or is not formatted (Standby Mode)");
		table.nextRow().addIconCell("fa fa-hdd-o", 16).addCell("Drive is not installed but is defined in a raid group");
		table.nextRow().addIconCell("fa fa-hdd-o", 12).addCell("Drive is not defined in a raid group");
		table.nextRow().addIconCell("fa fa-check", 11).addCell("Installed, Okay");
		table.nextRow().addIconCell("fa fa-times", 13).addCell("Installed, Error");
		return table.build();
	}

	/**
	 * Display Unit Status
	 *
	 * @param units the page code of the components to be shown.
	 * @param ctlEnabled include the ctl-unit row if true.
	 * <P>this section provides information on the board status.
	 */
	protected final XmlElement buildUnitStatusTable(int units, boolean ctlEnabled) {
		dataSource.getDataBlock(48); // result not used
		ComponentCount unitCounts = dataSource.getComponentCount(units);
		int rows = unitCounts.rows, start = 0;
		TableBuilder table = new TableBuilder(
				DeviceLink.componentNames[units] + " Status");
		table.setStyle("grid");
		String[] headers = new String[unitCounts.columns + 1];
		headers[0] = "Unit";
		for(int i=0; i<unitCounts.columns; i++)
			headers[i+1] = "I:"+Integer.toString(i);
		table.setHeaders(headers);
		if(ctlEnabled) {
			start = 1;
			rows--;
		}
		// With ctlEnabled the loop still covers the full row count, because start = 1 and rows--
		// cancel out. The labels shift down by one: with 3 rows you get "Unit 1", "Unit 0",
		// "Ctl-Unit" instead of "Unit 2", "Unit 1", "Unit 0". getStatus always receives the raw
		// row i.
		for(int i=rows+start; i>0; i--) {
			int rownum = i-start;
			table.startRow(rownum == 0 ? "Ctl-Unit" : 
							"Unit " + (rownum-1));
			table.skipColumns(headers.length);
			for(int j=1; j<=unitCounts.columns; j++) {
				int status = dataSource.getStatus(units,i,j);
				switch(status) {
					case 0x21: table.addIconCell("fa fa-check", 11);
							 break;
					case 0x22:
					case 0x222: table.addIconCell("fa fa-times", 13);
							 break;
					default: table.addCell("");
							 break;
				}
			}
		}
		return table.build();
	}

	/**
	 * Display Error Status
	 *
	 * <P>this section provides information on the battery, UPS, etc.
	 */
	protected final void writeErrorStatusHtml() {
		if(dataSource == null) return;
		int[] errorIndexes = dataSource.getErrorIndexes();
		// unused status cells
		new String("<td>Standby</td>");
		new String("<td>Recovering</td>");
		new String("<td class=badStatus>Detached</td>");
		new String("<td>Single</td>");
		DataBlock db = dataSource.getDataBlock(48);
		byte[] data = db == null ? null : db.getBytes();
		int status, i, j, k;
		write("<p><table border>" +
			  "<caption><strong>Error Status</strong></caption>\n");
		write("<tr>");
		for(i = 0; i<errorIndexes.length; i++) {
			StringBuffer compHtml = 
					new StringBuffer(
						DeviceLink.componentNames[errorIndexes[i]]);
			// Component 1 is labelled "Controller Mate" instead of its component name.
			if(errorIndexes[i] == 1)
				compHtml = new StringBuffer("Controller Mate");
			// The component name must not be empty, or setCharAt(0) throws.
			compHtml.setCharAt(0, 
					Character.toUpperCase(compHtml.charAt(0)));
			write("<th>"); write(compHtml.toString()); write("</th>");
		}
		write("</tr>");
		write("<tr>");
		for(i = 0; i<errorIndexes.length; i++) {
			// Every branch below replaces this default.
			String cell = crossCell;
			if((status = errorIndexes[i]) == 1) {
				// Only bits 4-11 of the mate status are checked. 0x30 and 0x40 show a cross and
				// every other value shows a tick.
				switch(dataSource.getStatus(status,1,1) & 0xff0) {
					case 0x30: cell = crossCell;
						  break;
					case 0x40: cell = crossCell;
						  break;
					case 0x60: cell = tickCell;
						  break;
					case 0x80: cell = tickCell;
						  break;
					default: cell = tickCell;
						  break;
				}
			}
			else {
				gridInfo = dataSource.getComponentCount(status);
				boolean failed = false;
				for(k=1; k<=gridInfo.rows; k++) {
					for(j=1; j<=gridInfo.columns; j++) {
						int code;
						// Drive status (page 7) is decoded together with the bytes of data block
						// 48, the same way as in buildDriveStatusTable. All other pages use the
						// plain lookup.
						if(status == 7)
							code = dataSource.getStatus(status,k,j,data);
						else
							code = dataSource.getStatus(status,k,j);
						// A single entry with low nibble 2 marks the whole component as failed. An
						// empty grid leaves failed false and shows a tick.
						if((code & 0xf) == 2) 
							failed = true;
					}
				}
				if(failed) cell = crossCell;
				else cell = tickCell;
			}
			write(cell);
		}
		write("</tr>");
		write("</table></p>\n");
	}

	/**
	 * Create table showing Error Status
	 *
	 * @return Error status content document
	 *
	 * <P>this section provides information on the battery, UPS, etc.
	 */
	protected final XmlElement buildErrorStatusTable() {
		if(dataSource == null) return messageBlock(
				"No PageCode33 Data");
		int[] errorIndexes = dataSource.getErrorIndexes();
		DataBlock db = dataSource.getDataBlock(48);
		byte[] data = db == null ? null : db.getBytes();
		TableBuilder table = new TableBuilder("Error Status");
		table.setStyle("grid");
		String[] cells = new String[errorIndexes.length];
		for(int i = 0; i<errorIndexes.length; i++) {
			switch(errorIndexes[i]) {
				// These components have fixed header text. All others use the prettified component
				// name.
				case 1: cells[i] = "I:Controller Mate"; break;
				case 11: cells[i] = "I:BK Voltage"; break;
				case 12: cells[i] = "I:UPS"; break;
				case 18: cells[i] = "I:I-F Board"; break;
				default: cells[i] =  "I:" + StringUtil.prettify(
					DeviceLink.componentNames[errorIndexes[i]]);
			}
		}
		table.setHeaders(cells);
		table.nextRow();
		for(int i = 0; i<errorIndexes.length; i++) {
			int status = errorIndexes[i];
			if((status) == 1) {
				switch(dataSource.getStatus(status,1,1) & 0xff0) {
					case 0x30: 
					case 0x40: table.addIconCell("fa fa-times", 13);
						  break;
					default: table.addIconCell("fa fa-check", 11);
						  break;
				}
			}
			else {
				gridInfo = dataSource.getComponentCount(status);
				boolean failed = false;
				for(int k=1; k<=gridInfo.rows; k++) {
					for(int j=1; j<=gridInfo.columns; j++) {
						int code;
						if(status == 7)
							code = dataSource.getStatus(status,k,j,data);
						else
							code = dataSource.getStatus(status,k,j);
						if((code & 0xf) == 2) failed = true;
					}
				}
				if(failed) {
					table.addIconCell("fa fa-times", 13);
				} else {
					table.addIconCell("fa fa-check", 11);
				}
			}
		}
		return table.build();
	}

	/** @see CgiPage#getTitle */
	@Override
	protected final String getTitle() { return "DF Storage Device Detail"; }

	/**
	 * Heading text for this page.
	 */
	protected abstract String getHeading();

	// The array pages call the parts above under these names as well.
	protected final void writePageHeader() { writeDeviceDetail(); }
	protected final void writeSummaryHtml() { writeErrorStatusHtml(); }
	protected final void writeDeviceInfoHtml() { writeErrorStatusHtml(); }
	protected final void writePortStatusHtml() { writeHostPortHtml(); }
	protected final void writeControllerStatusHtml() { writeCacheStatus(); }
	protected final void writeCopyStatusHtml() { writeTrueCopyHtml(); }
	protected final void writePowerStatusHtml() { writeUpsHtml(); }
	protected final void writeUnitStatusHtml() { writeMicrocodeHtml(); }
	protected final XmlElement buildStatusSummary() { return buildErrorStatusTable(); }
	protected final XmlElement buildDeviceSummary() { return buildControllerInterfacesTable(); }
	protected final XmlElement buildDriveTable() { return buildDriveStatusTable(); }
	protected final XmlElement buildDriveDetails() { return buildLegendTable(); }
	protected final XmlElement buildPortStatus() { return buildHostPortTable(); }
	protected final XmlElement buildInterfaceStatus() { return buildInterfaceBoardTable(); }
	protected final XmlElement buildTrueCopyStatus() { return buildTrueCopyTable(); }
	protected final XmlElement buildPowerStatus() { return buildUpsTable(); }
	protected final void finishLayout() { writeTemperatureHistory(); }
	protected final void finishReport() { addDumpForm(); }

	/**
	 * Perform the command requested by a form post.
	 */
	protected void handlePostCommand() {
		String cmd = getParameter("cmd");
		if(cmd == null) return;
		if(cmd.equalsIgnoreCase("transfer")) {
			String xfer[] = request.getParameterValues("start_");
			if(xfer == null) return;
			// startTransfer is called once for each "start_" value submitted.
			for(String key: xfer) { device.startTransfer(key); }
		}
	}

	/**
	 * Display Host Status
	 *
	 * <P>this section provides information on the status of the
	 * host (interface) ports.
	 */
	protected final void writeHostPortHtml() {
		pageCode = 16;
		gridInfo = dataSource.getComponentCount(pageCode);
		write("<p><table border>" +
			  "<caption><strong>Host Port Status</strong></caption>");
		// Port columns are lettered from 'A' (65 + j), so j = 2 gives "C". Status lookups are
		// 1-based while CTL labels are 0-based.
		write("<tr><td rowspan=2></td><th colspan=" + gridInfo.columns +
					">Port</th></tr>");
		write("<tr>");
		for(int j=0; j<gridInfo.columns; j++) 
			write("<th>" + (char)(65+j) + "</th>");
		write("</td></tr>");
		int status;
		for(int i=0; i<gridInfo.rows; i++) {
			write("<tr><th>CTL-" + i + "</th>");
			for(int j=0; j<gridInfo.columns; j++) {
				switch(status = 
					  dataSource.getStatus(pageCode,i+1,j+1)) {
					  case 0x21: write(tickCell);
					  		break;
					  case 0x22: write(crossCell);
					  		break;
					  default: write(blankCell);
					  		break;
				}
			}
			write("</tr>");
		}
		write("</table></p>\n");
	}

	/**
	 * Display Host Port Status
	 *
	 * <P>this section provides information on the status of the
	 * host (interface) ports.
	 */
	protected final XmlElement buildHostPortTable() {
		pageCode = 16;
		gridInfo = dataSource.getComponentCount(pageCode);
		TableBuilder table = new TableBuilder("Host Port Status");
		table.setStyle("grid");
		String[] headers = new String[gridInfo.columns + 1];
		headers[0] = "Unit";
		for(int j=0; j<gridInfo.columns; j++) 
			headers[j+1] = "I:Port " + (char)(65+j);
		table.setHeaders(headers);
		int status;
		for(int i=0; i<gridInfo.rows; i++) {
			table.startRow("CTL-" + i);
			for(int j=0; j<gridInfo.columns; j++) {
				switch(status = 
					  dataSource.getStatus(pageCode,i+1,j+1)) {
					  case 0x21: 
					  		table.addIconCell("fa fa-check", 11);
					  		break;
					  case 0x22: 
					  		table.addIconCell("fa fa-times", 13);
					  		break;
					  default: table.addCell("");
					  		break;
				}
			}
		}
		return table.build();
	}

	/**
	 * Display Legend for the status icons.
	 */
	private void writeIconLegendHtml() {
		write("<td class=outTable>");
		write("<p><table border>" +
			  "<caption><strong>Icon Legend</strong></caption>");
		write("<tr><td><img src=\"circle.gif\"></td><td>Not Installed</tr>" +
			  "<tr>"+tickCell+"<td>Installed, Enabled</tr>" +
			  "<tr>"+crossCell+"<td>Installed, Disabled</tr>");
		write("</table></p>\n");
	}

	/**
	 * Display Interface Board Status
	 *
	 * <P>this section provides information on the interface
	 * board status.
	 */
	protected final XmlElement buildInterfaceBoardTable() {
		String[] rowLabels = {
			null, "CTL-0", "CTL-1" };
		pageCode = 18;
		gridInfo = dataSource.getComponentCount(pageCode);
		String[] headers = new String[gridInfo.columns + 1];
		// headers[0] is left null here because buildTable fills it with "Unit". Row label 0 is
		// likewise unused, since rows start at index 1.
		for(int j=0; j<gridInfo.columns; j++)
			headers[j+1] = "I-F " + j;
		return buildTable("Interface Board", rowLabels, headers, null);
	}

	/*
	 * Display Controller Interfaces
	 *
	 * <P>this section provides information on the interfaces connected
	 * to the controller.
	 */
	private void writeControllerInterfacesHtml() {
		char c = 'A';
		write("<p><table border>" +
			  "<caption><strong>Controller Interfaces</strong></caption>");
		write("<tr><td></td><th>IP Address</th><th>Local Interface" +
			"</th><th>Last Communication Attempt" +
			"</th><th>Status</th></tr>");
		for(int i = 1; i <= 2; i++) {
			NetworkAddress anInterface = device.getInterface(i);
			if(anInterface == null) continue;
			write("<tr><td><strong>" + c +
				   "</strong></td><td>" + anInterface.getHost() + "</td>" +
				   "<td>" + anInterface.getAddressText() + "</td><td>" + 
				StringUtil.formatDate(anInterface.getLastUpdate(), 
					StringUtil.DATE_TIME_FORMAT) + "</td>");
			// Entry-type bit 0x10 selects the warning style for the status cell.
			if((anInterface.getFlags() & 0x10) != 0) 
				write("<td class=badTime>");
			else 
				write("<td class=goodStatus>");	
			write(anInterface.getStatusText() + "</td>");
			write("</tr>");
			// The letter advances only for interfaces that exist. If interface 1 is missing,
			// interface 2 is labelled A.
			c++;
		}
		write("</table></p>\n");
	}

	/*
	 * Display Controller Interfaces
	 *
	 * <P>this section provides information on the interfaces connected
	 * to the controller.
	 */
	protected final XmlElement buildControllerInterfacesTable() {
		char c = 'A';
		TableBuilder table = new TableBuilder("Controller Interfaces");
		table.setStyle("grid");
		table.setHeaders(new String[] {	"Interface", 
			"IP Address", 
			"Local Interface", 
			"T:Last Comm Attempt", 
			"Status" });
		for(int i = 1; i <= 2; i++) {
			NetworkAddress anInterface = device.getInterface(i);
			if(anInterface == null) continue;
			table.startRow(""+c);
			table.addCell(anInterface.getHost());
			table.addCell(anInterface.getAddressText());
			table.addTimeCell(anInterface.getLastUpdate().getTime(), 20);
			if((anInterface.getFlags() & 0x10) != 0) {
				table.addIconCell(anInterface.getStatusText(), 13);
			} else {
				table.addIconCell(anInterface.getStatusText(), 11);
			}
			c++;
		}
		return table.build(); 
	} 

	/**
	 * Full display of data stored for the device.
	 *
	 * <P>used in stages. at each stage, report is added to output buffer.
	 */
	protected final void writeDeviceDetail() {
		// With no device, the form error is flagged on the request, and the message is written
		// only when an output buffer exists.
		if(device == null) {
			if(request != null) request.setError("formError");
			if(output != null) write("<p><b>Form Error:</b> No Device</b></p>\n");
			return;
		}
		// A posted command runs before the data source is read, so the rendered page reflects its
		// effect.
		if(request != null && request.getMethod().equalsIgnoreCase("post")) 
			handlePostCommand();

		dataSource = device.getDataSource();
		unitNumber = device.getDeviceIndex();

		beginPage("Unit Detail Display");
		writeDeviceHtml();
		writeTimestampsHtml();
		writeControllerInterfacesHtml();

		// The mode is looked up at stage - 1, so stage must be at least 1 and within the
		// ModeMapping.modes table.
		switch(ModeMapping.modes[stage - 1]) {
		// In the first mode, a "dismetrics" entry in the featureSet setting moves the page to
		// DISMETRICS and writes the detail content. Without it, the stage becomes STANDARD and the
		// page ends after the summary tables.
		case 1:
			String featureSet = ConfigManager.getStringOrDefault("featureSet", "");
			if(featureSet.indexOf("dismetrics") >= 0) stage = DisplayMode.DISMETRICS;
			else stage = DisplayMode.STANDARD;
			if(stage == DisplayMode.STANDARD) return;
			break;
		case 2:
			break;
		// Any other mode ends the page after the summary tables, without the detail content.
		default:
			return;
		}
		write(device.pollTimer.toHtml());
	}

	/**
	 * Show Power Supply Type (DC or AC).
	 */
	protected final XmlElement buildPsTypeTable() {
		TableBuilder table = new TableBuilder("PS Type");
		// Byte 293 equal to 1 means DC. Every other value is shown as AC.
		String powerSupplyType = (dataSource.getRawBytes()[293] == 1) ? "DC" : "AC";
		table.setHeaders(new String[] {"Supply"});
		table.nextRow().addCell(powerSupplyType);
		return table.build();
	}


	/**
	 * Create the Dump Fetch user interface.
	 *
	 * <p>
	 * This adds a small form allowing a user to request
	 * a simple trace file from the device.
	 */

	protected final void addDumpForm()
	{
		XmlElement components =
			buildSection("Dump Fetch", 
			new XmlElement("components").setIndent(1));
		// contentRoot must already exist, because the section is attached to it before it is
		// filled.
		contentRoot.addChild(components);
		String errorText = "";
		String introText = "Request a simple trace file be produced and sent to the report center.";
		XmlElement interactor;
		interactor = new XmlElement("dump");
		interactor.setAttribute("error", false);
		interactor.setAttribute("errorText", errorText);
		interactor.setAttribute("introText", introText);
		components.addChild(interactor);
	}

	/**
	 * Build a matrix table (with column headers and row headers from specified arrays).
	 */

	protected final XmlElement buildTable(String captionText, 
			String[] rowLabels, String[] columnLabels, String[] statusLabels) {

		TableBuilder table = new TableBuilder(captionText);
		table.setStyle("grid");
		// This writes into the caller's array. Slot 0 becomes "Unit", and every later label gains
		// an "I:" prefix unless its second character is ';'. Each label must be non-null and at
		// least two characters long, or charAt(1) throws.
		columnLabels[0] = "Unit";
		for(colIndex = 1; colIndex < columnLabels.length; colIndex++)
			if(columnLabels[colIndex].charAt(1) != ';')
				columnLabels[colIndex] = "I:"+columnLabels[colIndex];
		table.setHeaders(columnLabels);

		// Rows and cells are driven by the pageCode and gridInfo fields, so callers must set both
		// first. rowLabels is indexed from 1 and must be longer than gridInfo.rows.
		for(rowIndex = 1; rowIndex <= gridInfo.rows; rowIndex++) {
			if(rowLabels != null) { 
				table.startRow(rowLabels[rowIndex]);
			}
			for(colIndex = 1; colIndex <= gridInfo.columns; colIndex++) {
				int status = dataSource.getStatus(pageCode, rowIndex, colIndex);
				switch(status & 0x0f) {
					case 0x01: 
						// A low nibble of 1 shows a tick only when bits 4-11 equal 0x20, meaning
						// the status is 0x21 within 12 bits. 0x221 masks to 0x220 and shows blank.
						if((status & 0xff0) == 0x20)
							table.addIconCell("fa fa-check", 11);
						else
							table.addCell("");
						break;
					case 0x02:
					case (0xc0): 
						table.addIconCell("fa fa-times", 13);
						break;
					case 0x03: {
						int size = status / 16;
						if(size > 0)
							table.addNumberCell((long)size);
						else
							table.addCell("");
						break;
					}
					case (0x04):
						// statusLabels[0] is used when bits 4-11 equal 0x20 and statusLabels[1]
						// otherwise. Without at least two labels the cell gets the text "noGif".
						if(statusLabels != null && statusLabels.length >= 2) {
							if((status & 0xff0) == 0x20) 
								table.addCell(statusLabels[0]);
							else 
								table.addCell(statusLabels[1]);
							break;
						} table.addCell("noGif"); break;
					default:
						table.addCell("noGif");
						break;
				}
			}
		}
		return table.build();
	}

	/**
	 * Display a matrix table (with column headers and row headers from specified arrays).
	 */

	protected final void writeTable(String captionText, 
			String[] rowLabels, String[] columnLabels) {
		writeTableWithHeaders(captionText, rowLabels, columnLabels, null);
	}

	/**
	 * Display a matrix table (with column headers and row headers from specified arrays).
	 * Without a request or output buffer, the table is added to the content document.
	 */

	private void writeTableWithHeaders(String captionText, 
			String[] rowLabels, String[] columnLabels, String[] statusLabels) {
		// With neither a request nor an output buffer, the table goes into the content document
		// and no HTML is written. contentRoot must already exist.
		if(request == null && output == null) {
			contentRoot.addChild(buildTable(captionText, rowLabels, columnLabels, null)); return;
		}
		write("<p><table border>");
		if(captionText != null)
			write("<caption><strong>" + captionText +
				"</strong></caption>");
		if(columnLabels[0] != null) 
			write("<tr><td rowspan=" + (columnLabels.length-1) + 
					" colspan=" + (rowLabels.length-1) + ">" +
					"</td><th colspan=" + (rowLabels.length-1) +
					">" + columnLabels[0] + "</th></tr>");
		write("<tr>");
		if(rowLabels != null) write("<td></td>");
		for(colIndex = 1; colIndex < columnLabels.length; colIndex++)
			write("<th>" + columnLabels[colIndex] + "</th>");
		write("</tr>");

		for(rowIndex = 1; rowIndex <= gridInfo.rows; rowIndex++) {
			if(rowLabels != null) { 
				write("<tr><th>" + rowLabels[rowIndex] + "</th>");
			}
			for(colIndex = 1; colIndex <= gridInfo.columns; colIndex++) {
				int status = dataSource.getStatus(pageCode,rowIndex,colIndex);
				switch(status & 0x0f) {
					case 0x01: 
						if((status & 0xff0) == 0x20)
							write(tickCell);
						else
							write(blankCell);
						break;
					case 0x02:
					case (0xc0): write(crossCell);
							 break;
					case 0x03: {
						int size = status / 16;
						if(size > 0)
							write("<td>" + size + "</td>\n");
						else
							write(blankCell + "\n");
						break;
					}
					case (0x04): write(blankCell);
							 break;
					default: write(blankCell);
							 break;
				}
			}
			write("</tr>");
		}
		write("</table></p>\n");
		return;
	}

	/**
	 * Display Controller Software Microcode Levels.
	 */
	protected final void writeMicrocodeHtml() {
		byte[] microcode = dataSource.getRawBytes();
		write("<p><table border>" +
			  "<caption><strong>Microcode Levels</strong></caption>");
		write("<tr><td></td><th>Level</th></tr>");
		// The three microcode levels are stored at offsets 8, 16 and 24. Six bytes of each are
		// shown as text.
		for(int i=8; i<32; i+=8) {
			write("<tr><th>");
			switch(i) {
				case 8: write("Current System"); break;
				case 16: write("Next System"); break;
				default: write("Pair Ctl System"); break;
			}
			write("</th>" +
				"<td>" + new String(microcode, i , 6) + "</td>" +
				  "</tr>");
		}
		write("</table></p>\n</td>");
		// A nonzero byte at 0x30 adds the update-failure note below the table.
		if(microcode[0x30] != 0) 
			write("<br>Online Micro-program Update Failed.");
	}

	protected final XmlElement buildMicrocodeTable() {
		byte[] microcode = dataSource.getRawBytes();
		TableBuilder table = new TableBuilder("Microcode Levels");
		table.setStyle("grid");
		table.setHeaders(new String[] {
			"Current System","Next System","Pair Ctl System" });
		table.nextRow();
		for(int i=8; i<32; i+=8) {
			String text;
			// If all eight bytes at the offset are zero, the level is shown as blank rather than
			// as six zero characters.
			if(StringUtil.readLong(microcode, i, 8) == 0L) text = "";
			else text = new String(microcode, i , 6);
			table.addCell(text);
		}
		return table.build();
	}

	/**
	 * Display Temperature History
	 */
	protected final void writeTemperatureHistory() {
		XmlElement components = new XmlElement(
			"components").setIndent(1);
		XmlElement section = buildSection("Temperature", components);
		contentRoot.addChild(section);

		// If no log block is found, the section still appears, holding only a message.
		byte[] log = device.getConfigControl().readBlock(0x3edc00);
		if(log == null) { 
			components.addChild(messageBlock("No Temperature History.")); 
			return;
		}
		
		TableBuilder table;
		table = new TableBuilder("Current Device Temperature");
		table.setHeaders(new String[] { 
			"Temperature", "Device Time", "Power On Count" });
		table.nextRow();
		// The current reading uses severity 3 when the device flags its temperature, and 1
		// otherwise.
		table.addValueCell(device.temperature, 
			device.tempFlag ? 3 : 1);
		table.addTimeCell(device.getDate2(-13).getTime(), 20);
		table.addNumberCell((long)device.tempRaw);
		components.addChild(table.build());

		// Sample count comes from the 4-byte field at 0x10 and is capped at 240. Each record is
		// 0x30 bytes long, so record n starts at n * 0x30 (n = 2 gives 0x60). The log must
		// therefore reach past 239 * 0x30 + 0x45 = 11541 for a full set.
		int samples = (int)StringUtil.readUnsigned(log, 0x10, 0x04);
		if(samples > 240) samples = 240;
		Vector dateGroups = new Vector();
		Vector samplesByDate = new Vector();
		byte lastRun = -1;
		for(int n = 0; n < samples; n++) {
			int base = n * 0x30;
			StringBuilder sb = new StringBuilder(12);
			// Each of the six date bytes turns into two digit characters, one per nibble, high
			// nibble first. For example, 0x24 gives "24". A nibble above 9 gives a character past
			// '9', so the parse fails and the sample keeps the epoch-zero date.
			for(int idx = base + 0x40; idx < base + 0x46; idx++) {
				sb.append((char)((int)'0' + ((log[idx] >> 4) & 0xf)));
				sb.append((char)((int)'0' + (log[idx] & 0xf)));
			}
			String dateText = sb.toString();
			Date sampleDate = new Date((long)0); /* default to invalid date */
			try {
				sampleDate = StringUtil.dateParser.parse(dateText);
			} catch(ParseException ee) {
			}
			// A new chart group starts whenever the third date byte differs from the previous
			// sample's. A value that comes back after a different one starts another group rather
			// than rejoining the earlier one.
			if(log[base + 0x42] != lastRun) { // new date, add a chart
				lastRun = log[base + 0x42];
				samplesByDate = new Vector(24);
				dateGroups.add(samplesByDate);
			}
			TempSample ts = new TempSample();
			samplesByDate.add(ts);
			ts.temperature = (short)StringUtil.readUnsigned(log, base + 0x30, 0x01);
			ts.outOfRange = log[base + 0x33] != 0;
			ts.sampleTime = sampleDate;
		}

		for(byte i = 0; i < dateGroups.size(); i++) { // add a chart for each date
			samplesByDate = (Vector)dateGroups.get(i);
			// Samples are walked from last to first. The table is created at the last sample, so
			// each chart is titled with that sample's date and its rows run in reverse log order.
			for(int idx = samplesByDate.size() - 1; idx >=0; idx--) {
				TempSample ts = (TempSample)samplesByDate.elementAt(idx);
				if(idx == samplesByDate.size() - 1) {
					table = new TableBuilder(
						StringUtil.formatDate(ts.sampleTime, dayFormat) );
					table.setStyle("linechart");
					table.setHeaders(new String[] {
							"Time (hh:mm)",
							"Temperature (degC)"});
				}
				table.nextRow();
				table.addCell(StringUtil.formatDate(ts.sampleTime, timeFormat));
				// Alarmed samples use severity 3. All others use 4.
				table.addValueCell(ts.temperature, ts.outOfRange ? 3 : 4);
			}
			components.addChild(table.build());
		}
	}


	/**
	 * Display the device timestamps.
	 *
	 * The page outputs a table row with 3 headers:
	 * <br> - creation date
	 * <br> - modification date
	 * <br> - last reported failure
	 */
	protected void writeTimestampsHtml() {
		write("<p><table border>" +
				"<caption><strong>Timestamps</strong></caption>");
		write("<tr><th>Created</th><th>Modified</th>" +
			  "<th>Last Reported Failure</th></tr>");
		write("<tr><td>" + StringUtil.formatDate(device.getDate2(10), 
					StringUtil.DATE_TIME_FORMAT) + 
				"</td><td>" + StringUtil.formatDate(device.getDate2(11), 
					StringUtil.DATE_TIME_FORMAT) + 
				"</td><td>" + StringUtil.formatDate(device.getDate2(12), 
					StringUtil.DATE_TIME_FORMAT) + 
			  "</tr>");
		write("</table></p>\n");
		// Supplementary device output follows the timestamp table.
		writeSupplement(device);
	}

	/**
	 * Display TrueCopy Status
	 *
	 * <P>this method can be over-ridden to substitute specific labels
	 * for the rows and columns. The writeTable method is used to
	 * do the actual work.
	 */
	protected void writeTrueCopyHtml() {
		String[] columnLabels = { 
			null, "Status"  };
		String[] rowLabels = { 
			null, "Path 0", "Path 1" };
		pageCode = 14;
		gridInfo = dataSource.getComponentCount(pageCode);
		writeTable("True Copy", rowLabels, columnLabels);
	}

	/**
	 * Display TrueCopy Status
	 *
	 * <P>The buildTable method is used to do the actual work.
	 */
	protected final XmlElement buildTrueCopyTable() {
		gridInfo = dataSource.getComponentCount(14);
		String[] rowLabels = {
			null, "Path 0", "Path 1" };
		// One header per grid column plus the leading "Unit" slot.
		String[] headers = new String[gridInfo.columns + 1];
		for(int j=0; j<gridInfo.columns; j++)
			headers[j+1] = "Remote-" + j;
		// pageCode must be set before buildTable, which reads the field rather than a parameter.
		pageCode = 14;
		return buildTable("True Copy", rowLabels, headers, null);
	}

	/**
	 * Display UPS Status
	 *
	 * <P>The writeTable method is used to do the actual work.
	 */
	protected final void writeUpsHtml() {
		String[] columnLabels = { 
			null, "Status"  };
		String[] rowLabels = { 
			null, "UPS 0", "UPS 1" };
		pageCode = 12;
		gridInfo = dataSource.getComponentCount(pageCode);
		writeTable("UPS", rowLabels, columnLabels);
	}

	/**
	 * Display UPS Status
	 *
	 * <P>The buildTable method is used to do the actual work.
	 */
	protected final XmlElement buildUpsTable() {
		String[] columnLabels = { 
			null, "Status"  };
		String[] rowLabels = { 
			null, "UPS 0", "UPS 1" };
		pageCode = 12;
		gridInfo = dataSource.getComponentCount(pageCode);
		return buildTable("UPS", rowLabels, columnLabels, null);
	}

	private static String cell(String text) { return escapeOrBreak(text); }
}
