/*
 * Renders a device's system report as an HTML page and also builds the same content as an XML
 * summary tree, picking sections by the firmware level the device reports. render is the HTML
 * entry point: it runs a posted LogFetch or HealthCheckReport command, writes device details and
 * optional poll graphs, then, once data has been fetched, the system tables and body, and finally
 * the log-fetch and health-check controls. writeSystemTable and buildSystemFields set the shared
 * firmwareLevel field that writeBody, buildBody and the fetch checks later read, so one of them
 * has to run first. Each write method pulls cells from reportTable by numeric field id and sets
 * the inherited statusCode before each writeStatusCell call.
 */
package hds.hitrack.dfmon;

import java.util.Date;

final class SystemReportPage extends FibreDisplayPage {

  
  /**
   * The first two constructors pass the same page number 624 to the superclass and set the same
   * title. The device-and-flag constructor does not set title here.
   */
  SystemReportPage(StringBuffer sb, FibreDevice device) {
    super(sb, device, 624);
    title = "HCP Display";
  }
  
  SystemReportPage(CgiRequest request) {
    super(request, 624);
    title = "HCP Display";
  }
    
  /**
   * 90,000 ms, that is 90 seconds.
   */
  private static final int REFRESH_INTERVAL_MS = 90000;
  
  /** Constructor.
   *  @param device device to display. */
  SystemReportPage(FibreDevice device, boolean showPerf) {
    super(device, showPerf);
  }  
 
  @Override
  protected final void onCell(DataCell c, int t, int i) {
    if (firmwareLevel >= 7 && t == 0 && i == 2) { // Node Table
       if ("0.0.0.0".equals(c.value)) {
         c.value = "";
       }
    }
  }
  
  @Override
  protected final void writeBody() {
    
    writeTable("Node Table", null, 0, true);
    
    // Column order for the Active Directory view. It reads the same table number 0 as the Node
    // Table above, limited to these fields.
    final int[] adFields = {1, 13, 14, 15, 16, 17};

    // Field 58 must read Enabled, compared without case, and firmware must be 5 or later.
    boolean enabled = "Enabled".equalsIgnoreCase(reportTable.getStringValue(58))
        && firmwareLevel >= 5;
    if (enabled) {
            writeTable("Active Directory Node Table", adFields, 0, true);
    }
    
    Integer ipmiIds[];
    // Short-circuiting means the IPMI ids in table 4 are only fetched when firmware is at least 4.
    // The ids themselves are used only to test that at least one entry exists.
    if (firmwareLevel >= 4 && (ipmiIds = reportTable.listIds(4, false)).length > 0) {
      // Indexed by sensor type 2 to 6. Slots 0 and 1 stay null because the type loop starts at 2.
      final String[] typeNames = {
          null, null, "Temperature", "Power Supply", "Fan", "Processor", "Voltage"
      };

      
      // Find all units managed
      Integer units[] = reportTable.listIds(0, true);
      // Column headers are the unit numbers read from field 1 of each table 0 entry, in listIds
      // order. Column i of every row below belongs to unitnums[i].
      int unitnums[] = new int[units.length];
      for (int i = 0; i < units.length; i++) {
        DataObject unit = reportTable.getEntry(0, units[i]);
        unitnums[i] = unit.getValue(1);
      }
      
      // One HTML table per sensor type. Its rows come from probing index 1, 2, 3 and so on until
      // an index finds no entry for any unit.
      for (int type = 2; type < 7; type++) {
        write("<p><table border><caption><strong>Node IPMI (" + typeNames[type] + ")</strong></caption>\r\n");
        write("<tr><th><br></th>");
        for (int i = 0; i < unitnums.length; i++) {
          write("<th>" + unitnums[i] + "</th>");
        }
        write("</tr>");
        
        // No upper bound: the loop ends only through the break below, once a whole index finds
        // nothing. One pass can write several rows, one per distinct display name seen at that
        // index.
        for (int index = 1; ; index++) {
          String[] rowNames = new String[unitnums.length];
          StringBuilder[] rowCells = new StringBuilder[unitnums.length];
          for (int j = 0; j < rowCells.length; j++) {
            rowCells[j] = new StringBuilder();
          }
          for (int i = 0; i < unitnums.length; i++) {
            // The entry key packs unit, type and index into one int: unit from bit 16 up, type in
            // bits 8 to 15, index in the low 8 bits. Unit 3, type 4, index 2 gives 0x30402, which
            // is 197634. Type and index must stay below 256 for keys to be distinct.
            int key = (unitnums[i] << 16) | (type << 8) | index;
            int rowIndex = -1;
            IpmiEntry ipmi = (IpmiEntry)reportTable.getEntry(4, key);
            if (ipmi != null) {
              String displayName = ipmi.getText(2);
              // Find the row with this name, or take the first free row.
              for (int j = 0; rowIndex < 0 && j < rowNames.length; j++) {
                // Names fill rowNames from slot 0 upward, so the first null slot ends the search.
                // If unit A reports "X" and unit B reports "Y" at the same index, A lands in row 0
                // and B in row 1, and A's column in row 1 stays blank.
                if (rowNames[j] == null) {
                  rowNames[j] = displayName;
                  rowIndex = j;
                } else if (rowNames[j].equals(displayName)) {
                  rowIndex = j;
                }
              }
            }
            // Fill in a cell.
            for (int j = 0; j < rowCells.length; j++) {
              // Every row gets one cell per unit, which keeps the columns aligned with the unit
              // headers. Only the row matched above gets the value, and the others get a blank.
              // rowIndex stays -1 when the unit has no entry, so ipmi is read only when it is
              // non-null.
              if (j == rowIndex) {
                DataCell valueCell = ipmi.getCell(3);
                // Status code 1, 2 and 3 select the good, warning and error cell classes. Any
                // other code gives an unstyled cell.
                switch (valueCell.code) {
                case 1:
                  rowCells[j].append("<td class=statusGood>");
                  break;
                case 2:
                  rowCells[j].append("<td class=statusWarn>");
                  break;
                case 3:
                  rowCells[j].append("<td class=statusError>");
                  break;
                default:
                  rowCells[j].append("<td>");
                  break;
                }
                rowCells[j].append(htmlCell(valueCell.value));
              } else {
                rowCells[j].append("<td><br>");
              }
              rowCells[j].append("</td>");
            }
          }
          
          // Unused rows keep a null name and are not written. If no row was named, this index
          // found no entry for any unit, and that ends the probe for this sensor type.
          boolean rowsWritten = false;
          for (int i = 0; i < rowNames.length; i++) {
            if (rowNames[i] != null) {
              rowsWritten = true;
              write("<tr><th>" + htmlCell(rowNames[i]) + "</th>" + rowCells[i] + "\r\n");
            }
          }
          if (!rowsWritten) {
            break;
          }
        } 
        write("</table></p>\n");
      }
    }

    writeTable("Storage Table", null, 1, true);
    
    // The SSD table reads table 9 and needs firmware 8.2 or later.
    if (firmwareLevel >= 8.2) {
      writeSsdNodeTable();
    }

    // Cloud tiering is gated on the raw MIB version rather than firmwareLevel, so it appears for
    // version 7 and later even when firmwareLevel is still 0. The cast requires reportTable to be
    // an HcpSystem.
    if (((HcpSystem)reportTable).getMibVersion() >= 7.0) {
      write("<h2>Adaptive Cloud Tiering</h2>\r\n");
      // Storage Tiering/Components Table/Storage Pools Table
      write("<p><table border><tr><th>Total Service Plans</th><td>" +
         htmlCell(reportTable.getStringValue(67)) + "</td></tr></table></p>\n");
      writeStorageComponentsTable();
      writeStoragePoolsTable();
    }

    // Firmware 8 and later get the seven-column licensing table. Versions from 7.1 up to 8 get the
    // older two-row layout written inline here, the same output as writeLegacyLicensingTable.
    // Below 7.1 no licensing is shown.
    if (firmwareLevel >= 8) {
      writeLicensingTable();
    } else if (firmwareLevel >= 7.1) {
      // Licenses
      write("<h2>Licensing</h2>\r\n");
      write("<p><table border>");
      DataCell licCell = reportTable.getCell(72);
      // writeStatusCell receives only the text, so the code for colouring has to be placed in
      // statusCode first.
      statusCode = licCell.code;
      write("<tr><th>Storage License</th>");
      writeStatusCell(licCell.value);
      write("</tr>");
      write("</table></p>\n");

      write("<p><table border>");
      write("<tr><td><br></td><th>Licensed Serial #</th><th>Licensed Capacity</th><th>Used Capacity</th><th>Expiration Date</th></tr>");
      // The Active and Extended rows share the serial (78) and expiration (73) cells. They differ
      // only in their capacity pair: 75 and 74 against 77 and 76.
      write("<tr><th>Active Storage</th>" + getCell(78)
              + getCell(75)
              + getCell(74)
              + getCell(73) + "</tr>");
      write("<tr><th>Extended Storage</th>" + getCell(78)
              + getCell(77)
              + getCell(76)
              + getCell(73) + "</tr>");
      write("</table></p>\n");
    }
    
    writeTable("Tenant Table", null, 3, true);
    
    writeTable("Replication Table", null, 2, true);
    
    // The backend switch table needs firmware 5, and the erasure coding table from table 8 needs
    // firmware 8.
    if (firmwareLevel >= 5) {
      writeTable("Backend Switch Table", null, 5, true);
    }

    if (firmwareLevel >= 8) {
      writeTable("Geo-Distributed Erasure Coding Table", null, 8, true);
    }

  }

