/*
 * Builds the device report page for a Cb2500Record, either streamed as HTML through write() by
 * render() or assembled as a node tree by renderToString(). render() first acts on a posted cmd:
 * "fetch dump" queues the target with GenericDumpFetch and sets initialized, which hides the fetch
 * form in this response, while a missing or non-POST request clears it. It then writes the
 * inherited report, the record's event table, the fetch form when a request exists, and the
 * reference id. The summary and alerts sections write nothing.
 */
package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.List;

final class Cb2500DumpPage extends HtmlReportPage
{	
	/**
	 * Builds a page for a single record; referenceId is set only when the record is non-null, so
	 * render() can still reach its invalid-reference message.
	 */
	Cb2500DumpPage(Cb2500Record record, boolean enabled)
	{
		super(null, record);
		target = record;
		if(target != null)
			referenceId = target.getId();
		this.enabled = enabled;
		pageMode = DumpMode.ONE;
	}
	Cb2500DumpPage(CgiRequest request) // one arg constructor
	{
		super(request);
	}
	Cb2500DumpPage(StringBuffer output, Device device) // two arg constructor
	{
		super(output, device);
	}
	@Override
	protected final void writeSummary(ChassisInfo chassisInfo)
	{
	}
	@Override
	protected final void writeAlerts(ChassisInfo chassisInfo)
	{
	}
	@Override
	protected final void writeCooling(ChassisInfo chassisInfo)
	{
			write("<p><table border><tr><th colSpan=3>Redundancy</th></tr>" +
					"<tr><th>Management Module</th>" +
					"<th>Power Supply</th>" +
					"<th>Fan</th></tr>");
			// Chassis fields 10, 11 and 12 fill the three columns in header order, one cell each.
			int[] indexes = { 10, 11, 12 };
			write("<tr>");
			for(int i = 0; i < indexes.length; i++)
			{
				writeTableCell(chassisInfo.getField(indexes[i]));
			}
			write("</tr></table></p>\n");
	}
	@Override
	protected final void writePowerSupplies(ChassisInfo chassisInfo) {
		HtmlTable table = new HtmlTable("Redundancy");
		table.setHeaders(new String[] {"Management Module", "Power Supply", "Fan"});
		int[] indexes = { 10, 11, 12 };
		table.addRow();
		for(int i = 0; i < indexes.length; i++)
		{
			table.addCell(chassisInfo.getField(indexes[i]));
		}
		// Appends to componentsNode, so that node must already exist when this runs.
		componentsNode.appendChild(table.toHtml());
	}

	
	private void writeBladeDetails()
	{
		// The cast assumes target came from a Cb2500Record; a null or empty list writes a single
		// No Events heading instead of a table.
		List<EventRecord> eventList = ((Cb2500Record)target).getAllEvents();
		if(eventList != null && eventList.size() > 0)
		{
			final String[] headers = {"Date / Time", "Event Code", "Source", "Factor", "Detail"};
			writeTableHeader("Events", headers);
			Iterator<EventRecord> iter = eventList.iterator();
			while(iter.hasNext())
			{
				EventRecord event = iter.next();
				write("<tr>");
				writeTableCell(event.getTimestamp());
				writeTableCell(event.eventCode);
				writeTableCell(event.source);
				writeTableCell(event.factor);
				// Line breaks in the detail text become <br> so multi-line details stay split in
				// the HTML cell; the tree path shows getSummary() instead.
				writeTableCell(event.detail.replace("\n", "<br>"));
				write("</tr>");
			}
			write("</table></p>\n");			
		}
		else
		{
			write("<p><h2>No Events</h2></p>\r\n");
		}		
	}
	
	private void buildBladeDetailsNode()
	{
		// A fresh components block is made on each call and wrapped in an Events section appended
		// to rootNode before any rows are added.
		componentsNode = new HtmlBlock("components").setIndent(1);
		// add to root
		HtmlBlock eventsNode = buildSection("Events", componentsNode);
		rootNode.appendChild(eventsNode);
		// add data
		List<EventRecord> eventList = ((Cb2500Record)target).getAllEvents();
		if(eventList != null && eventList.size() > 0)
		{
			final String[] headers = {"Date / Time", "Event Code", "Source", "Factor", "Detail"};
			HtmlTable eventsTable = new HtmlTable("Events");
			eventsTable.setStyle("grid");
			eventsTable.setHeaders(headers);
			Iterator<EventRecord> iter = eventList.iterator();
			while(iter.hasNext())
			{
				EventRecord event = iter.next();
				eventsTable.addRow();
				eventsTable.addCell(event.getTimestamp());
				eventsTable.addCell(event.eventCode);
				eventsTable.addCell(event.source);
				eventsTable.addCell(event.factor);
				eventsTable.addCell(event.getSummary());
			}
			componentsNode.appendChild(eventsTable.toHtml());
		}
		else
		{
			componentsNode.appendChild(buildMessageNode("No Events"));
		}			
	}
	
	private void writeBladeComponentsHtml()
	{
		// startDumpFetch(false) is the left operand, so it is called on every render with a
		// request, even when initialized already hides the form.
		if(((BladeDumpDevice)target).startDumpFetch(false) && !initialized)
		{
			// The form posts back to this page's model name with ref set to the target id; the
			// button value Fetch Dump matches render()'s case-insensitive "fetch dump" check.
			write("<p>Request a dump file be produced and sent to the report center.<br>" +
					"<form method=post action=\"CGI-CB2500DISPLAY\">\n" +
					"<input type=\"hidden\" name=\"ref\" value=\"" + target.getId() + "\">\n" +
					"<input type=\"submit\" name=\"cmd\" value=\"Fetch Dump\">\n" +
					"Previous Fetch Result: " + ((BladeDumpDevice)target).dumpUser + "</form></p>\n");	
		}
		else
		{	
			write("<p>A Dump File is currently being produced</p>");
		}		
	}
	
	@Override
	protected final String getModelName()
	{
		return "CGI-CB2500DISPLAY";
	}    
	@Override
	protected final String[] getLedNames()
	{
		return  Cb2500Record.ALARM_CODES;
	}    
	@Override
	protected final String[] getFirmwareNames()
	{
		return Cb2500Record.CONFIG_SECTIONS;
	}
	// special formatted contents of body
	@Override
	protected final void render()
	{
		if(target == null)
		{
			write("<p> <strong>LOGIC ERROR!</strong>\n");
			write("<br>Supplied reference was invalid.</p>\n");
			return;
		}
		
		if(request != null && request.getMethod().equalsIgnoreCase("post"))
		{
			String action = getParameter("cmd");
			if("fetch dump".equalsIgnoreCase(action))
			{
				GenericDumpFetch.enqueue(target);
				// block any further requests
				initialized = true;				
			}
			else
			{
				Logger.log(90600, "No Command !");
			}
		}
		else
		{
			initialized = false;	
		}
		super.writeHtmlReport(target.getFieldString(-10));		
		this.writeBladeDetails();
		if(request != null)
			this.writeBladeComponentsHtml();
		writeReference(referenceId);
	}
	
	protected final String renderToString()
	{
		// The report node is built first, then the events and dump-fetch parts; report is turned
		// into text only after both have run.
		HtmlBlock report = buildReportNode();
		buildBladeDetailsNode();
		this.buildDumpFetchNode();
		return report.toString();
	}
}
