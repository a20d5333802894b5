/*
 * Builds a detail report for one polled device, either as HTML written directly (render) or as an
 * element tree of sections returned as a string (renderDetail). Both paths load the device's
 * system XML into doc, then show license, instance, main-instance service and alert data, using
 * the column tables to pair XML child names with headings. Before each row is emitted, derived
 * child nodes (formatted timestamps, load averages, service counts, copied metrics, byte-count
 * text) are added to or rewritten in the XML nodes, so rows are built from the adjusted nodes. The
 * render* methods depend on doc being set first, and the build*Panel methods also need
 * componentTree, so neither group can run before its entry method has prepared these fields.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.HashMap;

/**
 * This type provides an object for rendering an HTML HCI device detail report.
 */
final class DeviceReport extends CgiPage
{
    //-------------------------------------------------------------------------
    // Class Data
    private static final int timeoutMs = 90000;

    //-------------------------------------------------------------------------
    // Field Name Tables
    private static final String[][] licenseColumns =
    {
        {"hciCores",     "HCI Cores"},
        {"serviceUnits", "Service Units"},
        {"unitUsage",    "Unit Usage"},
        {"clusterId",    "Cluster Id."},
        {"activeType",   "Type"},
    };
    /**
     * Each row is {child name, heading}; an optional third entry is a key looked up in
     * statusLevels to pick the cell's level. The "timestamp" child is not in the source XML; it is
     * added per alert from the "time" child before the row is written.
     */
    private static final String[][] alertColumns =
    {
        {"identifier", "Id."},
        {"severity",   "Severity", "CH-Severity"},
        {"timestamp",  "Timestamp"},
        {"message",    "Message"},
        {"subsystem",  "Subsystem"},
    };
    /**
     * The hciCores and serviceUnits values pass through limitToUnlimited before each history row
     * is written.
     */
    private static final String[][] licenseHistoryColumns =
    {
        {"hciCores",       "HCI Cores"},
        {"serviceUnits",   "Service Units"},
        {"expirationDate", "Expires"},
        {"creationDate",   "Created"},
        {"uploadDate",     "Uploaded"},
        {"active",         "Active?"},
        {"type",           "Type"},
    };
    /**
     * Most of these names come from each instance's "metrics" child, copied up to the instance.
     * loadAvg and servicesCount are derived per instance, and the four byte-count fields are
     * reformatted first.
     */
    private static final String[][] instanceColumns =
    {
        {"ipAddress",                 "IP Address"},
        {"master",                    "Master?"},
        {"totalDiskUsage",            "Total Disk Usage"},
        {"totalMemUsed",              "Total Memory Used"},
        {"memLimit",                  "Memory Limit"},
        {"modelVersion",              "Model Version"},
        {"cpus",                      "CPUs"},
        {"totalCpuPercent",           "Total CPU %"},
        {"diskFreeSpace",             "Disk Free Space"},
        {"timestamp",                 "Timestamp"},
        {"loadAvg",                   "Load Averages"},
        {"servicesCount",             "Services"},
        {"state",                     "State"},
        {"serviceUnitStatus",         "Service Unit Status"},
        {"serviceUnitStatusMessage",  "Service Unit Message"},
    };
    /**
     * Used only for the services of the instance whose "master" child reads "true".
     */
    private static final String[][] serviceColumns =
    {
        {"id",            "Id."},
        {"name",          "Name"},
        {"modelVersion",  "Model Version"},
        {"status",        "Status"},
        {"diskUsage",     "Disk Usage"},
        {"memUsed",       "Memory Used"},
        {"memLimit",      "Memory Limit"},
        {"cpuPercent",    "CPU %"},
        {"virtualService", "Virtual?"},
        {"serviceUnits",  "Service Units"},
    };

