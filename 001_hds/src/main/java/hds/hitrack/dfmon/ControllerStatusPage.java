/*
 * Renders a storage device's status for a client, either by writing HTML strings straight to the
 * page or by building a tree of HtmlBlock sections. render() first handles a POSTed "transfer"
 * command by starting log collection for each checked controller. It then writes the device,
 * timestamp, controller, FRU and event tables, and the log-transfer form. render(String) builds
 * the controller, FRU, event and dump-fetch sections into the shared report block. Both paths read
 * everything from the shared system fetcher, and reportMode is worked out on the first render()
 * call and kept afterwards.
 */
package hds.hitrack.dfmon;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

 /**
 *	Generates a device status page for the client side.
 *	The contents consist of tables: device, timestamps,
 *	controllers, FRUs, events and log/dump transfer.
*/

abstract class ControllerStatusPage extends CgiPage {

	/**
	 * Only used as PORT_BASE + 100, so both Logger.log calls here pass 90100.
	 */
	private static final int PORT_BASE = 90000;
	/**
	 * Number of start<i> parameters checked on a transfer post (start0 and start1), whatever
	 * getControllerCount returns.
	 */
	private static final int MAX_CONTROLLERS = 2;

	protected DeviceLogFetcher system ;
	protected long sessionId ;

	
	/**
	 * Begins as UNSET; the first render() call turns it into DISMETRICS or BASIC, and later calls
	 * on the same object reuse that value.
	 */
	private int reportMode = ReportMode4.UNSET ;
	private boolean showDetails ;
	/**
	 * Assigned by render(String) before its add* calls; each add* method adds its section here and
	 * would throw NullPointerException if report were still null.
	 */
	private HtmlBlock report ;

	/**
	 * Only this constructor sets system; the other two leave it null, so render() writes its error
	 * block unless a subclass assigns system.
	 */
	ControllerStatusPage(DeviceLogFetcher system, boolean showDetails) {
	
		super((StringBuffer)null) ;
		
		this.system = system ;
		this.showDetails = showDetails ;
		
		reportMode = ReportMode4.UNSET ;
	
	}
	
	ControllerStatusPage(CgiRequest request){
	
		super(request) ;
	
		reportMode = ReportMode4.UNSET ;
	}
	
	ControllerStatusPage(final StringBuffer buffer){
	
		super(buffer) ;
	
		reportMode = ReportMode4.UNSET ;
	}


	/**
	 * Writes a transposed table: one row per field and one column per controller, with the header
	 * naming only Primary, plus Secondary when there are two or more controllers.
	 */
	private void writeControllerTable() {


	// Negative indices mark rows not taken from HwReport; positive ones are passed to
	// HwReport.getColumn.
	final int IP_INDEX = -1;
	final int SLA_INDEX = -2;
	final int ARRAY_NAME_INDEX = 1;
	final int SERIAL_INDEX = 2;
	final int OS_VERSION_INDEX = 3;
	final int BOOT_DATE_INDEX = 4;
	
	final String [] RowLabel = {
				"IP Address",
				"Fetch Status",
				"Cluster Node-Id",
				"Serial",
				"OS Version",
				"Boot Date"
			};

	final int[] RowIndex = {
				IP_INDEX,
				SLA_INDEX,
				ARRAY_NAME_INDEX,
				SERIAL_INDEX,
				OS_VERSION_INDEX,
				BOOT_DATE_INDEX
			};
		
		/*	
		*	Write the table with column captions and column headers.
		*/
		this.write(
		"<p><table border><caption><strong>Controller" +
		(system.getControllerCount() > 1  ? "s" : "") +
		"</strong></caption>\r\n"
		) ;
		
		this.write ("<tr><th>Field</th>") ;
		this.write ("<th>Primary</th>") ;
		
		if (system.getControllerCount() > 1)
			this.write ("<th>Secondary</th>") ;
			
		this.write ("</tr>\r\n");
		

		/*
		*	Write the table body and row captions.
		*/
		for (int k = 0; k < RowLabel.length;  k++) {
	
			this.write ("<tr><th>" + RowLabel[k] + "</th>") ;
			
			/*
				Write for each controller a column.
			*/
			for (int i = 0; i < system.getControllerCount(); i++) {
				
				// A null node only blanks the HwReport rows; the IP and fetch-status cells are
				// still filled from the fetcher.
				HwReport node = system.getHwNode(i);
				this.write ("<td>"); 
				switch (RowIndex[k]) {
				case IP_INDEX:
					// Controller 0 reads property "ip1" and every other controller reads "ip2".
					this.write (
					escape(system.getProperty(i == 0 ? "ip1" : "ip2")
					)
					); 
					break;

				case SLA_INDEX:
					// File info is numbered from one, so controller 0 reads getFileInfo(1).
					this.write (
					escape(system.getFileInfo(i+1).getStatusText()
					)
					);
					break;
				default:

					if (node == null)
						this.write ("Data Not Available"); 
					else
						this.write ( escape(node.getColumn(RowIndex[k]) ));
				} //switch
				
				this.write ("</td>");
			} //for i
			
			this.write ("</tr>\r\n");
		} //for k
		
		this.write ("</table></p>\n\r\n");
	} 
	
