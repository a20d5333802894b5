/*
 * Renders the Central Dump Fetch status page as HTML, and through writeStatusText as plain text.
 * Both paths use the same two HTML tables: one lists every transport agent whose protocol is
 * HTTPS, read from Transport, and one lists the queued dump requests held by
 * CentralDumpFetch.instance. An empty string from either builder means there is nothing to show,
 * and a short heading is written in its place. The text path turns each HTML table into text with
 * HtmlTableFormatter.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

final class CentralDumpFetchCgi extends CgiPage {
	private static final int fetchTimeoutMillis = 90000;

	CentralDumpFetchCgi(CgiRequest req) {
		super(req);
	}

	CentralDumpFetchCgi(StringBuffer templateName) {
		super(templateName);
	}

	private static void emptyHook() {
		return;
	}

	/**
	 * Null and empty input both produce "<td><br></td>". Any other text is escaped first, so "a&b"
	 * gives "<td>a&amp;b</td>".
	 */
	private static String tableCell(String str) {
		if (str == null) {
			str = "";
		}
		return "<td>" + (str.length() > 0 ? encodeText(str) : "<br>") + "</td>";
	}

	/**
	 * Each character is handled once, so "&lt;" becomes "&amp;lt;" and "a<b" becomes "a&lt;b".
	 */
	private static String encodeText(String str) {
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			// Only these five characters are replaced. Every other character, including non-ASCII
			// ones, is copied unchanged.
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

	@Override
	final void render() {
		// When the check for 256 fails, nothing is written, not even the status code.
		if (!isAllowed(256)) {
			return;
		}
		response.setStatus(200);
		write("\r\n");
		write("\n<html><head>\n");
		write("<title>" + "Acme Storage Remote Ops Monitor Agent: Central Dump Fetch Status");
		write("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");
		write("<h2>Central Dump Fetch Status</h2>" + "\r\n");
		write("<p>This page shows the status of Central Dump Fetch Polling.<br>"
			+ "Central Dump Fetch can be enabled on any configured HTTPs<br>"
			+ "This page produced at "
			+ StringUtil.formatDate(new Date(), StringUtil.REPORT_TIME_FORMAT) + "."
			+ "</p>" + "\r\n");
		String serverTable = buildCentralServerTable();
		if (serverTable.length() > 0) {
			write(serverTable);
		} else {
			write("<h3>No Dump Fetch Centers Defined</h3>" + "\r\n");
		}
		// The dump table reads CentralDumpFetch.instance, so a null instance is handled as an
		// empty queue and the no-requests heading appears. The server table is still built because
		// it reads only Transport.
		String dumpTable = CentralDumpFetch.instance == null ? "" : buildDumpRequestTable();
		if (dumpTable.length() > 0) {
			write(dumpTable);
		} else {
			write("<h3>No Dump Requests Queued</h3>" + "\r\n");
		}
	}

	final void writeStatusText() {
		// Unlike render, the text form reports a null instance as disabled and skips both tables.
		if (CentralDumpFetch.instance == null) {
			write("\r\n\r\n Central Dump Fetch is Disabled\r\n");
			return;
		}
		write("\r\n\r\n   Central Dump Fetch Status\r\n");
		String centralTableHtml = buildCentralServerTable();
		if (centralTableHtml.length() <= 0) {
			write("No Dump Fetch Centers Defined\r\n");
		} else {
			write(new HtmlTableFormatter(centralTableHtml).toText());
		}
		String dumpTableHtml = buildDumpRequestTable();
		if (dumpTableHtml.length() <= 0) {
			write("No Dump Requests Queued\r\n");
		} else {
			write(new HtmlTableFormatter(dumpTableHtml).toText());
		}
	}

	private String buildDumpRequestTable() {
		// The list comes back already sorted and is shown in that order. An empty list returns ""
		// so that callers print their no-requests message.
		List dumpRequests = CentralDumpFetch.instance.getSortedDumpRequests();
		if (dumpRequests.isEmpty()) {
			return "";
		}
		StringBuilder tableBuilder = new StringBuilder();
		tableBuilder.append("<p><table border><caption><strong>Dump Requests</strong></caption>");
		tableBuilder.append("<tr><th>Start Time</th><th>Device Type</th><th>Serial</th>"
			+ "<th>Status</th><th>Center Status</th><th>Initiator</th><th>Reason</th>"
			+ "<th>Comment</th><th>SR Case #</th></tr>");
		Iterator iter = dumpRequests.iterator();
		while (iter.hasNext()) {
			DumpFetchRequest dir = (DumpFetchRequest) iter.next();
			// Cells follow the header order above: field 9 fills Start Time, field 2 Device Type,
			// field 7 Serial, and so on to field 8 for SR Case #. Each value goes through
			// tableCell.
			tableBuilder.append("<tr>"
				+ tableCell(dir.getField(9)) 
				+ tableCell(dir.getField(2))
				+ tableCell(dir.getField(7))
				+ tableCell(dir.getField(11))
				+ tableCell(dir.getField(12))
				+ tableCell(dir.getField(4))
				+ tableCell(dir.getField(5))
				+ tableCell(dir.getField(1))
				+ tableCell(dir.getField(8))
				+ "</tr>");
		}
		tableBuilder.append("</table></p>\n");
		return(tableBuilder.toString());
	}

	private static String buildCentralServerTable() {
		StringBuilder tableBuilder = new StringBuilder();
		Transport agent = null;
		HttpsTransport httpsAgent = null;
		boolean firstLoop = true;
		// Agents are numbered from 1 up to countAgents() inclusive. Null slots and non-HTTPS
		// agents are skipped.
		for(int i=1;i<=Transport.countAgents();i++){
			agent = Transport.getAgent(i);
			if (agent != null) {
				if( agent.getProtocol().equals("HTTPS") ) {
					// The caption and header row are added only when the first HTTPS agent is
					// found. If firstLoop is still true after the loop, no HTTPS agent exists and
					// the method returns "".
					if( firstLoop ) {
						firstLoop = false;
						tableBuilder.append("<p><table border><caption><strong>Central Servers</strong></caption>");
						tableBuilder.append("<tr><th>Server URL</th><th>Last Contact</th><th># Requests Last Contact</th></tr>");
					}
					httpsAgent = (HttpsTransport) agent;
					// Fields 1, 6 and 7 fill the Server URL, Last Contact and # Requests Last
					// Contact columns.
					tableBuilder.append("<tr><td>"+ httpsAgent.getField(1)
						+ "</td><td>"+ httpsAgent.getField(6)
						+ "</td><td>"+ httpsAgent.getField(7)
						+ "</td></tr>");
				}
			}
		}
		if (firstLoop) {
			// no HTTPs Agents
			return "";
		}
		tableBuilder.append("</table></p>\n");
		return(tableBuilder.toString());
	}
}
