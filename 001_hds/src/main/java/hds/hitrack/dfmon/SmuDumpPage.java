/*
 * Shows an SMU device with its clusters and its diagnostic dump-file state, in one of two forms.
 * render() writes HTML straight to the output: device details, an optional poll timer, clusters
 * and the dump section. It also starts a dump when a POST with cmd=DumpFetch arrives. renderXml()
 * builds an HtmlBlock tree into pageTree instead. writeDumpSection, buildDumpFetchNode and
 * dumpFetchPermitted apply the same rules: field -102 must be non-null, at least 121 minutes must
 * have passed since date 22, and field -101 must be null.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.List;

/**
 * Displays the details of an SMU device, its clusters and lets the user
 * request a diagnostic dump-file.
 */


final class SmuDumpPage extends CgiPage {

	/** Reference to the selected device */
	private HsmuDumpFetch device;
	/**
	 * Set by the request and Device constructors but left at 0 by the first one; posted back as
	 * the hidden "ref" field and passed to writeFooter.
	 */
	private long deviceRef;
	/**
	 * Holds a ViewMode value; the first render() changes DEFAULT to METRICS or PLAIN.
	 */
	private int state;
	private boolean fetchAllowed;
	private final static int TIMEOUT_MS = 90000;
	private HtmlBlock pageTree;

	SmuDumpPage(HsmuDumpFetch device, boolean fetchAllowed) {
		super((StringBuffer)null);
		this.device = device;
		this.fetchAllowed = fetchAllowed;
		this.state = ViewMode.DEFAULT;
	}

	/**
	 * Construct using the cgi request information
	 *
	 * @param request information about the cgi request
	 */
	SmuDumpPage( CgiRequest request) {
		super(request);
		state = ViewMode.DEFAULT;
		// Long.parseLong throws NumberFormatException when "ref" is absent or not numeric.
		deviceRef=Long.parseLong(param("ref"));
		// The cast throws ClassCastException when the stored object is not an HsmuDumpFetch.
		device=(HsmuDumpFetch)DataStore.getSpecific2(deviceRef);
	}

	/**
	 * Construct using a StringBuffer and a device object
	 *
	 * @param out the GUI output is directed towards this buffer
	 * @param dev the device; ignored when it is not an HsmuDumpFetch
	 */
	SmuDumpPage(StringBuffer out, Device dev) {
		super(out);

		state = ViewMode.DEFAULT;
		// When dev is not an HsmuDumpFetch, device becomes null and deviceRef stays 0, so render()
		// prints the reference error.
		try {
			device = (HsmuDumpFetch) dev;
			deviceRef = device.getReference();
		}
		catch(ClassCastException err) {
			device = null;
		}
	}

	private void resetState() {
		state = ViewMode.DEFAULT;
	}

	private void writeDeviceDetails() {
		String[] col = {"Name","Location","Site ID.","Serial","Status"};
		String[] time = {"Created","Modified","Last Reported Failure","Last Communication"};

		writeHeader("Device",col);
		write("<tr><td>"+htmlEscape(device.getFieldString(0))
				+"</td><td>"+htmlEscape(device.getFieldString(1))
				+"</td><td>"+htmlEscape(device.getFieldString(4))
				+"</td><td>"+htmlEscape(device.getFieldString(3))
				+"</td>");

		// Only the low four status bits pick the cell class; for example 0x13 masks to 3 and gives
		// notMonitored.
		switch(device.getStatusBits()&0xf) {
		case 1:
			write("<td class=goodStatus>");
			break;
		case 4:
			write("<td class=badStatus>");
			break;
		case 2:
		case 5:
			write("<td class=badTime>");
			break;
		case 3:
			write("<td class=notMonitored>");
			break;
		default:
			write("<td>");
		}
		write(htmlEscape(device.getFieldString(5)) + "</tr>");
		write("</table></p>\n\r\n");

		writeHeader("Timestamps",time);
		write("<tr><td>"+ByteUtils.formatDate(device.getDate(10),ByteUtils.DATE_FORMAT)
				+"</td><td>"+ByteUtils.formatDate(device.getDate(11),ByteUtils.DATE_FORMAT)
				+"</td><td>"+ByteUtils.formatDate(device.getDate(12),ByteUtils.DATE_FORMAT)
				+"</td>");

		// Uses the same mask (15 == 0xf), so the last-communication cell is marked notMonitored
		// exactly when the status cell is.
		if((device.getStatusBits()&15) == 3)
			write("<td class=notMonitored>");
		else
			write("<td>");
		write(ByteUtils.formatDate(device.getDate(8),ByteUtils.DATE_FORMAT)
				+"</td></tr>");
		write("</table></p>\n\r\n");
		writeSummary(device);

	}

