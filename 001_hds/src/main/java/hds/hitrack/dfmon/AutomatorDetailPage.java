/*
 * Renders a detail page for one automation collector in two forms. render streams raw HTML tables
 * through write, while renderHtml builds a component tree from TableBuilder tables and returns it
 * as a string. Both paths first load the collector's status XML into statusXml. Each section
 * method then reads one child of it (Licenses, ExternalServerConnections, Services, Tasks,
 * TaskHistories) and emits a row per child element, or a no-data message when the child is
 * missing. The header arrays fix the column order, so every row must add the same cells in the
 * same order. displayMode is kept between render calls, so the feature-set lookup runs only on the
 * first render of a page object.
 */
package hds.hitrack.dfmon;

import java.util.HashMap;

final class AutomatorDetailPage extends CgiPage
{
    private static final int TIMEOUT_MS = 90000;
    private static String TICK_CELL = "<td><img src=" + '"' + "tick.gif" + '"' + "></td>";
    private static String CROSS_CELL = "<td><img src=" + '"' + "cross.gif" + '"' + "></td>";
    private static String BLANK_CELL = "<td><br></td>";
    private static String BREAK_CELL = "<td><br></td>";
    /**
     * Column titles for the license summary table. Its 12 entries line up with the 12 cells each
     * summary row adds: six text values, then six tick-or-cross flags. A new column has to be
     * added here and in both writeLicenses and buildLicensesComponent, in the same position.
     */
    private final static String[] LICENSE_SUMMARY_HEADERS = { "Name", "Product", "Registered License", "Version", "License Type", "Days", "I:Normal Status", "I:Over Capacity", "I:Expiring",
                                                                "I:Expired", "I:All Expired", "I:Meter License Enabled" };
    /**
     * Column titles for the license detail table. The 15 entries match, in order, the cells each
     * LicenseDetail row adds in both the HTML path and the component path. Capacity and
     * days-to-expiration are the two columns whose text may come from formatCapacity.
     */
    private final static String[] LICENSE_DETAIL_HEADERS = { "Name", "PPID", "License Type", "Status", "Licensed Capacity", "I:Over Capacity", "I:Expiring", "I:Expired",
                                                               "Expiration Date", "Days to Expiration", "Array Type", "Array Family", "Storage System", "Serial",
                                                               "I:Discovered" };
    /**
     * Column titles for external server connections. The 14 entries match the 14 cells per
     * connection: six text and timestamp cells, a status flag, address and port, a proxy flag,
     * then four proxy and protocol cells.
     */
    private final static String[] EXTERNAL_SERVER_HEADERS = { "Name", "Product", "Instance ID", "Connected", "Created", "Modified", "I:Status", "IP Address", "Port",
                                                                "I:Uses Proxy", "Proxy Host", "Proxy Port", "Proxy Authentication", "Protocol" };
    /**
     * Column titles for services. The 18 entries match the 18 text cells per Service element; only
     * Created and Modified are reformatted, and all other values are shown as given.
     */
    private final static String[] SERVICE_HEADERS = { "Name", "Instance ID", "Version", "Vendor", "Group Name", "Group ID", "Template ID", "Schedule Type", "Supported Action Type",
            "State", "Created", "Modified", "Completed Count", "Execute Count", "Failed Count", "Submit Count", "Latest", "Tags" };
    /**
     * Column titles for tasks. The 15 entries match the per-task cells, where Status is drawn as a
     * three-way icon cell and To Do as a tick-or-cross cell.
     */
    private final static String[] TASK_HEADERS = { "Name", "Instance ID", "Submitter", "Service Name", "I:Service State", "Status", "Modified", "Submitted", "Started", "Completed",
            "Schedule ID", "Schedule Type", "Supported Action Type", "I:To Do", "Tags" };
    /**
     * Column titles for task history. There are 15 entries, like tasks, but here Task ID is added,
     * Archived replaces Modified and there is no Schedule ID. The cell order in writeTaskHistory
     * and buildTaskHistoryComponent has to follow this list.
     */
    private final static String[] TASK_HISTORY_HEADERS = { "Name", "Task ID", "Instance ID", "Submitter", "Service Name", "Service State", "I:Status", "Archived", "Submitted", "Started",
            "Completed", "Schedule Type", "Supported Action Type", "I:To Do", "Tags" };
    /**
     * The collector whose data is shown. The request and device constructors leave it null when
     * the reference can't be parsed or isn't an AutomatorCollector, and render then prints the
     * invalid-reference message instead of any section.
     */
    private AutomatorCollector device;
    /**
     * Id handed to writeFooter. When the ref parameter fails to parse, it keeps the Java default
     * of 0.
     */
    private long deviceId;
    /**
     * Starts as DEFAULT_MODE in every constructor. The first render that has status XML replaces
     * it with METRICS_MODE or NO_METRICS_MODE, which decides whether the poll timer is written.
     */
    private int displayMode;
    private String title;
    /**
     * Loaded afresh at the start of render and renderHtml. Every section method dereferences it,
     * so those methods run only after that load has returned non-null.
     */
    private XmlNode statusXml;
    private HashMap attributes;
    /**
     * Created lazily by formatCapacity and then reused for every capacity and days value on this
     * page, so its state is shared across rows.
     */
    private ByteCountFormatter htmlWriter;
    private boolean detailed;
    /**
     * Device-status component set in renderHtml. Each build method appends its titled section
     * under it, so it has to be assigned before any of them runs.
     */
    private XmlElement pageComponent;
    private boolean initialized;

    /**
     * Builds a page straight from a collector and reads the id from it right away, so this form
     * needs a non-null collector.
     */
    AutomatorDetailPage(AutomatorCollector device, boolean detailed)
    {
        super((StringBuffer) null);
        this.device = device;
        this.deviceId = this.device.getDeviceId();
        this.detailed = detailed;
        this.displayMode = DisplayMode3.DEFAULT_MODE;
    }

