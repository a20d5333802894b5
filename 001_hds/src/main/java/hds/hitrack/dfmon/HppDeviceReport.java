/*
 * Produces a detail report for one device record, either as HTML printed piece by piece (render)
 * or as a tree of XmlElement sections serialised to a string (buildHtml). Both paths read the same
 * inputs: fields and timestamps of the S2100Record, plus the XML usage files it lists per state
 * number, where the code reads state 0 as chassis, 3 as storage pools, 1 as nodes, 4 as tape
 * drives and 5 as events. Each file is parsed with XmlParser and turned into rows by matching
 * child element names against the static column tables. Node children reach a table through
 * columnsByType by their type name. initialize sets cgiUrl from reference, byteCounter rewrites
 * pool capacities in place, and the events step fills statusRules, which the row writers read to
 * style cells.
 */
package hds.hitrack.dfmon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * CGI page which displays HPP S-Series device details.
 */
final class HppDeviceReport extends CgiPage {

  /**
   * A ninety-second span expressed in milliseconds.
   */
  private static final int timeoutMs = 90000;

  /**
   * In every column table, element 0 is the child element name looked up in the row's XML node and
   * element 1 is the header label. An optional element 2 is a key into statusRules that can change
   * the cell style. The order of entries is the order of cells in each row.
   */
  private static final String[][] chassisColumns = {
    {"id", "Id."},
    {"product", "Product"},
    {"location", "Location"},
    {"fault", "Status"},
    {"faultMessage", "Fault Message"},
    {"model", "Model"},
    {"revision", "Revision"},
    {"serial", "Serial"},
    {"storageAlertPercent", "Storage Alert (%)"}
  };

  private static final String[][] diskAdapterColumns = {
    {"id", "Id."},
    {"name", "Name"},
    {"fault", "Status"},
    {"faultMessage", "Fault Message"}
  };

  private static final String[][] fanColumns = {
    {"id", "Id."},
    {"name", "Name"},
    {"rpm", "Speed"},
    {"hiThreshold", "High Threshold"},
    {"loThreshold", "Low Threshold"},
    {"fault", "Status"},
    {"faultMessage", "Fault Message"}
  };

  private static final String[][] powerSupplyColumns = {
    {"id", "Id."},
    {"name", "Name"},
    {"acPowerStatus", "AC Power?"},
    {"fault", "Status"},
    {"faultMessage", "Fault Message"}
  };

  private static final String[][] temperatureColumns = {
    {"id", "Id."},
    {"name", "Name"},
    {"value", "Value"},
    {"criticalHiThreshold", "Critical"},
    {"hiThreshold", "High Threshold"},
    {"loThreshold", "Low Threshold"},
    {"fault", "Status"},
    {"faultMessage", "Fault Message"}
  };

  /**
   * A one-entry table whose first name is "control" marks a type that writeTypeSection and
   * buildTypeSection skip without output, so Enclosure, EnclosureInfo and PluginInfo never get a
   * table of their own.
   */
  private static final String[][] controlMarkerColumns = { {"control", "separate"} };

  private static final String[][] fibreChannelColumns = {
    {"id", "Id."},
    {"name", "Name"},
    {"hostName", "Host"},
    {"vendor", "Vendor"},
    {"firmware", "Firmware"},
    {"port", "Port"},
    {"fault", "Status"},
    {"faultMessage", "Fault Message"}
  };

  private static final String[][] hardwareCompressionColumns = {
    {"id", "Id."},
    {"name", "Name"},
    {"cardType", "Card Type"},
    {"cardAvailable", "Available?"},
    {"postPassed", "POST?"},
    {"fault", "Status"},
    {"faultMessage", "Fault Message"}
  };

  private static final String[][] hardDiskColumns = {
    {"id", "Id."},
    {"name", "Name"},
    {"product", "Product"},
    {"vendor", "Vendor"},
    {"revision", "Revision"},
    {"serial", "Serial"},
    {"enclosure", "Encl."},
    {"slot", "Slot"},
    {"type", "Type"},
    {"capacity", "Capacity (GB)"},
    {"fault", "Status"},
    {"faultMessage", "Message"}
  };

  private static final String[][] memoryColumns = {
    {"id", "Id."},
    {"total", "Total"},
    {"free", "Free"}
  };

  private static final String[][] networkConfigColumns = {
    {"id", "Id."},
    {"name", "Name"},
    {"hostname", "Hostname"},
    {"domain__name", "Domain"},
    {"gateway", "Gateway"},
    {"gatewayDev", "Gateway Device"},
    {"primary__DNS", "Primary DNS"},
    {"secondary__DNS", "Secondary DNS"},
    {"activeManagementPort", "Mgmt. Port"}
  };

  private static final String[][] headInfoColumns = {
    {"id", "Id."},
    {"name", "Name"},
    {"product", "Product"},
    {"hostname", "Host"},
    {"vendor", "Vendor"},
    {"serial", "Serial"},
    {"revision", "Revision"},
    {"private__ip", "Private IP"},
    {"public__ip", "Public IP"},
    {"rack", "Rack"},
    {"pluginType", "Plugin Type"},
    {"reachable", "Reachable"},
    {"headState", "Head State"},
    {"headStateFaultType", "Head State Fault"},
    {"fault", "Status"},
    {"faultMessage", "Message"}
  };

