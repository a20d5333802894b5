/*
 * Renders the status page of a fibre switch device, both as HTML (render, writeBody) and as an XML
 * summary tree (buildBody). A device is accepted only when its status bits masked with 0xff0 equal
 * 16 or 528; otherwise the device is cleared and render prints an error instead of data. Devices
 * with 528 get fan, power-supply and stacking-chassis tables, while the others get sensor, FRU,
 * interface and port tables plus a Support Save section. render sets reportTable from the device's
 * system data before any table is written, acts on a posted SupportSave command, and then runs the
 * same availability checks again to show either a status line or the request form.
 */
package hds.hitrack.dfmon;

import java.util.Date;

//------------------------------------------------------------------------------------------------------------
// BrocadeDisplayPage

/**
 * Display ({@link FibreDisplayPage FibreDisplayPage}) for a Brocade device.
**/

final class BrocadeDisplayPage extends FibreDisplayPage
{
    /**
     * Takes the device as given: unlike the other two constructors it does not check the status
     * bits or set the title.
     */
    BrocadeDisplayPage(FibreDevice device, boolean showSystem)
    {
        super(device, showSystem);
    }

    private static final int TIMEOUT = 10 * 9000;
    /**
     * Starts at DisplayMode.ONE; the first render replaces it with TWO or THREE for the life of
     * this page object, so the featureSet setting is read once per page.
     */
    private int mode = DisplayMode.ONE;

    BrocadeDisplayPage(CgiRequest request)
    {
        super(request, 0);
        // Bitwise & binds tighter than && and ||, so this reads: no device, or masked bits that
        // are neither 16 nor 528. Example: bits 0x210 mask to 528 and pass; bits 0x030 mask to 48
        // and the device is dropped.
        if (device == null
         || (device.getStatusBits() & 0xff0) != 16
         && (device.getStatusBits() & 0xff0) != 528)
        {
            // A null device makes render print the invalid-reference message and skip every table.
            device = null;
            Logger.log(90601, "(CGI_BrocadeDisplay) REFERENCE INVALID: " + reference);
        }
        title = "Brocade Device Display";
    }

    BrocadeDisplayPage(StringBuffer setup, FibreDevice device)
    {
        super(setup, device, 0);
        if (this.device == null
         || (this.device.getStatusBits() & 0xff0) != 16
         && (this.device.getStatusBits() & 0xff0) != 528)
        {
            this.device = null;
            // Logs the constructor argument, not the field, so a rejected device shows its raw
            // status bits and a missing one shows NULL Device.
            Logger.log(90601, "(CGI_BrocadeDisplay) Device INVALID: "+ ((device == null) ? "NULL Device" : Integer.valueOf(device.getStatusBits())));
        }
        title = "Brocade Device Display";
    }

    @Override
    protected final void writeBody()
    {
        // Devices whose masked bits equal 528 use the fan, power and stacking layout and return
        // early, so the four standard tables are never mixed in.
        if ((device.getStatusBits() & 0xff0) == 528)
        {
            writeTable("Fans", true);
            writeTable("Power Supplies", false);
            writeHtml("<p>A '-' symbol in the Unit column signifies that the entry is not a stacking unit.</p>");
            // This four-argument writeTable is not declared in this class and is keyed by a
            // report-table index; the two-argument overload below filters table 0.
            writeTable("Stacking Chassis", null, 1, true);
            return;
        }
        writeTable("Sensor Table", null, 0, true);
        writeTable("FRU Table", null, 2, true);
        writeTable("Interface Table", null, 3, true);
        writeTable("Port Table", null, 1, true);
    }

