/*
 * Renders HTML report pages for a monitored system from XmlNode trees: chassis parts such as
 * blades, fans, switches, MMUs and power supplies, plus hosts, storage arrays, events and monitor
 * states. There are two output paths. One writes raw HTML strings through write, writeTableHeader
 * and writeRow. The other builds tables with newTable and addRow, then appends them to section
 * blocks hung on the page field. Column specs are rows of {XML child name, header title, optional
 * severity key, optional key template}. Both row writers look up a spec's severity key in the
 * shared severityMap to pick a cell's status level. Many methods rewrite node values in place
 * (dates, byte counts, IPs, ids) before rendering.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * write, escape, beginSection, messageBlock and writeHeader are not declared here, so they come
 * from the CgiPage hierarchy; the section-building methods append to page, so it must be non-null
 * before they run.
 */
class SystemReportWriter extends CgiPage {
  private static int refreshInterval = 90000;
  /**
   * Component type names; storageType becomes the parameter name inside the storage detail links
   * built by appendStorageRowTo.
   */
  private static String chassisType = "Chassis";
  private static String eSwitchType = "ESwitch";
  private static String fSwitchType = "FSwitch";
  private static String storageType = "Storage";
  private static String serverType = "Server";
  private static String convergentType = "Convergent";

  /**
   * Only Health and MaintenanceMode carry a third entry, so only those cells can be coloured by a
   * severityMap entry keyed "Ch-Health" or "Ch-Maint".
   */
  protected static final String [][] chassisColumns = new String [][] {
    { "Id", "Id" },
    { "ChassisName", "Chassis Name" },
    { "ModelName", "Model"},
    { "ModelNumber", "Model Code"},
    { "ModelType", "Type"},
    { "Health", "Health", "Ch-Health" },
    { "Connectivity", "Mgmt Access ?"},
    { "MaintenanceMode", "Maint?", "Ch-Maint" },
    { "LIDState", "LID" },
    { "PowerState", "Power?"},
    { "SvpIp", "SVP IP"},
    { "LastRefreshed", "Server Element Mgr. Refreshed"},
  };

  protected static final String [][] serverColumns = new String [][] {
    { "Id", "Id" },
    { "Make", "Make"},
    { "Model", "Model"},
    { "Name", "Name"},
    { "SerialNumber", "Serial" },
    { "IPAddress", "IP Address(es)"},
  };
  
  protected static final String [][] osColumns = new String [][] {
    { "Id", "Id" },
    { "Make", "Make"},
    { "Model", "Model"},
    { "Name", "Name"},
    { "OSVersion", "Firmware"},
    { "IPAddress", "IP Address(es)"},
  };
  
  protected static final String [][] fabricColumns = new String [][] {
    { "Id", "Id" },
    { "GlobalResourceId", "Resource Id"},
    { "InstanceId", "Instance Id"},
    { "ActiveZonesetName", "Zoneset Name"},
    { "FabricName", "Fabric Name"},
  };
  
  /**
   * Id comes first so that dropHeaderRow can strip it for non-linked tables; the five *InBytes
   * fields are rewritten by accumulateSpace before display unless the UCP type is 2.
   */
  private static String [][] storageColumns = new String [][] {
    { "Id", "Id" },
    { "ArrayFamily", "Family"},
    { "Name", "Name"},
    { "SerialNumber", "Serial" },
    { "SystemType", "Type"},
    { "ControllerVersion", "Version"},
    { "MicrocodeVersion", "Microcode"},
    { "SystemIpAddresses", "IP Address" },
    { "PhysicalSpaceInBytes", "Physical"},
    { "ReservedSpaceInBytes", "Reserved" },
    { "FreeSpaceInBytes", "Free"},
    { "AllocatedSpaceInBytes", "Allocated"},
    { "UnallocatedSpaceInBytes", "Unallocated"},
  };

  protected long timestamp;
  protected int maxRows;
  /**
   * Consulted by appendField, which dereferences it, so only instances built from a StringBuffer
   * can use that method.
   */
  protected ByteCountFormatter byteCounter;
  /**
   * Keyed by the severity key in a column spec's third entry, valued by a StatusMarker; while
   * null, writeRow and addRow leave every cell at the default level 4.
   */
  protected HashMap severityMap;

  boolean initialized;
  /**
   * Section blocks are appended here by beginSection results; this class reads it but does not
   * assign it.
   */
  HtmlBlock page;
  String reportTitle;
  
  /**
   * Only this constructor sets maxRows and byteCounter.
   */
  SystemReportWriter( StringBuffer buf) {
    super( buf );
    maxRows = FruType.KIND_ONE;
    byteCounter = new ByteCountFormatter("ByteCount");
  }
  
  /**
   * Leaves maxRows at 0 and byteCounter null.
   */
  SystemReportWriter( CgiRequest request) {
    super( request );
  }
  