  /**
   * The severity entry has a third element, "Severity", the only column in any table here that
   * consults statusRules. The events steps store the fault marker under that same key.
   */
  private static final String[][] eventColumns = {
    {"timeStamp", "Date / Time"},
    {"severity", "Severity", "Severity"},
    {"fault", "Fault?"},
    {"faultMessage", "Message"}
  };

  private static final String[][] storagePoolColumns = {
    {"id", "Id."},
    {"name", "Name"},
    {"fault", "Status"},
    {"faultMessage", "Fault"},
    {"primarySLunName", "Primary SLUN Name"},
    {"allocatedCapacity", "Allocated Capacity"},
    {"capacity", "Capacity"},
    {"usedCapacity", "Used Capacity"},
    {"extentSize", "Extent Size"},
    {"numFilesPerSD", "Files / SD"},
    {"lunCount", "LUN Count "},
    {"cartCount", "Cart Count"},
    {"hiddenCartCount", "Hidden Cart Count"},
    {"multiRack", "Multi Rack?"},
    {"primaryRack", "Primary Rack"},
    {"encryptionState", "Encryption State"}
  };

  private static final String[][] tapeDriveColumns = {
    {"id", "Id."},
    {"name", "Name"},
    {"type", "Type"},
    {"lun", "LUN"},
    {"vendor", "Vendor"},
    {"revision", "Revision"},
    {"serial", "Serial"}
  };

  /**
   * Maps a node child type name, the childrenList entry name minus its last four characters, to
   * its column table. A type with no entry yields a note or message instead of a table. Chassis,
   * storage pools, tape drives and events use their tables directly, not through this map.
   */
  private static HashMap columnsByType;

  static {
    columnsByType = new HashMap();
    columnsByType.put("DiskAdapter", diskAdapterColumns);
    columnsByType.put("Enclosure", controlMarkerColumns);
    columnsByType.put("EnclosureInfo", controlMarkerColumns);
    columnsByType.put("Fan", fanColumns);
    columnsByType.put("FibreChannel", fibreChannelColumns);
    columnsByType.put("HardDisk", hardDiskColumns);
    columnsByType.put("HardwareCompression", hardwareCompressionColumns);
    columnsByType.put("HeadInfo", headInfoColumns);
    columnsByType.put("Memory", memoryColumns);
    columnsByType.put("NetworkConfig", networkConfigColumns);
    columnsByType.put("PluginInfo", controlMarkerColumns);
    columnsByType.put("PowerSupply", powerSupplyColumns);
    columnsByType.put("Temperature", temperatureColumns);
  }

  /**
   * One formatter is shared by every storage pool row. accumulateBytes runs each capacity value
   * through parse then format on this same instance, in row order.
   */
  private ByteCountFormatter byteCounter;

  /**
   * Null until an events step runs. It maps a column key from element 2 of a column entry to a
   * FieldSet whose getStatus picks the cell style. It is cleared before each event row.
   */
  private HashMap statusRules;
  private S2100Record device;
  private XmlElement componentsSection;
  /**
   * Set from the "ref" parameter or from the device. The constructor taking a record and a flag
   * leaves it at 0.
   */
  private long reference;
  private String cgiUrl;
  private int style;
  private boolean showDetails;

  /**
   * Initialize a report from a request.
   */
  HppDeviceReport(CgiRequest request) {
    super(request);
    // Long.parseLong throws NumberFormatException when the parameter is absent or not numeric. A
    // lookup that yields null leaves device null, which render reports as an invalid reference.
    reference = Long.parseLong(getParameter("ref"));
    device = (S2100Record) DataStore.getSpecific2(reference);
    initialize();
  }

  /**
   * Initialize with a device reference.
   */
  HppDeviceReport(S2100Record dev, boolean showDet) {
    // The cast picks the StringBuffer overload of the superclass constructor, since a bare null
    // would also fit the request overload.
    super((StringBuffer) null);
    device = dev;
    showDetails = showDet;
    initialize();
  }

  HppDeviceReport(StringBuffer buf, Device dev) {
    super(buf);
    // A Device that is not an S2100Record makes the cast throw. device then becomes null and
    // reference stays 0, so render prints its error paragraph instead of sections.
    try { device = (S2100Record) dev; reference = device.getReference(); }
    catch (ClassCastException exc) { device = null; }
    initialize();
  }

  /**
   * Every constructor calls this after reference is set, because cgiUrl embeds it. For example,
   * reference 42 gives "CGI-HPPS2100DISPLAY?REF=42", the prefix formatCellValue matches against.
   */
  private void initialize() {
    style = RetryState.ONE;
    byteCounter = new ByteCountFormatter("ByteCount");
    cgiUrl = "CGI-HPPS2100DISPLAY?REF=" + reference;
  }