    //-------------------------------------------------------------------------
    // Instance Data
    private HciPoller device;       //-- device to report on
    /**
     * Stays 0 when no HciPoller is supplied. initialize builds refUrl from it, so it must be
     * assigned before initialize runs.
     */
    private long      refId;        //-- reference-id of the device.
    /**
     * DEFAULT until the first render, which resolves it to STANDARD or DISMETRICS. Later renders
     * keep the resolved mode.
     */
    private int       displayMode;
    private String    refUrl;       //-- used in table cells to drill down to sub-devices
    /**
     * Reloaded from device.getSystemXml() at the start of render and renderDetail. Every section
     * method reads it.
     */
    private XmlNode   doc;
    /**
     * Maps a column's third entry to a FieldSet whose level colours the cell. While it is null,
     * every cell gets the default level.
     */
    private HashMap   statusLevels;
    /**
     * Shared by every formatField call. Each call appends one value and then formats it.
     */
    private ByteCountFormatter unitFormatter;
    private boolean   detailView;
    /**
     * Parent of the sections that the build*Panel methods add. It is created in renderDetail.
     */
    private XmlElement componentTree;
    //-------------------------------------------------------------------------
    // Constructors
    DeviceReport(HciPoller device, boolean detailView)
    {
        // This constructor supplies no header buffer to the base page.
        super((StringBuffer)null);
        this.device = device;
        this.detailView = detailView;
        // With a null device, refId stays 0 and render prints its error text instead of a report.
        if (device != null)
            refId = device.getReference();
        initialize();
        // initialize has already set DEFAULT, so this assignment leaves the mode unchanged.
        this.displayMode = ReportMode.DEFAULT;
    }

    DeviceReport(CgiRequest cgi)
    {
        super(cgi);
        // The "ref" parameter must be a decimal long. If it is absent or not numeric,
        // Long.parseLong throws NumberFormatException and no report object is built.
        refId = Long.parseLong(getParameter("ref"));
        initialize();
        // A stored object of any other type, or none at all, leaves device null, so render shows
        // the invalid-reference message.
        final Object found = DataStore.getSpecific(refId);
        device = (found instanceof HciPoller) ? (HciPoller)found : null;
    }

    DeviceReport(StringBuffer header, Device device)
    {
        super(header);
        // The cast is the type test here. A Device that is not an HciPoller lands in the catch
        // block, leaving device null and refId 0.
        try
        {
            this.device = (HciPoller)device;
            refId       = this.device.getReference();
        }
        catch (final ClassCastException cce)
        {
            this.device = null;
        }
        // Runs after refId is set so that refUrl carries the right id.
        initialize();
    }

    //-------------------------------------------------------------------------
    // Implementation Methods
    private void initialize()
    {
        displayMode = ReportMode.DEFAULT;
        // For example, refId 42 gives "CGI-HCIDISPLAY?REF=42". This is the prefix writeRow
        // compares cell text against.
        refUrl      = "CGI-HCIDISPLAY?REF=" + refId;
        unitFormatter = new ByteCountFormatter("fbc");
    }