    /**
     * Resolves the collector from the request's ref parameter. Either failure below stops the
     * constructor early with device null, which render reports instead of throwing.
     */
    AutomatorDetailPage(CgiRequest cgiRequest)
    {
        super(cgiRequest);
        this.displayMode = DisplayMode3.DEFAULT_MODE;
        try
        {
            // A non-numeric ref such as "abc" throws NumberFormatException. It is caught below,
            // leaving deviceId at 0 and device null.
            this.deviceId = Long.parseLong(this.getParameter("ref"));
        }
        catch (NumberFormatException e)
        {
            this.device = null;
            return;
        }
        try
        {
            // The stored object for this id may be another device type, and the ClassCastException
            // from that case is caught so the page can still render. If the lookup yields null,
            // the cast succeeds and device is null as well.
            this.device = (AutomatorCollector) DataStore.getSpecific2(this.deviceId);
        }
        catch (ClassCastException e)
        {
            this.device = null;
            return;
        }
    }

    /**
     * Builds a page that writes into the given buffer for an already looked-up Device, keeping it
     * only when it is an AutomatorCollector.
     */
    AutomatorDetailPage(final StringBuffer outputBuffer, final Device device)
    {
        super(outputBuffer);
        this.displayMode = DisplayMode3.DEFAULT_MODE;
        try
        {
            // The cast sits inside the try, so a Device of another kind ends with device null and
            // deviceId unset, and render shows the invalid-reference message.
            this.device = (AutomatorCollector) device;
            this.deviceId = this.device.getDeviceId();
        }
        catch (ClassCastException e)
        {
            this.device = null;
            return;
        }
    }

    /**
     * Writes the one-row device table. Field indexes 0, 1, 4 and 3 fill Name, Location, Site ID.
     * and Serial in that order, and field 5 goes into the status cell, whose class depends on the
     * status bits.
     */
    private void writeDeviceSection()
    {
        this.writeTableHeader("Device", new String[] { "Name", "Location", "Site ID.", "Serial", "Status" });
        this.write("<tr><td>" + escape(this.device.getFieldString(0)) + "</td><td>" + escape(this.device.getFieldString(1)) + "</td><td>" + escape(this.device.getFieldString(4)) + "</td><td>"
                + escape(this.device.getFieldString(3)) + "</td>");
        // Only the low four status bits choose the cell class. For example, 0x25 & 0xF = 5 selects
        // badTime, just like 2. A value of 1 gives goodStatus, 3 gives notMonitored, and any other
        // value gives a plain cell.
        switch (this.device.getStatusBits() & 0xF)
        {
            case 1:
            {
                this.write("<td class=goodStatus>");
                break;
            }
            case 2:
            case 5:
            {
                this.write("<td class=badTime>");
                break;
            }
            case 3:
            {
                this.write("<td class=notMonitored>");
                break;
            }
            default:
            {
                this.write("<td>");
                break;
            }
        }
        this.write(escape(this.device.getFieldString(5)) + "</tr>");
        this.write("</table></p>\n\r\n");
    }

    /**
     * Writes the external server table from the ExternalServerConnections child of statusXml. When
     * that child is missing or has no ExternalServerConnection elements, it writes a single
     * no-data paragraph instead, and the table is closed only on the path that opened it.
     */
    private void writeExternalServers()
    {
        XmlNode externalServerConnectionsRootNode = null;
        if ((externalServerConnectionsRootNode = this.statusXml.getChild("ExternalServerConnections")) == null || externalServerConnectionsRootNode.getChildren("ExternalServerConnection").length == 0)
        {
            this.write("<p>No External Server Connections Data</p>\r\n");
            return;
        }
        this.writeTableHeader("External Server Connections", AutomatorDetailPage.EXTERNAL_SERVER_HEADERS);
        for (final XmlNode externalServerConnection : externalServerConnectionsRootNode.getChildren("ExternalServerConnection"))
        {
            // Each timestamp goes through formatTimestamp before escape, so a value that isn't in
            // the expected shape shows as an empty cell rather than raw text. Every value is
            // escaped before it is joined into the markup.
            this.write("<tr><td>" + escape(externalServerConnection.getAttribute("Name")) + "</td><td>" + escape(externalServerConnection.getAttribute("ProductName")) + "</td><td>"
                    + escape(externalServerConnection.getAttribute("InstanceID")) + "</td><td>" + escape(formatTimestamp(externalServerConnection.getAttribute("ConnectedTime"))) + "</td><td>"
                    + escape(formatTimestamp(externalServerConnection.getAttribute("CreateTime"))) + "</td><td>" + escape(formatTimestamp(externalServerConnection.getAttribute("ModifyTime")))
                    + "</td>");
            // The match is exact and case-sensitive: only "success" gets the tick, and "Success"
            // or any other text shows the cross.
            if (externalServerConnection.getAttribute("Status").equals("success"))
            {
                this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
            }
            else
            {
                this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
            }
            this.write("<td>" + escape(externalServerConnection.getAttribute("IpAddress")) + "</td><td>" + escape(externalServerConnection.getAttribute("Port")) + "</td>");
            // UseProxy has to be exactly "true" for a tick; every other value shows the cross.
            if (externalServerConnection.getAttribute("UseProxy").equals("true"))
            {
                this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
            }
            else
            {
                this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
            }
            this.write("<td>" + escape(externalServerConnection.getAttribute("ProxyHost")) + "</td><td>" + escape(externalServerConnection.getAttribute("ProxyPort")) + "</td><td>"
                    + escape(externalServerConnection.getAttribute("ProxyAuthenticate")) + "</td><td>" + escape(externalServerConnection.getAttribute("Protocol")) + "</td></tr>");
        }
        this.write("</table></p>\n\r\n");
    }