  /**
   * Opens a table and writes its header row. The caller must close it with "</table></p>". A null
   * caption or first column is left out. Labels come from the column table's element 1, and the
   * caption is printed as given.
   */
  private void writeTableHeader(String firstColumn, String caption, String[][] columns) {
    print("<p><table border>");
    if (caption != null)
      print("<caption><strong>" + caption + "</strong></caption>");
    print("<tr>");
    if (firstColumn != null)
      print("<th>" + firstColumn + "</th>");
    for (int i = 0; i < columns.length; ++i)
      print("<th>" + columns[i][1] + "</th>");
    print("</tr>\r\n");
  }

  /**
   * Only the labels are copied, in column order, so the cells that addRow adds line up with these
   * headers.
   */
  private static TableBuilder createTable(String caption, String[][] columns) {
    TableBuilder table = new TableBuilder(caption);
    String[] columnHeaders = new String[columns.length];
    for (int i = 0; i < columns.length; i += 1)
      columnHeaders[i] = columns[i][1];
    table.setHeaders(columnHeaders);
    return table;
  }

  /**
   * Prints one cell per column, in column order, with the value taken from the child named by
   * element 0. Any exception while looking up or writing a value produces a "Not Found: name" cell
   * for that column, and the rest of the row continues.
   */
  private void writeRow(String firstColumn, XmlNode row, String[][] columns) {
    print("<tr>");
    if (firstColumn != null)
      print("<td>" + firstColumn + "</td>");
    for (int i = 0; i < columns.length; ++i) {
      try {
        String rowValue = row.findChild(columns[i][0]).value;

        // 4 falls to the default plain cell. A status rule can replace it: 1 gives statusGood, 2
        // statusWarn and 3 statusError. For example, a recent fault event whose marker reports 3
        // gets a red-styled severity cell.
        int styleValue = 4;

        if ((columns[i].length > 2) && (statusRules != null)) {
          FieldSet rule = (FieldSet) statusRules.get(columns[i][2]);
          if (rule != null) styleValue = rule.getStatus();
        }

        switch (styleValue) {
        case 2:
          print("<td class=statusWarn>");
          break;
        case 3:
          print("<td class=statusError>");
          break;
        case 1:
          print("<td class=statusGood>");
          break;
        default:
          print("<td>");
        }

        // Values that already link back to this page are written as links.
        print(formatCellValue(rowValue));

        print("</td>");
      } catch (Exception exc) {
        print("<td>Not Found: " + columns[i][0]);
      }
    }
    print("</tr>\r\n");
  }

  /**
   * A value that is a whole anchor whose href starts with this page's cgiUrl is rebuilt with the
   * href tail and the link text escaped separately. Anything else is escaped whole, so it shows as
   * text. For example, with cgiUrl "CGI-HPPS2100DISPLAY?REF=42", the value <a
   * href="CGI-HPPS2100DISPLAY?REF=42&X=1">Pool</a> keeps its prefix, while "&X=1" and "Pool" are
   * escaped.
   */
  private String formatCellValue(String value) {
    String prefix = "<a href=\"" + cgiUrl;
    if (value.startsWith(prefix) && value.endsWith("</a>")) {
      int hrefEnd = value.indexOf("\">", prefix.length());
      // The second test keeps the start of the link text at or before the start of the closing
      // "</a>", so the substring cannot be reversed. Equal positions mean empty link text, which
      // is still accepted.
      if (hrefEnd >= 0 && hrefEnd + 2 <= value.length() - 4) {
        return prefix + escapeHtml(value.substring(prefix.length(), hrefEnd)) + "\">" +
          escapeHtml(value.substring(hrefEnd + 2, value.length() - 4)) + "</a>";
      }
    }
    return escapeHtml(value);
  }

  /**
   * Same lookup and rule handling as writeRow, but cells go into the TableBuilder and the default
   * style is 0. A lookup failure adds a "Not Found: name" cell with style 0, so the column count
   * stays the same.
   */
  private void addRow(TableBuilder table, XmlNode row, String[][] columns) {
    table.startRow();
    for (int i = 0; i < columns.length; i += 1) {
      try {
        String rowValue = row.findChild(columns[i][0]).value;

        int styleValue = 0;

        if ((columns[i].length > 2) && (statusRules != null)) {
          FieldSet rule = (FieldSet) statusRules.get(columns[i][2]);
          if (rule != null) styleValue = rule.getStatus();
        }

        table.addCell(rowValue, styleValue);
      }
      catch (Exception exc) { table.addCell("Not Found: " + columns[i][0], 0); }
    }
  }

  /**
   * Rewrites the named child's text in place with the formatter's output. The parsed tree, not a
   * copy, then carries the formatted value that the row writer reads later.
   */
  private static void accumulateBytes(ByteCountFormatter fmt, XmlNode node, String childName) {
    XmlNode child = node.findChild(childName);
    fmt.parse(child.value);
    child.value = fmt.format();
  }