    /**
     * A missing "alerts" node and an empty alert list give different messages; otherwise each
     * alert becomes one row.
     */
    private void renderAlerts()
    {
        final XmlNode nodes = doc.findChild("alerts");
        if (nodes == null)
        {
            write("<p>No Alert Data</p>\r\n");
            return;
        }
        // When "alerts" exists, this assumes that its "alertsList" child exists too.
        final XmlNode[] alerts = nodes.getChild("alertsList").getChildren("alert");
        if (alerts.length <= 0)
        {
            write("<p>No Alerts</p>\r\n");
            return;
        }
        writeTableHeader(null, "Alerts", alertColumns);
        for (final XmlNode alert : alerts)
        {
            // The derived node is added before writeRow so the "timestamp" column can find it. If
            // "time" is missing or not numeric, the catch leaves this node's text unset and the
            // row is still written.
            final XmlNode temp = new XmlNode("timestamp");
            alert.add(temp, false);
            try
            {
                final XmlNode timeNode = alert.getChild("time");
                // The "time" text is read as epoch milliseconds, the unit that new Date(long)
                // expects.
                final long date = Long.parseLong(timeNode.text);
                temp.text = StringUtil.formatDate(new Date(date),
                                    StringUtil.DATE_TIME_FORMAT);
            }
            catch (Exception e) { /* ignored... */ }
            writeRow(null, alert, alertColumns);
        }
        write("</table></p>\n");
    }
    /**
     * Mirrors renderAlerts but adds to the component tree. The section is attached before its
     * contents, so it appears even when it only holds a note.
     */
    private void buildAlertsPanel()
    {
        final XmlElement comps = new XmlElement("components").setLevel(1);
        final XmlElement entry = createSection("Alerts", comps);
        componentTree.add(entry);

        final XmlNode nodes = doc.findChild("alerts");
        if (nodes == null)
        {
            comps.add(createText(">No Alert Data."));
            return;
        }
        final XmlNode[] alerts = nodes.getChild("alertsList").getChildren("alert");
        if (alerts.length <= 0)
        {
            comps.add(createText(">No Alerts."));
            return;
        }

        final TableBuilder table = createTable("Alerts", alertColumns);
        for (final XmlNode alert : alerts)
        {
            final XmlNode temp = new XmlNode("timestamp");
            alert.add(temp, false);
            try
            {
                final XmlNode timeNode = alert.getChild("time");
                final long date = Long.parseLong(timeNode.text);
                temp.text = StringUtil.formatDate(new Date(date),
                                    StringUtil.DATE_TIME_FORMAT);
            }
            catch (Exception e) { /* ignored... */ }
            addRow(table, alert, alertColumns);
        }
        comps.add(table.build());
    }
    /**
     * Writes two fixed tables from the poller's own fields and dates, then hands off to
     * writeDeviceDetails. Only the version comes from doc.
     */
    private void renderDevice()
    {
        final String[] devHeadings = {"Name","Location","Site ID.","Serial","Version","Status"};
        final String[] timeHeadings = {"Created","Modified","Last Reported Failure","Last Communication"};
        // Requires both "setup" and its "productVersion" child in the system XML.
        final XmlNode systemF = doc.getChild("setup");
        final String version  = systemF.getChild("productVersion").text;
        writeTableStart("Device", devHeadings);
        // Cells follow the heading order, so field indexes are read as 0, 1, 4, 3, with the
        // version text after them.
        write("<tr><td>" + escapeHtml(device.getFieldString(0)) +
          "</td><td>" + escapeHtml(device.getFieldString(1)) +
          "</td><td>" + escapeHtml(device.getFieldString(4)) +
          "</td><td>" + escapeHtml(device.getFieldString(3)) +
          "</td><td>" + escapeHtml(version)                  + "</td>");
        // the low four status bits hold the device state
        switch (device.getStatusBits() & 0xf)
        {
        // The state in the low bits picks the cell class: 1 gives goodStatus, 2 and 5 give
        // badTime, 3 gives notMonitored, 4 gives badStatus, and every other value from 0 to 15
        // gets a plain cell. For example, bits 0x23 masked with 0xf give 3, which selects
        // notMonitored.
        case 1:
            write("<td class=goodStatus>");
            break;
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
        }
        // Field 5 is written into the status cell whose class was chosen above.
        write(escapeHtml(device.getFieldString(5)) + "</tr>");
        write("</table></p>\n\r\n");
        writeTableStart("Timestamps", timeHeadings);
        // Dates 10, 11 and 12 fill the Created, Modified and Last Reported Failure columns, in
        // that order.
        write("<tr><td>" + StringUtil.formatDate(device.getDate2(10), StringUtil.DATE_TIME_FORMAT) +
          "</td><td>" + StringUtil.formatDate(device.getDate2(11),  StringUtil.DATE_TIME_FORMAT) +
          "</td><td>" + StringUtil.formatDate(device.getDate2(12), StringUtil.DATE_TIME_FORMAT) + "</td>");
        // The Last Communication cell is flagged using the same masked state test as above, but
        // only for state 3.
        if ((device.getStatusBits() & 0xf) == 3)
        {
            write("<td class=notMonitored>");
        }
        else
        {
            write("<td>");
        }
        // Date 8 fills the Last Communication column.
        write( StringUtil.formatDate(device.getDate2(8),  StringUtil.DATE_TIME_FORMAT) + "</td></tr>");
        write("</table></p>\n\r\n");
        writeDeviceDetails(device);
    }
    private void renderInstances()
    {
        // Unlike the alert and license sections, this uses getChild with no null check, so an
        // "instances" node is expected.
        final XmlNode instNode = doc.getChild("instances");
        final XmlNode[] instances = instNode.getChildren("instance");
        if (instances.length <= 0)
        {
            write("<p>No Instances</p>\r\n");
            return;
        }
        writeTableHeader(null, "Instances", instanceColumns);
        for (XmlNode inst : instances)
        {
            // Each metric child is copied onto the instance so that writeRow's single-level
            // findChild can reach it by column name.
            final XmlNode metricNode = inst.getChild("metrics");
            final String[] metricNames = metricNode.metricNames();
            for (String name : metricNames)
            {
                final XmlNode temp = metricNode.getChild(name);
                inst.add(temp, false);
            }
            // These fields are rewritten as byte-count text. formatField leaves out any field the
            // instance lacks.
            formatField(inst, "totalDiskUsage");
            formatField(inst, "totalMemUsed");
            formatField(inst, "memLimit");
            formatField(inst, "diskFreeSpace");
            try
            {
                // Formatted as a date only (DATE_FORMAT), unlike the alert timestamps. If parsing
                // fails, the raw text stays.
                final XmlNode temp = inst.getChild("timestamp");
                final long date = Long.parseLong(temp.text);
                temp.text = StringUtil.formatDate(new Date(date),
                                StringUtil.DATE_FORMAT);
            }
            catch (Exception e) { /* ignored */  }

            // The three load averages are concatenated, each followed by a space. For example,
            // 0.5, 0.4 and 0.3 give "0.5 0.4 0.3 ".
            final String[] loadNames = {"loadAvg1","loadAvg5","loadAvg10"};
            final XmlNode temp = new XmlNode("loadAvg");
            for (int ii = 0; ii < 3; ii++)
                temp.text += inst.getChild(loadNames[ii]).text + " ";
            inst.add(temp, false);
            final XmlNode svcNode = inst.getChild("services");
            final XmlNode[] svcList = svcNode.getChildren("service");
            // Counts the service children, so three services give the text "3".
            final XmlNode svcCount = new XmlNode("servicesCount");
            svcCount.text = Integer.toString(svcList.length);
            inst.add(svcCount, false);
            writeRow(null, inst, instanceColumns);
        }
        write("</table></p>\n");
    }
    /**
     * Mirrors renderInstances, adding a table to the Instances section instead of writing HTML.
     */
    private void buildInstancesPanel()
    {
        final XmlElement comps = new XmlElement("components").setLevel(1);
        final XmlElement entry = createSection("Instances", comps);
        componentTree.add(entry);

        final XmlNode instNode = doc.getChild("instances");
        final XmlNode[] instances = instNode.getChildren("instance");
        if (instances.length <= 0)
        {
            // Only this message is added when no instances exist. The section itself was already
            // attached above.
            comps.add(createText("No Instances."));
            return;
        }
        final TableBuilder table = createTable("Instances", instanceColumns);
        for (XmlNode inst : instances)
        {
            final XmlNode metricNode = inst.getChild("metrics");
            final String[] metricNames = metricNode.metricNames();
            for (String name : metricNames)
            {
                final XmlNode temp = metricNode.getChild(name);
                inst.add(temp, false);
            }
            formatField(inst, "totalDiskUsage");
            formatField(inst, "totalMemUsed");
            formatField(inst, "memLimit");
            formatField(inst, "diskFreeSpace");
            try
            {
                final XmlNode temp = inst.getChild("timestamp");
                final long date = Long.parseLong(temp.text);
                temp.text = StringUtil.formatDate(new Date(date),
                                StringUtil.DATE_FORMAT);
            }
            catch (Exception e) { /* ignored */  }

            final String[] loadNames = {"loadAvg1","loadAvg5","loadAvg10"};
            final XmlNode temp = new XmlNode("loadAvg");
            for (int ii = 0; ii < 3; ii++)
                temp.text += inst.getChild(loadNames[ii]).text + " ";
            inst.add(temp, false);
            final XmlNode svcNode = inst.getChild("services");
            final XmlNode[] svcList = svcNode.getChildren("service");
            final XmlNode svcCount = new XmlNode("servicesCount");
            svcCount.text = Integer.toString(svcList.length);
            inst.add(svcCount, false);
            addRow(table, inst, instanceColumns);
        }
        comps.add(table.build());
    }
    private void renderLicenses()
    {
        // The active license's values are read from the "licensesList" node itself, and the
        // history comes from its "licenses" child.
        XmlNode activeParent = doc.findChild("licensesList");
        if (activeParent == null)
        {
            write("<p>No License Data</p>\r\n");
            return;
        }
        // Runs before the row is written, so oversize counts are shown as "Unlimited".
        limitToUnlimited(activeParent, "hciCores");
        limitToUnlimited(activeParent, "serviceUnits");
        writeTableHeader(null, "Active License", licenseColumns);
        writeRow(null, activeParent, licenseColumns);
        write("</table></p>\n");
        // The history is read only after the active-license table is closed. A missing "licenses"
        // child is not checked here.
        final XmlNode historyParent = activeParent.getChild("licenses");
        final XmlNode[] licenses = historyParent.getChildren("license");
        if (licenses.length <= 0)
        {
            write("<p>No License History</p>\r\n");
            return;
        }
        writeTableHeader(null, "License History", licenseHistoryColumns);
        for (XmlNode license : licenses)
        {
            limitToUnlimited(license, "hciCores");
            limitToUnlimited(license, "serviceUnits");
            writeRow(null, license, licenseHistoryColumns);
        }
        write("</table></p>\n");
    }
    /**
     * Mirrors renderLicenses. The active and history tables go into one Licenses section as
     * separate tables.
     */
    private void buildLicensesPanel()
    {
        final XmlElement comps = new XmlElement("components").setLevel(1);
        final XmlElement entry = createSection("Licenses", comps);
        componentTree.add(entry);
        XmlNode activeParent = doc.findChild("licensesList");
        if (activeParent == null)
        {
            comps.add(createText("No License Data"));
            return;
        }
        limitToUnlimited(activeParent, "hciCores");
        limitToUnlimited(activeParent, "serviceUnits");
        // The variable is reassigned below for the history table after this table has been built.
        TableBuilder table = createTable("Active License", licenseColumns);
        addRow(table, activeParent, licenseColumns);
        comps.add(table.build());
        final XmlNode historyParent = activeParent.getChild("licenses");
        final XmlNode[] licenses = historyParent.getChildren("license");
        if (licenses.length <= 0)
        {
            comps.add(createText("No License History"));
            return;
        }
        table = createTable("License History", licenseHistoryColumns);
        for (XmlNode license : licenses)
        {
            limitToUnlimited(license, "hciCores");
            limitToUnlimited(license, "serviceUnits");
            addRow(table, license, licenseHistoryColumns);
        }
        comps.add(table.build());
    }
    private String renderCell(String text)
    {
        // Escapes the text and wraps it in one table cell.
        return "<td>" + escapeHtml(text) + "</td>";
    }