  protected static void displayAbout( UcpBase ucp ) {
    try {
      // Any failure while parsing report -300 or walking its children is caught and logged under
      // code 90500 rather than propagated.
      XmlNode about = ucp.parseReport(-300);
      about.child("Version");
      XmlNode[] optionals = about.children("OptionalComponents");
    } catch (Exception e) {
      Logger.log(90500, "failed to Display About() - "+e);
    }
  }

  //joins all connection IP addresses into a single "IPAddress" child
  protected static void mergeIpAddresses( XmlNode tree) {
    // Expects a ConnectionInformation child; if child returns null here, the next call throws and
    // nothing is added.
    XmlNode conn = tree.child("ConnectionInformation");
    XmlNode[] ipAddrs = conn.children("IPAddress");
    String merged = null;
    for (XmlNode address : ipAddrs) {
      if (merged == null)
       merged = address.value;
      else
        merged += ", " + address.value;
    }
    XmlNode node = new XmlNode("IPAddress");
    node.value = merged;
    tree.addChild(node, false);
  }

  private static void noop() {
  }
 
  /**
   * Shows the same blade Element list as four tables, each a different column subset, with each
   * row labelled by the blade's list position. It then adds one HBA and one NIC table gathered
   * from every blade's sub-lists.
   */
  protected final void displayBlades(XmlNode blades) {
    
    String [][] partitionColumns = new String [][] {

        { "PrimarySlot", "Slot"},
        { "PartitionNumber", "Nr."},
        { "PartitionWidth", "Width"},
        { "PartitionValid", "Valid?"},
        { "OperatingMode", "Oper. Mode"},
        { "WwnType", "WWN Type"},
        { "AvailableFirmwareVersion", "Available"},
        { "CurrentFirmwareVersion", "Current"},
        { "EfiFirmwareVersionCurrent", "EFI"},
        { "BmcFirmwareVersionCurrent", "BMC"},
    };

    
    String [][] cpuColumns = new String [][] {
     { "CoresPerCPU", "Cores / CPU"},
     { "CpuCacheSize", "CPU Cache Size"},
      { "CpuFrequency", "CPU Frequency"},
      { "CpuType", "CPU Type"},
      { "PowerState", "Power State"},
      { "SerialNumber", "Serial Nr."},
      { "ServerId", "Server Id"},
    };

    // Entries here have four parts: the third, the live severity key, starts null and is filled
    // per blade from the fourth, the template, before that blade's row is added.
    String [][] healthColumns = new String [][] {
      { "HardwareMaintenanceMode", "Maintenance?", null, "Blade[Slot] Maint" },
      { "Health", "Health", null, "Blade[Slot] Health" },
      { "InformationCount", "Info. Count"},
      { "WarningCount", "Warning Count"},
      { "ErrorCount", "Error Count"},
      { "LIDState", "LID State"},
      { "LastRefreshed", "Last Refreshed"},
    };

    String [][] otherElements = new String [][] {

      { "BmcIp", "BMC IP"},
      { "BootType", "Boot Type"},
      { "MacType", "MAC Type"},
      { "Manufacturer", "Manufacturer"},
      { "MemoryAmount", "Memory Size"},
      { "Model", "Model"},
      { "ModelNumber", "Model Nr."},
      { "NumberOfCpus", "CPU Count"},
    };
  
    // Placeholder only; every pass of the loop below assigns both columns and title before they
    // are used.
    String [][] columns = new String [][] { { "", "" }};
    String title = "";
    
    HtmlBlock section = new HtmlBlock("components").setLevel(1);
    HtmlBlock appended = beginSection("Blades", section);
    page.append( appended);
    try {
      XmlNode[] elements = blades.children("Element");
      // Index 0 to 3 picks partitions, hardware, maintenance and others in that order; the switch
      // covers exactly these four values.
      for (int i = 0; i < 4; ++i) { //for partition, cpu, health, other
        switch (i) {
          case 0:
            columns = partitionColumns;
            title = "Partitions / Firmware";
            break;
          case 1:
            columns = cpuColumns;
            title = "Hardware";
            break;
          case 2:
            columns = healthColumns;
            title = "Maintenance";
            break;
          case 3:
            columns = otherElements;
            title = "Others";
            break;
        }
        //currently the same columns for each row..
        HtmlTable table = newTable("Index", title, columns);
        table.setCssClass("grid");
        for (int j = 0; j < elements.length; ++j) {
          XmlNode blade = elements[j];
          for (int ix = 0; ix < columns.length; ++ix) {
            // Only healthColumns contains LastRefreshed, so each blade's date is reformatted once,
            // and before its row is read.
            if ("LastRefreshed".equals(columns[ix][0])) {
              XmlNode date = blade.child(columns[ix][0]);
              date.value = UcpBase.formatDate(date.value); //in place
            }
            //severity key is the template with the blade's slot filled in
            if (columns[ix].length > 2) {
              String slot = "[" + blade.child("PrimarySlot").value +"]";
              columns[ix][2] = columns[ix][3].replace("[Slot]", slot);
            }
          }
          // The label is the blade's position j in the list, not its PrimarySlot value.
          addRow(table, Integer.toString(j), blade, columns);
        }
        section.append(table.toBlock());
      }

      // Each Slot pairs a blade index with that blade's list node, so the HBA and NIC rows can be
      // labelled with the same index as the tables above.
      List hba = new LinkedList();
      //used to build discreet list of HBA and NIC columns and box contents
      List nic = new LinkedList();
      for (int j = 0; j < elements.length; ++j) {
        XmlNode blade = elements[j];
        hba.add(new Slot(j, blade.child("HbaInformationList")));
        nic.add(new Slot(j, blade.child("NicInformationList")));
      }
      section.append(buildHbaTable(hba));
      section.append(buildNicTable(nic));
    } catch (Exception e) {
      Logger.log(90500, "Failed to display blades() - "+e);
      section.append( messageBlock("Logic Error in Blades Detail"));
    }
  }

