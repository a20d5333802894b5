/*
 * Renders the Transport Activity page. It shows the transport status, the configured agents, the
 * files waiting to be sent, and a history table read from the transport XML file. A full request
 * writes an HTML page that refreshes every 60 seconds, and it may first act on a posted cmd to
 * stop or start transport or to ask for a daily report. A partial request writes only a
 * TransportDetail block holding the status, the awaiting grid and the history grid. The history
 * comes from parsing Transport.inputFile with the ipworks Xml parser, which calls back into
 * startElement, characters and endElement on this object. Those callbacks share currentRow,
 * currentColumn and historyRows, so this listener must be registered before parse() runs, and the
 * rows are read only after it returns.
 */
package hds.hitrack.dfmon;

import ipworks.IPWorksException;
import ipworks.XMLAttribute;
import ipworks.XMLAttributeList;
import ipworks.Xml;
import ipworks.XmlCharactersEvent;
import ipworks.XmlCommentEvent;
import ipworks.XmlEndElementEvent;
import ipworks.XmlEndPrefixMappingEvent;
import ipworks.XmlErrorEvent;
import ipworks.XmlEvalEntityEvent;
import ipworks.XmlEventListener;
import ipworks.XmlIgnorableWhitespaceEvent;
import ipworks.XmlMetaEvent;
import ipworks.XmlPIEvent;
import ipworks.XmlSpecialSectionEvent;
import ipworks.XmlStartElementEvent;
import ipworks.XmlStartPrefixMappingEvent;
import ipworks.XmlXMLEvent;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;

final class TransportActivityCgi extends CgiPage implements XmlEventListener {
	private static final int logBaseCode = 31000;
	private static final int refreshSeconds = 60;

	/**
	 * These two arrays are parallel. Entry i of historyColumnTags names the XML element or
	 * attribute whose value fills the column titled historyColumnTitles[i]. Both arrays hold 11
	 * entries, matching the 11-slot rows.
	 */
	private static final String[] historyColumnTitles = {
		"Date", "Time", "Agent Type", "Destination", "Action", "Detail",
		"Report Type", "Report Time", "Device Name", "Device Location", "Filesize"
	};
	private static final String[] historyColumnTags = {
		"date", "time", "AgentType", "AgentDest", "Code", "Text",
		"ReportType", "Detail", "Name", "Location", "Filesize"
	};

	/**
	 * This becomes true only at the end of initialize. While it is false, render writes an error
	 * message instead of the page body.
	 */
	private boolean cgiConfigured;
	private String pendingTextA;
	private String pendingTextB;
	private String pendingTextC;
	private String pendingTextD;
	private String pendingTextE;
	private String pendingTextF;
	private String pendingTextG;
	private String ftpDirectory;
	/**
	 * A new parser is created for each history parse. startElement reads the current element's
	 * attributes from this field, so it must hold the parser that is firing events.
	 */
	private Xml xmlParser;
	/**
	 * Holds finished history rows, newest first, because endElement inserts each row at the front.
	 */
	private LinkedList historyRows;
	/**
	 * Index in currentRow of the element now open. A value of 11 means the element matched no
	 * column, and its text is dropped.
	 */
	private int currentColumn;
	/**
	 * The row being filled by the parser callbacks. When an ACTION element closes, this is
	 * replaced with a new array, so rows already in historyRows are not overwritten.
	 */
	private String[] currentRow;

	TransportActivityCgi(CgiRequest req) {
		super(req);
		initialize();
	}

	TransportActivityCgi(StringBuffer templateName) {
		super(templateName);
		initialize();
	}

	/**
	 * Both constructors call this. Every slot starts as "" rather than null because characters
	 * appends with +=, and a null slot would produce the text "null".
	 */
	private void initialize() {
		cgiConfigured = false;
		currentRow = new String[11];
		for (int i = 0; i < currentRow.length; i++) {
			currentRow[i] = "";
		}
		historyRows = new LinkedList();
		ftpDirectory = ConfigManager.getStringOrDefault("FTPdirectory", "ftpDir");
		cgiConfigured = true;
	}

