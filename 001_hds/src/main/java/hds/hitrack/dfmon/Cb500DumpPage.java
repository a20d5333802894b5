/*
 * Produces the report page for a Cb500Record in two ways: render() writes HTML straight out with
 * write(), and renderToString() builds HtmlBlock nodes and returns their text. On a POST whose cmd
 * is "fetch dump", render() hands the target to GenericDumpFetch and sets initialized so the fetch
 * form is not offered again in that response; without a POST, initialized is reset. The body then
 * holds the inherited report, an events table, the fetch form when there is a request, and the
 * reference id. The summary and alerts hooks are empty.
 */
package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.List;

final class Cb500DumpPage extends HtmlReportPage
{	
	/**
	 * Sets up a one-record page; with a null record referenceId stays unset and render() shows
	 * only the invalid-reference text.
	 */
	Cb500DumpPage(Cb500Record record, boolean enabled)
	{
		super(null, record);
		target = record;
		if(target != null)
			referenceId = target.getId();
		this.enabled = enabled;
		pageMode = DumpMode.ONE;
	}
	Cb500DumpPage(CgiRequest request) // one arg constructor
	{
		super(request);
	}
	Cb500DumpPage(StringBuffer output, Device device) // two arg constructor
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
			// Fields 10 to 12 of the chassis info map to the Management Module, Power Supply and
			// Fan columns in that order.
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
		// Relies on componentsNode having been created before this call.
		componentsNode.appendChild(table.toHtml());
	}

	
	private void writeBladeDetails()
	{
		// Casting assumes target is a Cb500Record; when the list is null or empty only a No Events
		// heading is written.
		List<EventRecord> eventList = ((Cb500Record)target).getAllEvents();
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
				// Newlines in detail are turned into <br> so each line shows separately; the
				// node-tree path uses getSummary() here instead.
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
		// Each call replaces componentsNode and hangs a new Events section on rootNode before the
		// event rows are added to it.
		componentsNode = new HtmlBlock("components").setIndent(1);
		// add to root
		HtmlBlock eventsNode = buildSection("Events", componentsNode);
		rootNode.appendChild(eventsNode);
		// add data
		List<EventRecord> eventList = ((Cb500Record)target).getAllEvents();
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
		// Because startDumpFetch(false) comes first in the condition, it runs whenever a request
		// is present, even if initialized is already true.
		if(((BladeDumpDevice)target).startDumpFetch(false) && !initialized)
		{
			// Submitting sends cmd=Fetch Dump and ref=target id to the model name; render()
			// compares cmd case-insensitively with "fetch dump".
			write("<p>Request a dump file be produced and sent to the report center.<br>" +
					"<form method=post action=\"CGI-CB500DISPLAY\">\n" +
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
		return "CGI-CB500DISPLAY";
	}    
	@Override
	protected final String[] getLedNames()
	{
		return  Cb500Record.ALARM_CODES;
	}    
	@Override
	protected final String[] getFirmwareNames()
	{
		return Cb500Record.CONFIG_SECTIONS;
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
		// Builds the report node, then the events and dump-fetch parts, and converts report to
		// text only after both are done.
		HtmlBlock report = buildReportNode();
		buildBladeDetailsNode();
		this.buildDumpFetchNode();
		return report.toString();
	}
}
