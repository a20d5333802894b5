/*
 * Builds the detail page for one device whose telemetry is kept as XML in field -202, in two
 * forms: render writes HTML text through write, and renderHtml builds an XmlElement page tree.
 * Both parse that XML and take telemetries/telemetry. Each stops with a message when the XML did
 * not load or the telemetry id text is "null", and otherwise emits Nodes, Node Groups and License
 * sections. Every section is driven by a column array whose pairs name the child element to read
 * and the header label, so writeRow and fillGridRow look cells up by name and show missing ones as
 * "Not Found".
 */
package hds.hitrack.dfmon;

import java.util.HashMap;

final class HdidDetailPage
extends CgiPage {
    private static final int timeoutMs = 90000;
    /**
     * Each pair is {child element name, column label}, in column order. The nodeGroup "members"
     * column is filled from a child added at render time.
     */
    private static final String[][] nodeColumns = new String[][]{{"id", "Id."}, {"name", "Name"}, {"resourceId", "Resource Id."}, {"agentless", "Agentless?"}, {"type", "Type"}};
    private static final String[][] nodeGroupColumns = new String[][]{{"id", "Id."}, {"name", "Name"}, {"description", "Description"}, {"accessLevel", "Acccess Level"}, {"nodeType", "Node Type"}, {"type", "Type"}, {"size", "Size"}, {"members", "Members"}};
    private static final String[][] licenseColumns = new String[][]{{"id", "Id."}, {"masterVersion", "Version"}};
    private TelemetryReporter device;
    private long reference;
    private int mode;
    private XmlNode telemetry;
    private HashMap cache;
    private boolean readOnly;
    private XmlElement content;

    /**
     * Passes a null buffer to the superclass. mode starts UNSET, so render picks the real mode on
     * its first call.
     */
    HdidDetailPage(TelemetryReporter targetDevice, boolean readOnly) {
        super((StringBuffer) null);
        this.device = targetDevice;
        this.readOnly = readOnly;
        this.mode = DeviceModes.UNSET;
    }

    HdidDetailPage(CgiRequest cgi) {
        super(cgi);
        // Long.parseLong throws NumberFormatException for a missing or non-numeric ref. An unknown
        // reference leaves device null, and render then shows the LOGIC ERROR message.
        this.reference = Long.parseLong(this.getParameter("ref"));
        this.device = (TelemetryReporter)DataStore.getSpecific2(this.reference);
        this.mode = DeviceModes.UNSET;
    }

    private void writeDeviceTable() {
        this.writeSection("Device", new String[]{"Name", "Location", "Site ID.", "Serial", "Status"});
        // Cells follow the header order: field 4 fills Site ID. and field 3 fills Serial.
        this.write("<tr><td>" + this.escape(this.device.getFieldString(0)) + "</td><td>" + this.escape(this.device.getFieldString(1)) + "</td><td>" + this.escape(this.device.getFieldString(4)) + "</td><td>" + this.escape(this.device.getFieldString(3)) + "</td>");
        // Only the low four status bits choose the cell style: 1 is good, 2 and 5 are badTime, 3
        // is notMonitored, and any other value is unstyled.
        switch (this.device.getStatusBits() & 15) {
            case 1: {
                this.write("<td class=goodStatus>");
                break;
            }
            case 2: 
            case 5: {
                this.write("<td class=badTime>");
                break;
            }
            case 3: {
                this.write("<td class=notMonitored>");
                break;
            }
            default: {
                this.write("<td>");
            }
        }
        this.write(this.escape(this.device.getFieldString(5)) + "</tr>");
        this.write("</table></p>\n\r\n");
    }

    private void writeLicenses() {
        XmlNode licNode = this.telemetry.getChild("productLicenses");
        XmlNode[] licArray = licNode.getChildren("productInformation");
        // An absent or empty list writes a heading instead of a table.
        if (licArray == null || licArray.length <= 0) {
            this.write("<h2>No License.</h2>");
            return;
        }
        this.writeTableHeader(null, "License", licenseColumns);
        int count = licArray.length;
        int i = 0;
        while (i < count) {
            XmlNode item = licArray[i];
            this.writeRow(null, item, licenseColumns);
            ++i;
        }
    }

    private void buildLicenseComponent() {
        XmlNode licNode = this.telemetry.getChild("productLicenses");
        XmlNode[] licArray = licNode.getChildren("productInformation");
        XmlElement section = new XmlElement("components").withIndent(1);
        // The section is attached before the empty check, so an empty list still shows the section
        // with its text.
        XmlElement sectionArea = this.addSection("License", section);
        this.content.add(sectionArea);
        if (licArray == null || licArray.length <= 0) {
            section.add(this.textBlock("No License."));
            return;
        }
        TableBuilder table = HdidDetailPage.createGrid(null, "License", licenseColumns);
        table.setStyle("grid");
        int count = licArray.length;
        int i = 0;
        while (i < count) {
            XmlNode item = licArray[i];
            this.fillGridRow(table, null, item, licenseColumns);
            ++i;
        }
        section.add(table.build());
    }

    private void writeNodes() {
        XmlNode nodesNode = this.telemetry.getChild("nodes");
        XmlNode[] nodesArray = nodesNode.getChildren("node");
        if (nodesArray == null || nodesArray.length <= 0) {
            this.write("<h2>No Nodes.</h2>");
            return;
        }
        this.writeTableHeader(null, "Nodes", nodeColumns);
        int count = nodesArray.length;
        int i = 0;
        while (i < count) {
            XmlNode item = nodesArray[i];
            this.writeRow(null, item, nodeColumns);
            ++i;
        }
    }

    private void buildNodesComponent() {
        XmlNode nodesNode = this.telemetry.getChild("nodes");
        XmlNode[] nodesArray = nodesNode.getChildren("node");
        XmlElement section = new XmlElement("components").withIndent(1);
        XmlElement sectionArea = this.addSection("Nodes", section);
        this.content.add(sectionArea);
        if (nodesArray == null || nodesArray.length <= 0) {
            section.add(this.textBlock("No Nodes."));
            return;
        }
        TableBuilder table = HdidDetailPage.createGrid(null, "Nodes", nodeColumns);
        table.setStyle("grid");
        int count = nodesArray.length;
        int i = 0;
        while (i < count) {
            XmlNode item = nodesArray[i];
            this.fillGridRow(table, null, item, nodeColumns);
            ++i;
        }
        section.add(table.build());
    }

    private void writeNodeGroups() {
        XmlNode nodeGroupsNode = this.telemetry.getChild("nodeGroups");
        XmlNode[] nodeGroupsArray = nodeGroupsNode.getChildren("nodeGroup");
        if (nodeGroupsArray == null || nodeGroupsArray.length <= 0) {
            this.write("<h2>No Node Groups.</h2>");
            return;
        }
        this.writeTableHeader(null, "Node Group", nodeGroupColumns);
        int count = nodeGroupsArray.length;
        int i = 0;
        while (i < count) {
            XmlNode itemNode = nodeGroupsArray[i];
            // A nodeGroup without a group child is skipped and produces no row.
            XmlNode groupNode = itemNode.findChild("group");
            if (groupNode != null) {
                // Collects the id child of every nodeList/node, separated by ", ". For two members
                // this gives the first id, ", ", then the second id.
                XmlNode memberNode = new XmlNode("members");
                XmlNode nodeListNode = itemNode.getChild("nodeList");
                XmlNode[] nodesArray = nodeListNode.getChildren("node");
                int memberCount = nodesArray.length;
                int j = 0;
                while (j < memberCount) {
                    XmlNode member = nodesArray[j];
                    if (memberNode.text.length() > 0) {
                        memberNode.text = memberNode.text + ", " + member.getChild("id");
                    } else {
                        memberNode.text = memberNode.text + member.getChild("id");
                    }
                    ++j;
                }
                // Added to the freshly parsed tree so that the "members" column finds it by name.
                // The XML is parsed again on each render, so these children do not pile up.
                groupNode.addChild(memberNode);
                this.writeRow(null, groupNode, nodeGroupColumns);
            }
            ++i;
        }
    }

    private void buildNodeGroupsComponent() {
        XmlNode nodeGroupsNode = this.telemetry.getChild("nodeGroups");
        XmlNode[] nodeGroupsArray = nodeGroupsNode.getChildren("nodeGroup");
        XmlElement section = new XmlElement("components").withIndent(1);
        XmlElement sectionArea = this.addSection("Node Groups", section);
        this.content.add(sectionArea);
        if (nodeGroupsArray == null || nodeGroupsArray.length <= 0) {
            section.add(this.textBlock("No Node Groups."));
            return;
        }
        TableBuilder table = HdidDetailPage.createGrid(null, "Node Group", nodeGroupColumns);
        table.setStyle("grid");
        int count = nodeGroupsArray.length;
        int i = 0;
        while (i < count) {
            XmlNode itemNode = nodeGroupsArray[i];
            XmlNode groupNode = itemNode.findChild("group");
            if (groupNode != null) {
                XmlNode memberNode = new XmlNode("members");
                XmlNode nodeListNode = itemNode.getChild("nodeList");
                XmlNode[] nodesArray = nodeListNode.getChildren("node");
                int memberCount = nodesArray.length;
                int j = 0;
                while (j < memberCount) {
                    XmlNode member = nodesArray[j];
                    if (memberNode.text.length() > 0) {
                        memberNode.text = memberNode.text + ", " + member.getChild("id");
                    } else {
                        memberNode.text = memberNode.text + member.getChild("id");
                    }
                    ++j;
                }
                groupNode.addChild(memberNode);
                this.fillGridRow(table, null, groupNode, nodeGroupColumns);
            }
            ++i;
        }
        section.add(table.build());
    }

    @Override
    protected final void render() {
        this.writeTitle("Hitachi Ops Center Protector");
        if (this.device == null) {
            this.write("<p> <strong>LOGIC ERROR!</strong>\n");
            this.write("<br>Supplied reference was invalid.</p>\n");
            return;
        }
        this.writeDeviceTable();
        this.writeDeviceInfo(this.device);
        // Mapped ordinal 1 picks the mode from featureSet and, for DISMETRICS, falls through to
        // the poll-timer output of ordinal 2. STANDARD skips that output. The chosen mode is kept
        // for later calls.
        switch (ModeSwitchMap2.modeOrdinals[this.mode - 1]) {
            case 1: {
                String cfg = ConfigManager.getStringOrDefault("featureSet", "");
                this.mode = cfg.indexOf("dismetrics") >= 0 ? DeviceModes.DISMETRICS : DeviceModes.STANDARD;
                if (this.mode == DeviceModes.STANDARD) break;
            }
            case 2: {
                this.write(this.device.pollTimer.toHtml());
            }
        }
        // Field -202 holds the telemetry XML; a parse that does not load ends the page with a
        // message.
        XmlParser telData = new XmlParser(this.device.getFieldString(-202));
        if (!telData.isLoaded()) {
            this.write("<h2>No Data Available</h2>");
            return;
        }
        this.telemetry = telData.root().getChild("telemetries").getChild("telemetry");
        // The parser returns the literal text "null" as the id when the device sent no telemetry.
        if (this.telemetry.getChild("id").text.equalsIgnoreCase("null")) {
            this.write("<h2>No Telemetry Data Available</h2>");
            return;
        }
        this.writeNodes();
        this.writeNodeGroups();
        this.writeLicenses();
    }

    protected final String renderHtml() {
        XmlParser telData;
        // The title carries field 3, the value shown as Serial in the device table.
        XmlElement root = this.newPage("Hitachi Ops Center Protector " + this.device.getFieldString(3) + " Detail");
        this.content = this.buildDeviceBlock(this.device);
        root.add(this.content);
        if (!(telData = new XmlParser(this.device.getFieldString(-202))).isLoaded()) {
            // The message goes to the sidebar; the device block has already been added to the
            // page.
            this.sidebarComponents.add(this.textBlock("No Data Available"));
            return root.toString();
        }
        this.telemetry = telData.root().getChild("telemetries").getChild("telemetry");
        if (this.telemetry.getChild("id").text.equalsIgnoreCase("null")) {
            this.sidebarComponents.add(this.textBlock("No Telemetry Data Available"));
            return root.toString();
        }
        this.buildNodesComponent();
        this.buildNodeGroupsComponent();
        this.buildLicenseComponent();
        return root.toString();
    }

    private void writeTableHeader(String user, String sectionName, String[][] headerArray) {
        this.write("<p><table border>");
        this.write("<caption><strong>" + sectionName + "</strong></caption>");
        this.write("<tr>");
        int x = 0;
        while (x < headerArray.length) {
            // Only the labels (index 1) become headers; the element names are used by writeRow.
            this.write("<th>" + headerArray[x][1] + "</th>");
            ++x;
        }
        this.write("</tr>\r\n");
    }

    /**
     * Copies the labels (index 1) into the header array; ndx and z advance together.
     */
    private static TableBuilder createGrid(String user, String sectionName, String[][] headerArray) {
        TableBuilder table = new TableBuilder(sectionName);
        int x = headerArray.length;
        int ndx = 0;
        String[] colNames = new String[x];
        int z = 0;
        while (z < headerArray.length) {
            colNames[ndx++] = headerArray[z][1];
            ++z;
        }
        table.setHeaders(colNames);
        return table;
    }

    private void writeRow(String user, XmlNode dataNodes, String[][] headerArray) {
        this.write("<tr>");
        int thisCol = 0;
        while (thisCol < headerArray.length) {
            try {
                // A missing child makes findChild's result null. The NullPointerException is
                // caught and the cell shows "Not Found: " with the element name.
                String value = dataNodes.findChild(headerArray[thisCol][0]).text;
                this.write("<td>");
                this.write(this.escape(value));
                this.write("</td>");
            }
            catch (Exception exc) {
                this.write("<td>Not Found: " + headerArray[thisCol][0]);
            }
            ++thisCol;
        }
        this.write("</tr>\r\n");
    }

    private void fillGridRow(TableBuilder table, String user, XmlNode dataNodes, String[][] headerArray) {
        table.clear();
        int thisCol = 0;
        while (thisCol < headerArray.length) {
            try {
                String value = dataNodes.findChild(headerArray[thisCol][0]).text;
                // Values starting with "cgi-detail" get cell type 30; all others get 4.
                if (value.startsWith("cgi-detail")) {
                    table.addCell(value, 30);
                } else {
                    table.addCell(value, 4);
                }
            }
            catch (Exception exc) {
                table.addCell("Not Found: " + headerArray[thisCol][0], 4);
            }
            ++thisCol;
        }
    }
}