	/**
	 * Adds one grid table per controller, each holding a single row, under one shared
	 * "Controller(s)" section.
	 */
	private void addControllerSection() {
		
		final int ARRAY_NAME_INDEX = 1;
		final int SERIAL_INDEX = 2;
		final int IP_INDEX = -1;
		final int OS_VERSION_INDEX = 3;
		final int BOOT_DATE_INDEX = 4;
	
		final String [] ColumnLabel = {
				"Cluster Node-Id",
				"Serial",
				"IP Address",
				"OS Version",
				"Boot Date"
			};
			
		final int[] ColumnIndex = {
				ARRAY_NAME_INDEX,
				SERIAL_INDEX,
				IP_INDEX,
				OS_VERSION_INDEX,
				BOOT_DATE_INDEX
			};
		
		
		HtmlTable htmlTable = null;
		HtmlBlock syslogElement = null;
		
		for (int i = 0; i < system.getControllerCount(); i++) {

			HwReport node = system.getHwNode(i);

			htmlTable = new HtmlTable("Controller " + i) ;
			htmlTable.setStyle("grid") ;
			
			// The section is created on the first pass only, so with zero controllers nothing is
			// added to report.
			if (syslogElement == null) {
			
				syslogElement = 
					new HtmlBlock("components")
						.setColumns(1) ;

				HtmlBlock dataRegion = createSection("Controller" +
				(system.getControllerCount() > 1  ? "s" : ""), 
				syslogElement ) ;
				
				report.add(dataRegion) ;
			}
			
			htmlTable.setHeaders(ColumnLabel) ;
			htmlTable.newRow() ;
			
	
			for (int k = 0; k < ColumnLabel.length; k++) {
				
				if (ColumnIndex[k] == IP_INDEX)
					htmlTable.addCell(
					system.getProperty(i == 0 ? "ip1" : "ip2")
					) ;
					
				else
				if (node == null)
					htmlTable.addCell("Data Not Available") ;
				else
					htmlTable.addCell(node.getColumn(ColumnIndex[k])) ;
				
			}
			
			syslogElement.add(htmlTable.build()) ;
			
		} //for i
		
	}