  /**
   * Writes two one-row tables from record fields by index: 0 name, 1 location, 4 site, 3 serial,
   * the "IP1" value, then 5 status. The order matches deviceTitles, not the index order. Created,
   * modified and last failure use timestamps 10, 11 and 12, and last communication uses 8.
   */
  private void writeDeviceInfo() {
    final String[] deviceTitles    = { "Name", "Location", "Site ID.", "Serial", "IP Address", "Status" };
    final String[] timestampTitles = { "Created", "Modified", "Last Reported Failure", "Last Communication" };

    startTable("Device", deviceTitles);
    print("<tr><td>" + escapeHtml(device.getFieldString(0)) +
      "</td><td>" + escapeHtml(device.getFieldString(1)) +
      "</td><td>" + escapeHtml(device.getFieldString(4)) +
      "</td><td>" + escapeHtml(device.getFieldString(3)) +
      "</td><td>" + escapeHtml(device.getFieldValue("IP1")) + "</td>");

    // Only the low four bits of the status select the cell class. 2 and 5 share badTime, and any
    // value outside 1 to 5 gets a plain cell.
    switch (device.getStatus() & 0xf) {
      case 1:
        print("<td class=goodStatus>");
        break;
      case 2:
      case 5:
        print("<td class=badTime>");
        break;
      case 3:
        print("<td class=notMonitored>");
        break;
      case 4:
        print("<td class=badStatus>");
        break;
      default:
        print("<td>");
        break;
    }

    print(escapeHtml(device.getFieldString(5)) + "</tr>");

    print("</table></p>\n\r\n");
    startTable("Timestamps", timestampTitles);

    print("<tr><td>" + StringUtil.formatDate(device.getTimestamp(10), StringUtil.DATE_TIME_FORMAT) +
      "</td><td>" + StringUtil.formatDate(device.getTimestamp(11), StringUtil.DATE_TIME_FORMAT) +
      "</td><td>" + StringUtil.formatDate(device.getTimestamp(12), StringUtil.DATE_TIME_FORMAT) + "</td>");

    // The last-communication cell uses the same notMonitored class as a status whose low bits are
    // 3.
    if ((device.getStatus() & 0xf) == 3)
      print("<td class=notMonitored>");
    else print("<td>");

    print(StringUtil.formatDate(device.getTimestamp(8), StringUtil.DATE_TIME_FORMAT) + "</td></tr>");
    print("</table></p>\n\r\n");

    // Output from writeDeviceDetails follows the two tables, inside the device part of the page.
    writeDeviceDetails(device);
  }

  private void writeChassisInfo() {
    List<String> files;
    // Only the first chassis file is read, and its root is the single row.
    if ((files = device.listUsageFilesByState(0)).isEmpty()) {
      print("<h3>No Chassis Info</h3>\r\n");
      return;
    }

    XmlParser parser = new XmlParser(files.get(0));
    XmlNode node = parser.getRoot();

    writeOptionalTable(null, "Chassis Information", chassisColumns, node);
  }

  /**
   * Each valid pool file adds one row, and invalid files are skipped without a row. The row reads
   * from the "info" child, so id and name are first copied into it from the root. The three
   * capacity values are reformatted before the row is written.
   */
  private void writeStoragePools() {
    List<String> files;
    if ((files = device.listUsageFilesByState(3)).isEmpty()) {
      print("<h3>No Storage Pools</h3>\r\n");
      return;
    }

    writeTableHeader(null, "Storage Pools", storagePoolColumns);

    XmlParser parser;
    XmlNode node;
    XmlNode info;

    for (String usageFile : files) {
      parser = new XmlParser(usageFile);
      if (!parser.isValid())
        continue;

      node = parser.getRoot();
      info = node.getChild("info");

      info.addChild(node.getChild("id"), true);
      info.addChild(node.getChild("name"), true);
      accumulateBytes(byteCounter, info, "allocatedCapacity");
      accumulateBytes(byteCounter, info, "capacity");
      accumulateBytes(byteCounter, info, "usedCapacity");

      writeRow(null, info, storagePoolColumns);
    }
    print("</table></p>\n");
  }

  /**
   * Looks up the columns for a type. An unknown type prints a note, a control type prints nothing,
   * and any other type prints one table captioned with the type name, with one row per node.
   */
  private void writeTypeSection(String type, XmlNode[] nodes) {
    String[][] columns;
    if ((columns = (String[][]) columnsByType.get(type)) == null) {
      print("<p>Note: No table entry for type: " + escapeHtml(type) + "</p>\r\n");
      return;
    }

    if (columns[0][0].equals("control")) return;

    writeTableHeader(null, type, columns);
    for (XmlNode node : nodes) writeRow(null, node, columns);
    print("</table></p>\n");
  }

  /**
   * Tree counterpart of writeTypeSection. An unknown type returns a message element, and a control
   * type returns null. The caption joins context and type, for example "h1" and "Fan" give "h1
   * Fan".
   */
  private XmlElement buildTypeSection(String context, String type, XmlNode[] nodes) {
    String[][] columns;
    if ((columns = (String[][]) columnsByType.get(type)) == null) {
      return createMessage("No table entry for type: " + type);
    }

    if (columns[0][0].equals("control")) return null;

    TableBuilder table = createTable(context + " " + type, columns);
    for (XmlNode node : nodes) addRow(table, node, columns);
    return table.toElement();
  }