	private void writeAgentsTable() {
		int agentTotal = Transport.countAgents();
		Enumeration allAgents = Transport.agents();
		String[] headerCells = {"Type", "Destination", "Enabled?"};
		write("<h3>Current Transport Agents</h3>\n");
		// With no agents, only the heading and a message are written, and the table is skipped.
		if (agentTotal <= 0) {
			write("<p><bold>No Agents defined !</bold></p>\n");
			return;
		}
		write("<p>Agents will be called in the order shown until file transfer is successful.</p>\n");
		write("<p><table border>");
		writeHeaderRow(headerCells);
		while (allAgents.hasMoreElements()) {
			Transport nextAgent = (Transport) allAgents.nextElement();
			// Rows appear in the order Transport.agents() returns them, which the text above
			// presents as the calling order.
			write("<tr><td>" + nextAgent.getProtocol() + "</td><td>" + nextAgent.getIdentity() + "</td><td>" + nextAgent.isEnabled() + "</td></tr>");
		}
		write("</table></p>\n");
		write("<p>Different Agents, or a different order may be specified from the <A href=\"configDta.jlml\"> Transport Agent Configuration Page</A>.</p>\n");
	}

	private void writeTransportStatus() {
		write("<h3>Current Transport Status</h3>\n");
		write("<p>" + Transport.statusText());
		write("\n<br>Time now: " + StringUtil.formatDate(new Date(), StringUtil.TIME_FORMAT)
			+ ".\n<br>This page will be refreshed after " + refreshSeconds + " seconds.</p>\n");
	}

	private static HtmlBlock buildStatusMessage() {
		HtmlBlock statusBlock = new HtmlBlock("currentTransportStatus");
		statusBlock.setAttribute("transportStatus", Transport.statusText());
		statusBlock.setAttribute("time", StringUtil.formatDate(new Date(), StringUtil.TIME_FORMAT));
		statusBlock.setAttribute("refreshRate", (long) refreshSeconds);
		return statusBlock;
	}

	private void writeAwaitingTransmission() {
		String[] headers = {"Time", "Site Id.", "Serial Nr.", "Name", "Location", "Report Type", "Size"};
		// Each entry is the DumpWriter field number for the header at the same position. For
		// example, field 2 fills Time and field 21 fills Size.
		int[] fields = new int[] { 2, 12, 11, 8, 7, 22, 21 };
		String[] categoryLabels = { "Incident Reports", "Periodic Files (Daily Reports)" };
		int anyRows = 0;
		int section;
		List sectionRows;
		write("<h3>Awaiting Transmission to Acme Storage</h3>\n");
		// Section 0 uses listPending(true) and is labelled as incident reports; section 1 uses
		// listPending(false) for periodic files. writeSectionHeader runs only for a section that
		// has at least one file.
		for (section = 0; section < 2; section++) {
			int started = 0;
			sectionRows = DumpWriter.listPending(section == 0);
			for (Iterator rowIter = sectionRows.iterator(); rowIter.hasNext();) {
				DumpWriter nextFile = (DumpWriter) rowIter.next();
				if (started == 0) {
					writeSectionHeader(categoryLabels[section], headers);
					started = 1;
				}
				write("<tr>");
				for (int c = 0; c < fields.length; c++) {
					write("<td>" + nextFile.getField(fields[c]) + "</td>");
				}
				write("</tr>\n");
				anyRows = 1;
			}
			write("</table></p>\n");
		}
		if (anyRows == 0) {
			write("<p>There are no files awaiting transmission to Acme Storage.</p>\n");
		}

		// The Stop/Start form is shown only when isAllowed(4096, false) passes. Which button
		// appears depends on Transport.isRunning(), and the posted value is acted on in render.
		if (isAllowed(4096, false)) {
			write("<form method=\"post\" action=\"CGI-CALLHOMEHISTORY\">\n");
			if (Transport.isRunning()) {
				write("<input type=\"submit\" name=\"cmd\" value=\"Stop Transport Activity\">\n");
				write("<p>Stop all current transport activity.\n");
				write("<br>Activity is restarted when another report is produced, or is manually restarted.</p>\n");
			} else {
				write("<input type=\"submit\" name=\"cmd\" value=\"Start Transport Activity\">\n");
				write("<p>Manually restart transport activity.</p>");
			}
			write("</form>\n");
		}
	}