    /**
     * Component-tree counterpart of writeExternalServers. The section is attached to pageComponent
     * before the data check, so the titled section still appears when it holds only the no-data
     * message.
     */
    private void buildExternalServersComponent()
    {
        final XmlElement components = new XmlElement("components").setDepth(1);
        final XmlElement externalServers = this.addComponent("External Server Connections", components);
        this.pageComponent.add(externalServers);
        XmlNode externalServerConnectionsRootNode = null;
        if ((externalServerConnectionsRootNode = this.statusXml.getChild("ExternalServerConnections")) == null || externalServerConnectionsRootNode.getChildren("ExternalServerConnection").length == 0)
        {
            components.add(this.messageComponent(">No External Server Connections Data."));
            return;
        }
        final TableBuilder externalServerTableBuilder = new TableBuilder("External Server Connections");
        externalServerTableBuilder.setClass("grid");
        externalServerTableBuilder.setHeaders(AutomatorDetailPage.EXTERNAL_SERVER_HEADERS);
        for (final XmlNode externalServerConnection : externalServerConnectionsRootNode.getChildren("ExternalServerConnection"))
        {
            externalServerTableBuilder.newRow();
            // Unlike the HTML path, no escape call is made on these values before they are handed
            // to the builder.
            externalServerTableBuilder.addCell(externalServerConnection.getAttribute("Name"));
            externalServerTableBuilder.addCell(externalServerConnection.getAttribute("ProductName"));
            externalServerTableBuilder.addCell(externalServerConnection.getAttribute("InstanceID"));
            externalServerTableBuilder.addCell(formatTimestamp(externalServerConnection.getAttribute("ConnectedTime")));
            externalServerTableBuilder.addCell(formatTimestamp(externalServerConnection.getAttribute("CreateTime")));
            externalServerTableBuilder.addCell(formatTimestamp(externalServerConnection.getAttribute("ModifyTime")));
            // true/false flags follow one pairing in every build method: the check icon with 11,
            // and the times icon with 13.
            if (externalServerConnection.getAttribute("Status").equals("success"))
            {
                externalServerTableBuilder.addIconCell("fa fa-check", 11);
            }
            else
            {
                externalServerTableBuilder.addIconCell("fa fa-times", 13);
            }
            externalServerTableBuilder.addCell(externalServerConnection.getAttribute("IpAddress"));
            externalServerTableBuilder.addCell(externalServerConnection.getAttribute("Port"));
            if (externalServerConnection.getAttribute("UseProxy").equals("true"))
            {
                externalServerTableBuilder.addIconCell("fa fa-check", 11);
            }
            else
            {
                externalServerTableBuilder.addIconCell("fa fa-times", 13);
            }
            externalServerTableBuilder.addCell(externalServerConnection.getAttribute("ProxyHost"));
            externalServerTableBuilder.addCell(externalServerConnection.getAttribute("ProxyPort"));
            externalServerTableBuilder.addCell(externalServerConnection.getAttribute("ProxyAuthenticate"));
            externalServerTableBuilder.addCell(externalServerConnection.getAttribute("Protocol"));
        }
        // The table is added only once all rows are in, so an exception mid-loop leaves the
        // section with no table.
        components.add(externalServerTableBuilder.build());
    }

    // Turns an ISO-like "yyyy-MM-ddTHH:mm:ss.fff" value into "yyyy/MM/dd HH:mm:ss"; anything else becomes empty.
    /** A licensed capacity and its unit label, shown scaled by the page's byte counter. */
    private String formatCapacity(String capacity, String label)
    {
        // The first call creates the formatter, and later calls on this page reuse that one
        // instance for every capacity and days cell.
        if (htmlWriter == null)
            htmlWriter = new ByteCountFormatter("Capacity");
        // Value and label are joined with one space, so "500" and "GB" become "500 GB". When the
        // formatter is not active, that same joined string is returned unchanged.
        htmlWriter.setFromString(capacity + " " + label);
        return htmlWriter.isActive() ? htmlWriter.format() : capacity + " " + label;
    }

    private static String formatTimestamp(final String date)
    {
        // The dot has to be at index 19, right after the 19 characters of date and time. A value
        // without fractional seconds, or with a one-digit month, fails this test and returns an
        // empty string. null is rejected first, so it never reaches the contains call.
        if (date == null || date.length() < 0 || !date.contains("T") || date.indexOf(".") != 19)
        {
            return "";
        }
        // Every 'T' and '-' is replaced, and then substring keeps the first 19 characters,
        // dropping the fraction and anything after it. The replacements keep the same length, so
        // the cut still falls just before the dot.
        return date.replace("T", " ").replace("-", "/").substring(0, 19);
    }

