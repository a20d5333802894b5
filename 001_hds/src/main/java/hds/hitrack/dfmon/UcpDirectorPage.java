/*
 * Renders one UCP Director's status as HTML in two forms. render() streams markup through the
 * inherited writeHtml, writeTableHeader and writeRow calls. buildPage() instead assembles an
 * XmlElement tree, where each show method appends a section to the shared page field, and returns
 * the tree as a string. Every section parses a report from the director by number (1 for chassis,
 * 3 for convergent switches, -301 for Ethernet switches, -302 for fabrics) and turns its Element
 * children into table rows. buildPage opens a single detail view when the storage provider reports
 * a Chassis, ESwitch, FSwitch or Storage parameter, and exceptions in the sections built here are
 * logged with code 90500 rather than propagated.
 */
package hds.hitrack.dfmon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class UcpDirectorPage extends SystemReportWriter {
    /**
     * The director being shown; it is null when the device constructor received another device
     * type, and render() then writes its invalid-reference text. The other fields assigned in this
     * class, such as maxRows, timestamp, page and severityMap, are inherited.
     */
    private UcpDirector system;

    /**
     * Builds a page with no output buffer for a director that is already known. The initialized
     * flag goes to the inherited field, and maxRows starts at FruType.KIND_ONE, the value render()
     * later maps through DisplayModeMap.
     */
    UcpDirectorPage(UcpDirector system, boolean initialized) {
        super((StringBuffer)null);
        this.system = system;
        this.initialized = initialized;
        this.maxRows = FruType.KIND_ONE;
    }

    /**
     * Resolves the director from the request's ref parameter. Long.parseLong throws
     * NumberFormatException when ref is null or not a decimal number, and the cast throws
     * ClassCastException if DataStore holds another type under that reference. timestamp must be
     * set before noop(), because the report title is built from it.
     */
    UcpDirectorPage(CgiRequest request) {
        super(request);
        this.timestamp = Long.parseLong(this.getParameter("ref"));
        this.system = (UcpDirector)DataStore.getSpecific2(this.timestamp);
        this.noop();
    }

    /**
     * A device that is not a UcpDirector leaves system null and timestamp unchanged, so
     * construction still completes and render() prints its error text.
     */
    UcpDirectorPage(StringBuffer buffer, Device device) {
        super(buffer);

        try {
            this.system = (UcpDirector)device;
            this.timestamp = this.system.getReference();
        } catch (ClassCastException e) {
            this.system = null;
        }

        this.noop();
    }

    /**
     * Replaces the five HTML-special characters with entities so that a requested id echoed in a
     * not-found message shows as text; for example, a<b&c becomes a&lt;b&amp;c. Callers pass only
     * ids they have already checked to be non-null and non-empty.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Setup shared by the request and device constructors. It resets maxRows, creates the
     * byte-count formatter and derives the report title from timestamp, so a timestamp of 42 gives
     * CGI-UCPDIRDISPLAY?REF=42.
     */
    private void noop() {
        this.maxRows = FruType.KIND_ONE;
        this.byteCounter = new ByteCountFormatter("ByteCount");
        this.reportTitle = "CGI-UCPDIRDISPLAY?REF=" + this.timestamp;
    }

    /**
     * Shows the report-1 chassis whose Id equals chassisId as three tables (details, counts,
     * alternate versions), followed by monitor states, blades, fans, management modules, power
     * supplies, switches and hosts. The section is attached to the page before any lookup, so
     * messages and tables added before a failure still appear.
     */
    private void showChassisDetail(String chassisId){
        // Each inner pair holds a field name read from ChassisInformation and the label shown for
        // it.
        String[][] versionColumns = new String[][]{{"AvailableDictionaryVersion", "Next Dictionary"}, {"AvailableFirmwareVersion", "Next Firmware"}, {"AvailableParameterVersion", "Next Parameter"}};
        String[][] countColumns = new String[][]{{"InformationCount", "Information"}, {"WarningCount", "Warnings"}, {"ErrorCount", "Errors"}};
        XmlElement components = (new XmlElement("components")).setLevel(1);
        XmlElement section = this.createSection("Chassis Detail", components);
        this.page.add(section);
        if(chassisId != null && chassisId.length() > 0) {
            try {
                XmlNode report = this.system.parseReport(1);
                XmlNode[] elements = report.getChildren("Element");
                XmlNode chassis = null;
                List ids = new LinkedList();

                // The loop condition stops at the first matching Id, so with duplicate ids the
                // earliest element is shown. The switch and fabric detail views scan every element
                // and keep the last match instead.
                for(int i = 0; chassis == null && i < elements.length; ++i) {
                    if(chassisId.equals(elements[i].getChild("Id").value)) {
                        chassis = elements[i];
                        ids.add("this");
                    } else {
                        ids.add(elements[i].getChild("Id").value);
                    }
                }

                if(chassis == null) {
                    components.add(this.createMessage("Chassis Id " + escapeHtml(chassisId) + " Not Found"));
                    return;
                }

                // The status entries go into a fresh severityMap keyed by FieldSet.getKey() before
                // any table is built, replacing the map from any earlier call; when a key repeats,
                // the last entry wins.
                List statusList = UcpDirector.parseChassisStatus(chassis);
                this.severityMap = new HashMap();
                Iterator iterator = statusList.iterator();

                while(iterator.hasNext()) {
                    FieldSet fieldSet = (FieldSet)iterator.next();
                    this.severityMap.put(fieldSet.getKey(), fieldSet);
                }

                XmlNode info = chassis.getChild("ChassisInformation");
                chassis.getChild("HostInformationList");
                XmlNode lastRefreshed = info.getChild("LastRefreshed");
                // The date is reformatted in place on the parsed node, so the detail table built
                // next reads the formatted value.
                lastRefreshed.value = UcpBase.formatDate(lastRefreshed.value);
                components.add(this.buildSingleTable("Chassis Detail " + chassisId, this.dropHeaderRow(chassisColumns), info));
                components.add(this.buildSingleTable("Chassis Counts", countColumns, info));
                components.add(this.buildSingleTable("Alternate Versions", versionColumns, info));
                this.displayMonitorStates(chassis.getChild("MonitorState"));
                this.displayBlades(info.getChild("BladeInformationList"));
                this.displayFans(info.getChild("FanInformationList"));
                this.displayMmus(info.getChild("ManagementModuleInformationList"));
                this.displayPowerSupplies(info.getChild("PowerSupplyModuleInformationList"));
                this.displaySwitches(info.getChild("SwitchInformationList"));
                this.displayHosts(chassis.getChild("HostInformationList"));
            } catch (Exception e) {
                Logger.log(90500, "Failed to display chassis() - " + e);
                components.add(this.createMessage("Logic Error in Chassis Detail"));
            }

        } else {
            components.add(this.createMessage("No Chassis Selected."));
        }
    }

    /**
     * Streaming form of the chassis table, used by render(). It writes one row per report-1
     * element, built from the element's ChassisInformation child with the element's Id set as the
     * row identity. A null report or an empty one writes a heading instead, and exceptions are
     * only logged.
     */
    private void showChassisSummary(){
        XmlNode report;
        XmlNode[] elements;
        try {
            report = this.system.parseReport(1);
            elements = report == null?null:report.getChildren("Element");
            if(elements != null && elements.length > 0) {
                this.writeTableHeader((String)null, "Chassis", chassisColumns);

                for(int i = 0; i < elements.length; ++i) {
                    XmlNode info = elements[i].getChild("ChassisInformation");
                    info.setIdentity(elements[i].getChild("Id"), true);
                    XmlNode lastRefreshed = info.getChild("LastRefreshed");
                    lastRefreshed.value = UcpBase.formatDate(lastRefreshed.value);
                    this.writeRow((String)null, info, chassisColumns);
                }

                this.writeHtml("</table></p>\n");
            } else {
                this.writeHtml("<h2>No Chassis.</h2>");
            }
        } catch (Exception e) {
            Logger.log(90500, "Failed to display chassisSummary() - " + e);
        }
    }

    /**
     * Tree form of the same chassis table, used by showDefaultView(). Unlike the streaming form,
     * it also adds a message to the section when an exception is caught.
     */
    private void showChassisSummaryTable(){
        XmlElement components = (new XmlElement("components")).setLevel(1);
        XmlElement section = this.createSection("Chassis", components);
        this.page.add(section);

        try {
            XmlNode report = this.system.parseReport(1);
            XmlNode[] elements = report == null?null:report.getChildren("Element");
            if(elements != null && elements.length > 0) {
                TableBuilder table = this.newTable((String)null, "Chassis", chassisColumns);

                for(int i = 0; i < elements.length; ++i) {
                    XmlNode info = elements[i].getChild("ChassisInformation");
                    info.setIdentity(elements[i].getChild("Id"), true);
                    XmlNode lastRefreshed = info.getChild("LastRefreshed");
                    lastRefreshed.value = UcpBase.formatDate(lastRefreshed.value);
                    this.addRow(table, (String)null, info, chassisColumns);
                }

                components.add(table.build());
            } else {
                components.add(this.createMessage("No Chassis."));
            }
        } catch (Exception e) {
            Logger.log(90500, "Failed to display chassisSummary() - " + e);
            components.add(this.createMessage("Logic Error in Chassis Summary"));
        }
    }

    /**
     * Streams the report-3 convergent switches using serverColumns. mergeIpAddresses is applied to
     * each node before writeRow reads it.
     */
    private void showConvergentSwitches(){
        XmlNode report;
        XmlNode[] elements;
        try {
            report = this.system.parseReport(3);
            elements = report == null?null:report.getChildren("Element");
            if(elements != null && elements.length > 0) {
                this.writeTableHeader((String)null, "Convergent Switches", serverColumns);
                int count = elements.length;

                for(int i = 0; i < count; ++i) {
                    XmlNode node = elements[i];
                    node.getChild("Id");
                    this.mergeIpAddresses(node);
                    this.writeRow((String)null, node, serverColumns);
                }

                this.writeHtml("</table></p>\n");
            } else {
                this.writeHtml("<h2>No Convergent Switches.</h2>");
            }

        } catch (Exception e) {
            Logger.log(90500, "Failed to display convergentSwitchDisplay() - " + e);
        }
    }

    /**
     * Tree form of the convergent switch list. It reads from the given base rather than the system
     * field, and styles the table with the grid class.
     */
    private void showConvergentSwitchSummary(UcpBase base){
        XmlElement components = (new XmlElement("components")).setLevel(1);
        XmlElement section = this.createSection("Convergent Switches",components);
        this.page.add(section);
        try {
            XmlNode report = base.parseReport(3);
            XmlNode[] elements = report == null?null:report.getChildren("Element");
            if(elements != null && elements.length > 0) {
                TableBuilder table = this.newTable((String)null, "Convergent Switches", serverColumns);
                table.setClassName("grid");
                int count = elements.length;
                for (int i = 0; i < count; ++i) {
                    XmlNode node = elements[i];
                    node.getChild("Id");
                    this.mergeIpAddresses(node);
                    this.addRow(table, (String)null, node, serverColumns);
                }
                XmlElement html = table.build();
                components.add(html);
            } else {
                components.add(this.createMessage("No Convergent Switches."));
            }
        } catch (Exception e) {
            Logger.log(90500, "Failed to display convergentSwitchDisplay() - " + e);
            components.add(this.createMessage("Logic Error in Convergent Switch Summary"));
        }
    }

    /**
     * Shows one report -301 Ethernet switch with its monitor states and a port table. Unlike the
     * chassis view, the scan checks every element, so duplicate ids resolve to the last match. A
     * null report ends in the logic-error message.
     */
    private void showEthernetSwitchDetail(String switchId, UcpBase base){
        String[][] portColumns = new String[][]{{"Id", "Id."}, {"IsConnected", "Connected?"}, {"IsUnmanaged", "Unmanaged?"}, {"PortChannelId", "Port Channel"}, {"Vlans", "Vlans"}};
        XmlElement components = (new XmlElement("Ethernet Switch")).setLevel(1);
        XmlElement section = this.createSection("MMUs", components);
        this.page.add(section);
        if(switchId != null && switchId.length() > 0) {
            try {
                XmlNode report = base.parseReport(-301);
                XmlNode[] elements = report.getChildren("Element");
                XmlNode selected = null;
                List ids = new LinkedList();
                int count = elements.length;

                for(int i = 0; i < count; ++i) {
                    XmlNode node = elements[i];
                    if(switchId.equals(node.getChild("Id").value)) {
                        selected = node;
                        ids.add("this");
                    } else {
                        ids.add(node.getChild("Id").value);
                    }
                }

                if(selected == null) {
                    components.add(this.createMessage("Ethernet Switch Id " + escapeHtml(switchId) + " Not Found."));
                    return;
                }

                this.mergeIpAddresses(selected);
                components.add(this.buildSingleTable("Ethernet Switch: " + switchId, this.dropHeaderRow(osColumns), selected));
                this.displayMonitorStates(selected.getChild("MonitorState"));
                XmlNode ports = selected.getChild("Ports");
                XmlNode[] portElements = ports.getChildren("Element");
                // One grid row is added per Element under Ports, using the local portColumns pairs
                // of field name and label.
                TableBuilder table = this.newTable((String)null, "Ports", portColumns);
                table.setClassName("grid");
                int portCount = portElements.length;

                for(int i = 0; i < portCount; ++i) {
                    XmlNode port = portElements[i];
                    this.addRow(table, (String)null, port, portColumns);
                }

                XmlElement html = table.build();
                components.add(html);
            } catch (Exception e) {
                Logger.log(90500, "Failed to display ethernetSwitchDetail() - " + e);
                components.add(this.createMessage("Logic Error in Ethernet Switch Detail"));
            }

        } else {
            components.add(this.createMessage("No Ethernet Switch Selected."));
        }
    }

    /**
     * Streaming list of the report -301 Ethernet switches, which render() calls only when the
     * director has ethernetFabric set.
     */
    private void showEthernetSwitches(){
        XmlNode report;
        XmlNode[] elements;
        try {
            report = this.system.parseReport(-301);
            elements = report == null?null:report.getChildren("Element");
            if(elements != null && elements.length > 0) {
                this.writeTableHeader((String)null, "Ethernet Switches", osColumns);
                int count = elements.length;

                for(int i = 0; i < count; ++i) {
                    XmlNode node = elements[i];
                    this.mergeIpAddresses(node);
                    this.writeRow((String)null, node, osColumns);
                }

                this.writeHtml("</table></p>\n");
            } else {
                this.writeHtml("<h2>No Ethernet Switches.</h2>");
            }
        } catch (Exception e) {
            Logger.log(90500, "Failed to display ethernetSwitchDisplay() - " + e);
        }
    }

    /**
     * Tree form of the Ethernet switch list. Unlike the convergent and fabric lists, it turns each
     * Id into a detail link before adding the row.
     */
    private void showEthernetSwitchSummary(UcpDirector director){
        XmlElement components = (new XmlElement("components")).setLevel(1);
        XmlElement section = this.createSection("Ethernet Switches", components);
        this.page.add(section);

        try {
            XmlNode report = director.parseReport(-301);
            XmlNode[] elements = report == null?null:report.getChildren("Element");
            if(elements != null && elements.length > 0) {
                TableBuilder table = this.newTable((String)null, "Ethernet Switches", osColumns);
                table.setClassName("grid");

                for(int i = 0; i < elements.length; ++i) {
                    XmlNode node = elements[i];
                    // The new value is written into the parsed Id node itself. For example,
                    // reference 7 and id sw1 give cgi-detail&ref=7&ESwitch=sw1, and ESwitch is the
                    // parameter buildPage() checks before opening showEthernetSwitchDetail().
                    XmlNode idNode = node.getChild("Id");
                    // Turn the switch id into a link to its detail view
                    idNode.value = StringUtil.format("cgi-detail&ref=%d&%s=%s", Long.valueOf(director.getReference()), "ESwitch", idNode.value);
                    this.mergeIpAddresses(node);
                    this.addRow(table, (String)null, node, osColumns);
                }

                XmlElement html = table.build();
                components.add(html);
            } else {
                components.add(this.createMessage("No Ethernet Switches."));
            }
        } catch (Exception e) {
            Logger.log(90500, "Failed to display ethernetSwitchDisplay() - " + e);
            components.add(this.createMessage("Logic Error in Ethernet Switch Summary"));
        }
    }

    /**
     * Shows one report -302 Fibre-Channel fabric and a table of its FcPorts elements. The scan
     * keeps the last element whose Id matches, and the port list is read with getChildNode rather
     * than getChild.
     */
    private void showFabricDetail(String fabricId, UcpBase base){
        String[][] portColumns = new String[][]{{"DeviceName", "Device Name"}, {"FcPortType", "FC Port Type"}, {"PortAlias", "Port Alias"}, {"PortName", "Port Name"}};
        XmlElement components = (new XmlElement("components")).setLevel(1);
        XmlElement section = this.createSection("Fabric", components);
        this.page.add(section);
        if(fabricId != null && fabricId.length() > 0) {
            try {
                XmlNode report = base.parseReport(-302);
                XmlNode[] elements = report.getChildren("Element");
                XmlNode selected = null;
                List ids = new LinkedList();
                int count = elements.length;

                for(int i = 0; i < count; ++i) {
                    XmlNode node = elements[i];
                    if(fabricId.equals(node.getChild("Id").value)) {
                        selected = node;
                        ids.add("this");
                    } else {
                        ids.add(node.getChild("Id").value);
                    }
                }

                if(selected == null) {
                    components.add(this.createMessage("Fibre-Channel Fabric Id " + escapeHtml(fabricId) + " Not Found."));
                    return;
                }

                components.add(this.buildSingleTable("Fabric: " + fabricId, this.dropHeaderRow(fabricColumns), selected));
                XmlNode ports = selected.getChildNode("FcPorts");
                XmlNode[] portElements = ports.getChildren("Element");
                TableBuilder table = this.newTable((String)null, "Ports", portColumns);
                table.setClassName("grid");
                int portCount = portElements.length;

                for(int i = 0; i < portCount; ++i) {
                    XmlNode port = portElements[i];
                    this.addRow(table, (String)null, port, portColumns);
                }

                XmlElement html = table.build();
                components.add(html);
            } catch (Exception e) {
                Logger.log(90500, "Failed to display fabrics() - " + e);
                components.add(this.createMessage("Logic Error in Fabric Detail"));
            }

        } else {
            components.add(this.createMessage("No Fabric Selected."));
        }
    }

    /**
     * Streaming list of the report -302 fabrics; render() calls it whatever the network flags are
     * set to.
     */
    private void showFibreSwitches(){
        XmlNode report;
        XmlNode[] elements;
        try {
            report = this.system.parseReport(-302);
            elements = report == null?null:report.getChildren("Element");
            if(elements != null && elements.length > 0) {
                this.writeTableHeader((String)null, "Fibre-Channel Fabrics", fabricColumns);
                int count = elements.length;

                for(int i = 0; i < count; ++i) {
                    XmlNode node = elements[i];
                    node.getChildNode("Id");
                    this.writeRow((String)null, node, fabricColumns);
                }

                this.writeHtml("</table></p>\n");
            } else {
                this.writeHtml("<h2>No Fibre-Channel Fabrics.</h2>");
            }
        } catch (Exception e) {
            Logger.log(90500, "Failed to display fibreSwitchDisplay() - " + e);
        }
    }

    /**
     * Tree form of the fabric list; rows are added without mergeIpAddresses and without an Id
     * link.
     */
    private void showFabricSwitchSummary(UcpBase base){
        XmlElement components = (new XmlElement("components")).setLevel(1);
        XmlElement section = this.createSection("Fabric Switches", components);
        this.page.add(section);

        try {
            XmlNode report = base.parseReport(-302);
            XmlNode[] elements = report == null?null:report.getChildren("Element");
            if(elements != null && elements.length > 0) {
                TableBuilder table = this.newTable((String)null, "Fibre-Channel Fabrics", fabricColumns);
                table.setClassName("grid");

                for(int i = 0; i < elements.length; ++i) {
                    XmlNode node = elements[i];
                    this.addRow(table, (String)null, node, fabricColumns);
                }

                XmlElement html = table.build();
                components.add(html);
            } else {
                components.add(this.createMessage("No Fibre-Channel Fabrics."));
            }
        } catch (Exception e) {
            Logger.log(90500, "Failed to display fibreSwitchDisplay() - " + e);
            components.add(this.createMessage("Logic Error in Fabric Switch Summary"));
        }
    }

    /**
     * Streams the legacy page. Without a director it writes only the error text. Otherwise the
     * sections follow in a fixed order: device, optional poll timer, about, chassis, Ethernet
     * switches if ethernetFabric is set, convergent switches if convergedNetwork is set, fabrics,
     * storage, and events (with null and 10 passed to displayEvents).
     */
    @Override
    protected final void render() {
        this.setTitle("Hitachi UCP Director");
        if(null == this.system) {
            this.writeHtml("<p> <strong>LOGIC ERROR!</strong>\n");
            this.writeHtml("<br>Supplied reference was invalid.</p>\n");
        } else {
            this.displayDevice(this.system);
            // maxRows minus one indexes DisplayModeMap, so maxRows must lie between 1 and the
            // number of FruType values. In case 1, maxRows is reassigned from the featureSet
            // setting: a value containing dismetrics, such as a,dismetrics, gives KIND_TWO and
            // writes the poll timer, while any other value, including the empty default, gives
            // KIND_THREE and writes no timer.
            switch(DisplayModeMap.modeOrdinals[this.maxRows - 1]) {
                case 1:
                    String featureSet = ConfigManager.getStringOrDefault("featureSet", "");
                    this.maxRows = featureSet.indexOf("dismetrics") < 0 ? FruType.KIND_THREE:FruType.KIND_TWO;
                    if(this.maxRows != FruType.KIND_THREE) {
                        this.writeHtml(this.system.pollTimer.toHtml());
                    }
                    break;
                // Case 2 writes the poll timer unconditionally; any other mapped value writes
                // nothing here.
                case 2:
                    this.writeHtml(this.system.pollTimer.toHtml());
                    break;
                default:
                    break;
            }
            this.displayAbout(this.system);
            this.showChassisSummary();
            if(this.system.ethernetFabric){
                this.showEthernetSwitches();
            }
            if(this.system.convergedNetwork){
                this.showConvergentSwitches();
            }
            this.showFibreSwitches();
            this.displayStorageList(this.system);
            this.displayEvents(null, 10, this.system);
        }
    }

    /**
     * Builds the tree page and returns it as a string, with the director's field string 3 embedded
     * in the title. page must hold the header element before any show method runs, because each of
     * those methods adds its section to this.page.
     */
    protected final String buildPage(){
        this.displayAbout(this.system);
        XmlElement result = this.createPage(StringUtil.format("Hitachi UCP Director %s Detail",new Object[]{this.system.getFieldString(3)}));
        this.page = this.buildHeader(this.system);
        result.add(this.page);
        NewUiHttpService service;
        if((service = this.system.storageProvider) == null) {
            this.showDefaultView();
            return result.toString();
        } else {
            String value;
            // Parameters are tested in the order Chassis, ESwitch, FSwitch, Storage, and only the
            // first non-null one is used, so a request carrying both Chassis and ESwitch shows
            // only the chassis. An empty Chassis, ESwitch or FSwitch value still selects its view,
            // which then reports that nothing was selected.
            if((value = service.getParameterValue("Chassis")) != null) {
                this.showChassisDetail(value);
            }else if((value = service.getParameterValue("ESwitch")) != null) {
                this.showEthernetSwitchDetail(value,this.system);
            }else if((value = service.getParameterValue("FSwitch")) != null) {
                this.showFabricDetail(value,this.system);
            }else if((value = service.getParameterValue("Storage")) != null) {
                this.displayStorageDetail(value,this.system);
            }else {
                this.showDefaultView();
            }
            return result.toString();
        }
    }
    /**
     * Builds the overview sections in the same order, and under the same ethernetFabric and
     * convergedNetwork conditions, as render(), but as tree sections instead of streamed HTML.
     */
    private void showDefaultView(){
        showChassisSummaryTable();
        if(this.system.ethernetFabric){
            showEthernetSwitchSummary(this.system);
        }
        if(this.system.convergedNetwork){
            showConvergentSwitchSummary(this.system);
        }
        showFabricSwitchSummary(this.system);
        this.displayStorageSummary(this.system);
        this.displayEventSection(null,10,this.system);
    }

}