  /**
   * Each valid node file gets a heading, and then one table per child type.
   * S2100Record.groupEntriesByType is applied to childrenList before its names are read, and the
   * loop expects each name to be a type name followed by four characters.
   */
  private void writeNodes() {
    List<String> files;
    if ((files = device.listUsageFilesByState(1)).isEmpty()) {
      print("<h3>No Nodes</h3>\r\n");
      return;
    }

    XmlParser parser;
    XmlNode node;
    XmlNode childrenList;

    for (String usageFile : files) {
      parser = new XmlParser(usageFile);
      if (!parser.isValid())
        continue;

      node = parser.getRoot();
      childrenList = node.getChild("childrenList");
      S2100Record.groupEntriesByType(childrenList);

      print("<h3>Node [" + escapeHtml(String.valueOf(node.getChild("id"))) + "] - " +
        escapeHtml(String.valueOf(node.getChild("hostName"))) + "</h3>\r\n");

      for (String childName : childrenList.getChildNames()) {
        // Child names end in a four-character suffix after the type name.
        String type = childName.substring(0, childName.length() - 4);
        XmlNode child = childrenList.getChild(childName);
        // For a child whose name is "Fan" plus four characters, type is "Fan" and the Fan elements
        // inside it become the rows. A name shorter than four characters makes substring throw.
        XmlNode[] nodes = child.getChildren(type);

        // Enclosure maps to the control marker, so enclosures never get a table of their own.
        // Instead each enclosure's own childrenList is grouped and walked one level deeper, which
        // gives a table per enclosure child type such as HardDisk or Fan.
        if (type.equals("Enclosure")) {
          for (XmlNode enclosureNode : nodes) {
            XmlNode enclosureChildrenList = enclosureNode.getChild("childrenList");
            S2100Record.groupEntriesByType(enclosureChildrenList);

            print("<h3>Enclosure [" + escapeHtml(String.valueOf(enclosureNode.getChild("id"))) + "]</h3>\r\n");
            for (String enclosureChildName : enclosureChildrenList.getChildNames()) {
              String enclosureChildType = enclosureChildName.substring(0, enclosureChildName.length() - 4);
              XmlNode enclosureChild = enclosureChildrenList.getChild(enclosureChildName);
              XmlNode[] enclosureNodes = enclosureChild.getChildren(enclosureChildType);

              writeTypeSection(enclosureChildType, enclosureNodes);
            }
          }
        } else {
          writeTypeSection(type, nodes);
        }
      }
    }
  }

  /**
   * One row per valid tape drive file, in numeric order of the number in each file name when that
   * number can be parsed. Otherwise the files keep the order they were listed in.
   */
  private void writeTapeDrives() {
    List<String> files;
    if ((files = device.listUsageFilesByState(4)).isEmpty()) {
      print("<h3>No Tape Drives</h3>\r\n");
      return;
    }

    writeTableHeader(null, "Tape Drives", tapeDriveColumns);

    // Order the files by the number between '_' and '.' in their names.
    try {
      HashMap<Integer, String> nameSorter = new HashMap<Integer, String>();
      int idsep, idend, idval;

      for (String tapeFile : files) {
        idsep = tapeFile.indexOf('_');
        idend = tapeFile.indexOf('.');
        // For "drive_10.xml", the text between '_' and the first '.' is "10". So "drive_2.xml"
        // sorts before "drive_10.xml", although plain string order would put it after.
        idval = Integer.parseInt(tapeFile.substring(idsep + 1, idend));
        // Two files with the same number share one key, so only the later one survives in the
        // sorted list.
        nameSorter.put(idval, tapeFile);
      }

      List<Integer> nameList = new ArrayList<Integer>(nameSorter.keySet());
      Collections.sort(nameList);
      // The list is emptied only after every name has parsed. A parse failure earlier in the loop
      // is logged and leaves the list as it was.
      files.clear();

      for (Integer tapeValue : nameList)
        files.add(nameSorter.get(tapeValue));
    } catch (Exception exc) {
      Logger.log(90500, "Failed to Sort tape-drives numerically: " + exc);
    }

    XmlParser parser;
    for (String usageFile : files) {
      parser = new XmlParser(usageFile);
      if (!parser.isValid())
        continue;
      writeRow(null, parser.getRoot(), tapeDriveColumns);
    }
    print("</table></p>\n");
  }

  /**
   * Only the first events file is read. Each event becomes one row, and its severity cell is
   * styled by the fault marker only when the event is recent and decodeEvent returns true.
   */
  private void writeEvents() {
    List<String> files;
    if ((files = device.listUsageFilesByState(5)).isEmpty()) {
      print("<h3>No Events</h3>\r\n");
      return;
    }

    XmlParser parser = new XmlParser(files.get(0));

    if (!parser.isValid()) {
      print("<h3>Events File not accessible</h3>\r\n");
      return;
    }

    writeTableHeader(null, "Events", eventColumns);

    FieldSet sevFault = new SeverityMarker("Fault");
    statusRules = new HashMap();

    XmlNode node = parser.getRoot();
    XmlNode eventList = node.getChild("eventObjectList");
    XmlNode[] events = eventList.getChildren("com.sepaton.s2xmgr.events.EventObject");

    Date eventDate;
    // 86400 * 1000 is 86,400,000 ms, one day before now. The cast makes the product a long so the
    // subtraction from getTime stays in long arithmetic.
    Date limitDate = new Date(new Date().getTime() - ((long)86400 * 1000));

    // Faults from the last day get their severity highlighted.
    for (XmlNode event : events) {
      // Cleared for every event so that a fault marker from an earlier row never styles a later
      // one.
      statusRules.clear();

      // Because of && short-circuiting, decodeEvent is called only for events newer than the
      // one-day limit.
      if (((eventDate = device.parseEventTime(event)).after(limitDate)) && (device.decodeEvent(event, true)))
        statusRules.put("Severity", sevFault);

      writeRow(null, event, eventColumns);
    }
    print("</table></p>\n");
  }

