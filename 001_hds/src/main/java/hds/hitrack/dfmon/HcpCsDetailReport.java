/*
 * Renders a detail report for one collector device. It produces either HTML appended through the
 * page's output methods (render) or a component tree serialized to a string (renderComponentTree).
 * Both paths first read the device's poll result into systemNode, then walk its Model, Instances
 * and SysInfo events subtrees. The HTML path uses writeColumnTableStart and writeRow, the tree
 * path uses createTable and addRow, and both are driven by the same column tables. Before a row is
 * written, metric children are copied onto their parent and size and time text is reformatted in
 * place, so the poll result nodes themselves change.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.HashMap;

final class HcpCsDetailReport extends CgiPage {
   /**
    * Reference of the device, used at the end of detailLinkPrefix; it stays 0 when a constructor
    * does not set it.
    */
   private long deviceRef;
   private HcpCsCollector device;
   /**
    * Decides whether the poll timer appears in render; see the switch there.
    */
   private int displayMode;
   /**
    * Cell text that starts with an anchor to this prefix is written raw by writeRow instead of
    * escaped.
    */
   private String detailLinkPrefix;
   /**
    * Poll result tree, re-read from the device at the start of render and renderComponentTree;
    * every section method reads from it.
    */
   private XmlNode systemNode;
   private HashMap lookupMap;
   /**
    * Stateful formatter shared by all formatSize calls, which set a value and read the formatted
    * text back each time.
    */
   private ByteCountFormatter sizeFormatter;
   private boolean verbose;
   /**
    * Device component that the build*Component methods attach their sections to; it is set only in
    * renderComponentTree.
    */
   private XmlElement rootComponent;
   /**
    * Each pair is the child element name looked up on a node and the header shown for it; array
    * order fixes both the header order and the cell order.
    */
   private static final String[][] VERSION_COLUMNS = new String[][]{{"buildVersion", "Foundry Version"}, {"productVersion", "Product Version"}};
   private static final String[][] INSTANCE_COLUMNS = new String[][]{{"ipAddress", "IP Address"}, {"master", "Master?"}, {"totalDiskUsage", "Total Disk Usage"}, {"totalMemUsed", "Total Memory Used"}, {"memLimit", "Memory Limit"}, {"modelVersion", "Model Version"}, {"cpus", "CPUs"}, {"totalCpuPercent", "Total CPU %"}, {"diskFreeSpace", "Disk Free Space"}, {"timestamp", "Timestamp"}, {"loadAvg", "Load Averages"}, {"servicesCount", "Services"}, {"state", "State"}, {"serviceUnitStatus", "Service Unit Status"}, {"serviceUnitStatusMessage", "Service Unit Message"}};
   private static final String[][] SERVICE_COLUMNS = new String[][]{{"name", "Name"}, {"modelVersion", "Model Version"}, {"status", "Status"}, {"diskUsage", "Disk Usage"}, {"memUsed", "Memory Used"}, {"memLimit", "Memory Limit"}, {"cpuPercent", "CPU %"}, {"virtualService", "Virtual?"}, {"serviceUnits", "Service Units"}};
   private static final String[][] EVENT_COLUMNS = new String[][]{{"modelVersion", "Model Version"}, {"message", "Message"}, {"identifier", "Identifier"}, {"userName", "User Name"}, {"severity", "Severity"}, {"subject", "Subject"}, {"time", "Time"}};
   private static final int TIMEOUT_MILLIS = 90000;

   /**
    * Reads the device from the data store using the numeric ref request parameter; a non-numeric
    * ref makes parseLong throw out of the constructor.
    */
   HcpCsDetailReport(CgiRequest request) {
      super(request);
      this.deviceRef = Long.parseLong(this.getParameter("ref"));
      this.device = (HcpCsCollector)DataStore.get(this.deviceRef);
      this.initFields();
   }

   HcpCsDetailReport(StringBuffer buffer, Device source) {
      super(buffer);

      try {
         this.device = (HcpCsCollector)source;
         this.deviceRef = this.device.getReference();
      } catch (ClassCastException e) {
         this.device = null;
      }
      this.initFields();

   }

   HcpCsDetailReport(HcpCsCollector device, boolean verbose) {
      super((StringBuffer)null);
      // initFields runs before device is assigned and deviceRef is not set here, so the link
      // prefix is built with 0.
      this.initFields();
      this.device = device;
      this.verbose = verbose;
      this.displayMode = ReportMode.UNCHECKED;
   }

   private void initFields() {
      this.displayMode = ReportMode.UNCHECKED;
      // Built from deviceRef as it stands at this point, so a constructor must set deviceRef first
      // for the prefix to name the device.
      this.detailLinkPrefix = "CGI-HCPCSDISPLAY?REF=" + this.deviceRef;
      this.sizeFormatter = new ByteCountFormatter("fbc");
   }

   /**
    * Writes two fixed tables for the device record, a Device table with cells in header order and
    * a Timestamps table, then hands off to writeDeviceSummary.
    */
   private void renderDeviceSection() {
      String[] deviceHeaders = new String[]{"Name", "Location", "Site ID.", "Serial", "Realm", "Account ID", "Status"};
      String[] timestampHeaders = new String[]{"Created", "Modified", "Last Reported Failure", "Last Communication"};
      this.writeTableStart("Device", deviceHeaders);
      // Looks up the account entry keyed by one of the device's fields; its value at index 1 fills
      // the Account ID cell.
      SecurityTelnet account = (SecurityTelnet)SecurityRegistry.find(this.device.getFieldString(19));
      this.appendHtml("<tr><td>" + escapeHtml(this.device.getFieldString(0)) + "</td><td>" + escapeHtml(this.device.getFieldString(1)) + "</td><td>" + escapeHtml(this.device.getFieldString(4)) + "</td><td>" + escapeHtml(this.device.getFieldString(3)) + "</td><td>" + escapeHtml(this.device.getFieldString(20)) + "</td><td>" + escapeHtml(account.getValue(1)) + "</td>");
      // Only the low four bits of the status pick the CSS class: for example a status of 0x12
      // masks to 2 and gets badTime, while values outside 1 to 5 get a plain cell.
      switch(this.device.getStatus() & 15) {
      case 1:
         this.appendHtml("<td class=goodStatus>");
         break;
      case 2:
      case 5:
         this.appendHtml("<td class=badTime>");
         break;
      case 3:
         this.appendHtml("<td class=notMonitored>");
         break;
      case 4:
         this.appendHtml("<td class=badStatus>");
         break;
      default:
         this.appendHtml("<td>");
      }

      this.appendHtml(escapeHtml(this.device.getFieldString(5)) + "</tr>");
      this.appendHtml("</table></p>\n\r\n");
      this.writeTableStart("Timestamps", timestampHeaders);
      this.appendHtml("<tr><td>" + StringUtil.formatDate(this.device.getDateField(10), StringUtil.TIMESTAMP_FORMAT) + "</td><td>" + StringUtil.formatDate(this.device.getDateField(11), StringUtil.TIMESTAMP_FORMAT) + "</td><td>" + StringUtil.formatDate(this.device.getDateField(12), StringUtil.TIMESTAMP_FORMAT) + "</td>");
      // The last communication cell is flagged only when the masked status is 3, matching the
      // notMonitored case above.
      if((this.device.getStatus() & 15) == 3) {
         this.appendHtml("<td class=notMonitored>");
      } else {
         this.appendHtml("<td>");
      }

      this.appendHtml(StringUtil.formatDate(this.device.getDateField(8), StringUtil.TIMESTAMP_FORMAT) + "</td></tr>");
      this.appendHtml("</table></p>\n\r\n");
      this.writeDeviceSummary(this.device);
   }

   /**
    * Writes one row per event under SysInfo/events; an empty list gives a short message and no
    * table.
    */
   private void renderEvents() {
      XmlNode[] events;
      if((events = this.systemNode.getChild("SysInfo").getChild("events").getChildren("event")).length <= 0) {
         this.appendHtml("<p>No Events</p>\r\n");
      } else {
         this.writeColumnTableStart(null, "Events", EVENT_COLUMNS);
         int count = events.length;

         for(int index = 0; index < count; ++index) {
            XmlNode event = events[index];

            try {
               XmlNode timeNode;
               // Replaces the epoch-millisecond time text with a formatted date; a missing time
               // child or non-numeric text leaves the node as it was, because the exception is
               // swallowed.
               long millis = Long.parseLong((timeNode = event.getChild("time")).text);
               timeNode.text = StringUtil.formatDate(new Date(millis), StringUtil.FULL_TIMESTAMP_FORMAT);
            } catch (Exception e) {
               ;
            }

            this.writeRow(null, event, EVENT_COLUMNS);
         }

         this.appendHtml("</table></p>\n");
      }
   }

   /**
    * Tree counterpart of renderEvents: the Events section is added to rootComponent before it is
    * filled, so it appears even when it holds only the No Events message.
    */
   private void buildEventsComponent() {
      XmlElement section = (new XmlElement("components")).withLevel(1);
      XmlElement wrapper = this.createSection("Events", section);
      this.rootComponent.add(wrapper);
      XmlNode[] events;
      if((events = this.systemNode.getChild("SysInfo").getChild("events").getChildren("event")).length <= 0) {
         section.add(createMessage("No Events."));
      } else {
         TableBuilder table = createTable("Events", EVENT_COLUMNS);
         int count = events.length;

         for(int index = 0; index < count; ++index) {
            XmlNode event = events[index];

            try {
               XmlNode timeNode;
               // Same in-place time reformatting as renderEvents, so the table receives formatted
               // dates.
               long millis = Long.parseLong((timeNode = event.getChild("time")).text);
               timeNode.text = StringUtil.formatDate(new Date(millis), StringUtil.FULL_TIMESTAMP_FORMAT);
            } catch (Exception e) {
               ;
            }

            this.addRow(table, event, EVENT_COLUMNS);
         }

         section.add(table.toElement());
      }

   }

   /**
    * Writes one Instances row per Instance, after flattening and reformatting that instance's data
    * so the column keys resolve to direct children.
    */
   private void renderInstances() {
      XmlNode[] instances;
      if((instances = this.systemNode.getChild("Instances").getChildren("Instance")).length <= 0) {
         this.appendHtml("<p>No Instances</p>\r\n");
      } else {
         this.writeColumnTableStart(null, "Instances", INSTANCE_COLUMNS);
         int count = instances.length;

         for(int index = 0; index < count; ++index) {
            XmlNode instance;
            XmlNode metrics;
            String[] metricNames = (metrics = (instance = instances[index]).getChild("metrics")).getChildNames();
            int nameCount = metricNames.length;

            // Copy the metric values up onto the instance so the column lookups find them.
            for(int nameIndex = 0; nameIndex < nameCount; ++nameIndex) {
               String metricName = metricNames[nameIndex];
               XmlNode metric = metrics.getChild(metricName);
               instance.addChild(metric, false);
            }

            // Size fields are reformatted only where formatSize finds them; absent ones show as
            // Not Found in writeRow.
            this.formatSize(instance, "totalDiskUsage");
            this.formatSize(instance, "totalMemUsed");
            this.formatSize(instance, "memLimit");
            this.formatSize(instance, "diskFreeSpace");

            try {
               XmlNode timestampNode;
               long millis = Long.parseLong((timestampNode = instance.getChild("timestamp")).text);
               timestampNode.text = StringUtil.formatDate(new Date(millis), StringUtil.FULL_TIMESTAMP_FORMAT);
            } catch (Exception e) {
               ;
            }

            // Joins the three load averages into one loadAvg child, appending each value followed
            // by a space, so the single Load Averages column shows all three.
            String[] loadKeys = new String[]{"loadAvg1", "loadAvg5", "loadAvg10"};
            XmlNode loadAverages = new XmlNode("loadAvg");
            for(int keyIndex = 0; keyIndex < 3; ++keyIndex) {
               String key = loadKeys[keyIndex];
               loadAverages.text = loadAverages.text + instance.getChild(key).text + " ";
            }

            instance.addChild(loadAverages, false);
            XmlNode[] services = instance.getChild("services").getChildren("service");
            XmlNode serviceCount;
            (serviceCount = new XmlNode("servicesCount")).text = Integer.toString(services.length);
            instance.addChild(serviceCount, false);
            // Written only after loadAvg and servicesCount are added, since both are columns
            // looked up on the instance.
            this.writeRow(null, instance, INSTANCE_COLUMNS);
         }

         this.appendHtml("</table></p>\n");
      }
   }

   /**
    * Tree counterpart of renderInstances with the same flattening and reformatting steps, adding
    * rows to a table builder instead of writing HTML.
    */
   private void buildInstancesComponent() {
      XmlElement section = (new XmlElement("components")).withLevel(1);
      XmlElement wrapper = this.createSection("Instances", section);
      this.rootComponent.add(wrapper);
      XmlNode[] instances;
      if((instances = this.systemNode.getChild("Instances").getChildren("Instance")).length <= 0) {
         section.add(createMessage("No Instances."));
      } else {
         TableBuilder table = createTable("Instances", INSTANCE_COLUMNS);
         int count = instances.length;

         for(int index = 0; index < count; ++index) {
            XmlNode instance;
            XmlNode metrics;
            String[] metricNames = (metrics = (instance = instances[index]).getChild("metrics")).getChildNames();
            int nameCount = metricNames.length;

            for(int nameIndex = 0; nameIndex < nameCount; ++nameIndex) {
               String metricName = metricNames[nameIndex];
               XmlNode metric = metrics.getChild(metricName);
               instance.addChild(metric, false);
            }

            this.formatSize(instance, "totalDiskUsage");
            this.formatSize(instance, "totalMemUsed");
            this.formatSize(instance, "memLimit");
            this.formatSize(instance, "diskFreeSpace");

            try {
               XmlNode timestampNode;
               long millis = Long.parseLong((timestampNode = instance.getChild("timestamp")).text);
               timestampNode.text = StringUtil.formatDate(new Date(millis), StringUtil.FULL_TIMESTAMP_FORMAT);
            } catch (Exception e) {
               ;
            }

            String[] loadKeys = new String[]{"loadAvg1", "loadAvg5", "loadAvg10"};
            XmlNode loadAverages = new XmlNode("loadAvg");
            for(int keyIndex = 0; keyIndex < 3; ++keyIndex) {
               String key = loadKeys[keyIndex];
               loadAverages.text = loadAverages.text + instance.getChild(key).text + " ";
            }

            instance.addChild(loadAverages, false);
            XmlNode[] services = instance.getChild("services").getChildren("service");
            XmlNode serviceCount;
            (serviceCount = new XmlNode("servicesCount")).text = Integer.toString(services.length);
            instance.addChild(serviceCount, false);
            this.addRow(table, instance, INSTANCE_COLUMNS);
         }

         section.add(table.toElement());
      }

   }

   /**
    * Writes the device section, then possibly the poll timer, then the Model, Instances, Services
    * and Events sections in that order, then the footer. A null poll result skips the four
    * sections, and a null device writes only the error text.
    */
   @Override
   protected final void render() {
      this.setTitle("Acme Content Platform for Cloud Scale (HCP-CS)");
      if(this.device == null) {
         this.appendHtml("<p> <strong>LOGIC ERROR!</strong>\n");
         this.appendHtml("<br>Supplied reference was invalid.</p>\n");
      } else {
         this.systemNode = this.device.getPollResult();
         this.renderDeviceSection();
         // The first time through, the feature set decides whether metrics are shown.
         switch(this.displayMode) {
         // Case 1 stores the resolved mode in displayMode for later renders and shows the timer
         // unless the result is HIDE_METRICS; case 2 appends the timer unconditionally, and any
         // other value appends nothing.
         case 1:
            this.displayMode = ConfigManager.getStringOrDefault("featureSet", "").indexOf("dismetrics") >= 0?ReportMode.SHOW_METRICS:ReportMode.HIDE_METRICS;
            if(this.displayMode != ReportMode.HIDE_METRICS) {
               this.appendHtml(this.device.pollTimer.toHtml());
            }
            break;
         case 2:
            this.appendHtml(this.device.pollTimer.toHtml());
         }

         if(this.systemNode != null) {
            this.renderModel();
            this.renderInstances();
            this.renderServices();
            this.renderEvents();
         }
         // The footer is written whether or not a poll result was present.
         this.writeFooter(this.deviceRef);
      }
   }

   /**
    * Builds a page titled with one device field, installs the device component as rootComponent,
    * then adds the four sections when a poll result exists, and returns the serialized page.
    */
   protected final String renderComponentTree() {
      this.systemNode = this.device.getPollResult();
      XmlElement page = createPage("Acme Content Platform for Cloud Scale (HCP-CS) " + this.device.getFieldString(3) + " Detail");
      this.rootComponent = this.createDeviceComponent(this.device);
      page.add(this.rootComponent);
      if(this.systemNode != null) {
         this.buildModelComponent();
         this.buildInstancesComponent();
         this.buildServicesComponent();
         this.buildEventsComponent();
      }

      return page.toString();
   }

   /**
    * Writes one services table per instance, captioned with its index attribute. An instance
    * without services gets a message instead, and with no instances at all nothing is written.
    */
   private void renderServices() {
      XmlNode[] instances;
      if((instances = this.systemNode.getChild("Instances").getChildren("Instance")).length <= 0) {
         return;
      }

      int count = instances.length;

      for(int index = 0; index < count; ++index) {
         XmlNode instance;
         XmlNode[] services;
         if((services = (instance = instances[index]).getChild("services").getChildren("service")).length <= 0) {
            this.appendHtml("<p>No Services in Instance " + escapeHtml(String.valueOf(instance.getAttribute("index"))) + "</p>\r\n");
            continue;
         }

         // The caption is escaped here because writeColumnTableStart writes it raw.
         this.writeColumnTableStart(null, "Services in Instance " + escapeHtml(String.valueOf(instance.getAttribute("index"))), SERVICE_COLUMNS);
         int serviceCount = services.length;

         for(int serviceIndex = 0; serviceIndex < serviceCount; ++serviceIndex) {
            XmlNode service;
            XmlNode metrics;
            // Metrics are flattened onto the service node and its three size fields reformatted
            // before the row is written.
            String[] metricNames = (metrics = (service = services[serviceIndex]).getChild("metrics")).getChildNames();
            int nameCount = metricNames.length;

            for(int nameIndex = 0; nameIndex < nameCount; ++nameIndex) {
               String metricName = metricNames[nameIndex];
               XmlNode metric = metrics.getChild(metricName);
               service.addChild(metric, false);
            }

            this.formatSize(service, "diskUsage");
            this.formatSize(service, "memUsed");
            this.formatSize(service, "memLimit");
            this.writeRow(null, service, SERVICE_COLUMNS);
         }

         this.appendHtml("</table></p>\n");
      }

   }

   /**
    * A missing Model child gives a message; otherwise a one-row table of the version columns is
    * written.
    */
   private void renderModel() {
      XmlNode model;
      if((model = this.systemNode.getChild("Model")) == null) {
         this.appendHtml("<p>No Model</p>\r\n");
      } else {
         this.writeColumnTableStart(null, "Model", VERSION_COLUMNS);
         this.writeRow(null, model, VERSION_COLUMNS);
         this.appendHtml("</table></p>\n");
      }
   }

   /**
    * Adds the Model section to rootComponent, holding either a message or a one-row version table.
    */
   private void buildModelComponent() {
      XmlElement section = (new XmlElement("components")).withLevel(1);
      XmlElement wrapper = this.createSection("Model", section);
      this.rootComponent.add(wrapper);
      XmlNode model;
      if((model = this.systemNode.getChild("Model")) == null) {
         section.add(createMessage("No Model"));
      } else {
         TableBuilder table = createTable("Model", VERSION_COLUMNS);
         this.addRow(table, model, VERSION_COLUMNS);
         section.add(table.toElement());
      }

   }

   /**
    * Adds one Services section holding a table for each instance with services and a message for
    * each instance without; with no instances the section holds a single message.
    */
   private void buildServicesComponent() {
      XmlElement section = (new XmlElement("components")).withLevel(1);
      XmlElement wrapper = this.createSection("Services", section);
      this.rootComponent.add(wrapper);
      XmlNode[] instances;
      if((instances = this.systemNode.getChild("Instances").getChildren("Instance")).length <= 0) {
         section.add(createMessage("No Instances - no Services table."));
      } else {
         int count = instances.length;

         for(int index = 0; index < count; ++index) {
            XmlNode instance;
            XmlNode[] services;
            if((services = (instance = instances[index]).getChild("services").getChildren("service")).length <= 0) {
               section.add(createMessage("No Services in Instance " + instance.getAttribute("index")));
               continue;
            }

            TableBuilder table = createTable("Services in Instance " + instance.getAttribute("index"), SERVICE_COLUMNS);
            int serviceCount = services.length;

            for(int serviceIndex = 0; serviceIndex < serviceCount; ++serviceIndex) {
               XmlNode service;
               XmlNode metrics;
               String[] metricNames = (metrics = (service = services[serviceIndex]).getChild("metrics")).getChildNames();
               int nameCount = metricNames.length;

               for(int nameIndex = 0; nameIndex < nameCount; ++nameIndex) {
                  String metricName = metricNames[nameIndex];
                  XmlNode metric = metrics.getChild(metricName);
                  service.addChild(metric, false);
               }

               this.formatSize(service, "diskUsage");
               this.formatSize(service, "memUsed");
               this.formatSize(service, "memLimit");
               this.addRow(table, service, SERVICE_COLUMNS);
            }

            section.add(table.toElement());
         }
      }

   }

   /**
    * Reformats a size child's text in place through sizeFormatter; a node without that child is
    * left untouched, so it can be called for optional fields.
    */
   private void formatSize(XmlNode node, String name) {
      XmlNode child;
      if((child = node.findChild(name)) != null) {
         this.sizeFormatter.setValue(child.text);
         child.text = this.sizeFormatter.format();
      }
   }

   /**
    * Opens a bordered table with an optional bold caption and a header row built from the second
    * entry of each column pair; the caption is written without escaping. Callers append their own
    * closing tags after the rows.
    */
   private void writeColumnTableStart(String id, String caption, String[][] columns) {
      this.appendHtml("<p><table border>");
      if(caption != null) {
         this.appendHtml("<caption><strong>" + caption + "</strong></caption>");
      }

      this.appendHtml("<tr>");

      for(int index = 0; index < columns.length; ++index) {
         this.appendHtml("<th>" + columns[index][1] + "</th>");
      }

      this.appendHtml("</tr>\r\n");
   }

   /**
    * Creates a table builder with the given title whose headers are the second entries of the
    * column pairs, in column order.
    */
   private static TableBuilder createTable(String title, String[][] columns) {
      TableBuilder table = new TableBuilder(title);
      String[] headers = new String[columns.length];

      for(int index = 0; index < columns.length; ++index) {
         headers[index] = columns[index][1];
      }

      table.setHeaders(headers);
      return table;
   }

   /**
    * Appends one row with a cell per column, each taken from the node's child named by the column
    * key. A missing child makes reading its text throw, and the catch turns that into a Not Found
    * cell naming the key, so the rest of the row is still written.
    */
   private void writeRow(String id, XmlNode node, String[][] columns) {
      this.appendHtml("<tr>");

      for(int index = 0; index < columns.length; ++index) {
         try {
            String value = node.findChild(columns[index][0]).text;
            this.appendHtml("<td>");
            // Text already formatted as a detail link for this device passes through unescaped;
            // all other text is escaped.
            if(value.startsWith("<a href=\"" + this.detailLinkPrefix)) {
               this.appendHtml(value);
            } else {
               this.appendHtml(escapeHtml(value));
            }

            this.appendHtml("</td>");
         } catch (Exception e) {
            this.appendHtml("<td>Not Found: " + columns[index][0]);
         }
      }

      this.appendHtml("</tr>\r\n");
   }

   /**
    * Tree counterpart of writeRow: starts a builder row and adds one cell per column, with the
    * same Not Found text for a missing child. Values are passed unchanged, so the link check and
    * escaping of writeRow do not happen here.
    */
   private void addRow(TableBuilder table, XmlNode node, String[][] columns) {
      table.newRow();

      for(int index = 0; index < columns.length; ++index) {
         try {
            String value = node.findChild(columns[index][0]).text;
            table.addCell(value, 0);
         } catch (Exception e) {
            table.addCell("Not Found: " + columns[index][0], 0);
         }
      }

   }

   /**
    * Delegates to escape for text written into HTML.
    */
   private static String escapeHtml(String text) { return escape(text); }
}