    /**
     * Writes one HTML table from report table 0 and splits its rows by key bit 0x2000: the Fans
     * table takes keys with the bit set, and any other table takes keys without it. The header is
     * written on the first matching row, so an empty selection produces only a No ... Entries
     * paragraph.
     */
    private void writeTable(String tableName, boolean isFansTable)
    {
        Integer key;
        String[] coltext = { "Index", "Unit", "Description", "Status" };
        boolean headerWritten = false;

        for (Integer index : reportTable.getIndexes(0, true))
        {
            key = index;
            int index1 = key.intValue();
            // Each key packs two flags and two 6-bit fields. Example: key 4293 (0x10C5) has 0x2000
            // clear and 0x1000 set, unitId (4293>>6)&63 = 3 and indexN 4293&63 = 5, so it lands in
            // the Power Supplies table with Unit 3 and Index 5.
            boolean isFanUnitName = (index1 & 0x2000) != 0;
            boolean isUnitWide = (index1 & 0x1000) != 0;
            int unitId = (index1 >> 6) & 63;
            int indexN = index1 & 63;

            // XOR is true when the flag and the requested table disagree, which means the row
            // belongs to the other table.
            if (isFansTable ^ isFanUnitName)
            {
                continue;
            }
            if (false == headerWritten)
            {
                headerWritten = true;
                writeTableHeader(tableName, coltext);
            }
            DataObject record = reportTable.getRecord(0, key);
            // The description comes from text column 2 and the status from cell 3 of the same
            // record.
            writeHtml("<tr><td>" + indexN + "</td>" + "<td>"+ ((isUnitWide) ? unitId : "-") +"</td>" + "<td>"+ formatCell(record.getText(2)) + "</td>");
            DataCell cell = record.getCell(3);

            // statusCode is page-wide state that is overwritten for each row here, so after the
            // loop it holds the status of the last row written.
            statusCode = cell.status;

            writeStatusCell(cell.text);
            writeHtml("</tr>");
        }
        if (headerWritten)
        {
            writeHtml("</table></p>\n");
        }
        else
        {
            writeHtml("<p><strong>No " + tableName + " Entries.</strong></p>\n");
        }
    }

    /**
     * XML counterpart of writeTable with the same key decoding and the same 0x2000 split. The
     * builder is created on the first matching row; with no matching rows the result is an element
     * that carries only a note attribute.
     */
    private XmlElement buildTableNode(String tableName, boolean isFansTable)
    {
        Integer key;
        String[] coltext = { "N:Index", "Unit", "Description", "Status" };
        TableBuilder table = null;

        for (Integer index : reportTable.getIndexes(0, true))
        {
            key = index;
            int index1 = key.intValue();
            boolean isFanUnitName = (index1 & 0x2000) != 0;
            boolean isUnitWide = (index1 & 0x1000) != 0;
            int unitId = (index1 >> 6) & 63;
            int indexN = index1 & 63;
            if (isFansTable ^ isFanUnitName)
            {
                continue;
            }
            if (table == null)
            {
                table = new TableBuilder(tableName).setHeaders(coltext);
            }
            DataObject record = reportTable.getRecord(0, key);

            table.nextRow();
            table.addNumberCell(indexN);
            table.addCell((isUnitWide) ? Integer.toString(unitId) : "-");
            table.addCell(record.getText(2));
            table.addCell(record.getCell(3));
        }
        if (table != null)
        {
            // The Unit-column note is attached only when at least one row exists.
            table.addNote("A '-' symbol in the Unit column signifies that the entry is not a stacking unit");
        }
        if (table != null)
        {
            return table.build();
        }
        return new XmlElement().setAttribute("note", "No " + tableName + " Entries.");
    }

    @Override
    protected final void buildBody()

    {
        // Uses the same 528 split as writeBody; these devices get no Dump Fetch group because
        // writeSupportSave is reached only in the other branch.
        if ((device.getStatusBits() & 0xff0) == 528)
        {
            XmlElement component = new XmlElement("components").setLevel(1);
            XmlElement group = buildGroup("Fans/PS", component);

            summary.append(group);
            component.append(buildTableNode("Fans", true));
            component.append(buildTableNode("Power Supplies", false));

            component = new XmlElement("components").setLevel(1);
            group = buildGroup("Stacking Chassis", component);

            summary.append(group);
            // The stacking table is appended to the group itself rather than to the new components
            // element.
            group.append(buildTable("Stacking Chassis", 1));
            return;
        }
        summary.append(buildComponents("Sensors", "Sensor Table", 0));
        summary.append(buildComponents("FRUs", "FRU Table", 2));
        summary.append(buildComponents("Interfaces", "Interface Table", 3));
        summary.append(buildComponents("Ports", "Port Table", 1));
        writeSupportSave(device);
    }