  /**
   * Writes a one-row table for node, or nothing when node is null.
   */
  private void writeOptionalTable(String firstColumn, String caption, String[][] columns, XmlNode node) {
    if (node == null) return;

    writeTableHeader(null, caption, columns);
    writeRow(null, node, columns);
    print("</table></p>\n");
  }

  /**
   * Checks device before any section, since every section reads it. It then writes the sections in
   * a fixed order and closes with the footer for this reference.
   */
  @Override
  protected final void render() {
    writeHeading("Hitachi Protection Platform (HPP S-Series)");
    if (device == null) {
      print("<p> <strong>LOGIC ERROR!</strong>\n");
      print("<br>Supplied reference was invalid.</p>\n");
      return;
    }

    writeDeviceInfo();
    writeChassisInfo();
    writeStoragePools();
    writeNodes();
    writeTapeDrives();
    writeEvents();

    writeFooter(reference);
  }

  /**
   * Requires a non-null device. componentsSection must be assigned before any section is added,
   * because each section, including the one added by buildEvents, is appended to that field.
   * Sections appear in the order they are added.
   */
  protected final String buildHtml() {
    XmlElement report = createReport("Hitachi Protection Platform (HPP S-Series) " + device.getFieldString(3) + " Detail");

    componentsSection = createDeviceSection(device);
    report.add(componentsSection);

    XmlNode info, node, childrenList;
    XmlNode[] nodes;
    XmlParser parser;

    List<String> files;

    // -------------------- Chassis --------------------

    XmlElement chassisComps = new XmlElement("components").setLevel(1);
    // Each section pairs a level-1 "components" element with a titled section in
    // componentsSection. When no files exist, a message takes the place of the table.
    XmlElement chassisSection = createSection("Chassis", chassisComps);
    componentsSection.add(chassisSection);

    if ((files = device.listUsageFilesByState(0)).isEmpty()) {
      chassisComps.add(createMessage(">No Chassis Info."));
    }
    else {
      parser = new XmlParser(files.get(0));
      node = parser.getRoot();

      TableBuilder chasTable = createTable("Chassis Information", chassisColumns);

      addRow(chasTable, node, chassisColumns);
      chassisComps.add(chasTable.toElement());
    }

    // -------------------- Storage Pools --------------------

    XmlElement storpComps = new XmlElement("components").setLevel(1);
    XmlElement storpSection = createSection("Storage Pools", storpComps);
    componentsSection.add(storpSection);

    if ((files = device.listUsageFilesByState(3)).isEmpty()) {
      storpComps.add(createMessage("No Storage Pools."));
    }
    else {
      // Capacities are rewritten in each parsed tree through the shared byteCounter before each
      // row is added, as in writeStoragePools.
      TableBuilder storpTable = createTable("Storage Pools", storagePoolColumns);
      for (String usageFile : files) {
        parser = new XmlParser(usageFile);
        if (!parser.isValid())
          continue;

        node = parser.getRoot();
        info = node.getChild("info");

        info.addChild(node.getChild("id"), true);
        info.addChild(node.getChild("name"), true);
        accumulateBytes(byteCounter, info, "allocatedCapacity");
        accumulateBytes(byteCounter, info, "capacity");
        accumulateBytes(byteCounter, info, "usedCapacity");

        addRow(storpTable, info, storagePoolColumns);
      }
      storpComps.add(storpTable.toElement());
    }

    // -------------------- Nodes --------------------

    XmlElement nodeComps = new XmlElement("components").setLevel(1);
    XmlElement nodeSection = createSection("Nodes", nodeComps);
    componentsSection.add(nodeSection);

    if ((files = device.listUsageFilesByState(1)).isEmpty()) {
      nodeComps.add(createMessage("No Nodes."));
    }
    else {
      for (String usageFile : files) {
        parser = new XmlParser(usageFile);
        if (!parser.isValid())
          continue;

        node = parser.getRoot();
        childrenList = node.getChild("childrenList");
        S2100Record.groupEntriesByType(childrenList);

        // The node's host name becomes the caption context for every table built from this node.
        String hostName = node.getChild("hostName").value;

        for (String childName : childrenList.getChildNames()) {
          String type = childName.substring(0, childName.length() - 4);
          XmlNode child = childrenList.getChild(childName);
          nodes = child.getChildren(type);

          if (type.equals("Enclosure")) {
            for (XmlNode enclosureNode : nodes) {
              XmlNode enclosureChildrenList = enclosureNode.getChild("childrenList");
              S2100Record.groupEntriesByType(enclosureChildrenList);

              // For host "h1" and enclosure id "3", the context is "h1, Enclosure 3 ", which
              // buildTypeSection then joins with the child type.
              String context = hostName + ", Enclosure " + enclosureNode.getChild("id").value + " ";
              for (String enclosureChildName : enclosureChildrenList.getChildNames()) {
                String enclosureChildType = enclosureChildName.substring(0, enclosureChildName.length() - 4);
                XmlNode enclosureChild = enclosureChildrenList.getChild(enclosureChildName);
                XmlNode[] enclosureNodes = enclosureChild.getChildren(enclosureChildType);

                nodeComps.add(buildTypeSection(context, enclosureChildType, enclosureNodes));
              }
            }
          }
          else {
            nodeComps.add(buildTypeSection(hostName, type, nodes));
          }
        }
      }
    }

    // -------------------- Tape Drives --------------------

    XmlElement tapeComps = new XmlElement("components").setLevel(1);
    XmlElement tapeSection = createSection("Tape Drives", tapeComps);
    componentsSection.add(tapeSection);

    if ((files = device.listUsageFilesByState(4)).isEmpty()) {
      tapeComps.add(createMessage("No Tape Drives."));
    }
    else {
      TableBuilder tapeDrivesTable = createTable("Tape Drives", tapeDriveColumns);

      // Same numeric reordering of tape drive files as in writeTapeDrives, with the same fallback
      // to the listed order on any failure.
      try {
        HashMap<Integer, String> nameSorter = new HashMap<Integer, String>();
        int idsep, idend, idval;

        for (String tapeFile : files) {
          idsep = tapeFile.indexOf('_');
          idend = tapeFile.indexOf('.');
          idval = Integer.parseInt(tapeFile.substring(idsep + 1, idend));
          nameSorter.put(idval, tapeFile);
        }

        List<Integer> nameList = new ArrayList<Integer>(nameSorter.keySet());
        Collections.sort(nameList);
        files.clear();

        for (Integer tapeValue : nameList)
          files.add(nameSorter.get(tapeValue));
      }
      catch (Exception exc) {
        Logger.log(90500, "Failed to Sort tape-drives numerically: " + exc);
      }

      for (String usageFile : files) {
        parser = new XmlParser(usageFile);
        if (!parser.isValid())
          continue;

        addRow(tapeDrivesTable, parser.getRoot(), tapeDriveColumns);
      }
      tapeComps.add(tapeDrivesTable.toElement());
    }

    // -------------------- Notifications / Events --------------------

    buildEvents();

    // The notifications section has already been added to componentsSection by buildEvents, so the
    // serialised tree holds all sections.
    return report.toString();
  }