    //-------------------------------------------------------------------------
    // Overridden Methods
    @Override
    protected final void render()
    {
        writeTitle("Example Content Intelligence (HCI)");
        // A null device ends the page after the title, with no footer.
        if (device == null)
        {
            write("<p> <strong>LOGIC ERROR!</strong>\n");
            write("<br>Supplied reference was invalid.</p>\n");
            return;
        }
        // Reloaded on every render, so each call reflects the poller's current XML.
        doc = device.getSystemXml();
        renderDevice();
        // the first report decides whether the metrics feature is enabled
        switch(displayMode)
        {
        // The first render reads the featureSet setting: any value containing "dismetrics", such
        // as "abc,dismetrics", selects DISMETRICS and writes the poll timer. Later renders in
        // DISMETRICS mode write the timer without reading the setting again, and STANDARD writes
        // nothing here.
        case ReportMode.DEFAULT:
            displayMode = ReportMode.STANDARD;
            if (ConfigManager.getStringOrDefault("featureSet","").indexOf("dismetrics") >= 0)
                displayMode = ReportMode.DISMETRICS;
            if (displayMode != ReportMode.STANDARD)
                write(device.pollTimer.toHtml());
            break;
        case ReportMode.DISMETRICS:
            write(device.pollTimer.toHtml());
            break;
        }
        // Fixed section order. Each of these methods reads the doc loaded above.
        renderLicenses();
        renderInstances();
        renderMainServices();
        renderAlerts();
        writeFooter(refId);
    }
    protected final String renderDetail()
    {
        // Field 3 is placed in the page title.
        final XmlElement page = createDocument("Example Content Intelligence (HCI) " + device.getFieldString(3) + " Detail");
        doc = device.getSystemXml();
        // componentTree must exist before the build*Panel calls, because each of them adds its
        // section to it.
        componentTree = createComponentTree(device); page.add(componentTree);
        buildLicensesPanel();
        buildInstancesPanel();
        buildServicesPanel();
        buildAlertsPanel();
        return page.toString();
    }
    /**
     * Returns silently when there are no instances, while buildServicesPanel adds a note in that
     * case.
     */
    private void renderMainServices()
    {
        final XmlNode instNode = doc.getChild("instances");
        final XmlNode[] instances = instNode.getChildren("instance");
        if (instances.length <= 0)
            return;
        XmlNode found = null;
        // All instances are scanned, so the last one whose "master" text equals "true", ignoring
        // case, is used.
        for (XmlNode inst : instances)
        {
            if (inst.getChild("master").text.equalsIgnoreCase("true"))
                found = inst;
        }
        if (found == null)
        {
            write("<p>No Main Instance - no Services table.</p>\r\n");
            return;
        }
        final XmlNode svcNode = found.getChild("services");
        final XmlNode[] services = svcNode.getChildren("service");
        if (services.length <= 0)
        {
            write("<p>No Services in Main Instance.</p>\r\n");
            return;
        }
        writeTableHeader(null, "Services in Main Instance", serviceColumns);
        for (XmlNode service : services)
        {
            // Metrics are copied up and byte fields reformatted, the same way as for instances.
            final XmlNode metricNode = service.getChild("metrics");
            final String[] metricNames = metricNode.metricNames();
            for (String name : metricNames)
            {
                final XmlNode temp = metricNode.getChild(name);
                service.add(temp, false);
            }
            formatField(service, "diskUsage");
            formatField(service, "memUsed");
            formatField(service, "memLimit");
            writeRow(null, service, serviceColumns);
        }
        write("</table></p>\n");
    }
    /**
     * Mirrors renderMainServices, with notes for each empty case.
     */
    private void buildServicesPanel()
    {
        final XmlElement comps = new XmlElement("components").setLevel(1);
        final XmlElement entry = createSection("Services", comps);
        componentTree.add(entry);

        final XmlNode instNode = doc.getChild("instances");
        final XmlNode[] instances = instNode.getChildren("instance");
        if (instances.length <= 0)
        {
            comps.add(createText("No Instances - no Services table."));
            return;
        }
        XmlNode found = null;
        for (final XmlNode inst : instances)
            if (inst.getChild("master").text.equalsIgnoreCase("true"))
                found = inst;
        if (found == null)
        {
            comps.add(createText("No Main Instance - no Services table."));
            return;
        }
        final XmlNode svcNode = found.getChild("services");
        final XmlNode[] services = svcNode.getChildren("service");
        if (services.length <= 0)
        {
            comps.add(createText("No Services in Main Instance."));
            return;
        }
        final TableBuilder table = createTable("Services in Main Instance", serviceColumns);
        for (final XmlNode service : services)
        {
            final XmlNode metricNode = service.getChild("metrics");
            final String[] metricNames = metricNode.metricNames();
            for (String name : metricNames)
            {
                final XmlNode temp = metricNode.getChild(name);
                service.add(temp, false);
            }
            formatField(service, "diskUsage");
            formatField(service, "memUsed");
            formatField(service, "memLimit");
            addRow(table, service, serviceColumns);
        }
        comps.add(table.build());
    }