	/**
	 * Builds the same content as writeAwaitingTransmission, but as one HtmlTable for the partial
	 * response. Rows from both sections go into a single grid, the headers are set when the first
	 * file is found, and the Stop/Start choice becomes a note instead of a form.
	 */
	private HtmlBlock buildAwaitingGrid() {
		String[] headers = {"Time", "Site Id.", "Serial Nr.", "Name", "Location", "Report Type", "Size"};
		int[] fields = new int[] { 2, 12, 11, 8, 7, 22, 21 };
		HtmlTable awaitGrid = new HtmlTable("Awaiting Transmission to Acme Storage")
			.setCssClass("grid").setBorder(1).setId("Awaiting");
		int anyRows = 0;
		int section;
		for (section = 0; section < 2; section++) {
			int started = 0;
			List sectionRows = DumpWriter.listPending(section == 0);
			for (Iterator rowIter = sectionRows.iterator(); rowIter.hasNext();) {
				DumpWriter nextFile = (DumpWriter) rowIter.next();
				if (started == 0) {
					awaitGrid.setHeaders(headers);
					started = 1;
				}
				awaitGrid.addRow();
				for (int c = 0; c < fields.length; c++) {
					awaitGrid.addCell(nextFile.getField(fields[c]));
				}
				anyRows = 1;
			}
		}
		if (anyRows == 0) {
			awaitGrid.addNote("There are no files awaiting transmission to Acme Storage.");
		}
		if (isAllowed(4096, false)) {
			if (Transport.isRunning()) {
				awaitGrid.addNote("Stop Transport Activity");
			} else {
				awaitGrid.addNote("Start Transport Activity");
			}
		}
		return awaitGrid.build();
	}

	@Override
	protected final String getTitle() {
		return "Transport History";
	}

	private String infoForState(int stateNr) {
		switch (stateNr) {
		case 1:
			return null;
		case 2:
			return null;
		case 3:
			return null;
		case 4:
			return null;
		case 5:
			return null;
		case 6:
			return null;
		case 7:
			return null;
		default:
			return "No Info";
		}
	}

	private void writeTransportHistory() {
		write("<h3>Transport History</h3>\n");
		write("<p><table border>");
		writeHeaderRow(historyColumnTitles);
		// The history is read from the file named by Transport.inputFile each time the page is
		// rendered.
		String xmlFilePath = Transport.inputFile;
		try {
			xmlParser = new Xml();
			// The parser gets its runtime license from ConfigManager.buildKey(0), and this object
			// is registered as listener before any input is set.
			xmlParser.setRuntimeLicense(ConfigManager.buildKey(0));
			xmlParser.addXmlEventListener(this);
		} catch (TooManyListenersException noListeners) {
			Logger.log(603, "TOO MANY LISTENERS");
			return;
		}
		try {
			xmlParser.setInputFile(xmlFilePath);
			xmlParser.parse();
		} catch (IPWorksException ipworksFailure) {
			Logger.log(605, "IPWorks Exception: " + ipworksFailure);
		}
		Iterator rowIterator = historyRows.iterator();
		while (rowIterator.hasNext()) {
			String[] historyRow = (String[]) rowIterator.next();
			write("<tr>");
			for (int col = 0; col < historyRow.length; col++) {
				// Values come from the XML file and pass through escape before being placed in a
				// cell.
				write("<td>" + escape(historyRow[col]) + "</td>");
			}
			write("</tr>");
		}
		write("</table></p>\n");
	}

	/**
	 * Parses the history the same way as writeTransportHistory but fills an HtmlTable. If the
	 * listener cannot be added, the grid is returned with only its headers.
	 */
	private HtmlBlock buildHistoryGrid() {
		HtmlTable histGrid = new HtmlTable("Transport History")
			.setCssClass("grid").setBorder(1).setId("History");
		histGrid.setHeaders(historyColumnTitles);
		String xmlFilePath = Transport.inputFile;
		try {
			xmlParser = new Xml();
			xmlParser.setRuntimeLicense(ConfigManager.buildKey(0));
			xmlParser.addXmlEventListener(this);
		} catch (TooManyListenersException noListeners) {
			Logger.log(603, "TOO MANY LISTENERS");
			return histGrid.build();
		}
		try {
			xmlParser.setInputFile(xmlFilePath);
			xmlParser.parse();
		} catch (IPWorksException ipworksFailure) {
			Logger.log(605, "IPWorks Exception: " + ipworksFailure);
		}
		Iterator rowIterator = historyRows.iterator();
		while (rowIterator.hasNext()) {
			String[] historyRow = (String[]) rowIterator.next();
			histGrid.addRow();
			for (int col = 0; col < historyRow.length; col++) {
				histGrid.addCell(historyRow[col]);
			}
		}
		return histGrid.build();
	}