	/**
	 * Writes the Device table and the Timestamps table, then appends the output of
	 * writeDeviceStatus.
	 */
	private void writeDeviceSection() {

	final String [] RowLabel = {			
				"Name",
				"Location",
				"Site ID.",
				"Serial",
				"Status",
			};
	// The labels map in order to timestamps 10, 11 and 12, and then to timestamp 8 for Last
	// Communication.
	final String [] RowLabel2 = {
				"Created",
				"Modified",
				"Last Reported Failure",
				"Last Communication"
	};
		
		//Write table caption +
		this.writeTableHeader("Device", RowLabel) ;
		
		//Write table details
		this.write("<tr>" +
		"<td>" + escape(system.getAttribute(0)) + "</td>" +
		"<td>" + escape(system.getAttribute(1)) + "</td>" +
		"<td>" + escape(system.getAttribute(4)) + "</td>" +
		"<td>" + escape(system.getAttribute(3)) + "</td>"
		) ;
		
		// Only the low four bits of the flags pick the cell class; for example 0x13 & 0xf is 3,
		// which gives notMonitored, and values outside 1 to 5 get a plain cell.
		switch (system.getStatusFlags() & 0xf)
		{
			case 1:
				this.write("<td class=goodStatus>") ;
				break ;
			case 4:
				this.write("<td class=badStatus>") ;
				break ;

			case 3:
				this.write("<td class=notMonitored>") ;
				break ;
			case 2:
			case 5:
				this.write("<td class=badTime>") ;
				break ;
			default:
				this.write("<td>") ;
		}
			
		// Attribute 5 fills the Status cell opened by the switch; Name, Location, Site ID and
		// Serial come from attributes 0, 1, 4 and 3.
		this.write(escape(system.getAttribute(5)) +
		"</tr>") ; 
		
		this.write ("</table></p>\n\r\n");
		
		this.writeTableHeader(
		"Timestamps", RowLabel2
		) ;
		
		this.write(
			"<tr>" +
			"<td>" + 
			StringUtil.format(system.getTimestamp(10), StringUtil.TIMESTAMP_FORMAT) + "</td>" +
			"<td>" + StringUtil.format(system.getTimestamp(11), StringUtil.TIMESTAMP_FORMAT) + "</td>" +
			"<td>" + StringUtil.format(system.getTimestamp(12), StringUtil.TIMESTAMP_FORMAT) + "</td>"
			) ;
			
		// The same low-nibble value 3 also shades the Last Communication cell.
		if ((system.getStatusFlags() & 0xf) == 3) 
			this.write("<td class=notMonitored>") ;
		else
			this.write("<td>") ;
			
			this.write(
			StringUtil.format(system.getTimestamp(8), StringUtil.TIMESTAMP_FORMAT) + "</td>" +
			"</tr>"
			) ;

		this.write ("</table></p>\n\r\n");
		
		
		writeDeviceStatus(system) ;
		
	} //Device
	
	/**
	 * Always adds a "Dump Fetch" section with one row per controller, and adds a request link only
	 * when at least one controller can take a request.
	 */
	private void addDumpTransferSection() {

		HtmlBlock gridElement = null ;		
		gridElement = new HtmlBlock("components")
				.setColumns(1) ;

		HtmlBlock dataRegion = createSection("Dump Fetch", gridElement ) ;
		report.add(dataRegion) ;
		
		HtmlTable htmlTable = null;
		htmlTable = new HtmlTable("Transfer Dump Files") ;
		htmlTable.setStyle("grid") ;
		boolean hasButton = false;

		final String [] ColumnLabel = {
			"Controller",
			"Dump Fetch Status",
			"Request",
		};
			
		htmlTable.setHeaders(ColumnLabel) ;

		for (int i = 0; i < system.getControllerCount(); i++) {
			
			htmlTable.newRow();
		
			// Status attributes use negative indices offset by the controller number: controller 0
			// reads -48 and -47 reads controller 1; writeTransferForm uses the same indices.
			String status = system.getAttribute(i - 48);
			String statusDetail = system.getAttribute(i - 46);
			boolean updateInProgress = 
				status.equalsIgnoreCase("active") ||
				status.equalsIgnoreCase("pending");
				
			htmlTable.addCell((long) i) ;
			int width = 0;
			// The second addCell argument is 4 for active or pending, 1 for complete, 3 for failed
			// and 0 for any other status.
			if (status.equalsIgnoreCase("active"))
				width = 4;
			else
			if (status.equalsIgnoreCase("pending"))
				width = 4;
			else
			if (status.equalsIgnoreCase("complete"))
				width = 1;
			else
			if (status.equalsIgnoreCase("failed"))
				width = 3;
			htmlTable.addCell(status, width) ;
			
			// While a dump is active or pending, no new request is offered for that controller.
			if (updateInProgress)
				htmlTable.addCell("Dump File cannot be requested") ;
			else {
				htmlTable.addCell("Check Box to request Dump Fetch") ;
				hasButton = true; 
			}
		} //for i

		gridElement.add(htmlTable.build()) ;
		if (hasButton) {
			// The link target is "HXDUMP?" followed by the session id, for example HXDUMP?42.
			DumpLink link = new DumpLink("HXDUMP",
				"HXDUMP" + "?" + sessionId) ;
			link.setLabel("Request Dump File Transfer") ;
			gridElement.add(link.build()) ;
		} //if
		
	} //DumpControl
	