    /**
     * Writes up to two tables from the Licenses child: a summary table from each License's
     * LicenseSummary children, then a detail table from License/LicenseDetails/LicenseDetail. Only
     * a missing Licenses node gives the no-data paragraph. A node that is present but has no
     * summaries or no details writes nothing for that table.
     */
    private void writeLicenses()
    {
        XmlNode statusNode = null;
        if ((statusNode = this.statusXml.getChild("Licenses")) == null)
        {
            this.write("<p>No License Data</p>\r\n");
            return;
        }
        // The header is written on the first summary found, so an empty table is never opened; the
        // same flag decides below whether the closing tags are written.
        boolean gotSummary = false;
        for (final XmlNode licenseData : statusNode.getChildren("License"))
        {
            for (final XmlNode summary : licenseData.getChildren("LicenseSummary"))
            {
                if (!gotSummary)
                {
                    this.writeTableHeader("License Summary", AutomatorDetailPage.LICENSE_SUMMARY_HEADERS);
                    gotSummary = true;
                }
                // Name comes from the parent License element and everything else from the summary,
                // so several summaries under one License repeat that name in their rows.
                this.write("<tr><td>" + escape(licenseData.getAttribute("Name")) + "</td><td>" + escape(summary.getAttribute("Product")) + "</td><td>"
                        + escape(summary.getAttribute("RegisteredLicense")) + "</td><td>" + escape(summary.getAttribute("Version")) + "</td><td>" + escape(summary.getAttribute("LicenseType"))
                        + "</td><td>" + escape(summary.getAttribute("Days")) + "</td>");
                // Each of the six flags shows a tick only when its attribute is exactly "true",
                // and a cross for any other text.
                if (summary.getAttribute("IsNormalStatus").equals("true"))
                {
                    this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
                }
                else
                {
                    this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
                }
                if (summary.getAttribute("IsCapacityOver").equals("true"))
                {
                    this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
                }
                else
                {
                    this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
                }
                if (summary.getAttribute("IsLicenseExpiring").equals("true"))
                {
                    this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
                }
                else
                {
                    this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
                }
                if (summary.getAttribute("IsLicenseExpired").equals("true"))
                {
                    this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
                }
                else
                {
                    this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
                }
                if (summary.getAttribute("IsAllLicenseExpired").equals("true"))
                {
                    this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
                }
                else
                {
                    this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
                }
                if (summary.getAttribute("IsMeterLicenseEnabled").equals("true"))
                {
                    this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
                }
                else
                {
                    this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
                }
                this.write("</tr>");
            }
        }
        if (gotSummary)
        {
            this.write("</table></p>\n\r\n");
        }
        // A second pass over the same License elements, three levels deep, collects the detail
        // rows after the summary table has been closed.
        boolean gotDetail = false;
        for (final XmlNode licenseData2 : statusNode.getChildren("License"))
        {
            for (final XmlNode licenseData3 : licenseData2.getChildren("LicenseDetails"))
            {
                for (final XmlNode detail : licenseData3.getChildren("LicenseDetail"))
                {
                    if (!gotDetail)
                    {
                        this.writeTableHeader("License Details", AutomatorDetailPage.LICENSE_DETAIL_HEADERS);
                        gotDetail = true;
                    }
                    // The name again comes from the outer License element, and the PPID, type and
                    // status come from the detail.
                    this.write("<tr><td>" + escape(licenseData2.getAttribute("Name")) + "</td><td>" + escape(detail.getAttribute("LicensedPPID")) + "</td><td>"
                            + escape(detail.getAttribute("LicenseType")) + "</td><td>" + escape(detail.getAttribute("LicenseStatus")) + "</td><td>");
                    // A capacity of exactly "-1" shows only its label. Any other value goes
                    // through formatCapacity, so "100" with label "TB" is passed in as "100 TB".
                    if (detail.getAttribute("LicensedCapcity").equals("-1"))
                    {
                        this.write(escape(detail.getAttribute("LicensedCapacityLabel")) + "</td>");
                    }
                    else
                    {
                        this.write(formatCapacity(detail.getAttribute("LicensedCapcity"), detail.getAttribute("LicensedCapacityLabel")) + "</td>");
                    }
                    if (detail.getAttribute("IsCapacityOver").equals("true"))
                    {
                        this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
                    }
                    else
                    {
                        this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
                    }
                    if (detail.getAttribute("IsLicenseExpiring").equals("true"))
                    {
                        this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
                    }
                    else
                    {
                        this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
                    }
                    if (detail.getAttribute("IsLicenseExpired").equals("true"))
                    {
                        this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
                    }
                    else
                    {
                        this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
                    }
                    // ExpirationDate is written as given; unlike the section timestamps, it does
                    // not go through formatTimestamp.
                    this.write("<td>" + escape(detail.getAttribute("ExpirationDate")) + "</td><td>");
                    // When the expiration label is "None", that label itself is shown. Otherwise
                    // the days count and its label go through formatCapacity, the same shared
                    // formatter used for capacities.
                    if (detail.getAttribute("ExpirationDateLabel").equals("None"))
                    {
                        this.write(escape(detail.getAttribute("ExpirationDateLabel")) + "</td>");
                    }
                    else
                    {
                        this.write(formatCapacity(detail.getAttribute("DaysToExpirationDate"), detail.getAttribute("ExpirationDateLabel")) + "</td>");
                    }
                    this.write("<td>" + escape(detail.getAttribute("ArrayType")) + "</td><td>" + escape(detail.getAttribute("ArrayFamily")) + "</td><td>"
                            + escape(detail.getAttribute("StorageSystem")) + "</td><td>" + escape(detail.getAttribute("SerialNumber")) + "</td>");
                    if (detail.getAttribute("IsDiscovered").equals("true"))
                    {
                        this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
                    }
                    else
                    {
                        this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
                    }
                    this.write("</tr>");
                }
            }
        }
        if (gotDetail)
        {
            this.write("</table></p>\n\r\n");
        }
    }