  @Override
  protected final void buildBody() {
    XmlElement components = new XmlElement("components");
    components.setLevel(1);
    XmlElement section = buildSection("Nodes", components);
    summary.addChild(section);
    components.addChild(buildTable("Node Table", 0));

    // The Active Directory check on field 58 and firmware 5 is made inside the helper.
    buildActiveDirectorySection();

    if (firmwareLevel >= 4.0) {
      buildIpmiSection();
    }

    XmlElement storageComponents = new XmlElement("components");
    storageComponents.setLevel(1);
    XmlElement storageSection = buildSection("Storage", storageComponents);
    summary.addChild(storageSection);
    storageComponents.addChild(buildTable("Storage Table", 1));

    if (firmwareLevel >= 8.2) {
      buildSsdNodesSection();
    }

    // The MIB version 7 check is made inside the helper, and licensing picks the 8.0 or 7.1 layout
    // below.
    buildCloudTieringSection();

    if (firmwareLevel >= 8.0) {
      buildLicensingSection();
    } else if (firmwareLevel >= 7.1) {
      buildLegacyLicensingSection();
    }

    XmlElement tenantComponents = new XmlElement("components");
    tenantComponents.setLevel(1);
    XmlElement tenantSection = buildSection("Tenants", tenantComponents);
    summary.addChild(tenantSection);
    tenantComponents.addChild(buildTable("Tenant Table", 3));

    XmlElement replicationComponents = new XmlElement("components");
    replicationComponents.setLevel(1);
    XmlElement replicationSection = buildSection("Replication", replicationComponents);
    summary.addChild(replicationSection);
    replicationComponents.addChild(buildTable("Replication Table", 2));

    if (firmwareLevel >= 5.0) {
      XmlElement switchComponents = new XmlElement("components");
      switchComponents.setLevel(1);
      XmlElement switchSection = buildSection("Backend Switch", switchComponents);
      summary.addChild(switchSection);
      switchComponents.addChild(buildTable("Backend Switch Table", 5));
    }

    if (firmwareLevel >= 8.0) {
      XmlElement erasureComponents = new XmlElement("components");
      erasureComponents.setLevel(1);
      XmlElement erasureSection = buildSection("Erasure Coding", erasureComponents);
      summary.addChild(erasureSection);
      erasureComponents.addChild(buildTable("Geo-Distributed Erasure Coding", 8));
    }

    // Runs unconditionally, so the summary always ends with the fetch availability state.
    buildDumpFetchSection();
  }

  @Override
  protected final HtmlBlock buildSystemFields() {
    firmwareLevel = ((HcpSystem)reportTable).getMibVersion() + 0.0001D;
    if (firmwareLevel >= 4.0) {
      XmlElement components = new XmlElement("components");
      components.setLevel(1);
      XmlElement section = buildSection("Status", components);
      summary.addChild(section);
      components.addChild(buildGeneralSection());
      components.addChild(buildComponentsTable());
      components.addChild(buildStatusHeader());
      components.addChild(buildStatusRowsSection());
      components.addChild(buildMigrationTable());
      components.addChild(buildSearchesTable());
      components.addChild(buildCompressionTable());
      if (firmwareLevel >= 8.0) {
        components.addChild(buildMultipartTable());
      }
      return null;
    }
    return super.buildSystemFields();
  }

  /**
   * Gives the same output as the inline cloud tiering block in writeBody: a one-row table of field
   * 67 followed by the storage components and storage pools tables. It only runs for MIB version 7
   * and later.
   */
  private void writeCloudTieringSection() {
    if (((HcpSystem)reportTable).getMibVersion() < 7.0) {
      return;
    }
    write("<h2>Adaptive Cloud Tiering</h2>\r\n");
    write("<p><table border><tr><th>Total Service Plans</th><td>" +
       htmlCell(reportTable.getStringValue(67)) + "</td></tr></table></p>\n");
    writeStorageComponentsTable();
    writeStoragePoolsTable();
  }

  /**
   * XML form of the cloud tiering block: a one-column table holding field 67, then table 6
   * (storage components) and table 7 (storage pools). The section is only built for MIB version 7
   * and later.
   */
  private void buildCloudTieringSection() {
    if (((HcpSystem)reportTable).getMibVersion() < 7.0) {
      return;
    }
    XmlElement components = new XmlElement("components");
    components.setLevel(1);
    XmlElement section = buildSection("Adaptive Cloud Tiering", components);
    summary.addChild(section);
    TableBuilder table = new TableBuilder("Adaptive Cloud Tiering");
    table.setHeaders(new String[] { "Total Service Plans" });
    table.addRow();
    table.addText(getFieldText(67));
    components.addChild(table.build());
    components.addChild(buildTable("Storage Components Table", 6));
    components.addChild(buildTable("Storage Pools Table", 7));
  }

  private void buildActiveDirectorySection() {
    // The same six node fields and the same field 58 and firmware 5 test as the HTML Active
    // Directory table, built as a grid over table 0.
    final int[] adFields = {1, 13, 14, 15, 16, 17};
    if ("Enabled".equalsIgnoreCase(reportTable.getStringValue(58)) && firmwareLevel >= 5.0) {
      XmlElement components = new XmlElement("components");
      components.setLevel(1);
      XmlElement section = buildSection("AD Nodes", components);
      summary.addChild(section);
      components.addChild(buildSystemGrid("Active Directory Node Table", 0, adFields));
    }
  }

  /**
   * Adds one label/value row per field id in the listed order. Any id whose cell is null is
   * skipped, so absent fields leave no empty row.
   */
  private XmlElement buildComponentsTable() {
    TableBuilder table = new TableBuilder("Components");
    table.setStyle("grid");
    table.setHeaders(new String[] { "Component", "Size" });
    final int[] componentIds = {31, 32, 34, 65, 63, 64, 33, 28, 30, 29, 81, 80, 82, 83, 86, 61, 62};
    for (int i = 0; i < componentIds.length; i++) {
      DataCell cell = reportTable.getCell(componentIds[i]);
      if (cell != null) {
        table.addRow();
        table.addText(cell.label);
        table.addText(cell.value);
      }
    }
    return table.build();
  }