	@Override
	public final void render() {
		// Without a request, the status code, refresh tag, title and page heading are skipped, but
		// the rest of the page is still written.
		if (request != null) {
			request.setStatus(200);
			write("\r\n");
		}
		// A partial request gets only the TransportDetail block and returns early. It performs no
		// command handling and writes no page wrapper.
		if (request != null && request.isPartialRequest()) {
			HtmlBlock detail = new HtmlBlock("TransportDetail");
			HtmlBlock statusBlock = new HtmlBlock("currentTransportStatus");
			statusBlock.setAttribute("transportStatus", Transport.statusText());
			statusBlock.setAttribute("time", StringUtil.formatDate(new Date(), StringUtil.TIME_FORMAT));
			statusBlock.setAttribute("refreshRate", (long) refreshSeconds);
			detail.addChild(statusBlock);
			detail.addChild(buildAwaitingGrid());
			detail.addChild(buildHistoryGrid());
			write(detail.toString());
			return;
		}
		write("\n<html><head>\n");
		write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n");
		if (request != null) {
			// Together with the next write this produces content=60; URL=CGI-CALLHOMEHISTORY>,
			// which reloads this same page after refreshSeconds.
			write("<meta http-equiv=\"Refresh\" content=" + refreshSeconds);
			write("; URL=CGI-CALLHOMEHISTORY>\n<title>");
		}
		if (output != null) {
			writeSession();
		}
		if (request != null) {
			write("Transport Activity");
			write("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head>"
				+ "<body>\n");
			write("<h2>Transport Activity Display</h2>");
		}
		if(cgiConfigured) {
			// Commands are acted on only when output is null, a cmd parameter is present, and
			// isAllowed(8192) passes.
			if(output == null) {
				String cmd = getParam("cmd");
				if((cmd != null) && isAllowed(8192)) {
					Logger.log(31400,"CMD="+cmd);
					// Matching is by prefix. "Stop Transport Activity" stops transport, "Start
					// Transport Activity" starts it, and "Request Report" sets
					// userReportRequested, which the form below reads. Any other value is set to
					// null, so no pause follows.
					if(cmd.startsWith("Stop")) {
						Transport.stop();
					} else if(cmd.startsWith("Start")) {
						Transport.start();
					} else if (cmd.startsWith("Request")){
						hds.hitrack.dfmon.HitDFmon.instance.userReportRequested = true;
					} else {
						cmd = null;
					}
					if (cmd != null) {
						// A Command was processed
						try{
							// After a recognised command, the thread waits one second before any
							// status is written. An interrupt aborts the page with
							// AbortException(true).
							Thread.sleep(1000L);
						} catch(InterruptedException ee){
							throw new AbortException(true);
						}
					}
				}
			}
			// The sections are written in a fixed order: status, agents, awaiting files, history,
			// then the report request form.
			writeTransportStatus();
			// Describe ALL current agents
			writeAgentsTable();
			writeAwaitingTransmission();
			writeTransportHistory();
			if ( ( isAllowed( 4096, false) ) ) {
				write( "<H3>Request Daily Report</H3>");
				// While a requested report is still flagged, a message replaces the form, so a
				// second request cannot be posted from this page.
				if ( hds.hitrack.dfmon.HitDFmon.instance.userReportRequested ) {
					write( "<p>A report is currently being produced.</p>\n");
				} else {
					write( "<FORM METHOD=\"POST\" ACTION=\"/CGI-CALLHOMEHISTORY\" >");
					write( "<P>Press the 'Request Report' Button to generate a Daily Report.<br>The requested report will not alter the generation of reports at the configured time.</P>\n" );
					write( "<P><INPUT TYPE=\"SUBMIT\" NAME=\"Cmd\" VALUE=\"Request Report\"></INPUT></P>");
					write("<P>Note that the 'Daily Report' is sent to Acme Storage and is not visible to users of this system.</P>\n");
					write( "</P></FORM>\n" );
				}
			}
		} else {
			write("<p><bold>Could Not Configure CGI.</bold></p>\n");
		}
		write("<hr></body></html>");
	}

	/**
	 * Builds the same TransportDetail block as the partial branch of render, taking the status
	 * child from buildStatusMessage.
	 */
	private void writeDetailXml() {
		HtmlBlock detail = new HtmlBlock("TransportDetail");
		detail.addChild(buildStatusMessage());
		detail.addChild(buildAwaitingGrid());
		detail.addChild(buildHistoryGrid());
		write(detail.toString());
	}