	/**
	 * Writes events as table rows; a null list gives a "No Events" line, while an empty list gives
	 * a table with headers only.
	 */
	private void writeEventHistory() {
	
		List eventList = system.getEvents() ;
		if (eventList == null) {
			write("<p><strong>No Events</strong></p>\n") ;
			return ;
		}

	final String [] ColumnLabel = {			
				"Date",				
				"Report On",
				"Cluster",
				"Severity",
				"Source",
		
				"Description",
				"Serial",
				"Monitor Date",
			} ;
	
	// Labels match these indices by position, and event column 6 is not shown.
	final int[] ColumnIndex = new int[] {
				1,
				2,
				3,
				4,
				5,
		
				7,
				8,
				9,
			};
	
			
		this.write
			("<p><table border><caption><strong>Event History</strong></caption>\r\n") ;
		
		this.write ("<tr>") ;
		
		for (int i = 0; i < ColumnIndex.length; i++) {
			this.write
			("<th>" + ColumnLabel[i] + "</th>") ;
		}
		this.write ("</tr>\r\n");
		

		for (Iterator iterator = 
			eventList.iterator(); iterator.hasNext() ;) {
				
				try {
				// The cast comes before any cell is written, so a non-HxEvent entry adds nothing
				// to the table.
				HxEvent event = (HxEvent)iterator.next() ;
				
				for (int i = 0; i < ColumnIndex.length; i++) {
					String scalar = event.getColumn(
					ColumnIndex[i]) ;
					
					// column 4 holds the severity
					if (ColumnIndex[i] == 4) {
						// Severity 1 maps to statusGood, 2 to statusError, 3 to statusWarn, and
						// other codes to a plain cell.
						switch (event.getSeverityCode()) {
							case 1:
								this.write("<td class=\"statusGood\">"); 
								break ;
							case 2:
								this.write("<td class=\"statusError\">"); 
								break ;
							case 3:
								this.write("<td class=\"statusWarn\">"); 
								break ;
							default:
								this.write("<td>"); 
						}
					}
					else {
						this.write("<td>"); 
					}

					this.write (
					escape(scalar) +
					"</td>") ;
				} //for j
				this.write("</tr>") ;
				} catch (ClassCastException e) {
					// entries of another type are skipped
				}
		
		} //for iterator
		
		this.write ("</table></p>\n\r\n");
	} //EventHistory
	