	/**
	 * The checks run in order and each failing one returns early, so the form is written only when
	 * every rule passes.
	 */
	private void writeDumpSection() {
		if(device.getFieldString(-102)==null){
			write("<p>Diagnostic Dump-Files are not allowed on this device type.<br>Set Configuration->Base-> Allow SMU Data Collection to 'Diagnostic' to allow this option.<p>\n");
			return;
		}
		Date dateTime=device.getDate(22);
		if(dateTime.getTime()==0){
			write("<p>No Diagnostic Dump-Files have been collected from this SMU.");
		} else {
			write("<p>Diagnostic Dump-Files were requested at "+ByteUtils.formatDate(dateTime,ByteUtils.DATE_FORMAT)+" by "+htmlEscape(device.getFieldString(-100)));
		}
		// Minutes since the last request: a request made 30 minutes ago gives diff 30 and the
		// message "91 minutes". A zero date gives the current epoch time in minutes, which is far
		// above 121.
		long diff=(new Date().getTime()-dateTime.getTime())/1000/60;
		if(diff<121) {
			write("<br>No Diagnostic Dump-Files allowed for "+(121-diff)+" minutes.</p>\n");
			return;
		}
		if(device.getFieldString(-101)!=null) {
			write("<br>A Dump Request is outstanding.</p>\n");
			return;
		}
		// Posts cmd=DumpFetch with the ref back to CGI-HSMUDISPLAY, where the request constructor
		// reloads the device and render() acts on the command.
		write("<br><form method=\"post\" action=\"CGI-HSMUDISPLAY\">\n");
		write("<input type=\"hidden\" name=\"ref\" value=\""+deviceRef+"\">\n");
		write("<input type=\"submit\" name=\"cmd\" value=\"DumpFetch\">\n");
		write("</form></p>\n");
		write("<p>Collect a Diagnostic Dump-File.</p>\n");
	}




	/**
	 * Makes the same decision as writeDumpSection but stores it as data on a "dump" block;
	 * pageTree must already be set by renderXml.
	 */
	private void buildDumpFetchNode() {
		// Build the 'Dump Fetch' component
		HtmlBlock dumpfetch = addSection("Dump Fetch",new HtmlBlock("components").setFlags(1));
		pageTree.add(dumpfetch);
		boolean doIt = false; // Allowed to do a dumpfetch?
		String message = "";	// Message to give reason why cannot do a dumpfetch
		String statusMsg = "";
		if(device.getFieldString(-102)==null){
			message = "Diagnostic Dump-Files are not allowed on this device type. Set Configuration->Base-> Allow SMU Data Collection to 'Diagnostic' to allow this option.";
		} else {
			Date dateTime=device.getDate(22);
			if(dateTime.getTime()==0) {
				statusMsg = "No Diagnostic Dump-Files have been collected from this SMU.";
			} else {
				statusMsg = "Diagnostic Dump-Files were requested at "+ByteUtils.formatDate(dateTime,ByteUtils.DATE_FORMAT)+ " by "+device.getFieldString(-100);
			}
			long diff=(new Date().getTime()-dateTime.getTime())/1000/60;
			if(diff<121) {
				message = "No Diagnostic Dump-Files allowed for "+(121-diff)+" minutes.";
			} else if(device.getFieldString(-101)!=null) {
				message = " A Dump Request is outstanding.";
			} else {
				doIt = true;
			}
		}
		HtmlBlock htmlObj=new HtmlBlock("dump");
		// error is true whenever doIt stays false; for an unsupported device introText is left
		// empty.
		htmlObj.put("error",!doIt);
		htmlObj.put("errorText",message);
		htmlObj.put("introText",statusMsg);
		dumpfetch.add(htmlObj);
	}




	/**
	 * Applies the writeDumpSection rules without any messages; render() calls it so a posted
	 * command cannot bypass the page's gating.
	 */
	private boolean dumpFetchPermitted() {
		if(device.getFieldString(-102)==null) {
			return false;
		}
		long diff=(new Date().getTime()-device.getDate(22).getTime())/1000/60;
		return diff>=121 && device.getFieldString(-101)==null;
	}

	private String tableCell(final String s) {
		return "<td>" + htmlEscape(s) + "</td>";
	}