	/**
	 * Performs the same command handling as render, written as early returns. Nothing happens when
	 * output is set, cmd is absent, the 8192 check fails, or cmd has no known prefix. The
	 * one-second pause follows only a recognised command.
	 */
	private void handleCommand() {
		if (output != null) {
			return;
		}
		String cmd = getParam("cmd");
		if (cmd == null) {
			return;
		}
		if (!isAllowed(8192)) {
			return;
		}
		Logger.log(31400, "CMD=" + cmd);
		if (cmd.startsWith("Stop")) {
			Transport.stop();
		} else if (cmd.startsWith("Start")) {
			Transport.start();
		} else if (cmd.startsWith("Request")) {
			HitDFmon.instance.userReportRequested = true;
		} else {
			return;
		}
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException sleepInterrupted) {
			throw new AbortException(true);
		}
	}

	/**
	 * Writes the same report request section as render: the whole section needs isAllowed(4096,
	 * false), and a pending request shows a message instead of the form.
	 */
	private void writeRequestReportForm() {
		if (!isAllowed(4096, false)) {
			return;
		}
		write("<H3>Request Daily Report</H3>");
		if (HitDFmon.instance.userReportRequested) {
			write("<p>A report is currently being produced.</p>\n");
			return;
		}
		write("<FORM METHOD=\"POST\" ACTION=\"/CGI-CALLHOMEHISTORY\" >");
		write("<P>Press the 'Request Report' Button to generate a Daily Report.<br>The requested report will not alter the generation of reports at the configured time.</P>\n");
		write("<P><INPUT TYPE=\"SUBMIT\" NAME=\"Cmd\" VALUE=\"Request Report\"></INPUT></P>");
		write("<P>Note that the 'Daily Report' is sent to Acme Storage and is not visible to users of this system.</P>\n");
		write("</P></FORM>\n");
	}
	
	@Override
	public final void characters(XmlCharactersEvent eventData) {
		if (currentColumn < currentRow.length) {
			currentRow[currentColumn] += new String(eventData.text);
		}
	}

	@Override
	public final void comment(XmlCommentEvent eventData) {}

	@Override
	public final void endPrefixMapping(XmlEndPrefixMappingEvent eventData) {}

	@Override
	public final void error(XmlErrorEvent eventData) {}

	@Override
	public final void evalEntity(XmlEvalEntityEvent eventData) {}

	@Override
	public final void ignorableWhitespace(XmlIgnorableWhitespaceEvent eventData) {}

	@Override
	public final void meta(XmlMetaEvent eventData) {}

	@Override
	public final void PI(XmlPIEvent eventData) {}

	@Override
	public final void specialSection(XmlSpecialSectionEvent eventData) {}

	@Override
	public final void startPrefixMapping(XmlStartPrefixMappingEvent eventData) {}

	@Override
	public final void XML(XmlXMLEvent eventData) {}

	@Override
	public final void endElement(XmlEndElementEvent eventData) {
		String closeTag = eventData.element;
		if ("ACTION".equals(closeTag)) {
			historyRows.addFirst(currentRow);
			currentRow = new String[11];
			for (int i = 0; i < currentRow.length; i++) {
				currentRow[i] = "";
			}
		}
	}

	@Override
	public final void startElement(XmlStartElementEvent eventData) {
		String openTag = eventData.element;
		// Opening an ACTION element clears any values set since the last ACTION closed, for
		// example by matching elements outside any ACTION.
		if (openTag.equals("ACTION")) {
			for (int i = 0; i < currentRow.length; i++) {
				currentRow[i] = "";
			}
		}
		// Finds the column whose tag equals the element name. For example, <Code> sets
		// currentColumn to 4, and an unknown name leaves it at 11.
		for (currentColumn = 0; currentColumn < 11;) {
			if (openTag.equals(historyColumnTags[currentColumn])) {
				break;
			} else {
				currentColumn++;
			}
		}
		// Attributes whose names match a column tag write that column directly and replace any
		// earlier value. For example, <ACTION date="d" time="t"> fills columns 0 and 1.
		XMLAttributeList attributes = xmlParser.getXAttributes();
		for (int a = 0; a < attributes.size(); a++) {
			XMLAttribute attr = attributes.item(a);
			for (int c = 0; c < 11; c++) {
				if (attr.getName().equals(historyColumnTags[c])) {
					currentRow[c] = attr.getValue();
					break;
				}
			}
		}
	}
}