    /**
     * Adds a Dump Fetch group whose dump element reports whether a Support Save can be requested.
     * The checks run in a fixed order and the first hit wins: no SFTP daemon, no remote user ID
     * (empty, or none in any case), property 6 found in the excluded list, or a non-empty property
     * -110, shown as the current status next to the time now. Only when none applies is error
     * false.
     */
    private void writeSupportSave(FibreDevice device1)
    {
        XmlElement component = new XmlElement("components").setLevel(1);
        XmlElement group = buildGroup("Dump Fetch", component);

        summary.append(group);

        boolean error = false;
        String errorText;
        String introText = "";
        String remoteUserID = device1.getFieldString(20);
        // A non-empty value here blocks a new request and is reported as the Support Save status.
        String startTime = reportTable.getProperty(-110);

        if (SftpDaemon.instance == null)
        {
            error = true;
            errorText = "Support Save not available: The Hitachi Remote Ops SFTP Daemon is not running.";
        }
        else
        if (remoteUserID == null || remoteUserID.length() <= 0 || "none".equalsIgnoreCase(remoteUserID))
        {
            error = true;
            errorText = "Support Save not available: No Remote-User ID defined for this device.";
        }
        else
        if (" 6710 6720 6730 6740T ".indexOf(" " + reportTable.getProperty(6) + " ") >= 0)
        {
            error = true;
            errorText = "Support Save not available for this model.";
        }
        else
        if (startTime.length() > 0)
        {
            error = true;
            errorText = "Support Save Status: " + startTime + "; Current Time: " + StringUtil.formatDate(new Date(), StringUtil.timeFormat);
        }
        else
        {
            errorText = "Collect a Support-Save Diagnostic file from this device. Note that a Support-Save request may generate a high workload on the target Brocade device.";
        }
        XmlElement xmlelement1;

        (xmlelement1 = new XmlElement("dump")).setAttribute("error", error);
        xmlelement1.setAttribute("errorText", errorText);
        xmlelement1.setAttribute("introText", introText);
        group.append(xmlelement1);
    }

    /**
     * Send Brocade Page to HTML Response.
    **/
    @Override
    final void render()
    {
        // statusCode is reset so that a status from an earlier render does not carry over.
        statusCode = 0;
        // reportTable is refreshed from the device on every render, before any table or property
        // lookup; with no device it is null and only the error text is written.
        reportTable = (device != null) ? device.getSystemData() : null;
        writeHead(title);
        if (device == null)
        {
            writeHtml("<p> <strong>LOGIC ERROR!</strong>\n");
            writeHtml("<br>Supplied reference was invalid.</p>\n");
        }
        else 
        {
            if (request != null)
            {
                // Only a POST with cmd=SupportSave triggers a fetch, and only when the page below
                // offers it: the same checks, in the same order. The cast requires this device's
                // system data to be a BrocadeSys. Other commands are only logged.
                if (request.getMethod().equalsIgnoreCase("post"))
                {
                    String command = getParameter("cmd");
                    String remoteUserID = device.getFieldString(20);

                    if ("SupportSave".equalsIgnoreCase(command))
                    {
                        if ((device.getStatusBits() & 0xff0) != 528 && SftpDaemon.instance != null
                         && remoteUserID != null && remoteUserID.length() > 0 && !"none".equalsIgnoreCase(remoteUserID)
                         && " 6710 6720 6730 6740T ".indexOf(" " + reportTable.getProperty(6) + " ") < 0
                         && reportTable.getProperty(-110).length() == 0)
                        {
                            // The fetch is registered with GenericDumpFetch before the Support
                            // Save is requested through the system data.
                            GenericDumpFetch.startFetch(device);
                            ((BrocadeSys) reportTable).requestSupportSave();
                        }
                    }
                    else
                    {
                        // Reached for any POST whose cmd is missing or is anything other than
                        // SupportSave.
                        Logger.log(90600, "No Command !");
                    }
                }
            }
            writeDeviceDetails();
            switch (mode)
            {
                case DisplayMode.ONE:
                    {
                        // A featureSet containing dismetrics anywhere selects TWO, which shows the
                        // poll timer now and on every later render; otherwise THREE, which never
                        // shows it. A missing setting defaults to an empty string and gives THREE.
                        mode = (ConfigManager.getStringOrDefault("featureSet", "")).indexOf("dismetrics") >= 0 ? DisplayMode.TWO : DisplayMode.THREE;
                        if (mode != DisplayMode.THREE)
                        {
                            writeHtml(device.pollTimer.getHtml());
                        }
                        break;
                    }

                case DisplayMode.TWO:
                    writeHtml(device.pollTimer.getHtml());
                    break;
            }
            // The tables and the reference link are written only when date field 9 of the device
            // is not zero time; until then the page shows device details and the Support Save
            // section only.
            if (device.getDate2(9).getTime() != 0L)
            {
                if (showSystem)
                {
                    writeSystemTable();
                }
                writeBody();
                writeReferenceLink(reference);
            }
            // Repeats the checks of writeSupportSaveHtml inline; devices whose masked bits equal
            // 528 get no Support Save section.
            if ((device.getStatusBits() & 0xff0) != 528)
            {
                if (SftpDaemon.instance == null)
                {
                    writeHtml("<p>Support Save not available: The Hitachi Remote Ops SFTP Daemon is not running.</p>\r\n");
                }
                else
                {
                    String remoteUserID = device.getFieldString(20);

                    if (remoteUserID != null && remoteUserID.length() > 0 && !"none".equalsIgnoreCase(remoteUserID))
                    {
                        // Property 6 is matched as a whole word because both sides are padded with
                        // spaces: 6720 matches " 6720 ", but 672 does not.
                        if (" 6710 6720 6730 6740T ".indexOf(" " + reportTable.getProperty(6) + " ") >= 0)
                        {
                            writeHtml("<p>Support Save not available for this model.</p>\r\n");
                        }
                        else
                        {
                            String startTime = reportTable.getProperty(-110);

                            if (startTime.length() > 0)
                            {
                                writeHtml("<p>Support Save Status: " + startTime + "; Current Time: " + StringUtil.formatDate(new Date(), StringUtil.timeFormat) + "</p>\r\n");
                            }
                            else
                            {
                                // The form posts back to this page with the reference and
                                // cmd=SupportSave, which the POST branch above handles on the next
                                // request.
                                writeHtml("<p><form method=\"post\" action=\"CGI-BROCADEDISPLAY\">\n");
                                writeHtml("<input type=\"hidden\" name=\"ref\" value=\"" + reference + "\">\n");
                                writeHtml("<input type=\"submit\" name=\"cmd\" value=\"SupportSave\">\n");
                                writeHtml("</form></p>\n");
                                writeHtml("<p>Collect a Support-Save Diagnostic file from this device.<br>Note that a Support-Save request may generate a high workload on the target Brocade device.</p>\n");
                            }
                        }
                    }
                    else
                    {
                        writeHtml("<p>Support Save not available: No Remote-User ID defined for this device.</p>\r\n");
                    }
                }
            }
        }
        // The closing rule and tags are written in both branches, including the invalid-reference
        // case.
        writeHtml("<hr>\n");
        writeHtml("</body></html>");
    }