    /**
     * Builds the licenses section of the component tree under the same rules as writeLicenses.
     * Headers are set only when the first row arrives, and each table is added to components only
     * if gotSummary or gotDetail has become true.
     */
    private void buildLicensesComponent()
    {
        final XmlElement components = new XmlElement("components").setDepth(1);
        final XmlElement licenses = this.addComponent("Licenses", components);
        this.pageComponent.add(licenses);
        XmlNode statusNode = null;
        if ((statusNode = this.statusXml.getChild("Licenses")) == null)
        {
            components.add(this.messageComponent(">No License Data."));
            return;
        }
        boolean gotSummary = false;
        // The builder is created before knowing whether any summary exists. It is simply dropped
        // when none are found, so no empty grid is added.
        final TableBuilder licenseSummaryTableBuilder = new TableBuilder("License Summary");
        licenseSummaryTableBuilder.setClass("grid");
        for (final XmlNode licenseData : statusNode.getChildren("License"))
        {
            for (final XmlNode summary : licenseData.getChildren("LicenseSummary"))
            {
                if (!gotSummary)
                {
                    licenseSummaryTableBuilder.setHeaders(AutomatorDetailPage.LICENSE_SUMMARY_HEADERS);
                    gotSummary = true;
                }
                licenseSummaryTableBuilder.newRow();
                licenseSummaryTableBuilder.addCell(licenseData.getAttribute("Name"));
                licenseSummaryTableBuilder.addCell(summary.getAttribute("Product"));
                licenseSummaryTableBuilder.addCell(summary.getAttribute("RegisteredLicense"));
                licenseSummaryTableBuilder.addCell(summary.getAttribute("Version"));
                licenseSummaryTableBuilder.addCell(summary.getAttribute("LicenseType"));
                licenseSummaryTableBuilder.addCell(summary.getAttribute("Days"));
                if (summary.getAttribute("IsNormalStatus").equals("true"))
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-check", 11);
                }
                else
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-times", 13);
                }
                if (summary.getAttribute("IsCapacityOver").equals("true"))
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-check", 11);
                }
                else
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-times", 13);
                }
                if (summary.getAttribute("IsLicenseExpiring").equals("true"))
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-check", 11);
                }
                else
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-times", 13);
                }
                if (summary.getAttribute("IsLicenseExpired").equals("true"))
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-check", 11);
                }
                else
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-times", 13);
                }
                if (summary.getAttribute("IsAllLicenseExpired").equals("true"))
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-check", 11);
                }
                else
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-times", 13);
                }
                if (summary.getAttribute("IsMeterLicenseEnabled").equals("true"))
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-check", 11);
                }
                else
                {
                    licenseSummaryTableBuilder.addIconCell("fa fa-times", 13);
                }
            }
        }
        if (gotSummary)
        {
            components.add(licenseSummaryTableBuilder.build());
        }
        boolean gotDetail = false;
        // A separate builder holds the detail rows, so the summary and detail tables are added as
        // two distinct components.
        final TableBuilder licenseDetailsTableBuilder = new TableBuilder("License Details");
        licenseDetailsTableBuilder.setClass("grid");
        for (final XmlNode licenseData2 : statusNode.getChildren("License"))
        {
            for (final XmlNode licenseData3 : licenseData2.getChildren("LicenseDetails"))
            {
                for (final XmlNode detail : licenseData3.getChildren("LicenseDetail"))
                {
                    if (!gotDetail)
                    {
                        licenseDetailsTableBuilder.setHeaders(AutomatorDetailPage.LICENSE_DETAIL_HEADERS);
                        gotDetail = true;
                    }
                    licenseDetailsTableBuilder.newRow();
                    licenseDetailsTableBuilder.addCell(licenseData2.getAttribute("Name"));
                    licenseDetailsTableBuilder.addCell(detail.getAttribute("LicensedPPID"));
                    licenseDetailsTableBuilder.addCell(detail.getAttribute("LicenseType"));
                    licenseDetailsTableBuilder.addCell(detail.getAttribute("LicenseStatus"));
                    // Same "-1" rule as the HTML path; the formatCapacity result becomes the cell
                    // text.
                    if (detail.getAttribute("LicensedCapcity").equals("-1"))
                    {
                        licenseDetailsTableBuilder.addCell(detail.getAttribute("LicensedCapacityLabel"));
                    }
                    else
                    {
                        licenseDetailsTableBuilder.addCell(formatCapacity(detail.getAttribute("LicensedCapcity"), detail.getAttribute("LicensedCapacityLabel")));
                    }
                    if (detail.getAttribute("IsCapacityOver").equals("true"))
                    {
                        licenseDetailsTableBuilder.addIconCell("fa fa-check", 11);
                    }
                    else
                    {
                        licenseDetailsTableBuilder.addIconCell("fa fa-times", 13);
                    }
                    if (detail.getAttribute("IsLicenseExpiring").equals("true"))
                    {
                        licenseDetailsTableBuilder.addIconCell("fa fa-check", 11);
                    }
                    else
                    {
                        licenseDetailsTableBuilder.addIconCell("fa fa-times", 13);
                    }
                    if (detail.getAttribute("IsLicenseExpired").equals("true"))
                    {
                        licenseDetailsTableBuilder.addIconCell("fa fa-check", 11);
                    }
                    else
                    {
                        licenseDetailsTableBuilder.addIconCell("fa fa-times", 13);
                    }
                    licenseDetailsTableBuilder.addCell(detail.getAttribute("ExpirationDate"));
                    // Same "None" rule as writeLicenses for the days-to-expiration cell.
                    if (detail.getAttribute("ExpirationDateLabel").equals("None"))
                    {
                        licenseDetailsTableBuilder.addCell(detail.getAttribute("ExpirationDateLabel"));
                    }
                    else
                    {
                        licenseDetailsTableBuilder.addCell(formatCapacity(detail.getAttribute("DaysToExpirationDate"), detail.getAttribute("ExpirationDateLabel")));
                    }
                    licenseDetailsTableBuilder.addCell(detail.getAttribute("ArrayType"));
                    licenseDetailsTableBuilder.addCell(detail.getAttribute("ArrayFamily"));
                    licenseDetailsTableBuilder.addCell(detail.getAttribute("StorageSystem"));
                    licenseDetailsTableBuilder.addCell(detail.getAttribute("SerialNumber"));
                    if (detail.getAttribute("IsDiscovered").equals("true"))
                    {
                        licenseDetailsTableBuilder.addIconCell("fa fa-check", 11);
                    }
                    else
                    {
                        licenseDetailsTableBuilder.addIconCell("fa fa-times", 13);
                    }
                }
            }
        }
        if (gotDetail)
        {
            components.add(licenseDetailsTableBuilder.build());
        }
    }

    /**
     * Streams the HTML page in a fixed order: title, device, timestamps and status. Only when
     * status XML has loaded does it go on to the optional poll timer block and the five data
     * sections, and it ends with the footer.
     */
    @Override
    protected final void render()
    {
        this.writeTitle("Hitachi Ops Center Automator (HAD)");
        // A null device means the constructor could not resolve or cast the reference. This path
        // writes only the title and the error text, with no footer.
        if (this.device == null)
        {
            this.write("<p> <strong>LOGIC ERROR!</strong>\n");
            this.write("<br>Supplied reference was invalid.</p>\n");
        }
        else
        {
            // The XML is loaded before the device section but only checked after the status block,
            // so device, timestamps and status appear even when it could not be loaded.
            this.statusXml = this.device.loadConfigSafe();
            this.writeDeviceSection();
            this.writeTimestamps();
            this.writeStatus(this.device);
            if (this.statusXml == null)
            {
                this.writeFooter(this.deviceId);
                return;
            }
            // The first render decides from the feature set whether the poll timer block is shown
            switch (this.displayMode)
            {
                case DisplayMode3.DEFAULT_MODE:
                {
                    // The feature check is a plain substring test: a featureSet of "x,dismetrics"
                    // gives METRICS_MODE, and a value without that substring gives
                    // NO_METRICS_MODE.
                    this.displayMode = (ConfigManager.getStringOrDefault("featureSet", "").indexOf("dismetrics") >= 0) ? DisplayMode3.METRICS_MODE : DisplayMode3.NO_METRICS_MODE;
                    // The chosen mode is stored in displayMode, so a later render lands in the
                    // METRICS_MODE case or in no case at all. NO_METRICS_MODE has no case, so
                    // nothing is written for it.
                    if (this.displayMode != DisplayMode3.NO_METRICS_MODE)
                    {
                        this.write(this.device.pollTimer.render());
                        break;
                    }
                    break;
                }
                case DisplayMode3.METRICS_MODE:
                {
                    this.write(this.device.pollTimer.render());
                    break;
                }
            }
            // The sections run in this order: licenses, external servers, services, tasks, task
            // history. renderHtml instead puts external servers before licenses.
            this.writeLicenses();
            this.writeExternalServers();
            this.writeServices();
            this.writeTasks();
            this.writeTaskHistory();
            this.writeFooter(this.deviceId);
        }
    }

    /**
     * Component-tree version of render. It creates a page titled with field 3 of the device and
     * attaches the device status component; the five sections follow only when status XML is
     * present. It dereferences device without a null check, so it is meant for pages built with a
     * resolvable collector.
     */
    protected final String renderHtml()
    {
        this.statusXml = this.device.loadConfigSafe();
        final XmlElement page = this.createComponent("Hitachi Ops Center Automator " + this.device.getFieldString(3) + " Detail");
        // pageComponent is assigned here, ahead of the build calls below, because each of them
        // appends its section to it.
        this.pageComponent = this.buildDeviceStatus(this.device);
        page.add(this.pageComponent);
        if (this.statusXml == null)
        {
            // Without status XML, the returned page holds only the title and the device status
            // component.
            return page.toString();
        }
        this.buildExternalServersComponent();
        this.buildLicensesComponent();
        this.buildServicesComponent();
        this.buildTasksComponent();
        this.buildTaskHistoryComponent();
        return page.toString();
    }

    /**
     * Writes one row per Service element with 18 escaped text cells. Only CreateTime and
     * ModifyTime are reformatted; counts such as CompletedCount are shown as given.
     */
    private void writeServices()
    {
        XmlNode servicesRootNode = null;
        // The no-data paragraph covers both a missing Services node and one with zero Service
        // children.
        if ((servicesRootNode = this.statusXml.getChild("Services")) == null || servicesRootNode.getChildren("Service").length == 0)
        {
            this.write("<p>No Services Data</p>\r\n");
            return;
        }
        this.writeTableHeader("Services", AutomatorDetailPage.SERVICE_HEADERS);
        for (final XmlNode service : servicesRootNode.getChildren("Service"))
        {
            this.write("<tr><td>" + escape(service.getAttribute("Name")) + "</td><td>" + escape(service.getAttribute("InstanceID")) + "</td><td>" + escape(service.getAttribute("Version")) + "</td><td>"
                    + escape(service.getAttribute("VendorName")) + "</td><td>" + escape(service.getAttribute("ServiceGroupName")) + "</td><td>" + escape(service.getAttribute("ServiceGroupID"))
                    + "</td><td>" + escape(service.getAttribute("ServiceTemplateID")) + "</td><td>" + escape(service.getAttribute("SupportedScheduleType")) + "</td><td>"
                    + escape(service.getAttribute("SupportedActionType")) + "</td><td>" + escape(service.getAttribute("ServiceState")) + "</td><td>"
                    + escape(formatTimestamp(service.getAttribute("CreateTime"))) + "</td><td>" + escape(formatTimestamp(service.getAttribute("ModifyTime"))) + "</td><td>"
                    + escape(service.getAttribute("CompletedCount")) + "</td><td>" + escape(service.getAttribute("ExecutedCount")) + "</td><td>" + escape(service.getAttribute("FailedCount"))
                    + "</td><td>" + escape(service.getAttribute("SubmitCount")) + "</td><td>" + escape(service.getAttribute("Latest")) + "</td><td>" + escape(service.getAttribute("Tags"))
                    + "</td></tr>");
        }
        this.write("</table></p>\n\r\n");
    }

    /**
     * Same rows as writeServices, handed to a TableBuilder. The Services section is attached
     * before the data check, so it holds either the message or the table.
     */
    private void buildServicesComponent()
    {
        final XmlElement components = new XmlElement("components").setDepth(1);
        final XmlElement services = this.addComponent("Services", components);
        this.pageComponent.add(services);
        XmlNode servicesRootNode = null;
        if ((servicesRootNode = this.statusXml.getChild("Services")) == null || servicesRootNode.getChildren("Service").length == 0)
        {
            components.add(this.messageComponent(">No Services Data"));
            return;
        }
        final TableBuilder serviceTableBuilder = new TableBuilder("Services");
        serviceTableBuilder.setClass("grid");
        serviceTableBuilder.setHeaders(AutomatorDetailPage.SERVICE_HEADERS);
        for (final XmlNode service : servicesRootNode.getChildren("Service"))
        {
            serviceTableBuilder.newRow();
            serviceTableBuilder.addCell(service.getAttribute("Name"));
            serviceTableBuilder.addCell(service.getAttribute("InstanceID"));
            serviceTableBuilder.addCell(service.getAttribute("Version"));
            serviceTableBuilder.addCell(service.getAttribute("VendorName"));
            serviceTableBuilder.addCell(service.getAttribute("ServiceGroupName"));
            serviceTableBuilder.addCell(service.getAttribute("ServiceGroupID"));
            serviceTableBuilder.addCell(service.getAttribute("ServiceTemplateID"));
            serviceTableBuilder.addCell(service.getAttribute("SupportedScheduleType"));
            serviceTableBuilder.addCell(service.getAttribute("SupportedActionType"));
            serviceTableBuilder.addCell(service.getAttribute("ServiceState"));
            serviceTableBuilder.addCell(formatTimestamp(service.getAttribute("CreateTime")));
            serviceTableBuilder.addCell(formatTimestamp(service.getAttribute("ModifyTime")));
            serviceTableBuilder.addCell(service.getAttribute("CompletedCount"));
            serviceTableBuilder.addCell(service.getAttribute("ExecutedCount"));
            serviceTableBuilder.addCell(service.getAttribute("FailedCount"));
            serviceTableBuilder.addCell(service.getAttribute("SubmitCount"));
            serviceTableBuilder.addCell(service.getAttribute("Latest"));
            serviceTableBuilder.addCell(service.getAttribute("Tags"));
        }
        components.add(serviceTableBuilder.build());
    }

    /**
     * Writes the tasks table from Tasks/Task. Missing or empty data gives the no-data paragraph
     * instead of an empty table.
     */
    private void writeTasks()
    {
        XmlNode tasksRootNode = null;
        if ((tasksRootNode = this.statusXml.getChild("Tasks")) == null || tasksRootNode.getChildren("Task").length == 0)
        {
            this.write("<p>No Tasks Data</p>\r\n");
            return;
        }
        this.writeTableHeader("Tasks", AutomatorDetailPage.TASK_HEADERS);
        for (final XmlNode task : tasksRootNode.getChildren("Task"))
        {
            this.write("<tr><td>" + escape(task.getAttribute("Name")) + "</td><td>" + escape(task.getAttribute("InstanceID")) + "</td><td>" + escape(task.getAttribute("Submitter")) + "</td><td>"
                    + escape(task.getAttribute("ServiceName")) + "</td><td>" + escape(task.getAttribute("ServiceState")) + "</td>");
            // Status gives one of three cells: a tick for "completed", a cross for "failed", and
            // an empty cell for any other value.
            if (task.getAttribute("Status").equals("completed"))
            {
                this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
            }
            else if (task.getAttribute("Status").equals("failed"))
            {
                this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
            }
            else
            {
                this.write("<td><br></td>");
            }
            this.write("<td>" + escape(formatTimestamp(task.getAttribute("ModifyTime"))) + "</td><td>" + escape(formatTimestamp(task.getAttribute("SubmitTime"))) + "</td><td>"
                    + escape(formatTimestamp(task.getAttribute("StartTime"))) + "</td><td>" + escape(formatTimestamp(task.getAttribute("CompletionTime"))) + "</td><td>"
                    + escape(task.getAttribute("ScheduleID")) + "</td><td>" + escape(task.getAttribute("ScheduleType")) + "</td><td>" + escape(task.getAttribute("SupportedActionType")) + "</td>");
            if (task.getAttribute("ToDo").equals("true"))
            {
                this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
            }
            else
            {
                this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
            }
            this.write("<td>" + escape(task.getAttribute("Tags")) + "</td></tr>");
        }
        this.write("</table></p>\n\r\n");
    }

    /**
     * Same rows as writeTasks. The third status case also uses the times icon, told apart from
     * "failed" only by its number, 12 instead of 13.
     */
    private void buildTasksComponent()
    {
        final XmlElement components = new XmlElement("components").setDepth(1);
        final XmlElement tasks = this.addComponent("Tasks", components);
        this.pageComponent.add(tasks);
        XmlNode tasksRootNode = null;
        if ((tasksRootNode = this.statusXml.getChild("Tasks")) == null || tasksRootNode.getChildren("Task").length == 0)
        {
            components.add(this.messageComponent(">No Tasks Data"));
            return;
        }
        final TableBuilder taskTableBuilder = new TableBuilder("Tasks");
        taskTableBuilder.setClass("grid");
        taskTableBuilder.setHeaders(AutomatorDetailPage.TASK_HEADERS);
        for (final XmlNode task : tasksRootNode.getChildren("Task"))
        {
            taskTableBuilder.newRow();
            taskTableBuilder.addCell(task.getAttribute("Name"));
            taskTableBuilder.addCell(task.getAttribute("InstanceID"));
            taskTableBuilder.addCell(task.getAttribute("Submitter"));
            taskTableBuilder.addCell(task.getAttribute("ServiceName"));
            taskTableBuilder.addCell(task.getAttribute("ServiceState"));
            // Status is tested in order, so "completed" wins before the "failed" check, and any
            // other value falls to the last branch.
            if (task.getAttribute("Status").equals("completed"))
            {
                taskTableBuilder.addIconCell("fa fa-check", 11);
            }
            else if (task.getAttribute("Status").equals("failed"))
            {
                taskTableBuilder.addIconCell("fa fa-times", 13);
            }
            else
            {
                taskTableBuilder.addIconCell("fa fa-times", 12);
            }
            taskTableBuilder.addCell(formatTimestamp(task.getAttribute("ModifyTime")));
            taskTableBuilder.addCell(formatTimestamp(task.getAttribute("SubmitTime")));
            taskTableBuilder.addCell(formatTimestamp(task.getAttribute("StartTime")));
            taskTableBuilder.addCell(formatTimestamp(task.getAttribute("CompletionTime")));
            taskTableBuilder.addCell(task.getAttribute("ScheduleID"));
            taskTableBuilder.addCell(task.getAttribute("ScheduleType"));
            taskTableBuilder.addCell(task.getAttribute("SupportedActionType"));
            if (task.getAttribute("ToDo").equals("true"))
            {
                taskTableBuilder.addIconCell("fa fa-check", 11);
            }
            else
            {
                taskTableBuilder.addIconCell("fa fa-times", 13);
            }
            taskTableBuilder.addCell(task.getAttribute("Tags"));
        }
        components.add(taskTableBuilder.build());
    }

    /**
     * Like writeTasks, but it reads TaskHistories/TaskHistory, adds TaskID, shows ArchiveTime
     * where tasks show ModifyTime, and has no ScheduleID column.
     */
    private void writeTaskHistory()
    {
        XmlNode taskHistoryRootNode = null;
        if ((taskHistoryRootNode = this.statusXml.getChild("TaskHistories")) == null || taskHistoryRootNode.getChildren("TaskHistory").length == 0)
        {
            this.write("<p>No Task Histories Data</p>\r\n");
            return;
        }
        this.writeTableHeader("Task History", AutomatorDetailPage.TASK_HISTORY_HEADERS);
        for (final XmlNode taskHistory : taskHistoryRootNode.getChildren("TaskHistory"))
        {
            this.write("<tr><td>" + escape(taskHistory.getAttribute("Name")) + "</td><td>" + escape(taskHistory.getAttribute("TaskID")) + "</td><td>"
                    + escape(taskHistory.getAttribute("InstanceID")) + "</td><td>" + escape(taskHistory.getAttribute("Submitter")) + "</td><td>"
                    + escape(taskHistory.getAttribute("ServiceName")) + "</td><td>" + escape(taskHistory.getAttribute("ServiceState")) + "</td>");
            // The same three-way status cell as in tasks: tick for "completed", cross for
            // "failed", and an empty cell otherwise.
            if (taskHistory.getAttribute("Status").equals("completed"))
            {
                this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
            }
            else if (taskHistory.getAttribute("Status").equals("failed"))
            {
                this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
            }
            else
            {
                this.write("<td><br></td>");
            }
            this.write("<td>" + escape(formatTimestamp(taskHistory.getAttribute("ArchiveTime"))) + "</td><td>" + escape(formatTimestamp(taskHistory.getAttribute("SubmitTime"))) + "</td><td>"
                    + escape(formatTimestamp(taskHistory.getAttribute("StartTime"))) + "</td><td>" + escape(formatTimestamp(taskHistory.getAttribute("CompletionTime"))) + "</td><td>"
                    + escape(taskHistory.getAttribute("ScheduleType")) + "</td><td>" + escape(taskHistory.getAttribute("SupportedActionType")) + "</td>");
            if (taskHistory.getAttribute("ToDo").equals("true"))
            {
                this.write("<td><img src=" + '"' + "tick.gif" + '"' + "></td>");
            }
            else
            {
                this.write("<td><img src=" + '"' + "cross.gif" + '"' + "></td>");
            }
            this.write("<td>" + escape(taskHistory.getAttribute("Tags")) + "</td></tr>");
        }
        this.write("</table></p>\n\r\n");
    }

    /**
     * Component version of writeTaskHistory. The section is attached to pageComponent before the
     * data check, so a page without history still shows the titled section.
     */
    private void buildTaskHistoryComponent()
    {
        final XmlElement components = new XmlElement("components").setDepth(1);
        final XmlElement taskHistory = this.addComponent("Task History", components);
        this.pageComponent.add(taskHistory);
        XmlNode taskHistoryRootNode = null;
        if ((taskHistoryRootNode = this.statusXml.getChild("TaskHistories")) == null || taskHistoryRootNode.getChildren("TaskHistory").length == 0)
        {
            components.add(this.messageComponent("No Task Histories Data"));
            return;
        }
        final TableBuilder taskHistoryTableBuilder = new TableBuilder("Task History");
        taskHistoryTableBuilder.setClass("grid");
        taskHistoryTableBuilder.setHeaders(AutomatorDetailPage.TASK_HISTORY_HEADERS);
        for (final XmlNode history : taskHistoryRootNode.getChildren("TaskHistory"))
        {
            taskHistoryTableBuilder.newRow();
            taskHistoryTableBuilder.addCell(history.getAttribute("Name"));
            taskHistoryTableBuilder.addCell(history.getAttribute("TaskID"));
            taskHistoryTableBuilder.addCell(history.getAttribute("InstanceID"));
            taskHistoryTableBuilder.addCell(history.getAttribute("Submitter"));
            taskHistoryTableBuilder.addCell(history.getAttribute("ServiceName"));
            taskHistoryTableBuilder.addCell(history.getAttribute("ServiceState"));
            if (history.getAttribute("Status").equals("completed"))
            {
                taskHistoryTableBuilder.addIconCell("fa fa-check", 11);
            }
            else if (history.getAttribute("Status").equals("failed"))
            {
                taskHistoryTableBuilder.addIconCell("fa fa-times", 13);
            }
            else
            {
                // Other status values use the times icon with 12, the same as the tasks table.
                taskHistoryTableBuilder.addIconCell("fa fa-times", 12);
            }
            taskHistoryTableBuilder.addCell(formatTimestamp(history.getAttribute("ArchiveTime")));
            taskHistoryTableBuilder.addCell(formatTimestamp(history.getAttribute("SubmitTime")));
            taskHistoryTableBuilder.addCell(formatTimestamp(history.getAttribute("StartTime")));
            taskHistoryTableBuilder.addCell(formatTimestamp(history.getAttribute("CompletionTime")));
            taskHistoryTableBuilder.addCell(history.getAttribute("ScheduleType"));
            taskHistoryTableBuilder.addCell(history.getAttribute("SupportedActionType"));
            if (history.getAttribute("ToDo").equals("true"))
            {
                taskHistoryTableBuilder.addIconCell("fa fa-check", 11);
            }
            else
            {
                taskHistoryTableBuilder.addIconCell("fa fa-times", 13);
            }
            taskHistoryTableBuilder.addCell(history.getAttribute("Tags"));
        }
        components.add(taskHistoryTableBuilder.build());
    }

    /**
     * Writes created, modified and last-communication dates from the collector's date slots 10, 11
     * and 8, formatted with ByteUtils.DATE_FORMAT. These come from the device record, not from the
     * status XML, so they are written even when that XML is missing.
     */
    private void writeTimestamps()
    {
        this.writeTableHeader("Timestamps", new String[] { "Created", "Modified", "Last Communication" });
        this.write("<tr><td>" + ByteUtils.formatDate(this.device.getDate2(10), ByteUtils.DATE_FORMAT) + "</td><td>" + ByteUtils.formatDate(this.device.getDate2(11), ByteUtils.DATE_FORMAT)
                + "</td>");
        // The last-communication cell gets notMonitored under the same low-four-bits value 3 that
        // writeDeviceSection uses; for example, 0x13 & 0xF = 3.
        if ((this.device.getStatusBits() & 0xF) == 3)
        {
            this.write("<td class=notMonitored>");
        }
        else
        {
            this.write("<td>");
        }
        this.write(ByteUtils.formatDate(this.device.getDate2(8), ByteUtils.DATE_FORMAT) + "</td></tr>");
        this.write("</table></p>\n\r\n");
    }
}