	/**
	 * Adds the "Events" section to report even when there are no events; a null or empty list puts
	 * a message there and returns early.
	 */
	private void addEventSection() {
		
	final String [] ColumnLabel = {			
				"Date",				
				"Report On",
				"Cluster",
				"Severity",
				"Source",
		
				"Description",
				"Serial",
				"Monitor Date",
			};
	
	final int[] ColumnIndex = new int[] {
				1,
				2,
				3,
				4,
				5,
		
				7,
				8,
				9,
			};	
			
		HtmlBlock gridElement = null ;		
		gridElement = new HtmlBlock("components")
				.setColumns(1) ;

		HtmlBlock dataRegion = createSection("Events", gridElement ) ;
		report.add(dataRegion) ;
		
		HtmlTable htmlTable ;
				
		List eventList = system.getEvents() ;
		
		if (eventList == null || eventList.isEmpty()) {
			gridElement.add(
			createMessage("No Events")) ;
			
			return;		
		}
		
		htmlTable = new HtmlTable("Event History") ;
		htmlTable.setStyle("grid") ;
		
		htmlTable.setHeaders(ColumnLabel) ;
		
		for (Iterator iterator = 
			eventList.iterator(); iterator.hasNext() ;) {
				
			try {
				HxEvent event = 
					(HxEvent)iterator.next() ;
				
				htmlTable.newRow() ;
				
				for (int i = 0; i < ColumnIndex.length; i++) {
					String scalar = event.getColumn(
					ColumnIndex[i]) ;
					
					int width = 0 ;
					
					// column 4 holds the severity
					if (ColumnIndex[i] == 4) {
						// Severity 2 gives 3, 1 gives 1 and 3 gives 2; any other code leaves 0.
						switch (event.getSeverityCode()) {
							case 2:
								width = 3 ; break ;
							case 1:
								width = 1 ; break ;
							case 3:
								width = 2 ; 
						}
					}

					htmlTable.addCell(scalar, width) ;
				}
			} 
			catch (ClassCastException e) {
					// entries of another type are skipped
			}
		
		} //for iterator
		
		gridElement.add(htmlTable.build()) ;
	}
	
	
	/**
	 * The URL that writeTransferForm's form posts to.
	 */
	protected abstract String getActionUrl() ;

/**
 * Writes one controller's FRU table, with rows sorted by key.
 */
private void writeFruTable(int controllerIndex) {
	
	// FRUs
	Hashtable fruTable = null ;
		
	try {
		// A null HwReport throws here and is caught, so it prints the same "No Data" line as an
		// empty table.
		fruTable = system.getHwNode(controllerIndex).getFruUnits() ;
	}
	catch (Exception e) {
		// treated as no data
	}
	
	if (fruTable == null || fruTable.isEmpty()) {
		write ("<b>No Data for '" + "FRUs (Controller " + 
			controllerIndex + ")" + "' table." + "</b>\r\n") ;
		return ;
	}
				
	final String [] ColumnLabel = new String[] {			
					"FRU",				
					"Index",
					"Slot",
					"Type",
					"Status",
				};
	
	final int[] ColumnIndex = new int[]{						
					1,
					2,				
					3,				
					4,
					5,
			};

		
	write
		("<p><table border><caption><strong>FRUs (Controller " + 
		controllerIndex + ")</strong></caption>\r\n") ;
	
	write ("<tr>") ;
	
	for (int i = 0; i < ColumnIndex.length; i++) {
		write
		("<th>" + ColumnLabel[i] + "</th>") ;
	}
	
	write ("</tr>\r\n");
		

	// TreeSet orders the keys naturally, so all keys must be mutually Comparable or construction
	// throws ClassCastException.
	TreeSet sortedFruKeys = 
		new TreeSet(fruTable.keySet());
	
	
	for (Iterator iterator = 
		sortedFruKeys.iterator(); iterator.hasNext() ;) {
					
		FruUnit fru = 
			(FruUnit)fruTable.get(iterator.next()) ;
			
		write("<tr>") ;
		for (int i = 0; i < ColumnIndex.length; i++) {
			String scalar = fru.getColumn(
			ColumnIndex[i]) ;
			// column 5 holds the status
			if (ColumnIndex[i] == 5) { 
			// Health 1 maps to statusGood, 3 to statusWarn and 2 to statusError; any other code
			// gives a plain cell.
			switch (fru.getHealthCode()) {
				case 1: 
					write("<td class=\"statusGood\">"); break;
				case 3: 
					write("<td class=\"statusWarn\">"); break;
				case 2: 
					write("<td class=\"statusError\">"); break;
				default: 
					write("<td>");
				}
			}
			else {
				write("<td>");
			}
			write (
			escape(scalar) +
			"</td>") ;
		}
		write("</tr>\r\n");
	} //for iterator
	
	write ("</table></p>\n\r\n");
} //FRU Table

/**
 * Builds one FRU grid table per controller under a single "FRUs" section, with rows in sorted key
 * order.
 */
private void addFruSection() {
	
	// FRUs
	final String [] ColumnLabel = new String[] {			
					"FRU",				
					"Index",
					"Slot",
					"Type",
					"Status",
				};
	
	final int[] ColumnIndex = new int[]{						
					1,
					2,				
					3,				
					4,
					5,
			};
			
	Hashtable fruTable ;
	HtmlTable htmlTable ;
	HtmlBlock gridElement = null ;
	
	for (int controllerIndex = 0; 
	controllerIndex < system.getControllerCount(); 
	controllerIndex++) {
			
		HwReport node;			
		// Controllers without an HwReport are skipped entirely and add neither a table nor a
		// message.
		if ((node = system.getHwNode(controllerIndex)) == null)
			continue;
		fruTable = null;
		
		try {
			fruTable = system.getHwNode(controllerIndex).getFruUnits() ;
		}
		catch (Exception e) {
			// treated as no data
		}
		
		htmlTable = new HtmlTable("FRUs (Controller " + controllerIndex + ")") ;
		htmlTable.setStyle("grid") ;
		
		// The section is created only when the first controller that has a node is reached.
		if (gridElement == null) {
			gridElement = 
				new HtmlBlock("components")
					.setColumns(1) ;

			HtmlBlock dataRegion = createSection("FRUs", gridElement ) ;
			report.add(dataRegion) ;
			
		}
		
		
		if (fruTable == null || fruTable.isEmpty()) {
			gridElement.add(createMessage("No Data for '" + "FRUs (Controller " + 
			controllerIndex + ")" + "' table.")) ;
			
			// A missing or empty table adds its message and leaves the loop, so controllers after
			// it get no FRU table.
			break;
		}
					
		
		htmlTable.setHeaders(ColumnLabel) ;
		
		TreeSet sortedFruKeys = 
			new TreeSet(fruTable.keySet());
		
		int width = 0 ;
		
		for (Iterator iterator = 
			sortedFruKeys.iterator(); iterator.hasNext() ;) {
						
			FruUnit fru = 
				(FruUnit)fruTable.get(iterator.next()) ;
			
			htmlTable.newRow();
				
			for (int i = 0; i < ColumnIndex.length; i++) {
				String scalar = fru.getColumn(
				ColumnIndex[i]) ;
				
				width = 0 ;
				
				// column 5 holds the status
				if (ColumnIndex[i] == 5) { 
					// Uses the same health-to-argument mapping as the event severities: 1 gives 1,
					// 3 gives 2, 2 gives 3, and anything else gives 0.
					switch (fru.getHealthCode()) {
						case 1: 
							width = 1 ; break ;
						case 3: 
							width = 2 ; break ;
						case 2: 
							width = 3 ; 
					}
				}

				htmlTable.addCell(scalar, width) ;
			}
		} //for iterator
		
		gridElement.add(htmlTable.build()) ;
	
	} //for index
} //FRU Table

	
	/**
	 * Streams the whole page through write; a null system produces only an error block.
	 */
	@Override
	protected void render() {
	
		if (system == null) {
			write ("<p> <strong>LOGIC ERROR!</strong>\n") ;
			write ("<br>Supplied reference was invalid.</p>\n") ;
			
			return ;
		}
		
		
	    // A transfer command is handled before any output, so log collection starts for each
	    // checked controller before its status is read and shown.
	    if (request != null && request.getMethod().equalsIgnoreCase("post")) {
			
			final String LOG_TRANSFER = "transfer" ;
			
			final String command = 
				getParameter("cmd") ;
			
			if ((command != null) &&
			(command.equalsIgnoreCase(LOG_TRANSFER))) {
				
				for (int i = 0; i < MAX_CONTROLLERS; i++) {
					String control =
						request.getParameter("start" + i);
					
					Logger.log(PORT_BASE + 100, "Controller " + i + 
					" Start: " + control);
					// A checked checkbox with no value attribute is posted as "on", so each ticked
					// start<i> box starts log collection for controller i.
					if (control != null && 
					control.equalsIgnoreCase("on") ) {
						system.startLogCollection(i) ;
					} //if
				} //for i
				
				
			} //if
		}
	
		writeDeviceSection() ;
		// 1: mode not yet determined, 2: dismetrics
		switch (ReportModeMap3.modeIndex[reportMode - 1]) {
			
			// Worked trace: reportMode UNSET (1) reads modeIndex[0] = 1 and lands here; a
			// featureSet that contains "dismetrics" sets DISMETRICS and writes the poll timer,
			// otherwise it sets BASIC. On later calls DISMETRICS reads modeIndex[1] = 2 and BASIC
			// reads modeIndex[2] = 3, which falls to the default case.
			case 1:
				
				String config = ConfigManager.getString(
					"featureSet", "") ;
					
				int index = config.indexOf("dismetrics") ;
				
				reportMode = (index >= 0) ?
					ReportMode4.DISMETRICS: ReportMode4.BASIC ;
					
				if (reportMode != ReportMode4.BASIC)
					write(system.pollTimer.toHtml());
				
				break ; 	
	
			case 2:
								
				write(system.pollTimer.toHtml());
						
				break ; 	

			default:
				break ;
				
		} //Mode

		writeControllerTable() ;
		
		// Each controller's FRU table sits in its own outTable cell, so the tables appear side by
		// side.
		write ("<table><tr><td class=outTable>");
		for (int i = 0; i < system.getControllerCount(); i++) {
			writeFruTable(i) ;
			write ("</td><td class=outTable>");
		}
		write("</td></table></p>\n") ;

		writeEventHistory() ;
		
		// The transfer form is written only when the inherited output is null.
		if (output == null)
			writeTransferForm();
			
		// The session id is written last, after the form.
		this.writeSession(sessionId);
		
	}
	