  /**
   * Adds a chassis section matching the chassis block in buildHtml. componentsSection must already
   * be set, since the section is appended to it.
   */
  private void buildChassisSection() {
    XmlElement chassisComps = new XmlElement("components").setLevel(1);
    XmlElement chassisSection = createSection("Chassis", chassisComps);
    componentsSection.add(chassisSection);

    List<String> files;
    if ((files = device.listUsageFilesByState(0)).isEmpty()) {
      chassisComps.add(createMessage(">No Chassis Info."));
      return;
    }

    XmlParser parser = new XmlParser(files.get(0));
    XmlNode node = parser.getRoot();

    TableBuilder chasTable = createTable("Chassis Information", chassisColumns);

    addRow(chasTable, node, chassisColumns);
    chassisComps.add(chasTable.toElement());
  }

  /**
   * Adds a storage pool section matching the block in buildHtml, including the in-place capacity
   * rewriting through byteCounter.
   */
  private void buildStoragePoolsSection() {
    XmlElement storpComps = new XmlElement("components").setLevel(1);
    XmlElement storpSection = createSection("Storage Pools", storpComps);
    componentsSection.add(storpSection);

    List<String> files;
    if ((files = device.listUsageFilesByState(3)).isEmpty()) {
      storpComps.add(createMessage("No Storage Pools."));
      return;
    }

    TableBuilder storpTable = createTable("Storage Pools", storagePoolColumns);

    XmlNode info, node;
    XmlParser parser;
    for (String usageFile : files) {
      parser = new XmlParser(usageFile);
      if (!parser.isValid())
        continue;

      node = parser.getRoot();
      info = node.getChild("info");

      info.addChild(node.getChild("id"), true);
      info.addChild(node.getChild("name"), true);
      accumulateBytes(byteCounter, info, "allocatedCapacity");
      accumulateBytes(byteCounter, info, "capacity");
      accumulateBytes(byteCounter, info, "usedCapacity");

      addRow(storpTable, info, storagePoolColumns);
    }
    storpComps.add(storpTable.toElement());
  }