  //formats the byte count of a field in place
  private static void accumulateSpace( ByteCountFormatter counter, XmlNode row, String field) {
    XmlNode child = row.child(field);
    counter.append(child.value);
    child.value = counter.format();
  }
  
  //the first (Id) column is removed for display
  protected static String [][] dropHeaderRow(String [][] columns) {
    String [][] final_columns = new String [columns.length-1][2];
    for (int i = 1; i < columns.length; ++i) {
      final_columns[i-1][0] = columns[i][0];
      final_columns[i-1][1] = columns[i][1];
    }
    return final_columns;
  }
    
  /**
   * Writes raw HTML: a device table whose status cell is coloured from the status bits, a
   * timestamps table, then the recent reports, which requires base to be a Device.
   */
  protected final void displayDevice(UcpBase base) {
    //header
    String [] commonHeader = new String [] {
        "Name",
        "Location",
        "Site ID.",
        "Serial",
        "API Version",
        "Status",
    };
    String [] timeHeader = new String [] {
      "Created",
      "Modified",
      "Last Reported Failure",
      "Last Communication",
    };
    
    String firmware = "Unknown";
    XmlNode version = null;
    // Firmware falls back to "Unknown" when report -300 cannot be parsed into a node.
    if ((version = base.parseReport(-300)) != null) {
      firmware = version.child("Version").value;
    }
    
    writeHeader("Device", commonHeader); 
    // Fields 0, 1, 4 and 3 fill the Name, Location, Site ID and Serial columns in header order.
    write("<tr><td>" + escape(base.getFieldString(0)) + "</td>"
        + "<td>" + escape(base.getFieldString(1)) + "</td>"
        + "<td>" + escape(base.getFieldString(4)) + "</td>"
        + "<td>" + escape(base.getFieldString(3)) + "</td>"
        + "<td>" + escape(firmware) + "</td>");
    
    // Only the low four bits matter: 1 is good, 2 and 5 are badTime, 3 is notMonitored, 4 is
    // badStatus, and any other value gets a plain cell.
    switch (base.getStatusBits() & 0xf) {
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
    write(escape(base.getFieldString(5)) + "</tr>");
    write("</table></p>\n\r\n");
    
    writeHeader("Timestamps", timeHeader);
    write("<tr><td>" + ByteUtils.formatDate(base.getDate2(10), ByteUtils.DATE_FORMAT) + "</td>"
        + "<td>" + ByteUtils.formatDate(base.getDate2(11), ByteUtils.DATE_FORMAT) + "</td>"
        + "<td>" + ByteUtils.formatDate(base.getDate2(12), ByteUtils.DATE_FORMAT) + "</td>");
    // Status 3 in the low bits also marks the last communication time as not monitored.
    if ((base.getStatusBits() & 0xf) == 3)
      write("<td class=notMonitored>");
    else write("<td>");
    write(ByteUtils.formatDate(base.getDate2(8), ByteUtils.DATE_FORMAT) + "</td></tr>");
    write("</table></p>\n\r\n");
    
    printRecentReports((Device)base);
  }
  

  /**
   * Raw-HTML twin of displayEventSection: it reads the events file in the directory named by field
   * -201 and writes up to limit non-info events. The Description cell is highlighted when the
   * event's hitrack Report is present and not "no".
   */
  protected final void displayEvents(String prefix, int limit, UcpBase base) {
    
    String [][] columns = new String [][] {
      { "CreatedTime", "Date/Time"},
      { "Severity", "Severity"},
      { "Description", "Description", "error"}
    };
    
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    
    // Replaces any earlier map, so this map, holding at most the "error" marker, is what later
    // severity lookups on this instance see.
    severityMap = new HashMap();
    SeverityMarker marker = new SeverityMarker("error");
    
    try {
      String evtPath = base.getFieldString(-201) + File.separator + "events";
      XmlFile evtFile = new XmlFile(evtPath);
      XmlNode evtsTree = evtFile.getRoot();
      XmlNode[] evtsList = evtsTree.children("Element");
      writeTableHeader(null, "Events", columns);
      for (XmlNode evt : evtsList) {
        XmlNode time = evt.child("CreatedTime");
        //don't display info events
        if ("info".equalsIgnoreCase(evt.child("Severity").value))
          continue;
        // Parsed before time.value is overwritten below, since the displayed text replaces the
        // node's own value.
        long test = UcpBase.parseMillis(time.child("DateTime").value);
        // Cleared per event so one event's error marker never carries over to the next row.
        severityMap.clear();
        XmlNode hitrack = evt.child("hitrack");
        if (hitrack != null) {
          XmlNode report = hitrack.child("Report");
          // A missing hitrack or Report node leaves the row unmarked, as does a Report of "no" in
          // any case; the only spec with a severity key is Description's "error".
          if (report != null && !"no".equalsIgnoreCase(report.value)) { // everything but clones is an error
            //hightlight latest errors
            severityMap.put("error", marker);
          }
        }
        time.value = dateFormat.format(new Date(test));
        writeRow(null, evt, columns);
        // Counts only displayed events, since info events skip this; a limit of 0 or less still
        // shows the first non-info event before stopping.
        if ( --limit <= 0)
          break; //only the last limit events are shown
      }
      write( "</table></p>\n");
      write( "<p>Note that 'info' Severity events are not displayed.</p>");
    } catch (Exception e) {
      Logger.log(90500, "Failed to display eventSummary() - "+e);
    }
  }

  /**
   * Same event selection as displayEvents, but rows go into a grid table inside an Events section.
   * A failure leaves an error message in the section.
   */
  protected final void displayEventSection(String prefix, int limit, UcpBase base) {
    
    String [][] columns = new String [][] {
      { "CreatedTime", "Date/Time"},
      { "Severity", "Severity"},
      { "Description", "Description", "error"}
    };
    
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    
    HtmlBlock section = new HtmlBlock("components").setLevel(1);
    HtmlBlock appended = beginSection("Events", section);
    page.append( appended);
    
    severityMap = new HashMap();
    SeverityMarker marker = new SeverityMarker("error");
    
    try {
      String evtPath = base.getFieldString(-201) + File.separator + "events";
      XmlFile evtFile = new XmlFile(evtPath);
      XmlNode evtsTree = evtFile.getRoot();
      XmlNode[] evtsList = evtsTree.children("Element");
      HtmlTable table = newTable(null, "Events", columns);
      table.setCssClass("grid");
      for (XmlNode evt : evtsList) {
        XmlNode time = evt.child("CreatedTime");
        //don't display info events
        if ("info".equalsIgnoreCase(evt.child("Severity").value))
          continue;
        long test = UcpBase.parseMillis(time.child("DateTime").value);
        severityMap.clear();
        XmlNode hitrack = evt.child("hitrack");
        if (hitrack != null) {
          XmlNode report = hitrack.child("Report");
          if (report != null && !"no".equalsIgnoreCase(report.value)) { // everything but clones is an error
            //hightlight latest errors
            severityMap.put("error", marker);
          }
        }
        time.value = dateFormat.format(new Date(test));
        addRow(table, null, evt, columns);
        if ( --limit <= 0)
          break; //only the last limit events are shown
      }
      section.append(table.toBlock());
      section.append(messageBlock("Note that 'info' Severity events are not displayed."));
    } catch (Exception e) {
      Logger.log(90500, "Failed to display eventSummary() - "+e);
      section.append(messageBlock("Logic Error in Event Summary"));
    }
  }

  /**
   * Builds one grid table of fan Elements; each row's Health cell uses a severity key carrying
   * that fan's slot.
   */
  protected final void displayFans(XmlNode fans) {
    String [][] columns = new String [][] { 
      { "ChassisSerialNumber", "Chassis Serial"},
      {  "FanSlot", "Slot" },
      { "Health", "Health", "Fan [Slot] Health"},
      { "InstallStatus", "Installed?" },
      { "PowerState", "Powered?" },
    };
    HtmlBlock section = new HtmlBlock("components").setLevel(1);
    HtmlBlock appended = beginSection("Fans", section);
    page.append( appended);
    
    XmlNode[] elements = fans.children("Element");
    HtmlTable table = newTable(null, "Fans", columns);
    table.setCssClass("grid");
    for (XmlNode fan : elements) {
      //fill in the slot for this row's severity key, then restore the template
      String slot = "[" + fan.child("FanSlot").value +"]";
      columns[2][2] = columns[2][2].replace("[Slot]", slot);
      addRow(table, null, fan, columns);
      columns[2][2] = columns[2][2].replace(slot, "[Slot]");
    }
    section.append(table.toBlock());
  }

  /**
   * Produces one row per Element in each blade's HBA list, labelled with that blade's index, so a
   * blade with several HBAs contributes several rows with the same label.
   */
  private HtmlBlock buildHbaTable(List list) {
    //current high-level resolution is that the key to each row is an HBA instance

    String [][] columns = new String [][] { 
      { "ServerBladeNumber", "Blade #"},
      { "CardName", "Name"},
      { "CardSlot", "Slot"},
      { "CardType", "Type"},
      { "DeviceId", "Id"},
      { "FunctionNumber", "Function"},
      { "Model", "Model"},
      { "PortNumber", "Port"},
      { "WorldWideNodeName", "WWN"},
      { "WorldWideNodeNameChangeFromDefault", "WWN Changed?"},
      { "WorldWideNodeNameDuplication", "WWN Dup. Allowed ?"},
      { "WorldWidePortName", "WW Port"},
      { "WorldWidePortNameChangeFromDefault", "Port Changed?"},
      { "WorldWidePortNameDuplication", "Port Dup. Allowed?"},
    };
    HtmlTable table = newTable("Blade Index", "HBA Table", columns);
    table.setCssClass("grid");
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      Slot slot = (Slot)iter.next();
      XmlNode[] listElements = slot.target.children("Element");
      for (XmlNode blade : listElements)
        addRow(table, Integer.toString(slot.index), blade, columns);
    }
    return table.toBlock();
  }
 