  /**
   * Headers and ids line up by position: After Days is 54, Min Size 55, Objects Count 52, % Saved
   * 51, Rate 53 and Space Saved 50. getFieldText turns a missing value into an empty string, so
   * the row always has six cells.
   */
  private XmlElement buildCompressionTable() {
    TableBuilder table = new TableBuilder("Compression");
    table.setHeaders(new String[] { "After Days", "Min Size [KB]", "Objects Count", "% Saved", "Rate", "Space Saved" });
    table.addRow();
    final int[] compressionIds = {54, 55, 52, 51, 53, 50};
    for (int i = 0; i < compressionIds.length; i++) {
      table.addText(getFieldText(compressionIds[i]));
    }
    return table.build();
  }

  /**
   * Header labels come from the cells' own labels. Fields 39, 38 and 79 are copied with their
   * codes. Every other id shows Enabled when its text equals yes, ignoring case, and Disabled for
   * any other text.
   */
  private XmlElement buildStatusHeader() {
    final int statusOptionsOrderCcIds[] = {58, 59, 17, 39, 36, 37, 38, 66, 68, 70, 69, 79};
    TableBuilder statusOptionsTable = new TableBuilder("Status");
    String[] labels = new String[statusOptionsOrderCcIds.length];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = reportTable.getCell(statusOptionsOrderCcIds[i]).label;
    }
    statusOptionsTable.setHeaders(labels);
    statusOptionsTable.addRow();
    for (int i = 0; i < statusOptionsOrderCcIds.length; i++) {
      if (   statusOptionsOrderCcIds[i] == 39 
          || statusOptionsOrderCcIds[i] == 38
          || statusOptionsOrderCcIds[i] == 79) 
      {
        statusOptionsTable.addCell(reportTable.getCell(statusOptionsOrderCcIds[i]));
      }
      else if (reportTable.getStringValue(statusOptionsOrderCcIds[i]).equalsIgnoreCase("yes")) {
        statusOptionsTable.addText("Enabled");
      } else {
        statusOptionsTable.addText("Disabled");
      }
    }
    return statusOptionsTable.build();
  }
  
  /**
   * Builds a grid with a header row, a Status row and a Times row. Firmware 9 and later insert
   * field 96, with its time field 97, before 15. Each status id pairs with the time id at the same
   * position, for example 3 with 4 and 56 with 57.
   */
  private XmlElement buildStatusRowsSection() {
    int[] statusRowIds;
    int[] statusRowTimeIds;
    if (firmwareLevel < 9) {
      statusRowIds = new int[] {3, 5, 7, 9, 11, 13, 15, 56};
      statusRowTimeIds = new int[] {4, 6, 8, 10, 12, 14, 16, 57};
    } else {
      statusRowIds = new int[] {3, 5, 7, 9, 11, 13, 96, 15, 56};
      statusRowTimeIds = new int[] {4, 6, 8, 10, 12, 14, 97, 16, 57};
    }
    
    TableBuilder statusRowsTable = new TableBuilder("Status");
    statusRowsTable.setStyle("grid");
    {
      // The extra slot at index 0 holds the row-title column, so header i+1 belongs to status id
      // i. A null cell leaves its header slot null.
      String labels[] = new String[statusRowIds.length + 1];
      labels[0] = "Row Title";
      for (int i = 0; i < statusRowIds.length; i++) {
        DataCell cell = reportTable.getCell(statusRowIds[i]);
        if (cell == null) {
          continue;
        }
        // The header keeps only the text before the first space, so a label "Abc Def" becomes
        // "Abc". A label without a space is kept whole. Ids 56 and 96 get fixed names instead.
        int pos = cell.label.indexOf(' ');
        String label = pos < 0 ? cell.label : cell.label.substring(0, pos);
        if (statusRowIds[i] == 56) {
          label = "Storage Tiering";
        }
        if (statusRowIds[i] == 96) {
          label = "S Series Balancing";
        }
        labels[i+1] = label;
      }
      statusRowsTable.setHeaders(labels);
    }
    {
      statusRowsTable.addRow().addCell("Status", -3);
      for (int i = 0; i < statusRowIds.length; i++) {
        DataCell cell = reportTable.getCell(statusRowIds[i]);
        if (cell == null) {
          continue;
        }
        statusRowsTable.addCell(cell);
      }
    }
    {
      // Time cells are added with their codes from reportTable, in the same order as the status
      // ids.
      statusRowsTable.addRow().addCell("Times", -3);
      for (int i = 0; i < statusRowTimeIds.length; i++) {
        statusRowsTable.addCell(reportTable.getCell(statusRowTimeIds[i]));
      }
    }
    return statusRowsTable.build();
  }

  /**
   * HTML version of the status grid. modern is true for firmware 5 and later. When it is false,
   * the last id (56, with its time 57) is dropped from all three rows.
   */
  private void writeStatusTable(boolean modern) {
    int[] tableOrderCcIds;
    int[] timeOrderCcIds;
    if (firmwareLevel < 9) {
      tableOrderCcIds = new int[] {3, 5, 7, 9, 11, 13, 15, 56};
      timeOrderCcIds = new int[] {4, 6, 8, 10, 12, 14, 16, 57};
    } else {
      tableOrderCcIds = new int[] {3, 5, 7, 9, 11, 13, 96, 15, 56};
      timeOrderCcIds = new int[] {4, 6, 8, 10, 12, 14, 97, 16, 57};
    }

    
    // Older firmware leaves out the last column.
    final int lim = modern ? tableOrderCcIds.length : tableOrderCcIds.length - 1;
    write("<p><table border><caption><strong>Status </strong></caption>");
    // first row
    write("<tr><td><br></td>");
    for (int i = 0; i < lim; i++) {
      DataCell cell = reportTable.getCell(tableOrderCcIds[i]);
      if (cell == null) {
        continue;
      }
      // Same first-word shortening and fixed names for 56 and 96 as in buildStatusRowsSection.
      int pos = cell.label.indexOf(' ');
      String label = pos < 0 ? cell.label : cell.label.substring(0, pos);
      if (tableOrderCcIds[i] == 56) {
        label = "Storage Tiering";
      }
      if (tableOrderCcIds[i] == 96) {
        label = "S Series Balancing";
      }
      write("<th>" + label + "</th>");
    }
    write("</tr>");
    // second row
    write("<tr><th>Status</th>");
    for (int i = 0; i < lim; i++) {
      DataCell cell = reportTable.getCell(tableOrderCcIds[i]);
      if (cell == null) {
        continue;
      }
      // Each status cell is coloured from its own code, set just before the write.
      statusCode = cell.code;
      writeStatusCell(cell.value);
    }
    write("</tr>\r\n");
    // times row
    write("<tr><th>Times</th>");
    for (int i = 0; i < lim; i++) {
      // getCell turns an empty time value into a blank cell, so the Times row keeps its width.
      write(getCell(timeOrderCcIds[i]));
    }
    write("</tr></table></p>\n\r\n");
  }
  /**
   * Applies the same availability checks as writeDumpFetchSection, in the same order, and records
   * the result as attributes of a dump element. When fetching is not possible, error is true and
   * errorText says why. Otherwise introText is set and errorText stays empty.
   */
  private void buildDumpFetchSection() {
    XmlElement components = new XmlElement("components");
    components.setLevel(1);
    XmlElement section = buildSection("Dump Fetch", components);
    summary.addChild(section);
    
    String errorText = "";
    String introText = "";
    boolean error = false;
    String remoteUserId = device.getFieldString(20);
    // Field 20 counts as missing when it is null, empty or "none" in any case. This check comes
    // first, so a device without it reports that reason whatever its firmware.
    if (remoteUserId == null || remoteUserId.length() <= 0 || "none".equalsIgnoreCase(remoteUserId)) {
      error = true;
      errorText = "Log Fetch not available: No Remote User ID defined for this device.";
    } else if (firmwareLevel < 7.2) {
      error = true;
      errorText = "Log Fetch not available for this firmware level.";
    } else {
      // Milliseconds since the last log fetch recorded on the system. 7,200,000 is 2 × 60 × 60 ×
      // 1000, the two-hour window in the message. A fetch 90 minutes ago gives 5,400,000, which is
      // refused.
      long lastFetchInterval = new Date().getTime() - ((HcpSystem)reportTable).lastLogFetch.getTime();
      if (lastFetchInterval < 7200000) {
        error = true;
        errorText = ("No Dump Request allowed within 2 hours of last request."
            + "Last dump request at: " + StringUtil.formatDate(((HcpSystem)reportTable).lastLogFetch, StringUtil.DATE_FORMAT));
      } else {
        // The central registry is asked for a request already running for this device only after
        // the time window has passed.
        DumpFetchRequest fetchReq = CentralDumpFetch.instance.findDumpRequest(device);
        if (fetchReq != null) {
          error = true;
          errorText = "Log Fetch Active: " + fetchReq.toString() + ".";
        } else {
          introText = "Collect Log / Diagnostic files from this device.";
        }
      }
    }
    XmlElement dumpFetchElement = new XmlElement("dump");
    dumpFetchElement.setAttribute("error", error);
    dumpFetchElement.setAttribute("errorText", errorText);
    dumpFetchElement.setAttribute("introText", introText);
    section.addChild(dumpFetchElement);
    
  }

  /**
   * Runs the same checks as buildDumpFetchSection. When all pass, it writes a form that posts
   * cmd=LogFetch with the page reference back to CGI-HCPDISPLAY, where render starts the fetch.
   */
  private void writeDumpFetchSection() {

    String remoteUserId = device.getFieldString(20);
    if (remoteUserId == null || remoteUserId.length() <= 0 || "none".equalsIgnoreCase(remoteUserId)) {
      write("<p>Log Fetch not available: No Remote User ID defined for this device.</p>\r\n");
    } else if (firmwareLevel < 7.2) {
      write("<p>Log Fetch not available for this firmware level.</p>\r\n");
    } else {
      long lastFetchInterval = new Date().getTime() - ((HcpSystem)reportTable).lastLogFetch.getTime();
      if (lastFetchInterval < 7200000) {
        write("<p>No Dump Request allowed within 2 hours of last request.<br>"
            + "Last dump request at: " + StringUtil.formatDate(((HcpSystem)reportTable).lastLogFetch, StringUtil.DATE_FORMAT) + ".</p>\n");
      } else {
        DumpFetchRequest fetchReq = CentralDumpFetch.instance.findDumpRequest(device);
        if (fetchReq != null) {
          write("<p>Log Fetch Active: " + fetchReq.toString() + ".</p>\n ");
        } else {
          write("<p><form method=\"post\" action=\"CGI-HCPDISPLAY\">\n");
          write("<input type=\"hidden\" name=\"ref\" value=\"" + reference + "\">\n");
          write("<input type=\"submit\" name=\"cmd\" value=\"LogFetch\">\n");
          write("</form></p>\n");
          write("<p>Collect Log / Diagnostic files from this device.</p>\n");  
        }
      }
    }
   
  }

  /**
   * Same checks as the dump fetch, but against lastHcrFetch and without the active-request lookup.
   * The form posts cmd=HealthCheckReport. render writes the same output inline.
   */
  private void writeHealthCheckSection() {
    String remoteUserId = device.getFieldString(20);
    if (remoteUserId == null || remoteUserId.length() <= 0 || "none".equalsIgnoreCase(remoteUserId)) {
      write("<p>Health Check Report not available: No Remote User ID defined for this device.</p>\r\n");
    } else if (firmwareLevel < 7.2) {
      write("<p>Health Check Report not available for this firmware level.</p>\r\n");
    } else {
      // Same two-hour window, 7,200,000 ms, measured from the last health check report request.
      long intvl = new Date().getTime() - ((HcpSystem)reportTable).lastHcrFetch.getTime();
      if (intvl < 7200000) {
        write("<p>No Health Check Report request allowed within 2 hours of last request.<br>"
            + "Last Health Check Report request at: " + StringUtil.formatDate(((HcpSystem)reportTable).lastHcrFetch, StringUtil.DATE_FORMAT) + ".</p>\n");
      } else {
        write("<p><form method=\"post\" action=\"CGI-HCPDISPLAY\">\n");
        write("<input type=\"hidden\" name=\"ref\" value=\"" + reference + "\">\n");
        write("<input type=\"submit\" name=\"cmd\" value=\"HealthCheckReport\">\n");
        write("</form></p>\n");
        write("<p>Collect Health Check Report from this device.</p>\n");
      }
    }
  }

  @Override
  final void render() {

    statusCode = 0;
    
    reportTable = device != null ? device.getSystemData() : null;

    writeTitle(title);
    
    if (device == null) {
      write("<p> <strong>LOGIC ERROR!</strong>\n");
      write("<br>Supplied reference was invalid.</p>\n");
    } else {
      
      // Only a POST carries a command, and it runs before anything below is written, so the rest
      // of the page is produced after the fetch was started. LogFetch and HealthCheckReport are
      // matched without case, and any other command is only logged.
      if (request != null && request.getMethod().equalsIgnoreCase("post")) {
        String command = getParam("cmd");
        if ("LogFetch".equalsIgnoreCase(command)) {
          GenericDumpFetch.startLogFetch(device);
          Logger.log(90100, "Starting Log Fetch");
        } else if ("HealthCheckReport".equalsIgnoreCase(command)) {
          Logger.log(90100, "Starting Health Check Report Fetch");
          ((HcpSystem) reportTable).fetchHealthCheckReport(device);
        }
        else { Logger.log(600, "No Command !"); }
      }   
      
      writeDeviceDetails();

      // Show history graphs
      boolean showPoll = false;
      // DISMETRICS always shows poll graphs. AUTO is resolved from the featureSet setting and
      // written back into displayMode, so later calls take the DISMETRICS or default branch
      // directly. A featureSet containing dismetrics turns AUTO into DISMETRICS and shows graphs.
      // Any other mode shows none.
      switch (displayMode) {
      case DisplayMode.DISMETRICS:
        showPoll = true;
        break;
      case DisplayMode.AUTO:
        displayMode = (Settings.getStringOrDefault("featureSet", "").indexOf("dismetrics") >= 0) ? DisplayMode.DISMETRICS : DisplayMode.STANDARD;
        showPoll = displayMode != DisplayMode.STANDARD;
        break;
      default:
        break;
      }
      if (showPoll) {
        write(device.pollTimer.getBody());
      }
      // If we haven't fetched any data, then don't try and display it.
      if (device.getDate2(9).getTime() != 0) {
        // showSystem controls only the system tables. writeSystemTable also sets firmwareLevel, so
        // when it is skipped the firmware checks in writeBody and below keep the earlier value,
        // which is 0 on a new page.
        if (showSystem) {
          writeSystemTable();
        }
        writeBody();
        // The reference is written after the body and before the fetch controls.
        writeReference(reference); // at the base.
      }
      
      // The log-fetch and health-check controls are written even when no data has been fetched
      // yet. The health-check block below matches writeHealthCheckSection.
      writeDumpFetchSection();
      String remoteUserId = device.getFieldString(20);
      if (remoteUserId == null || remoteUserId.length() <= 0 || "none".equalsIgnoreCase(remoteUserId)) {
        write("<p>Health Check Report not available: No Remote User ID defined for this device.</p>\r\n");
      } else if (firmwareLevel < 7.2) {
        write("<p>Health Check Report not available for this firmware level.</p>\r\n");
      } else {
        // Elapsed time since the last health check request, checked against the two-hour window of
        // 7,200,000 ms.
        long intvl = new Date().getTime() - ((HcpSystem)reportTable).lastHcrFetch.getTime();
        if (intvl < 7200000) {
          write("<p>No Health Check Report request allowed within 2 hours of last request.<br>"
              + "Last Health Check Report request at: " + StringUtil.formatDate(((HcpSystem)reportTable).lastHcrFetch, StringUtil.DATE_FORMAT) + ".</p>\n");
        } else {
          write("<p><form method=\"post\" action=\"CGI-HCPDISPLAY\">\n");
          write("<input type=\"hidden\" name=\"ref\" value=\"" + reference + "\">\n");
          write("<input type=\"submit\" name=\"cmd\" value=\"HealthCheckReport\">\n");
          write("</form></p>\n");
          write("<p>Collect Health Check Report from this device.</p>\n");  
          
        }
      }
      
    }

    write("<hr>\n");
    write("</body></html>");

  }
  
  /**
   * Same Active Directory table and the same field 58 and firmware 5 test as in writeBody.
   */
  private void writeActiveDirectoryTable() {
    final int[] adFields = {1, 13, 14, 15, 16, 17};

    boolean enabled = "Enabled".equalsIgnoreCase(reportTable.getStringValue(58))
        && firmwareLevel >= 5;
    if (enabled) {
            writeTable("Active Directory Node Table", adFields, 0, true);
    }
  }

  /** Writes the system tables for the device's firmware level. */
  @Override
  protected final void writeSystemTable() {

    // Same MIB version plus 0.0001 as in buildSystemFields, so every later threshold test on this
    // page sees the same level.
    firmwareLevel = ((HcpSystem)reportTable).getMibVersion() + 0.0001D;
    
    // Firmware 4.x uses the legacy section and 5 and later the modern one. The two differ only in
    // whether the status table keeps its last column.
    if (firmwareLevel >= 4.0) {
      if (firmwareLevel >= 5.0) {
        writeModernSection();
      } else {
        writeLegacySection();
      }
      return;
    }

    // else table format
    
    shownFields = new boolean[reportTable.getCount(-5)];

    // Below 4.0 a flat field/value table is written. shownFields must be created before
    // writeStatusHeader, which marks ids in it.
    writeStatusHeader();

    write("<p><table border><caption><strong>System</strong></caption>");
    write("<tr><th>Field Name</th><th>Value</th></tr>");
     // Fields 0 through 34 are listed, skipping any already in the status header and any absent
     // cell. This needs shownFields to hold at least 35 entries.
     for (int i = 0; i <= 34; i++) {
      if (shownFields[i]) {
        continue;
      }
      DataCell cell = reportTable.getCell(i);
      if (cell == null) {
        continue;
      }
      write("<tr><th>" + cell.label + "</th>");
      statusCode = cell.code;
      writeStatusCell(cell.value);
      write("</tr>");
    }
    write("</table></p>\n");
  }
  
  /**
   * Writes a two-row status table for ids 13, 3, 11, 5, 7, 9 and 15, in that order, with headers
   * cut at the first space. Each id is marked in shownFields before the null check, so it stays
   * out of the System table even when its cell is missing.
   */
  private void writeStatusHeader() {
    final int statusCcIds[] = {13, 3, 11, 5, 7, 9, 15};
    write("<p><p><table border><caption><strong>Status: </strong></caption>");
    write("<tr>");
    for (int i = 0; i < statusCcIds.length; i++) {
      DataCell cell = reportTable.getCell(statusCcIds[i]);
      if (cell == null) {
        continue;
      }
      int pos = cell.label.indexOf(' ');
      String colName = pos < 0 ? cell.label : cell.label.substring(0, pos);
      write("<th>" + colName + "</th>");
    }
    write("</tr>");
    write("<tr>");
    for (int i = 0; i < statusCcIds.length; i++) {
      shownFields[statusCcIds[i]] = true;
      DataCell cell = reportTable.getCell(statusCcIds[i]);
      if (cell == null) {
        continue;
      }
      statusCode = cell.code;
      writeStatusCell(cell.value);
    }
    write("</tr></table></p>\n</p>\r\n");
  }

  /** Don't show these in the System table. */
  private boolean[] shownFields;

  /**
   * MIB version plus 0.0001, set by writeSystemTable or buildSystemFields. It is 0 until one of
   * them runs.
   */
  private double firmwareLevel;

  /**
   * Writes one row per option. Fields 39, 58, 70 and 79 keep their own value and code. Field 68
   * shows Enabled only for the exact text Cloud. The rest show Enabled only for exact Yes. Enabled
   * uses code 1, and any other text gives Not Enabled with code 4.
   */
  private void writeOptions() {
    final int optionsCcIds[] = {17, 18, 19, 20, 21, 22, 23, 24, 36, 37, 38, 39, 58, 59, 66, 68, 70, 69, 79};
    // Older firmware trims options from the end of the list. At 5.5 both the 7.1 and 6 tests hold,
    // so 19 becomes 17 and the list stops at 70, dropping 69 and 79. Below 5 it becomes 15 and
    // stops at 66.
    int numOptionsToProcess = optionsCcIds.length;
    if (firmwareLevel < 7.1) {
      numOptionsToProcess--;
    }
    if (firmwareLevel < 6) {
      numOptionsToProcess--;
    }
    if (firmwareLevel < 5) {
      numOptionsToProcess -= 2;
    }   
    write("<p><table border><caption><strong>Options</strong></caption>");
    for (int i = 0; i < numOptionsToProcess; i++) {
      DataCell cell = reportTable.getCell(optionsCcIds[i]);
      write("<tr><th>" + cell.label + "</th>");
      if (optionsCcIds[i] != 39
          && optionsCcIds[i] != 58
          && optionsCcIds[i] != 70
          && optionsCcIds[i] != 79) {
        if (optionsCcIds[i] == 68) {
          final String status;
          if (cell.value.equals("Cloud")) {
            statusCode = 1;
            status = "Enabled";
          } else {
            statusCode = 4;
            status = "Not Enabled";
          }
          writeStatusCell(status);
        } else {
          final String status;
          if (cell.value.equals("Yes")) {
            statusCode = 1;
            status = "Enabled";
          } else {
            statusCode = 4;
            status = "Not Enabled";
          }
          writeStatusCell(status);
        }
      } else {
        statusCode = cell.code;
        writeStatusCell(cell.value);
      }
      write("</tr>");
    }
    write("</table></p>\n");

  }
  /**
   * Rows hold three label/value pairs, six cells in all. Two-pair rows end with c, a blank cell
   * spanning two columns, to keep that width. Compression rows need 4.1, spin-down and indexing
   * volumes 5.0, and economy storage 7.2.
   */
  private void writeCountsTable() {
    // Counts.
    String c = "<td colspan=2><br></td>";
    write("<p><table border><caption><strong>Counts</strong></caption>");
    write("<tr>"
        + "<th>Duplicate Elimination Objects Merged</th>" + getCell(31)
        + "<th>Bytes Saved</th>" + getCell(32)
        + c
        + "</tr>");
            
    write("<tr>"
        + "<th>Objects to be Shredded</th>" + getCell(25)
        + "<th>Bytes</th>"
        + getCell(26)
        + "<th>Rate</th>" + getCell(27) 
        + "</tr>");
    
    write("<tr>"
        + "<th>Total Capacity</th>" + getCell(28)
        + "<th>Protected Space</th>" + getCell(29)
        + "<th>Ingested Space</th>"
        + getCell(30) 
        + "</tr>");
    
    write("<tr>"
        + "<th>Objects</th>" + getCell(33)
        + "<th>Indexed Objects</th>" + getCell(34)
        + c
        + "</tr>");
  
    if (firmwareLevel >= 4.1) {
        write("<tr>"
            + "<th>Compression Space Saved</th>" + getCell(50)
            + "<th>Percent Saved</th>" + getCell(51)
            + "<th>Objects Count</th>" + getCell(52)
            + "</tr>");
        
        write("<tr>"
            + "<th>Compression Rate</th>" + getCell(53)
            + "<th>After Days</th>" + getCell(54)
            + "<th>Min Size (KB)</th>" + getCell(55)
            + "</tr>");
      }
      
    if (firmwareLevel >= 5.0) {
      write("<tr>"
          + "<th>SpinDown Storage</th>" + getCell(61)
          + "<th>Capacity</th>" + getCell(62)
          + c
          + "</tr>");
      
      write("<tr>"
          + "<th>Indexing Volumes (By Index)</th>" + getCell(63)
          + "<th>By Other Data</th>" + getCell(64)
          + "<th>Capacity</th>" + getCell(65)
          + "</tr>");
    }
    
    if (firmwareLevel >= 7.2) {
      write("<tr>"
          + "<th>Economy Total Size</th>" + getCell(81)
          + "<th>Economy Physical Used</th>" + getCell(80)
          + c
          + "</tr>");
      
      // From 7.2 up to 8.0 the irreparable and open object counts get a row of their own, coloured
      // by their codes. From 8.0 on they share a row with the erasure-coded count, followed by the
      // multipart rows.
      if (firmwareLevel < 8.0) {
        write("<tr><th>Non-Replicating Irreparable Objects</th>");
        DataCell irreparableCell = reportTable.getCell(82);
        statusCode = irreparableCell.code;
        writeStatusCell(irreparableCell.value);
        write("<th>Non-Replicating Open Objects</th>");
        DataCell openCell = reportTable.getCell(83);
        statusCode = openCell.code;
        writeStatusCell(openCell.value);
        write(c);
        write("</tr>");
      }
    }
    
    if (firmwareLevel >= 8.0) {      
      write("<tr><th>Non-Replicating Irreparable Objects</th>");
      DataCell irreparableCell = reportTable.getCell(82);
      statusCode = irreparableCell.code;
      writeStatusCell(irreparableCell.value);
      write("<th>Non-Replicating Open Objects</th>");
      DataCell openCell = reportTable.getCell(83);
      statusCode = openCell.code;
      writeStatusCell(openCell.value);
      write("<th>Erasure-coded Object Count</th>" + getCell(86));
      write("</tr>");

      write("<tr>"
          + "<th>Multipart Object Count</th>" + getCell(87)
          + "<th>Multipart Object Part Count</th>" + getCell(88)
          + "<th>Multipart Object Size</th>" + getCell(89)
          + "</tr>");

      write("<tr>"
          + "<th>Multipart Upload Count</th>" + getCell(90)
          + "<th>Multipart Upload Part Count</th>" + getCell(91)
          + "<th>Multipart Upload Size</th>" + getCell(92)
          + "</tr>");
    }
      
    write("</table></p>\n");
  }
  
  private void writeMigrationTable() {
    // migration.
    write("<p><table border><caption><strong>Migration</strong></caption>"
     + "<tr><th>Description</th>" + getCell(41)
     + "<th>State</th>" + getCell(42)
     + "</tr><tr><th>Size When Complete</th>" + getCell(43)
     + "<th>Migration Objects</th>" + getCell(44)
     + "</tr><tr><th>Total Size</th>" + getCell(45)
     + "<th>Total Objects</th>" + getCell(46)
     + "</tr><tr><th>Run Time</th>" + getCell(47)
     + "<th>Remaining</th>" + getCell(48)
     + "</tr>");
    write("</table></p>\n");
  }

  /**
   * The same eight fields, 41 to 48, that writeMigrationTable lays out as label/value pairs.
   */
  private XmlElement buildMigrationTable() {
    final int[] migrationIds = {41, 42, 43, 44, 45, 46, 47, 48};
    return buildFields("Migration", migrationIds);
  }
  
  /** Writes the HTML versions table. */
  private void writeVersions() {
       write("<p><table border><caption><strong>Versions</strong></caption>");
       // The Search Facility column (field 49) is added to both the header and the data row when
       // firmwareLevel exceeds 4.0, so both rows stay the same width.
       boolean showSearch = firmwareLevel > 4.0;
       write("<tr><th>HCP Version</th><th>Patch Version</th><th>Hotfix Version</th><th>MIB Version</th><th>Serial</th><th>Storage Type</th>");
       if (showSearch) {
           write("<th>Search Facility</th>");
       }
       write("</tr>");
       // Cell order matches the header: 0, 85, 60, 2, 1 and 35.
       write("<tr>"
           + getCell(0)
           + getCell(85)
           + getCell(60)
           + getCell(2)
           + getCell(1)
           + getCell(35));
       if (showSearch) {
         write(getCell(49));
       }
       write("</tr>");
       write("</table></p>\n");
  }
  
  /**
   * Fields 2, 3 and 4 of table 6.
   */
  private void writeStorageComponentsTable() {
    final int storageComponentOrderCcId[] = {2, 3, 4};
    writeTable("Storage Components Table", storageComponentOrderCcId, 6, true);  
  }
  
  /**
   * The column list grows with firmware: 8.1 adds 5, 6 and 7 before 4, and 9.0 adds 8 as well.
   * Field 4 is always last.
   */
  private void writeStoragePoolsTable() {
    // Storage Pools Table
    final int storagePoolOrderCcId[];
    if (firmwareLevel >= 9.0) {
      storagePoolOrderCcId = new int[] {2, 3, 5, 6, 7, 8, 4};
    } else if (firmwareLevel >= 8.1) {
      storagePoolOrderCcId = new int[] {2, 3, 5, 6, 7, 4};
    } else { 
      storagePoolOrderCcId = new int[] {2, 3, 4};
    }

    writeTable("Storage Pools Table", storagePoolOrderCcId, 7, true);
  }
  
  /** Builds an HTML table cell holding a report field's value. */
  private String getCell(int cc) {
    DataCell cell = reportTable.getCell(cc);
    // A null or empty value becomes a cell holding only a line break, so the bordered table still
    // draws it.
    if (cell.value != null && cell.value.length() > 0) {
      return "<td>" + htmlCell(cell.value) + "</td>";
    } else {
      return "<td><br></td>";
    }
  }

  /**
   * Same layout as the inline 7.1 licensing block in writeBody: a status cell for field 72, then
   * Active and Extended Storage rows.
   */
  private void writeLegacyLicensingTable() {
    write("<h2>Licensing</h2>\r\n");
    write("<p><table border>");
    DataCell licCell = reportTable.getCell(72);
    statusCode = licCell.code;
    write("<tr><th>Storage License</th>");
    writeStatusCell(licCell.value);
    write("</tr>");
    write("</table></p>\n");
    write("<p><table border>");
    write("<tr><td><br></td><th>Licensed Serial #</th><th>Licensed Capacity</th><th>Used Capacity</th><th>Expiration Date</th></tr>");
    write("<tr><th>Active Storage</th>" + getCell(78) + getCell(75) + getCell(74) + getCell(73) + "</tr>");
    write("<tr><th>Extended Storage</th>" + getCell(78) + getCell(77) + getCell(76) + getCell(73) + "</tr>");
    write("</table></p>\n");
  }

  /**
   * Two tables: a status table for field 72 copied with its code, then a grid with an Active
   * Storage and an Extended Storage row. Each row is started by addLabel and followed by four text
   * values from the same fields as the HTML legacy layout.
   */
  private void buildLegacyLicensingSection() {
    XmlElement components = new XmlElement("components");
    components.setLevel(1);
    XmlElement section = buildSection("Licenses", components);
    summary.addChild(section);
    TableBuilder statusTable = new TableBuilder("Licensing Status");
    statusTable.setHeaders(new String[] { "Storage License" });
    statusTable.addRow();
    statusTable.addCell(reportTable.getCell(72));
    components.addChild(statusTable.build());
    TableBuilder licTable = new TableBuilder("Licensing");
    licTable.setStyle("grid");
    licTable.setHeaders(new String[] { "Type", "Licensed Serial #", "Licensed Capacity", "Used Capacity", "Expiration Date" });
    licTable.addLabel("Active Storage");
    licTable.addText(getFieldText(78));
    licTable.addText(getFieldText(75));
    licTable.addText(getFieldText(74));
    licTable.addText(getFieldText(73));
    licTable.addLabel("Extended Storage");
    licTable.addText(getFieldText(78));
    licTable.addText(getFieldText(77));
    licTable.addText(getFieldText(76));
    licTable.addText(getFieldText(73));
    components.addChild(licTable.build());
  }

  /**
   * Used for firmware 8 and later. After the status cell for field 72 comes one seven-cell row,
   * whose order 78, 95, 94, 93, 77, 76, 73 matches the header row.
   */
  private void writeLicensingTable() {
    write("<h2>Licensing</h2>\r\n");
    write("<p><table border>");
    DataCell licCell = reportTable.getCell(72);
    statusCode = licCell.code;
    write("<tr><th>Storage License</th>");
    writeStatusCell(licCell.value);
    write("</tr>");
    write("</table></p>\n");
    write("<p><table border>");
    write("<tr><th>Licensed Serial Number</th><th>Premium License Enabled</th><th>Licensed Capacity</th><th>Used Capacity</th><th>Extended Licensed Capacity</th><th>Extended Used Capacity</th><th>Expiration Date</th></tr>");
    final int[] licOrderCcIds = new int[] {78, 95, 94, 93, 77, 76, 73};
    write("<tr>");
    for (int i = 0; i < licOrderCcIds.length; i++) {
      write(getCell(licOrderCcIds[i]));
    }  
    write("</tr></table></p>\n");
  }

  /**
   * XML form of the firmware 8 licensing tables, with the same seven fields in the same order.
   * Missing values are empty strings.
   */
  private void buildLicensingSection() {
    XmlElement components = new XmlElement("components");
    components.setLevel(1);
    XmlElement section = buildSection("Licenses", components);
    summary.addChild(section);
    TableBuilder statusTable = new TableBuilder("Licensing");
    statusTable.setHeaders(new String[] { "Storage License" });
    statusTable.addRow();
    statusTable.addCell(reportTable.getCell(72));
    components.addChild(statusTable.build());
    TableBuilder licTable = new TableBuilder("Licensing");
    licTable.setHeaders(new String[] { "Licensed Serial Number", "Premium License Enabled", "Licensed Capacity",
        "Used Capacity", "Extended Licensed Capacity", "Extended Used Capacity", "Expiration Date" });
    final int[] licOrderCcIds = {78, 95, 94, 93, 77, 76, 73};
    licTable.addRow();
    for (int i = 0; i < licOrderCcIds.length; i++) {
      licTable.addText(getFieldText(licOrderCcIds[i]));
    }
    components.addChild(licTable.build());
  }
  
  /**
   * Same HTML output as the IPMI block in writeBody, but with no firmware check. It returns at
   * once when table 4 has no entries.
   */
  private void writeIpmiTables() {
    Integer ipmiIds[];
    if ((ipmiIds = reportTable.listIds(4, false)).length <= 0) {
      return;
    }
    final String[] typeNames = {
        null, null, "Temperature", "Power Supply", "Fan", "Processor", "Voltage"
    };

    // Find all units managed
    Integer units[] = reportTable.listIds(0, true);
    int unitnums[] = new int[units.length];
    for (int i = 0; i < units.length; i++) {
      DataObject unit = reportTable.getEntry(0, units[i]);
      unitnums[i] = unit.getValue(1);
    }
    
    for (int type = 2; type < 7; type++) {
      write("<p><table border><caption><strong>Node IPMI (" + typeNames[type] + ")</strong></caption>\r\n");
      write("<tr><th><br></th>");
      for (int i = 0; i < unitnums.length; i++) {
        write("<th>" + unitnums[i] + "</th>");
      }
      write("</tr>");
      
      for (int index = 1; ; index++) {
        String[] rowNames = new String[unitnums.length];
        StringBuilder[] rowCells = new StringBuilder[unitnums.length];
        for (int j = 0; j < rowCells.length; j++) {
          rowCells[j] = new StringBuilder();
        }
        for (int i = 0; i < unitnums.length; i++) {
          // Same key packing as writeBody: unit 3, type 4, index 2 gives 0x30402.
          int key = (unitnums[i] << 16) | (type << 8) | index;
          int rowIndex = -1;
          IpmiEntry ipmi = (IpmiEntry)reportTable.getEntry(4, key);
          if (ipmi != null) {
            String displayName = ipmi.getText(2);
            // Find the row with this name, or take the first free row.
            for (int j = 0; rowIndex < 0 && j < rowNames.length; j++) {
              if (rowNames[j] == null) {
                rowNames[j] = displayName;
                rowIndex = j;
              } else if (rowNames[j].equals(displayName)) {
                rowIndex = j;
              }
            }
          }
          // Fill in a cell.
          for (int j = 0; j < rowCells.length; j++) {
            // Every row gets one cell per unit, and only the matched row gets the value with its
            // status class.
            if (j == rowIndex) {
              DataCell valueCell = ipmi.getCell(3);
              switch (valueCell.code) {
              case 1:
                rowCells[j].append("<td class=statusGood>");
                break;
              case 2:
                rowCells[j].append("<td class=statusWarn>");
                break;
              case 3:
                rowCells[j].append("<td class=statusError>");
                break;
              default:
                rowCells[j].append("<td>");
                break;
              }
              rowCells[j].append(htmlCell(valueCell.value));
            } else {
              rowCells[j].append("<td><br>");
            }
            rowCells[j].append("</td>");
          }
        }
        
        boolean rowsWritten = false;
        for (int i = 0; i < rowNames.length; i++) {
          if (rowNames[i] != null) {
            rowsWritten = true;
            write("<tr><th>" + htmlCell(rowNames[i]) + "</th>" + rowCells[i] + "\r\n");
          }
        }
        // An index with no entry for any unit ends the rows for this sensor type.
        if (!rowsWritten) {
          break;
        }
      } 
      write("</table></p>\n");
    }
  }
  
  /**
   * Columns of table 9 in display order, the same list buildSsdNodesSection pairs with its
   * headers.
   */
  private void writeSsdNodeTable() {
    int ssdIds[] = { -103, -101, 2, 3, 4, 5, 6, 7, 8, 9 };
    writeTable("SSD Node Table", ssdIds, 9, true);
  }
  
    /**
     * Firmware 4.x: the status table drops its last column.
     */
    private void writeLegacySection() {
      writeVersions();
      writeStatusTable(false);
      writeOptions();
      writeCountsTable();
      writeMigrationTable();
    }

    /**
     * Firmware 5 and later: the same tables, with the full status table.
     */
    private void writeModernSection() {
      writeVersions();
      writeStatusTable(true);
      writeOptions();
      writeCountsTable();
      writeMigrationTable();
    }
  
  private XmlElement buildMultipartTable() {
    // Fields 87 to 92, the same counts the HTML counts table shows for firmware 8.
    final int mpart[] = {87, 88, 89, 90, 91, 92};
    TableBuilder table = new TableBuilder("Multipart");
    String labels[] = {
      "Object Count", // mpart[0]
      "Object Part Count", // mpart[1]
      "Object Size", // mpart[2]
      "Upload Count", // mpart[3]
      "Upload Part Count", // mpart[4]
      "Upload Size" // mpart[5]
    };
    table.setHeaders(labels);
    table.addRow();
    for (int i = 0; i < mpart.length; i++) {
      table.addText(getFieldText(mpart[i]));
    }    
    return table.build();
  }
  
  /**
   * Unlike the HTML tables, each index yields at most one row here. The first unit with an entry
   * fixes the display name, and a unit whose entry has another name is logged and left blank. With
   * unit A named X and unit B named Y, the row is labelled X and B's column is empty.
   */
  private void buildIpmiSection() {
    Integer ipmiIds[];
    if ((ipmiIds = reportTable.listIds(4, false)).length <= 0) {
      XmlElement components = new XmlElement("components");
      components.setLevel(1);
      XmlElement section = buildSection("IPMI", components);
      summary.addChild(section);
      components.addChild(buildMessage("No IPMI Entries."));
      return;
    }
    final String[] typeNames = {
        null, null, "Temperature", "Power Supply", "Fan", "Processor", "Voltage"
    };
    // Find all units managed
    Integer units[] = reportTable.listIds(0, true);
    int unitnums[] = new int[units.length];
    for (int i = 0; i < units.length; i++) {
      DataObject unit = reportTable.getEntry(0, units[i]);
      unitnums[i] = unit.getValue(1);
    }
    
    // Column 0 is Unit, followed by one column per unit number as text.
    String[] columnNames = new String[1 + unitnums.length];
    columnNames[0] = "Unit";
    for (int i = 0; i < unitnums.length; i++) {
      columnNames[1+i] = Integer.toString(unitnums[i]);
    }
    
    for (int type = 2; type < 7; type++) {
      TableBuilder typeTable = null;
      for (int index = 1; ; index++) {
        String displayName = null;
        String[] values = new String[unitnums.length];
        int[] codes = new int[unitnums.length];
        for (int i = 0; i < unitnums.length; i++) {
          values[i] = "";
          codes[i] = 0;
          // Same key packing as the HTML tables: unit 3, type 4, index 2 gives 0x30402.
          int key = (unitnums[i] << 16) | (type << 8) | index;
          IpmiEntry ipmi = (IpmiEntry)reportTable.getEntry(4, key);
          if (ipmi != null) {
            String name = ipmi.getText(2);
            if (displayName == null) {
              displayName = name;
            }
            if (displayName.equals(name)) {
              DataCell cell = ipmi.getCell(3);
              values[i] = cell.value;
              codes[i] = cell.code;
            } else {
              // The index is logged in hex, so index 10 appears as a.
              Logger.log(90500, StringUtil.format("Invalid IPMI '%s' node:%d index:%x Expected '%s'",
                  name, unitnums[i], (Integer)index, displayName));
            }
          }
        }
        // No unit had an entry at this index, so the rows for this type end here.
        if (displayName == null) {
          break;
        }
        // The table is created only once a row exists, so a type whose first index finds nothing
        // gets no section.
        if (typeTable == null) {
          typeTable = new TableBuilder("Node IPMI (" + typeNames[type] + ")");
          typeTable.setHeaders(columnNames);
          typeTable.setStyle("grid");
        }
        typeTable.addLabel(displayName);
        for (int i = 0; i < unitnums.length; i++) {
          typeTable.addCell(values[i], codes[i]);
        }
      }
      if (typeTable != null) {
        XmlElement components = new XmlElement("components");
        components.setLevel(1);
        XmlElement section = buildSection("IPMI " + typeNames[type], components);
        summary.addChild(section);
        components.addChild(typeTable.build());
      }
    }
  }
  
  /**
   * Needs at least one id in table 9, since ids[0] is read and its entry refreshed before the
   * loop. The loop stops at the end of ids or at the first id with no entry, whichever comes
   * first. Each row has ten text values whose positions match the headers.
   */
  private void buildSsdNodesSection() {
    XmlElement components = new XmlElement("components");
    components.setLevel(1);
    XmlElement section = buildSection("SSD Nodes", components);
    summary.addChild(section);

    Integer[] ids = reportTable.listIds(9, true);
    DataObject obj = reportTable.getEntry(9, ids[0]);
    obj.refresh();
    TableBuilder builder = new TableBuilder("SSD Nodes");
    String[] headers = new String[] { "Node ID", "Index", "Enclosure", "Slot", "Model", "Status", "Wear", "Threshold",
        "Config Threshold", "Health" };
    builder.setHeaders(headers);
    
    int ssdIds[] = { -103, -101, 2, 3, 4, 5, 6, 7, 8, 9 };
    for (int i = 0; i < ids.length && (obj = reportTable.getEntry(9, ids[i])) != null; i++) {
      builder.addRow();
      for (int j = 0; j < ssdIds.length; j++) {
        DataCell cell = obj.getCell(ssdIds[j]);
        builder.addText(cell.value);
      }
    }   
    
    components.addChild(builder.build());
  }
  
  private XmlElement buildGeneralSection() {
    // Fields 35, 25, 26, 27, 0, 85, 60 and 2 go into buildFields in this order.
    final int[] systemOrderCcIds = {35, 25, 26, 27, 0, 85, 60, 2};
    return buildFields("General", systemOrderCcIds);
  }

  private XmlElement buildSearchesTable() {
      // Fields 19, 18 and 22 are copied with their codes. The others show Enabled when their text
      // equals yes, ignoring case, and Disabled otherwise.
      final int searchTableOrderCcIds[] = {49, 21, 24, 20, 19, 18, 22};
      
      String suffix = " Search";
      TableBuilder table = new TableBuilder("Searches");
      String []labels = new String[searchTableOrderCcIds.length];
      for (int i = 0; i < labels.length; i++) {
        String label = reportTable.getCell(searchTableOrderCcIds[i]).label;
        // Headers drop a trailing " Search", so "Abc Search" becomes "Abc". Labels without that
        // suffix are kept whole.
        if (label.endsWith(suffix)) {
          label = label.substring(0, label.length() - suffix.length());
        }
        labels[i] = label;
      }
      table.setHeaders(labels);
      table.addRow();
      for (int i = 0; i < searchTableOrderCcIds.length; i++) {
        if (searchTableOrderCcIds[i] == 19
            || searchTableOrderCcIds[i] == 18
            || searchTableOrderCcIds[i] == 22) {
          table.addCell(reportTable.getCell(searchTableOrderCcIds[i]));
        }
        else if (reportTable.getStringValue(searchTableOrderCcIds[i]).equalsIgnoreCase("yes")) {
          table.addText("Enabled");
        } else {
          table.addText("Disabled");
        }
      }
      return table.build();
  }

  /**
   * Text form of getCell for XML tables. A null or empty value gives an empty string.
   */
  private String getFieldText(int cc) {
    DataCell cell = reportTable.getCell(cc);
    if (cell.value != null && cell.value.length() > 0) {
      return cell.value;
    } else {
      return "";
    }
  }

  /**
   * Every value put into an HTML cell on this page goes through escape.
   */
  private static String htmlCell(String value) { return escape(value); }
}