    /**
     * Produces the same HTML Support Save section as render. It returns at once for devices whose
     * masked bits equal 528, and otherwise checks in this order: daemon, remote user ID, excluded
     * model list, pending status.
     */
    private void writeSupportSaveHtml()

    {
        if ((device.getStatusBits() & 0xff0) == 528)
        {
            return;
        }
        if (SftpDaemon.instance == null)
        {
            writeHtml("<p>Support Save not available: The Hitachi Remote Ops SFTP Daemon is not running.</p>\r\n");
        }
        else
        {
            String remoteUserID = device.getFieldString(20);

            if (remoteUserID == null || remoteUserID.length() <= 0 || "none".equalsIgnoreCase(remoteUserID))
            {
                writeHtml("<p>Support Save not available: No Remote-User ID defined for this device.</p>\r\n");
            }
            else if (" 6710 6720 6730 6740T ".indexOf(" " + reportTable.getProperty(6) + " ") >= 0)
            {
                writeHtml("<p>Support Save not available for this model.</p>\r\n");
            }
            else
            {
                String startTime = reportTable.getProperty(-110);

                if (startTime.length() > 0)
                {
                    writeHtml("<p>Support Save Status: " + startTime + "; Current Time: " + StringUtil.formatDate(new Date(), StringUtil.timeFormat) + "</p>\r\n");
                }
                else
                {
                    writeHtml("<p><form method=\"post\" action=\"CGI-BROCADEDISPLAY\">\n");
                    writeHtml("<input type=\"hidden\" name=\"ref\" value=\"" + reference + "\">\n");
                    writeHtml("<input type=\"submit\" name=\"cmd\" value=\"SupportSave\">\n");
                    writeHtml("</form></p>\n");
                    writeHtml("<p>Collect a Support-Save Diagnostic file from this device.<br>Note that a Support-Save request may generate a high workload on the target Brocade device.</p>\n");
                }
            }
        }
    }
}