	private void writeClusters() {
		if(device.isEmbedded()){
			write("<h2>This is an Embedded SMU</h2>\r\n");
			return;
		}
		// An embedded SMU or an empty server list gets a heading instead of a table.
		List<HnasCluster> clusterList=device.getServers();
		if(clusterList.isEmpty()) {
			write("<h2>No Clusters</h2>\r\n");
			return;
		}

		final String[] col = { "Index", "Name", "Location", "Cluster Name",
				"Cluster Serial Number" };
		// Gives, for each column in col, the cluster field index to show; both arrays hold five
		// entries, which matches the loop bound.
		int[] idx = { 20, // Index
				0, // Name
				1, // Location
				27, // Cluster Name
				3 }; // Cluster Serial Number
		writeHeader("Clusters", col);
		for(HnasCluster cluster: clusterList) {
			write("<tr>");
			for(int n=0; n<5; n++) {
				String str = cluster.getFieldString(idx[n]);
				write(tableCell(str));
			}
			write("</tr>");
		}
		write("</table></p>\n");
	}

	private void buildHardwareNode() {
		// Build the 'Hardware' component
		final HtmlBlock hwblock = new HtmlBlock("components").setFlags(1);
		final HtmlBlock hardware = addSection("Hardware", hwblock);
		// The section is attached before it is filled, so the early returns still leave a Hardware
		// heading holding the text message.
		pageTree.add(hardware);
		
		if(device.isEmbedded()){
			hwblock.add(textBlock("This is an Embedded SMU."));
			return;
		}
		List<HnasCluster> clusterList=device.getServers();
		if(clusterList.isEmpty()) {
			hwblock.add(textBlock("No Clusters."));
			return;
		}

		final String[] col = { "Index", "Name", "Location", "Cluster Name",
				"Cluster Serial Number" };
		int[] idx = { 20, // Index
				0, // Name
				1, // Location
				27, // Cluster Name
				3 }; // Cluster Serial Number
		final HtmlTable clusters = new HtmlTable("Clusters");
		clusters.setStyle("grid");
		clusters.setHeaders(col);
		for(HnasCluster cluster: clusterList) {
			clusters.newRow();
			for(int n=0; n<5; n++) {
				clusters.addCell(cluster.getFieldString(idx[n]));
			}
		}
		hwblock.add(clusters.toBlock());
	}

	/**
	 * Write out the main body of the page
	 */
	@Override
	protected final void render() {
		// Reached when the Device constructor was given a non-HsmuDumpFetch or when DataStore
		// returned null for the ref.
		if(device == null) {
			write("<p> <strong>LOGIC ERROR!</strong>\n");
			write("<br>Supplied reference was invalid.</p>\n");
			return;
		}

		// Set page title
		setTitle(device.getFieldString(-10));

		// request is null for the StringBuffer constructors, so only CGI requests can start a
		// dump.
		if((request != null) && request.getMethod().equalsIgnoreCase("post")) {
			String cmd = param("cmd");
			if("DumpFetch".equalsIgnoreCase(cmd)) {
				// The && short-circuit means requestFetch runs only when it is permitted; a
				// refusal or a failed start is logged and reported.
				boolean result = dumpFetchPermitted() && device.requestFetch(false);

				if(!result){
					Logger.log(600,"FAILED TO START DUMPFETCH! ");
					write("<p>DumpFetch could not be started</p>\r\n");
				}
			}else{
				Logger.log(600,"No Command !");
			}
		}
		// The details are written after the command is handled, so the dump section reflects a
		// request that was just made.
		writeDeviceDetails();
		
		// On the first render, DEFAULT becomes METRICS when featureSet contains "dismetrics" and
		// PLAIN otherwise, and the poll timer appears only for METRICS.
		switch(state) {
			case ViewMode.DEFAULT:
				boolean haveMetrics = ConfigManager.getStringOrDefault("featureSet","").indexOf("dismetrics") >= 0;
				state = haveMetrics? ViewMode.METRICS:  ViewMode.PLAIN;
				if(state != ViewMode.PLAIN) write(device.pollTimer.toHtml());
				break;
			case ViewMode.METRICS:
				write(device.pollTimer.toHtml());
				break;
		}
		
		writeClusters();
		writeDumpSection();
		writeFooter(deviceRef);
	}

	protected final String renderXml() {
		// set the title; transfer elements from template to tree; render the
		// tree
		final HtmlBlock node = addSection(device.getFieldString(-10) + device.getFieldString(3) + " Detail");
		// pageTree must be assigned before buildHardwareNode and buildDumpFetchNode, because both
		// add their sections to it.
		pageTree = buildDeviceBlock(device);
		node.add(pageTree);
		buildHardwareNode();
		buildDumpFetchNode();
		return node.toString();
	}

	private static String htmlEscape(String text) { return escape(text); }
}