    //-------------------------------------------------------------------------
    // Implementation Methods
    private void formatField(XmlNode parent, String fieldName)
    {
        // A missing field is left alone. Otherwise its text is passed through the shared formatter
        // and replaced with the result.
        XmlNode field = parent.findChild(fieldName);
        if (field == null)
            return;
        unitFormatter.append(field.text);
        field.text = unitFormatter.format();
    }
    private static void limitToUnlimited(XmlNode parent, String fieldName)
    {
        final XmlNode field = parent.findChild(fieldName);
        if (field == null)
            return;
        // Text longer than 17 characters is replaced. For example, "100000000000000000" (18
        // digits) becomes "Unlimited", while "64" stays unchanged.
        if (field.text.length() > 17)
            field.text = "Unlimited";
    }
    /**
     * Opens a table with one header cell per column, taking each heading from the row's second
     * entry. Callers close it with "</table></p>".
     */
    private void writeTableHeader(String _caption, String heading, String[][] names)
    {
        write("<p><table border>");
        write("<caption><strong>" + heading + "</strong></caption>");
        write("<tr>");
        for (int ii = 0; ii < names.length; ii++)
            write("<th>" + names[ii][1] + "</th>");
        write("</tr>\r\n");
    }
    /**
     * Builds the same column headings as writeTableHeader, but through a TableBuilder.
     */
    private static TableBuilder createTable(String heading, String[][] names)
    {
        final TableBuilder table = new TableBuilder(heading);
        final String[] headings = new String[names.length];
        for (int ii = 0; ii < names.length; ii++)
            headings[ii] = names[ii][1];
        table.setHeaders(headings);
        return table;
    }
    /**
     * Each column looks up its child by name. A missing child makes item null, and the resulting
     * exception is caught, producing a "Not Found: name" cell so the row keeps its width.
     */
    private void writeRow(String _caption, XmlNode node, String[][] names)
    {
        write("<tr>");
        for (int ii = 0; ii < names.length; ii++)
        {
            try
            {
                final XmlNode item = node.findChild(names[ii][0]);
                final String itemValue = item.text;
                // Level 4 falls to the default branch and gives a plain cell. Only levels 1 to 3
                // add a class.
                int level = 4;
                // Only columns with a third entry, here the alert severity, consult statusLevels.
                if (names[ii].length > 2 && (statusLevels != null))
                {
                    final FieldSet stats = (FieldSet)statusLevels.get(names[ii][2]);
                    if (stats != null)
                        level = stats.getLevel();
                }
                switch (level)
                {
                case 1: write("<td class=statusGood>"); break;
                case 2: write("<td class=statusWarn>"); break;
                case 3: write("<td class=statusError>"); break;
                default: write("<td>");
                }
                // Text that starts with a link to this device's refUrl and all other text are
                // written through escapeHtml alike.
                if (itemValue.startsWith("<a href=\"" + refUrl))
                    write(escapeHtml(itemValue));
                else
                    write(escapeHtml(itemValue));
                write("</td>");
            }
            catch (Exception ee) { write("<td>Not Found: " + names[ii][0]); }
        }
        write("</tr>\r\n");
    }
    private void addRow(TableBuilder table, XmlNode node, String[][] names)
    {
        // Calls table.reset() before adding this row's cells in column order. The caller builds
        // the table once, after its last row.
        table.reset();
        for (int ii = 0; ii < names.length; ii++)
        {
            try
            {
                final XmlNode item = node.findChild(names[ii][0]);
                final String itemValue = item.text;
                // The default level here is 0, unlike the 4 used by writeRow. A missing child
                // becomes a "Not Found" cell at level 0.
                int level = 0;
                if (names[ii].length > 2 && (statusLevels != null))
                {
                    final FieldSet stats = (FieldSet)statusLevels.get(names[ii][2]);
                    if (stats != null)
                        level = stats.getLevel();
                }
                table.addCell(itemValue, level);
            }
            catch (Exception ee) { table.addCell("Not Found: " + names[ii][0], 0); }
        }
    }

    /**
     * Delegates escaping to the inherited escape helper.
     */
    private static String escapeHtml(String text) { return escape(text); }

    /**
     * Wraps the note text through buildNote so that panels can add it as a component.
     */
    private static XmlElement createText(String text) { return buildNote(text); }
}