	/**
	 * Builds the component page: report must be created and attached before the add* calls,
	 * because each of them appends to it.
	 */
	protected final String render(String view) {

		HtmlBlock page = createPage(view) ;
		report = createReport(system) ;
		page.add(report);

		
		addControllerSection() ;
		addFruSection() ;
		addEventSection() ;
		addDumpTransferSection() ;
		
		return page.toString() ;
	}
	
	/**
	 * Does the same start<i> handling as render()'s POST block, but without the method check, and
	 * it reads request directly.
	 */
	private void handleTransferCommand() {
	
		String command;
		if ((command = 
		getParameter(
		"cmd")) == null) {
			return;
		}
		
		if (command.equalsIgnoreCase("transfer")) {
			for (int k = 0; k < MAX_CONTROLLERS; k++) {
				String start = 
					request.getParameter("start" + k);
				Logger.log(PORT_BASE + 100, "Controller " + k + 
				" Start: " + start);
				if (start != null && 
				start.equalsIgnoreCase("on") ) {
					system.startLogCollection(k) ;
				}
			}
		}
	} //HandleTransferCommand
		
	/**
	 * Posts to getActionUrl() with the device reference in a hidden field, and offers a start<i>
	 * checkbox only for controllers with no active or pending fetch.
	 */
	private void writeTransferForm() {
	
		this.write("<form method=post action=\"" + getActionUrl() + "\">\n") ;
		this.write("<input type=\"hidden\" name=\"ref\" value=\"" + 
			system.getReference() + "\">\n") ;
 	
		this.write
			("<p><table border><caption><strong>Transfer Log Files</strong></caption>") ;

		this.write
		("<tr> <th>Controller</th><th>Log Fetch Status</th> <tr>\n");

		for (int i = 0; i < system.getControllerCount(); i++) {

			String status = system.getAttribute(i - 48);
			String statusDetail = system.getAttribute(i - 46);
			
			boolean updateInProgress = 
				status.equalsIgnoreCase("active") ||
				status.equalsIgnoreCase("pending");
			
			this.write("<tr><td>" + i);
			
			if (! updateInProgress )
				this.write("<input type=\"checkbox\" name=\"" +
					"start" + i +"\">") ;
					
			this.write ("</td><td");
			String size = null;

			if (status.equalsIgnoreCase("active"))
				size = "statusWarn";
			else
			if (status.equalsIgnoreCase("pending"))
				size = "statusWarn";
			else
			if (status.equalsIgnoreCase("complete"))
				size = "statusGood";
			else
			if (status.equalsIgnoreCase("failed"))
				size = "statusError";
				
			// An unrecognised status gets no class, and its detail text is replaced with an empty
			// string.
			if (size == null) {
				this.write(">");
				statusDetail = "";
			}
			else
				this.write(" class=" + size + ">");
				
			this.write (
				escape(status) + 
				"  " + escape(statusDetail)) ;
			
			this.write ("</td></tr>\n");
		} //for 

		
		this.write ("</table></p>\n\r\n");

		this.write("<p><input type=\"submit\" name=\"" + 
		"cmd" + 
		"\" value=\"Transfer\"></p>\n");

		this.write("</form>\n");
	
	} //writeTransferForm
	
}