  /**
   * One grid row per host Element; no column has a severity key, so cells keep the default level.
   */
  protected final void displayHosts(XmlNode hosts) {
    String [][] columns = new String [][] { 
        { "ApplyingTemplate", "Applying Template"},
        { "ClusterId", "Cluster Id."},
        { "ClusterName", "Cluster Name"},
        { "CurrentImageId", "Image Id."},
        { "CurrentImageName", "Image Name"},
        { "HostId", "Host Id."},
        { "HostName", "Host Name"},
        { "HostUuid", "Host UUID"},
        { "InMaintenanceMode", "Maint.?"},
    };
    HtmlBlock section = new HtmlBlock("components").setLevel(1);
    HtmlBlock appended = beginSection("Hosts", section);
    page.append( appended);

    XmlNode[] elements = hosts.children("Element");
    
    HtmlTable table = newTable( null, "Hosts", columns);
    table.setCssClass("grid");
    for (XmlNode host : elements)
      addRow(table, null, host, columns);
  
    section.append( table.toBlock());
  }

  /**
   * Has no try block, so a missing Element list or a failure in addRow propagates to the caller.
   */
  protected final void displayMmus(XmlNode mmus) {
    String [][] columns = new String [][] { 
      { "ChassisSerialNumber", "Chassis Serial"},
      { "ManagementModuleSlot", "Slot"},
      { "Active", "Active?"},
      { "DictionaryVersion", "Dictionary"},
      { "FirmwareVersion", "Firmware"},
      { "Health", "Health"},
      { "InstallStatus", "Installed"},
      { "LidState", "LID"},
      { "MaintenanceIp", "Maint. IP"},
      { "MaintenanceMode", "Maint. Mode"},
      { "ModelNumber", "Model Nr."},
      { "ParameterVersion", "Parameter Version"},
      { "PowerState", "Power"},
      { "SvpIp", "SVP IP"},
    };
    HtmlBlock section = new HtmlBlock("components").setLevel(1);
    HtmlBlock appended = beginSection("MMUs", section);
    page.append( appended);

    XmlNode[] elements = mmus.children("Element");
    
    HtmlTable table = newTable( null, "Management Modules", columns);
    table.setCssClass("grid");
    for (XmlNode mmu : elements)
      addRow(table, null, mmu, columns);
  
    section.append(table.toBlock());
  }
  