  /**
   * Adds a nodes section matching the block in buildHtml, with one table per child type and
   * enclosure children walked one level deeper.
   */
  private void buildNodesSection() {
    XmlElement nodeComps = new XmlElement("components").setLevel(1);
    XmlElement nodeSection = createSection("Nodes", nodeComps);
    componentsSection.add(nodeSection);

    List<String> files;
    if ((files = device.listUsageFilesByState(1)).isEmpty()) {
      nodeComps.add(createMessage("No Nodes."));
      return;
    }

    XmlNode[] nodes;
    XmlParser parser;
    XmlNode node;
    XmlNode childrenList;

    for (String usageFile : files) {
      parser = new XmlParser(usageFile);
      if (!parser.isValid())
        continue;

      node = parser.getRoot();
      childrenList = node.getChild("childrenList");
      S2100Record.groupEntriesByType(childrenList);

      String hostName = node.getChild("hostName").value;

      for (String childName : childrenList.getChildNames()) {
        String type = childName.substring(0, childName.length() - 4);
        XmlNode child = childrenList.getChild(childName);
        nodes = child.getChildren(type);

        if (type.equals("Enclosure")) {
          for (XmlNode enclosureNode : nodes) {
            XmlNode enclosureChildrenList = enclosureNode.getChild("childrenList");
            S2100Record.groupEntriesByType(enclosureChildrenList);

            String context = hostName + ", Enclosure " + enclosureNode.getChild("id").value + " ";
            for (String enclosureChildName : enclosureChildrenList.getChildNames()) {
              String enclosureChildType = enclosureChildName.substring(0, enclosureChildName.length() - 4);
              XmlNode enclosureChild = enclosureChildrenList.getChild(enclosureChildName);
              XmlNode[] enclosureNodes = enclosureChild.getChildren(enclosureChildType);

              nodeComps.add(buildTypeSection(context, enclosureChildType, enclosureNodes));
            }
          }
        }
        else {
          nodeComps.add(buildTypeSection(hostName, type, nodes));
        }
      }
    }
  }

  /**
   * Adds a tape drive section matching the block in buildHtml, including the numeric file
   * reordering and its fallback.
   */
  private void buildTapeDrives() {
    XmlElement tapeComps = new XmlElement("components").setLevel(1);
    XmlElement tapeSection = createSection("Tape Drives", tapeComps);
    componentsSection.add(tapeSection);

    List<String> files;
    if ((files = device.listUsageFilesByState(4)).isEmpty()) {
      tapeComps.add(createMessage("No Tape Drives."));
      return;
    }

    TableBuilder tapeDrivesTable = createTable("Tape Drives", tapeDriveColumns);

    try {
      HashMap<Integer, String> nameSorter = new HashMap<Integer, String>();
      int idsep, idend, idval;

      for (String tapeFile : files) {
        idsep = tapeFile.indexOf('_');
        idend = tapeFile.indexOf('.');
        idval = Integer.parseInt(tapeFile.substring(idsep + 1, idend));
        nameSorter.put(idval, tapeFile);
      }

      List<Integer> nameList = new ArrayList<Integer>(nameSorter.keySet());
      Collections.sort(nameList);
      files.clear();

      for (Integer tapeValue : nameList)
        files.add(nameSorter.get(tapeValue));
    }
    catch (Exception exc) {
      Logger.log(90500, "Failed to Sort tape-drives numerically: " + exc);
    }

    XmlParser parser;
    for (String usageFile : files) {
      parser = new XmlParser(usageFile);
      if (!parser.isValid())
        continue;

      addRow(tapeDrivesTable, parser.getRoot(), tapeDriveColumns);
    }
    tapeComps.add(tapeDrivesTable.toElement());
  }

  /**
   * Tree counterpart of writeEvents. It reads only the first events file and applies the same
   * one-day fault styling through statusRules, so componentsSection must be set before it runs.
   */
  private void buildEvents() {
    XmlElement notifComps = new XmlElement("components").setLevel(1);
    XmlElement notifSection = createSection("Notifications", notifComps);
    componentsSection.add(notifSection);

    List<String> files;
    if ((files = device.listUsageFilesByState(5)).isEmpty()) {
      notifComps.add(createMessage("No Events."));
      return;
    }

    XmlParser parser = new XmlParser(files.get(0));
    if (!parser.isValid()) {
      notifComps.add(createMessage("Events File not accessible."));
      return;
    }

    TableBuilder eventTable = createTable("Events", eventColumns);

    FieldSet sevFault = new SeverityMarker("Fault");
    statusRules = new HashMap();

    XmlNode node = parser.getRoot();
    XmlNode eventList = node.getChild("eventObjectList");
    XmlNode[] events = eventList.getChildren("com.sepaton.s2xmgr.events.EventObject");

    Date eventDate;
    Date limitDate = new Date(new Date().getTime() - ((long)86400 * 1000));
    for (XmlNode event : events) {
      statusRules.clear();

      if (((eventDate = device.parseEventTime(event)).after(limitDate)) && (device.decodeEvent(event, true)))
        statusRules.put("Severity", sevFault);

      addRow(eventTable, event, eventColumns);
    }
    notifComps.add(eventTable.toElement());
  }

  /**
   * Delegates to the inherited escape. Device fields, headings and plain cell values all pass
   * through here before they are printed.
   */
  private static String escapeHtml(String text) { return escape(text); }
}
