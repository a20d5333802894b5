/*
 * Renders HTML views of a ReportCollector's device reports, which parseReport returns as XML
 * trees: report 1 holds servers, 2 Ethernet switches, 3 Fibre-Channel switches and 4 storage
 * systems. render writes a summary page through raw writes, writeTableHeader and writeRow, while
 * renderDetail builds nested HtmlBlocks of grid tables on page. The single-device methods look up
 * one report Element by GlobalResourceId and turn its nested lists into tables through
 * buildSection. The constructors differ only in how they locate system, which every later method
 * reads. Each section method catches its own exceptions and logs them with code 90500, so one
 * failing section does not stop the sections after it.
 */
package hds.hitrack.dfmon;

final class UcpDeviceReport
  extends SystemReportWriter
{
  /**
   * Column tables: in each pair the first string is a child element name looked up in a report
   * node, such as GlobalResourceId, and the second is the heading text shown for that column.
   */
  private static String[][] ethernetSwitchColumns = { { "GlobalResourceId", "Id" }, { "Make", "Make" }, { "Model", "Model" }, { "DeviceName", "Name" }, { "InstanceId", "IP Address(es)" }, { "SerialNumber", "Serial" }, { "Status", "Status" } };
  private static String[][] ethernetIndicatorColumns = { { "Index", "Index" }, { "DisplayName", "Display Name" }, { "IndicatorState", "State" }, { "IndicatorType", "Type" }, { "IndicatorValue", "Value" }, { "Name", "Name" } };
  private static String[][] ethernetPortColumns = { { "Index", "Index" }, { "Id", "Id" }, { "IsConnected", "Connected?" }, { "IsUnmanaged", "Unmanaged?" }, { "MACAddress", "MAC Address" }, { "NativeVLanId", "Native VLan Id" }, { "PortChannelId", "Port Channel Id" }, { "PortId", "Port Id" }, { "PortType", "Port Type" }, { "ResourceType", "Resource Type" }, { "Speed", "Speed" }, { "Status", "Status" }, { "Tag", "Tag" } };
  private static String[][] fibreSwitchColumns = { { "GlobalResourceId", "Id" }, { "Name", "Name" }, { "InstanceId", "IP Address(es)" }, { "ActiveZonesetName", "Active Zoneset Name" } };
  private static String[][] fibreIndicatorColumns = { { "Index", "Index" }, { "DisplayName", "Display Name" }, { "IndicatorState", "State" }, { "IndicatorType", "Type" }, { "IndicatorValue", "Value" }, { "Name", "Name" } };
  private static String[][] fibrePortColumns = { { "Index", "Index" }, { "DeviceName", "Device Name" }, { "FcPortType", "FC Port Type" }, { "PortAlias", "Port Alias" }, { "PortName", "Port Name" }, { "Speed", "Speed" }, { "Status", "Status" }, { "WWN", "WWN" } };
  private static String[][] fanColumns = { { "Index", "Index" }, { "CurrentValue", "Current" }, { "Location", "Location" }, { "Status", "Status" } };
  private static String[][] fruColumns = { { "Index", "Index" }, { "Name", "Name" }, { "BoardManufacturer", "Board Manufacturer" }, { "BoardName", "Board Name" }, { "BoardPartNumber", "Board Part Number" }, { "BoardSerial", "Board Serial" }, { "ChassisPartNumber", "Chassis Part Number" }, { "ChassisSerial", "Chassis Serial" }, { "ChassisType", "Chassis Type" }, { "ProductAssetTag", "Product Asset Tag" }, { "ProductManufacturer", "Product Manufacturer" }, { "ProductName", "Product Name" }, { "ProductPartNumber", "Product Part Number" }, { "ProductSerial", "Product Serial" }, { "ProductVersion", "Product Version" } };
  private static String[][] hddColumns = { { "Index", "Index" }, { "Location", "Location" }, { "Status", "Status" }, { "Tag", "Tag" } };
  private static String[][] memoryColumns = { { "Index", "Index" }, { "InfoFrequency", "Info Frequency" }, { "InfoSize", "Info Size" }, { "Location", "Location" }, { "Model", "Model" } };
  private static String[][] processorColumns = { { "Index", "Index" }, { "InfoFrequency", "Info Frequency" }, { "Location", "Location" }, { "Manufacturer", "Manufacturer" }, { "Model", "Model" }, { "Status", "Status" } };
  /**
   * Its columns are read from a server's SystemInformation node rather than the Element itself,
   * which is why the server methods copy GlobalResourceId into that node first.
   */
  private static String[][] serverColumns2 = { { "GlobalResourceId", "Id" }, { "Manufacturer", "Manufacturer" }, { "Model", "Model" }, { "BMCIP", "BMC IP" }, { "BMCVersion", "BMC Version" }, { "BIOSVersion", "BIOS Version" } };
  private static String[][] temperatureColumns = { { "Index", "Index" }, { "CurrentValue", "Current Value" }, { "Location", "Location" }, { "LowerCriticalThreshold", "Lower Critical Threshold" }, { "LowerNonCriticalThreshold", "LowerNonCriticalThreshold" }, { "LowerNonRecoverableThreshold", "LowerNonRecoverableThreshold" }, { "Status", "Status" }, { "UpperCriticalThreshold", "Upper Critical Threshold" }, { "UpperNonCriticalThreshold", "Upper Non Critical Threshold" }, { "UpperNonRecoverableThreshold", "Upper Non Recoverable Threshold" } };
  private static String[][] voltageColumns = { { "Index", "Index" }, { "CurrentValue", "Current Value" }, { "Location", "Location" }, { "LowerCriticalThreshold", "Lower Critical Threshold" }, { "LowerNonCriticalThreshold", "LowerNonCriticalThreshold" }, { "LowerNonRecoverableThreshold", "LowerNonRecoverableThreshold" }, { "Status", "Status" }, { "UpperCriticalThreshold", "Upper Critical Threshold" }, { "UpperNonCriticalThreshold", "Upper Non Critical Threshold" }, { "UpperNonRecoverableThreshold", "Upper Non Recoverable Threshold" } };
  private static String[][] storageColumns2 = { { "GlobalResourceId", "Id" }, { "ArrayFamily", "Family" }, { "DeviceName", "Name" }, { "SerialNumber", "Serial" }, { "SystemType", "System Type" }, { "ResourceType", "ResourceType" }, { "MicrocodeVersion", "Microcode" }, { "SystemIpAddresses", "IP Addresses" }, { "PhysicalSpaceInMB", "Physical" }, { "FreeSpaceInMB", "Free" }, { "AllocatedSpaceInMB", "Allocated" }, { "UnallocatedSpaceInMB", "Unallocated" } };
  private static String[][] componentStatusColumns = { { "", "" } };
  private static String[][] storagePoolColumns = { { "Id", "Id" }, { "DepletionThresholdRate", "Depletion Threshold Rate" }, { "FreeCapacity", "Free Capacity" }, { "TotalCapacity", "Total Capacity" }, { "Name", "Name" }, { "Type", "Type" }, { "ReplicationDataReleasedRate", "Replication Data Released Rate" }, { "ReplicationDepletionAlertRate", "Replication Depletion Alert Rate" }, { "ReplicationUsageRate", "Replication Usage Rate" }, { "Status", "Status" }, { "SubscriptionLimitRate", "Subscription Limit Rate" }, { "SubscriptionWarningRate", "Subscription Warning Rate" }, { "UtilizationRate", "Utilization Rate" }, { "WarningThresholdRate", "Warning Threshold Rate" } };
  private static String[][] storagePortColumns = { { "Name", "Name" }, { "PortType", "Type" }, { "PortAttribute", "Attribute" }, { "PortStatus", "Status" }, { "PortConnection", "Connection" }, { "PortSecurityEnabled", "Security?" }, { "PortSpeed", "Speed" }, { "FabricOn", "Fabric?" } };
  private static String[][] storageVolumeColumns = { { "Name", "Name" }, { "Status", "Status" }, { "LunNumber", "LUN" }, { "LunNumberHex", "LUN(hex)" }, { "TotalCapacityInMB", "Total Capacity (MB)" }, { "UsedCapacityInMB", "Used Capacity (MB)" }, { "FreeCapacityInMB", "Free Capacity (MB)" } };
  /**
   * The collector that every section reads. It stays null when the reference could not be
   * resolved, and render then prints only an error paragraph.
   */
  private ReportCollector system;
  
  UcpDeviceReport(ReportCollector system, boolean initialized)
  {
    // The cast picks the StringBuffer overload of the superclass constructor, since a bare null
    // would match more than one overload.
    super((StringBuffer)null);
    this.system = system;
    this.initialized = initialized;
    // This constructor skips noop, so maxRows is reset here directly while byteCounter and
    // reportTitle keep their superclass values.
    maxRows = DisplayMode.UNSET;
  }
  
  UcpDeviceReport(CgiRequest request)
  {
    super(request);
    // The ref parameter is the timestamp key under which DataStore holds the collector. A missing
    // or non-numeric value makes parseLong throw NumberFormatException out of the constructor.
    timestamp = Long.parseLong(getParam("ref"));
    system = ((ReportCollector)DataStore.getSpecific2(timestamp));
    noop();
  }
  
  /**
   * Accepts any Device, but only a ReportCollector can be reported on.
   */
  private UcpDeviceReport(StringBuffer buffer, Device device)
  {
    super(buffer);
    try
    {
      system = ((ReportCollector)device);
      timestamp = system.getReference();
    }
    catch (ClassCastException e)
    {
      system = null;
    }
    noop();
  }
  
  /**
   * Shared setup for the request and device constructors. It must run after timestamp is set,
   * because the report title embeds it, for example CGI-UCPADVDISPLAY?REF=42 when timestamp is 42.
   */
  private void noop()
  {
    maxRows = DisplayMode.UNSET;
    byteCounter = new ByteCountFormatter("ByteCount");
    reportTitle = ("CGI-UCPADVDISPLAY?REF=" + timestamp);
  }
  
  /**
   * Shows sensors and ports for the one Ethernet switch whose GlobalResourceId equals id. The
   * block is added to page before any checks, so the heading appears even when only a message
   * follows.
   */
  private void displayEthernetSwitch(String id)
  {
    HtmlBlock body = new HtmlBlock("components").setLevel(1);
    HtmlBlock block = wrapBlock("Ethernet Switch " + id, body);
    page.add(block);
    if ((id == null) || (id.length() <= 0))
    {
      body.add(messageBlock("No Ethernet Switch Selected."));
      return;
    }
    try
    {
      XmlNode detail = null;
      XmlNode report = system.parseReport(2);
      XmlNode[] nodes = report == null ? null : report.getChildren("Element");
      XmlNode[] elements;
      int j = (elements = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = elements[i];
        XmlNode gid = node.getChild("GlobalResourceId");
        // The first element whose GlobalResourceId matches exactly is used, and any later
        // duplicates are ignored.
        if (id.equals(gid.value))
        {
          detail = node;
          break;
        }
      }
      if (detail == null)
      {
        body.add(messageBlock("Ethernet switch '" + id + "' Not Found"));
        return;
      }
      // The detail element is expected to contain a MonitorIndicator group of Indicator children
      // and a Ports group of Port children, and buildSection turns each group into its own table
      // or a No entries message.
      body.add(buildSection(detail, "MonitorIndicator", "Indicator", "Sensors", ethernetIndicatorColumns));
      
      body.add(buildSection(detail, "Ports", "Port", "Ports", ethernetPortColumns));
    }
    catch (Exception e)
    {
      Logger.log(90500, "Failed to display EtherDetail(" + id + ") - " + e);
      body.add(messageBlock("Logic Error in Ethernet Swicth Detail"));
    }
  }
  
  /**
   * Writes the Ethernet switch rows straight into the summary output, in the same layout as the
   * server, fibre and storage summaries.
   */
  private void ethernetSwitchSummary2()
  {
    try
    {
      XmlNode report = system.parseReport(2);
      XmlNode[] nodes = report == null ? null : report.getChildren("Element");
      if ((nodes == null) || (nodes.length <= 0))
      {
        writeRaw("<h2>No Ethernet Switches.</h2>");
        return;
      }
      writeTableHeader(null, "Ethernet Switches", ethernetSwitchColumns);
      XmlNode[] elements;
      int j = (elements = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = elements[i];
        XmlNode gid = node.getChild("GlobalResourceId");
        // Rows are written only for elements whose GlobalResourceId has at least five characters:
        // an id of 12345 is listed, while 1234 or a missing id is skipped.
        if ((gid != null) && (gid.value.length() >= 5)) {
          writeRow(null, node, ethernetSwitchColumns);
        }
      }
      // These raw closing tags finish the markup once all rows have been written. The early return
      // above never reaches them, because it writes a heading instead of a table.
      writeRaw("</table></p>\n");
    }
    catch (Exception e)
    {
      Logger.log(90500, "Failed to display ethernetSwitchSummary() - " + e);
    }
  }
  
  /**
   * Block-based version of the Ethernet summary used by the detail page. It uses the same
   * five-character id filter, but adds rows to a grid-styled HtmlTable placed inside its own
   * wrapped block.
   */
  private void ethernetSwitchDisplay2(ReportCollector store)
  {
    HtmlBlock body = new HtmlBlock("components").setLevel(1);
    HtmlBlock block = wrapBlock("Ethernet Switches", body);
    page.add(block);
    try
    {
      XmlNode report = store.parseReport(2);
      XmlNode[] nodes = report == null ? null : report.getChildren("Element");
      if ((nodes == null) || (nodes.length <= 0))
      {
        body.add(messageBlock("No Ethernet Switches."));
        return;
      }
      HtmlTable table = newTable(null, "Ethernet Switches", ethernetSwitchColumns);
      table.setStyle("grid");
      XmlNode[] elements;
      int j = (elements = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = elements[i];
        XmlNode gid = node.getChild("GlobalResourceId");
        if ((gid != null) && (gid.value.length() >= 5)) {
          addRow(table, null, node, ethernetSwitchColumns);
        }
      }
      body.add(table.build());
    }
    catch (Exception e)
    {
      Logger.log(90500, "Failed to display ethernetSwitchDisplay() - " + e);
      body.add(messageBlock("Logic Error in Ethernet Switch Summary"));
    }
  }
  
  /**
   * Fibre-Channel counterpart of displayEthernetSwitch, reading report 3 and the FcPorts group of
   * FcPort children instead of Ports.
   */
  private void displayFibreSwitch(String id)
  {
    HtmlBlock body = new HtmlBlock("components").setLevel(1);
    HtmlBlock block = wrapBlock("Fibre-Channel Switch " + id, body);
    page.add(block);
    if ((id == null) || (id.length() <= 0))
    {
      body.add(messageBlock("No Fibre-Channel Switch Selected."));
      return;
    }
    try
    {
      XmlNode detail = null;
      XmlNode report = system.parseReport(3);
      XmlNode[] nodes = report == null ? null : report.getChildren("Element");
      XmlNode[] elements;
      int j = (elements = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = elements[i];
        XmlNode gid = node.getChild("GlobalResourceId");
        if (id.equals(gid.value))
        {
          detail = node;
          break;
        }
      }
      if (detail == null)
      {
        body.add(messageBlock("Fibre-Channel switch '" + id + "' Not Found"));
        return;
      }
      body.add(buildSection(detail, "MonitorIndicator", "Indicator", "Sensors", fibreIndicatorColumns));
      
      body.add(buildSection(detail, "FcPorts", "FcPort", "Ports", fibrePortColumns));
    }
    catch (Exception e)
    {
      Logger.log(90500, "Failed to display EtherDetail(" + id + ") - " + e);
      body.add(messageBlock("Logic Error in Ethernet Swicth Detail"));
    }
  }
  
  /**
   * Summary-page table of Fibre-Channel switches from report 3. Only four columns are shown, and
   * the same five-character GlobalResourceId filter applies.
   */
  private void fibreSwitchSummary()
  {
    try
    {
      XmlNode report = system.parseReport(3);
      XmlNode[] nodes = report == null ? null : report.getChildren("Element");
      if ((nodes == null) || (nodes.length <= 0))
      {
        writeRaw("<h2>No Fibre Switches.</h2>");
        return;
      }
      writeTableHeader(null, "Fibre Switches", fibreSwitchColumns);
      XmlNode[] elements;
      int j = (elements = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = elements[i];
        XmlNode gid = node.getChild("GlobalResourceId");
        if ((gid != null) && (gid.value.length() >= 5)) {
          writeRow(null, node, fibreSwitchColumns);
        }
      }
      writeRaw("</table></p>\n");
    }
    catch (Exception e)
    {
      Logger.log(90500, "Failed to display FibreSwitchSummary() - " + e);
    }
  }
  
  /**
   * Detail-page grid table of Fibre-Channel switches, built the same way as ethernetSwitchDisplay2
   * but from report 3.
   */
  private void fibreSwitchDisplay(ReportCollector store)
  {
    HtmlBlock body = new HtmlBlock("components").setLevel(1);
    HtmlBlock block = wrapBlock("Fibre Switches", body);
    page.add(block);
    try
    {
      XmlNode report = store.parseReport(3);
      XmlNode[] nodes = report == null ? null : report.getChildren("Element");
      if ((nodes == null) || (nodes.length <= 0))
      {
        body.add(messageBlock("No Fibre Switches."));
        return;
      }
      HtmlTable table = newTable(null, "Fibre Switches", fibreSwitchColumns);
      table.setStyle("grid");
      XmlNode[] elements;
      int j = (elements = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = elements[i];
        XmlNode gid = node.getChild("GlobalResourceId");
        if ((gid != null) && (gid.value.length() >= 5)) {
          addRow(table, null, node, fibreSwitchColumns);
        }
      }
      body.add(table.build());
    }
    catch (Exception e)
    {
      Logger.log(90500, "Failed to display FibreSwitchDisplay() - " + e);
      body.add(messageBlock("Logic Error in Fibre Switch Summary"));
    }
  }
  
  @Override
  protected final void render()
  {
    // The system null check comes after the title is set, so even an error page still carries the
    // title.
    setTitle("Acme UCP Advisor");
    if (system == null)
    {
      writeRaw("<p> <strong>LOGIC ERROR!</strong>\n");
      writeRaw("<br>Supplied reference was invalid.</p>\n");
      return;
    }
    // displayDevice runs before the display-mode switch, so the device header always comes before
    // the optional poll timer.
    displayDevice(system);
    // maxRows is mapped to a case number: case 1 is the unset state handled below, case 2 always
    // shows the poll timer, and any other mode writes nothing at this point.
    switch (DisplayModeSwitch.MAP[maxRows - 1])
    {
    case 1: 
      // the first time through, decide from the feature set whether report text is shown
      maxRows = (ConfigManager.getStringOrDefault("featureSet", "").indexOf("dismetrics") >= 0 ? DisplayMode.SHOWN : DisplayMode.HIDDEN);
      if (maxRows != DisplayMode.HIDDEN) {
        writeRaw(system.pollTimer.toHtml());
      }
      break;
    case 2: 
      writeRaw(system.pollTimer.toHtml());
    }
    displayAbout(system);
    
    // The summaries run in a fixed order of servers, Ethernet switches, Fibre-Channel switches and
    // storage, followed by the ten most recent events by way of the count passed to displayEvents.
    serverSummary2();
    
    ethernetSwitchSummary2();
    
    fibreSwitchSummary();
    

    storageSummary();
    

    displayEvents(null, 10, system);
  }
  
  /**
   * Builds the detail view and returns it as a string rather than writing it out. The outer block
   * is created first, then page is replaced with a fresh page nested inside it, so every section
   * added to page afterwards ends up in the returned markup.
   */
  protected final String renderDetail()
  {
    displayAbout(system);
    HtmlBlock block = wrapBlock(StringUtil.format("Acme UCP Advisor %s Detail", system.getFieldString(-31), system.getFieldString(3)));
    // page has to be assigned here, before the display methods run, because each of them adds its
    // block to whatever page currently refers to.
    page = createPage(system);
    block.add(page);
    
    storageDisplay(system);
    
    serverDisplay(system);
    
    ethernetSwitchDisplay2(system);
    
    fibreSwitchDisplay(system);
    
    displayEventSection(null, 10, system);
    
    return block.toString();
  }
  
  /**
   * Server counterpart of the switch detail methods. It reads report 1 and gives one table per
   * hardware list: fans, FRUs, disks, memory, processors, temperatures and voltages.
   */
  private void displayServer(String id)
  {
    HtmlBlock body = new HtmlBlock("components").setLevel(1);
    HtmlBlock block = wrapBlock("Server " + id, body);
    page.add(block);
    if ((id == null) || (id.length() <= 0))
    {
      body.add(messageBlock("No Server Selected."));
      return;
    }
    try
    {
      XmlNode detail = null;
      XmlNode report = system.parseReport(1);
      XmlNode[] nodes = report == null ? null : report.getChildren("Element");
      XmlNode[] elements;
      int j = (elements = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = elements[i];
        XmlNode gid = node.getChild("GlobalResourceId");
        if (id.equals(gid.value))
        {
          detail = node;
          break;
        }
      }
      if (detail == null)
      {
        body.add(messageBlock("Server '" + id + "' Not Found"));
        return;
      }
      body.add(buildSection(detail, "FanList", "Fan", "Fans", fanColumns));
      
      body.add(buildSection(detail, "FruList", "Fru", "FRUs", fruColumns));
      
      body.add(buildSection(detail, "HDDList", "Hdd", "HDDs", hddColumns));
      
      body.add(buildSection(detail, "MemoryList", "Memory", "Memory", memoryColumns));
      
      body.add(buildSection(detail, "ProcessorList", "Processor", "Processors", processorColumns));
      
      body.add(buildSection(detail, "TemperatureList", "Temperature", "Temperatures", temperatureColumns));
      
      body.add(buildSection(detail, "VoltageList", "Voltage", "Voltages", voltageColumns));
    }
    catch (Exception e)
    {
      Logger.log(90500, "Failed to display ServerDetail(" + id + ") - " + e);
      body.add(messageBlock("Logic Error in Server Detail"));
    }
  }
  
  /**
   * Summary-page server table. Unlike most report readers here, it calls getChildren on the report
   * without a null guard, and any exception ends up in the catch below.
   */
  private void serverSummary2()
  {
    try
    {
      XmlNode report = system.parseReport(1);
      XmlNode[] nodes = report.getChildren("Element");
      if ((nodes == null) || (nodes.length <= 0))
      {
        writeRaw("<h2>No Servers</h2>");
        return;
      }
      writeTableHeader(null, "Servers", serverColumns2);
      XmlNode[] elements;
      int j = (elements = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = elements[i];
        XmlNode gid = node.getChild("GlobalResourceId");
        if ((gid != null) && (gid.value.length() >= 5))
        {
          // The row is built from the SystemInformation child because that node holds the
          // manufacturer, model, BMC and BIOS columns.
          XmlNode sysinfo = node.getChildNode("SystemInformation");
          // Copying the GlobalResourceId node into SystemInformation lets the Id column be read
          // from the same node as the other columns. This changes the parsed report tree itself.
          sysinfo.addChild(gid);
          writeRow(null, sysinfo, serverColumns2);
        }
      }
      writeRaw("</table></p>\n");
    }
    catch (Exception e)
    {
      Logger.log(90500, "Failed to serverSummary() - " + e);
    }
  }
  
  /**
   * Detail-page server table, using the same SystemInformation and id handling as serverSummary2
   * but adding rows to a grid HtmlTable.
   */
  private void serverDisplay(UcpBase store)
  {
    HtmlBlock body = new HtmlBlock("components").setLevel(1);
    HtmlBlock block = wrapBlock("Servers", body);
    page.add(block);
    try
    {
      XmlNode report = store.parseReport(1);
      XmlNode[] nodes = report == null ? null : report.getChildren("Element");
      if ((nodes == null) || (nodes.length <= 0))
      {
        body.add(messageBlock("No Servers."));
        return;
      }
      HtmlTable table = newTable(null, "Servers", serverColumns2);
      table.setStyle("grid");
      XmlNode[] elements;
      int j = (elements = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = elements[i];
        XmlNode gid = node.getChild("GlobalResourceId");
        if ((gid != null) && (gid.value.length() >= 5))
        {
          XmlNode sysinfo = node.getChildNode("SystemInformation");
          sysinfo.addChild(gid);
          addRow(table, null, sysinfo, serverColumns2);
        }
      }
      body.add(table.build());
    }
    catch (Exception e)
    {
      Logger.log(90500, "Failed to display ServerDisplay() - " + e);
      body.add(messageBlock("Logic Error in Server Summary"));
    }
  }
  
  /**
   * Runs a named child's text through the formatter's field attr and writes the formatted text
   * back into that child in place. If the child is absent, it logs the name and leaves the node
   * unchanged.
   */
  private static void formatValue(XmlNode node, String name, QuantaSinoSysRecord formatter, int attr)
  {
    XmlNode child = node.getChild(name);
    if (child == null)
    {
      Logger.log(90500, "No Quanta System Element: " + name);
      return;
    }
    formatter.setField2(attr, child.value);
    child.value = formatter.getFieldText(attr);
  }
  
  /**
   * Draws one grid table with a row per storage system, then a separate block per system holding
   * its component statuses, pools, ports and volumes.
   */
  private void storageDisplay(UcpBase store)
  {
    HtmlBlock body = new HtmlBlock("components").setLevel(1);
    HtmlBlock block = wrapBlock("Storage", body);
    page.add(block);
    try
    {
      XmlNode report = store.parseReport(4);
      XmlNode[] nodes = report.getChildren("Element");
      if ((nodes == null) || (nodes.length <= 0))
      {
        body.add(messageBlock("No Storage Systems."));
        return;
      }
      HtmlTable table = newTable(null, "Storage Systems", storageColumns2);
      table.setStyle("grid");
      XmlNode[] elements;
      int j = (elements = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = elements[i];
        // SystemIpAddresses holds a list of Element children. Copying the first Element's value
        // into the list node's own value means the IP Addresses column shows that first address,
        // and nothing changes when the list has no Element.
        XmlNode list = node.getChild("SystemIpAddresses");
        XmlNode e1 = list.getChild("Element");
        if (e1 != null) {
          list.value = e1.value;
        }
        addRow(table, null, node, storageColumns2);
      }
      body.add(table.build());
      XmlNode[] entries;
      j = (entries = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = entries[i];
        // The per-system block title uses the Id child, while the table rows and summary filter
        // use GlobalResourceId.
        String id = node.getChildNode("Id").value;
        // body is reassigned on each pass, so if an exception is thrown later, the catch adds its
        // message to the block of the storage system being processed, not to the top Storage
        // block.
        body = new HtmlBlock("components").setLevel(1);
        block = wrapBlock("Storage " + id, body);
        page.add(block);
        
        XmlNode list = node.getChild("SystemIpAddresses");
        XmlNode e1 = list.getChild("Element");
        if (e1 != null) {
          list.value = e1.value;
        }
        addRow(table, null, node, storageColumns2);
        
        // Every storage group stores its entries as Element children, so Element is the item name
        // passed for all four sections.
        body.add(buildSection(node, "ComponentStatuses", "Element", "Component Status", componentStatusColumns));
        
        body.add(buildSection(node, "StoragePools", "Element", "Storage Pools", storagePoolColumns));
        
        body.add(buildSection(node, "StoragePorts", "Element", "Storage Ports", storagePortColumns));
        
        body.add(buildSection(node, "StorageVolumes", "Element", "StorageVolumes", storageVolumeColumns));
      }
    }
    catch (Exception e)
    {
      Logger.log(90500, "Failed to display storage() - " + e);
      body.add(messageBlock("Logic Error in Storage Summary"));
    }
  }
  
  /**
   * Summary-page storage table from report 4. The rows come straight from each Element and use the
   * same five-character id filter as the other summaries.
   */
  private void storageSummary()
  {
    try
    {
      XmlNode report = system.parseReport(4);
      XmlNode[] nodes = report.getChildren("Element");
      if ((nodes == null) || (nodes.length <= 0))
      {
        writeRaw("<h2>No Storage</h2>");
        return;
      }
      writeTableHeader(null, "Storage", storageColumns2);
      XmlNode[] elements;
      int j = (elements = nodes).length;
      for (int i = 0; i < j; i++)
      {
        XmlNode node = elements[i];
        XmlNode gid = node.getChild("GlobalResourceId");
        if ((gid != null) && (gid.value.length() >= 5)) {
          writeRow(null, node, storageColumns2);
        }
      }
      writeRaw("</table></p>\n");
    }
    catch (Exception e)
    {
      Logger.log(90500, "Failed to storage() - " + e);
    }
  }
  
  /**
   * Finds the groupName child of parent and makes one table row for each itemName child under it,
   * using the title as table caption. When the group has no such children, the result is a No
   * title entries message instead of a table; for example, Fans gives No Fans entries.
   */
  private XmlElement buildSection(XmlNode parent, String groupName, String itemName, String title, String[][] columns)
  {
    XmlNode node = parent.getChildNode(groupName);
    XmlNode[] children = node.getChildren(itemName);
    if ((children == null) || (children.length <= 0)) {
      return messageBlock("No " + title + " entries");
    }
    // Tables built here are left without the grid style that the top-level device tables set.
    HtmlTable table = newTable(null, title, columns);
    XmlNode[] items;
    int j = (items = children).length;
    for (int i = 0; i < j; i++)
    {
      XmlNode child = items[i];
      addRow(table, null, child, columns);
    }
    return table.build();
  }
  
  /**
   * Runs the same section sequence as the second half of renderDetail, appending to page as it is
   * already assigned, with no about section and no new page.
   */
  private void displayAll()
  {
    storageDisplay(system);
    serverDisplay(system);
    ethernetSwitchDisplay2(system);
    fibreSwitchDisplay(system);
    displayEventSection(null, 10, system);
  }
}