  /**
   * Empty; output here comes only from the display methods.
   */
  @Override
  protected void render() {
    ;
  }
  
  
  /**
   * Same shape as buildHbaTable, reading each blade's NIC list instead.
   */
  private HtmlBlock buildNicTable(List list) {
    //the key to each row is a NIC instance
    
    String [][] columns = new String [][] { 
      { "ServerBladeNumber", "Blade #"},
      { "CardName", "Name"},
      { "CardSlot", "Slot"},
      { "CardType", "Type"},
      { "ChangedFromDefault", "Changed?"},
      { "DeviceId", "Device Id"},
      { "Duplication", "Dup. Allowed?"},
      { "FunctionNumber", "Function #"},
      { "MacAddress", "MAC Address"},
      { "Model", "Model"},
      { "PortNumber", "Port #"},
    };
    HtmlTable table = newTable("Blade Index", "NIC Table", columns);
    table.setCssClass("grid");
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      Slot slot = (Slot)iter.next();
      XmlNode[] listElements = slot.target.children("Element");
      for (XmlNode blade : listElements)
        addRow(table, Integer.toString(slot.index), blade, columns);
    }
    return table.toBlock();
  }
  
  /**
   * One grid row per power supply Element, columns copied straight from each node.
   */
  protected final void displayPowerSupplies(XmlNode pwrSupplies) {
      String [][] columns = new String [][] { 
          { "ChassisSerialNumber", "Chassis Serial"},
          { "PowerSupplyModuleSlot", "Slot"},
          { "PowerState", "State"},
          { "Health", "Health"},
          { "InstallStatus", "Installed"},
          { "ModelNumber", "Model"},
          { "ProductName", "Product Name"},
          { "SerialNumber", "Serial"},
      };
      HtmlBlock section = new HtmlBlock("components").setLevel(1);
      HtmlBlock appended = beginSection("Power Supplies", section);
      page.append( appended);

      XmlNode[] elements = pwrSupplies.children("Element");
      HtmlTable table = newTable(null, "Power Supply Modules", columns);
      table.setCssClass("grid");
      for (XmlNode supply : elements)
        addRow(table, null, supply, columns);
    
      section.append(table.toBlock());
  }

  //one off builds, using a single node scope and a header for the column flow 
  protected final HtmlBlock buildSingleTable(String caption, String[][] columns, XmlNode node) 
  {
    HtmlTable table = newTable(null, caption, columns);
 
    addRow(table, null, node, columns);
    
    return table.toBlock();
  }

  /**
   * Shows three tables for one node: one row per sub-component indicator, then a single-row state
   * table and a single-row counts table read from the same node.
   */
  protected final void displayMonitorStates(XmlNode elements) {
    final String [][] indicatorColumns = new String [][] { 
        { "DisplayName", "Name"},
        { "IndicatorType", "Type" },
        { "IndicatorState", "State", "Health" },
    };
    final String [][] stateColumns = new String [][] { 
        { "MonitorMode", "SNMP Traps?"},
        { "ResourceState", "Overall State", "Overall" },
        { "UpdatedDateTime", "Data Collected" },
      };
      
     final String [][] countColumns = new String [][] { 
        { "NumErrors", "Errors"},
        { "NumWarnings", "Warnings" },
        { "NumOks", "OK"},
        { "NumNotApplicables", "N/A" },
        { "NumUnknowns", "Unknowns" },
    };
     
    HtmlBlock section = new HtmlBlock("components").setLevel(1);
    HtmlBlock appended = beginSection("Monitor States", section);
    page.append( appended);
    try {
      XmlNode indicators;
      XmlNode[] indicatorList;
      indicators = elements.child("MonitorIndicators");
      // The indicators table is skipped when there are no Element children; a missing
      // MonitorIndicators node throws and is reported by the catch below.
      if ((indicatorList = indicators.children("Element")) != null && indicatorList.length > 0) {
        HtmlTable table =newTable(null, "Sub Component Health", indicatorColumns);
        for (XmlNode ind : indicatorList) {
          StatusMarker mark = null;
          // When the map holds a marker under this indicator's DisplayName, the State cell's
          // lookup key becomes that marker's CSS class, and addRow then looks that key up in
          // severityMap.
          if (severityMap != null) {
            mark = (StatusMarker)severityMap.get( ind.child("DisplayName").value);
          }
          if (mark != null)
            indicatorColumns[2][2] = mark.getCssClass();
          
          addRow(table, null, ind, indicatorColumns);
          // Resets the shared spec so the next indicator starts from the default key.
          indicatorColumns[2][2] = "Health";
        }
        section.append( table.toBlock());
      }

      // Both single-row tables read their fields directly from the MonitorStates node, not from
      // its indicators.
      section.append( buildSingleTable("State", stateColumns, elements));
      
      section.append( buildSingleTable("Sub Component Counts", countColumns, elements));
      
    } catch (Exception e) {
      Logger.log(90500, "Failed to display states() - "+e);
      section.append( messageBlock("Logic Error in Monitor States"));
    }
  }

  /**
   * Raw-HTML row for the storage list, Id included; byte fields are reformatted first unless the
   * UCP type is 2.
   */
  private void appendStorageRow(XmlNode element, boolean hyperlink, UcpBase base) {
    XmlNode idNode = element.child("Id");
    ByteCountFormatter perRow = new ByteCountFormatter("");
    if (base.getUcpType() != 2) {
      accumulateSpace(perRow, element, "AllocatedSpaceInBytes");
      accumulateSpace(perRow, element, "FreeSpaceInBytes");
      accumulateSpace(perRow, element, "PhysicalSpaceInBytes");
      accumulateSpace(perRow, element, "ReservedSpaceInBytes");
      accumulateSpace(perRow, element, "UnallocatedSpaceInBytes");
    }
    XmlNode ipAddrNode = element.child("SystemIpAddresses");
    // The first IP Element's value is copied onto SystemIpAddresses itself, which is the node the
    // IP column reads, so only that address is shown.
    String firstIp = ipAddrNode.child("Element").value;
    //only the first IP address is shown
    ipAddrNode.value = firstIp;
    writeRow(null, element, storageColumns);
  }

  
  /**
   * Adds one storage row to a table after the same byte and IP rewrites as appendStorageRow. With
   * hyperlink set, the Id becomes a "cgi-detail" link text built from the reference id,
   * storageType and the old id, which addRow renders at level 30. Without it the Id column is
   * dropped, so the table's headers must match that choice.
   */
  private void appendStorageRowTo(HtmlTable table, XmlNode element, boolean hyperlink, UcpBase base) {
    if (hyperlink) {
        XmlNode idNode = element.child("Id");
        idNode.value = ByteUtils.format("cgi-detail&ref=%d&%s=%s", 
            base.getReferenceId(),
            storageType, 
            idNode.value);
    }
    ByteCountFormatter perRow = new ByteCountFormatter("");
    if (base.getUcpType() != 2) {
      accumulateSpace(perRow, element, "AllocatedSpaceInBytes");
      accumulateSpace(perRow, element, "FreeSpaceInBytes");
      accumulateSpace(perRow, element, "PhysicalSpaceInBytes");
      accumulateSpace(perRow, element, "ReservedSpaceInBytes");
      accumulateSpace(perRow, element, "UnallocatedSpaceInBytes");
    }
    
    XmlNode ipAddrNode = element.child("SystemIpAddresses");
    String firstIp = ipAddrNode.child("Element").value;
    //only the first IP address is shown
    ipAddrNode.value = firstIp;
    addRow(table, null, element, hyperlink ? storageColumns : dropHeaderRow(storageColumns));
  }
  
  /**
   * Shows the storage array whose Id equals ref, plus its component statuses. An empty ref or an
   * unmatched id ends with a message instead.
   */
  protected final void displayStorageDetail(String ref, UcpBase base) {

    String [][] colStatus = new String [][] { 
        { "Name", "Name"},
        { "Status", "Status"},
    };

    HtmlBlock section = new HtmlBlock("components").setLevel(1);
    HtmlBlock appended = beginSection("Storage", section);
    page.append( appended);

    if (ref == null || ref.length() <= 0) {
      section.append( messageBlock("No Storage Selected."));
      return;
    }
    try {
        XmlNode elements = base.parseReport(-303);
        XmlNode system = null;
        XmlNode[] list = elements.children("Element");
        List selectors = new LinkedList();
        //find the selected storage array, the others are listed by id
        for (XmlNode element: list) {
          if (ref.equals(element.child("Id").value)) {
            system = element;
            selectors.add("this");
          } else {
            selectors.add(element.child("Id").value);
          }
        }
        if (system == null) {
          section.append( messageBlock( "Storage System " + ref + " Not Found."));
          return;
        }
        // Headers come from dropHeaderRow to match the Id-less row added with hyperlink false.
        HtmlTable table = newTable(null, "Storage System: " + ref, dropHeaderRow(storageColumns));
        appendStorageRowTo(table, system, false, base);
        section.append( table.toBlock());

        XmlNode status = system.child("ComponentStatuses");
        
        XmlNode[] list2 = status.children("Element");
        HtmlTable table2 = newTable(null, "Component Status", colStatus);
        table2.setCssClass("grid");
        for (XmlNode element: list2) {
          addRow(table2, null, element, colStatus);
        }

        section.append( table2.toBlock());
        
        
    } catch (Exception e) {
      Logger.log(90500, "Failed to display storageDetail() - "+e);
      section.append( messageBlock("Logic Error in Storage Detail"));
    }
  }
  
  /**
   * Raw-HTML list of all arrays, linked only in name since appendStorageRow does not rewrite the
   * Id; an empty list prints a heading instead of a table.
   */
  protected final void displayStorageList(UcpBase base) {
    try {
      XmlNode elements = base.parseReport(-303);
      XmlNode[] list= elements.children("Element");
      if (list == null || list.length <= 0) {
        write("<h2>No Storage Systems.</h2>");
        return;
      }
      writeTableHeader(null, "Storage Systems", storageColumns);
      for (XmlNode element: list) {  
          appendStorageRow(element, true, base);
      }
      write("</table></p>\n");
      
    } catch (Exception e) {
      Logger.log(90500, "Failed to display storage() - "+e);
    }
  }
  
  /**
   * Table form of the storage list; headers keep the Id column because every row is added with
   * hyperlink true.
   */
  protected final void displayStorageSummary(UcpBase base) {

    HtmlBlock section = new HtmlBlock("components").setLevel(1);
    HtmlBlock appended = beginSection("Storage", section);
    page.append( appended);
    try {
      XmlNode elements = base.parseReport(-303);
      XmlNode[] list= elements.children("Element");
      if (list == null || list.length <= 0) {
        section.append( messageBlock( "No Storage Systems."));
        return;
      }
      HtmlTable table = newTable(null, "Storage Systems", storageColumns); 
      table.setCssClass("grid");
      for (XmlNode element: list) {
        appendStorageRowTo(table, element, true, base);
      }
      section.append( table.toBlock());
    } catch (Exception e) {
      Logger.log(90500, "Failed to display storage() - "+e);
      section.append( messageBlock( "Logic Error in Storage Summary"));
    }
  }
  
  /**
   * One grid row per switch Element; like the other plain list methods it has no try block.
   */
  protected final void displaySwitches(XmlNode switches) {
    String [][] columns = new String [][] { 
       { "ChassisSerialNumber", "Chassis Serial"},
       { "SwitchSlot", "Slot" },
       { "FirmwareVersion", "Firmare"},
       { "Health", "Health"},
       { "InstallStatus", "Installed" },
       { "Id", "Id."},
       { "Ip", "IP" },
       { "LidState", "LID" },
       { "MaintenanceMode", "Maint. Mode" },
       { "Model", "Model" },
       { "ModelNumber", "Model Code"},
       { "PowerState", "Power" },
       { "SerialNumber", "Serial" },
    };

    
    HtmlBlock section = new HtmlBlock("components").setLevel(1);
    HtmlBlock appended = beginSection("Switches", section);
    page.append( appended);
    XmlNode[] elements = switches.children("Element");
    
    HtmlTable table = newTable(null, "Switches", columns);
    table.setCssClass("grid");
    for (XmlNode blade : elements) {
      addRow(table, null, blade, columns);
    }
    section.append( table.toBlock());
  }
  
  /**
   * Leaves the table open; callers write rows and then close it with "</table></p>".
   */
  protected final void writeTableHeader(String rowColumn, String caption, String [][] columns) {
    write("<p><table border>");
    write("<caption><strong>" + caption + "</strong></caption>");
    write("<tr>");
    for (int i = 0; i < columns.length; ++i)
      write("<th>" + columns[i][1] + "</th>");
    write("</tr>\r\n");
  }
  
  /**
   * Prepends rowColumn to the headers when given, so "Index" with 10 column specs yields 11
   * headers; rows must then be added with a label to stay aligned.
   */
  protected static TableBuilder newTable(String rowColumn, String caption, String [][] columns) {
    TableBuilder table = new TableBuilder(caption);
    
    String [] titles = new String[rowColumn != null ? columns.length+1 : columns.length];
    int index = 0;
    if (rowColumn != null) titles[index++] = rowColumn;
    for (int i = 0; i < columns.length; ++i)
      titles[index++] = columns[i][1];
    
    table.setHeaders(titles);
    return table;
  }
  
  //create a new row; assumes html has been initialized
  protected final void writeRow(String rowColumn, XmlNode row, String [][] columns) {
    write("<tr>");
    for (int j = 0; j < columns.length; ++j) {
      try {
          String text;
          int level = 4;
          XmlNode element = row.child(columns[j][0]);
          
          text = element.value;
          //a third column entry ties the cell to a severity
          if (columns[j].length > 2 && severityMap != null) {
            StatusMarker mark;
            if ((mark = (StatusMarker)severityMap.get(columns[j][2])) != null)
              level = mark.getStatusLevel();
          }

          switch (level) {
            case 1:
              write("<td class=statusGood>");
              break;
            case 2:
              write("<td class=statusWarn>");
              break;
            case 3:
              write("<td class=statusError>");
              break;
            default:
              write("<td>");
              break;
          }
          write(escape(text));
          write("</td>");
      } catch ( Exception e) {
          write("<td>Not Found: " + columns[j][0]);
      }
    }
    write("</tr>\r\n");
  }

  /**
   * Table counterpart of writeRow: it looks up the same severity levels, but text starting with
   * "cgi-detail" is added with level 30 instead.
   */
  protected final void addRow(HtmlTable table, String rowLabel, XmlNode row, String [][] columns) {
    table.startRow();
    if (rowLabel != null)
      table.addRowLabel(rowLabel);
    for (int j = 0; j < columns.length; ++j) {
      try {
          String text;
          int level = 4;
          XmlNode element = row.child(columns[j][0]);
          
          text = element.value;
          //a third column entry ties the cell to a severity
          if (columns[j].length > 2 && severityMap != null) {
            StatusMarker mark;
            if ((mark = (StatusMarker)severityMap.get(columns[j][2])) != null)
              level = mark.getStatusLevel();
          }
          //jump to detail
          if (text.startsWith("cgi-detail")) {
            table.addCell(text, 30);
          } else {
            table.addCell(text, level);
          }
      } catch ( Exception e) {
          table.addCell("Not Found: " + columns[j][0], 4);
      }
    }
  }
  
  /**
   * The raw value, or a "Not Found" text, is fed to byteCounter, and the counter's formatted text
   * is written only while it reports itself active.
   */
  private void appendField( XmlNode row, String field) {
    String value;
    try {
      XmlNode column = row.child(field);
      value = column.value;
    } catch ( Exception e) {
      value = field + "Not Found";
    }
    byteCounter.append(value);
    if (byteCounter.isActive())
      value = byteCounter.format();
    write("<td>" + escape(value) + "</td>");
  }
  
  //write out the field
  private void writeField( XmlNode row, String field) {
    String value;
    try {
      XmlNode column = row.child(field);
      value = column.value;
    } catch ( Exception e) {
      value = field + " Not Found";
    }
    write("<td>" + escape(value) + "</td>");
  }
  
  //field holds seconds since the epoch
  private void writeDateField( XmlNode row, String field) {
    String value;
    try {
      XmlNode column = row.child(field);
      value = column.value;
      long seconds = Long.parseLong(value);
      value = ByteUtils.formatDate(new Date(seconds * 1000L), ByteUtils.DATE_FORMAT);
    } catch ( Exception e) {
      value = field + "Not Found";
    }
    write("<td>" + escape(value) + "</td>");
  }
 
}
