/*
 * Collects a server's configuration through a REST client, stores it as an XML file in a per-entry
 * directory, and builds reports from that file. Each poll runs process, which rereads the static
 * settings and makes sure the data directory exists. It then rebuilds configRoot from six fetch
 * calls that each append one converted element. When at least one fetch succeeded it writes the
 * tree to disk; it then resets configRoot and saves the record. onChar later reads the stored file
 * back through loadConfig rather than the live tree. The copy helpers rename tags, drop some
 * fields, and mask address fields when masking is on.
 */
package hds.hitrack.dfmon;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

final class AutomatorCollector extends DeviceBase {
  /**
   * Added to a per-message offset to form each Logger code, e.g. 90000 + 606 = 90606 for an XML
   * read failure.
   */
  private static final int ERROR_CODE_BASE = 90000;
  private static int USER_ID_INDEX = 19;
  /**
   * Field-table slot for the user value; initFields puts a UserId TextField at this same slot 19.
   */
  private static int USER_NAME_INDEX = 19;
  private static int SCHEDULE_INDEX = 20;
  /**
   * Negative keys are virtual fields computed in getFieldString rather than stored in fieldTable;
   * -201 yields the data directory.
   */
  private static int DATA_DIR_KEY = -201;
  /**
   * -202 yields the XML file path inside the directory given by -201.
   */
  private static int XML_PATH_KEY = -202;
  private static String[] sectionNames;
  /**
   * Becomes the middle level of the data directory path built for key -201.
   */
  static String productCode = "HAD";
  /**
   * Root of the data path; process replaces it from the FileStore setting whenever settings are
   * reread.
   */
  private static String storeDirName = "FileStore";
  /**
   * When true, fetch calls get this flag and copyFiltered replaces address, port and proxy fields
   * with maskedIpText.
   */
  private static boolean hideIpAddresses = false;
  private static String maskedIpText = "(masked)";
  /**
   * Compared with Settings.isBeforeLoad so the three static settings are reread only after a newer
   * settings load.
   */
  private static Date lastSettingsRead = new Date(0L);
  /**
   * Set from the argument of process; gets a short code such as "!V" for each fetch that returns
   * false.
   */
  private FileStoreDevice progressLog;
  private RestClient restClient;
  /**
   * Tree built during one poll; process replaces it at the start, resetConfig replaces it again at
   * the end, and the loaders synchronize on it.
   */
  private XmlNode configRoot;
  private XmlNode pendingConfig;
  private HttpRequest session;
  private boolean initialized2;

  static {
    String[] sections = { "alerts", "instances", "licenses", "setup" };
  }

  /**
   * Builds a new entry from user input; finding the slot, setting fields, scheduling the first
   * poll and writing the record all happen inside the DataStore.lock block.
   */
  AutomatorCollector(String label0, String entity0, String type0, String system0, String ip0, String user0) {
    // Create new collector via user interface.
    super('\u0145');

    // Setup primary interface.
    String host;
    // Blank or whitespace-only addresses become "NOT_SET", e.g. "  " trims to "" and takes this
    // branch.
    if ((host = ip0.trim()) == null || host.length() <= 0) host = "NOT_SET";
    portA = new NetworkAddress(host, 1);

    // Setup default data fields.
    synchronized (DataStore.lock) {
      // The slot returned here is the position writeRecord stores the new record at below.
      position = DataStore.findSpace(entryType);
      initFields();
      fieldTable[0].setValue(label0);
      fieldTable[3].setValue(type0);
      fieldTable[1].setValue(entity0);
      fieldTable[4].setValue(system0);
      fieldTable[5].setValue("New Entry");
      fieldTable[USER_NAME_INDEX].setValue(user0);
      ((ParentAddressField)fieldTable[14]).setValue(portA.getId());
      ((IndexField)fieldTable[7]).setValue(12549);

      // Schedule first config collection request.
      pollTimer.schedule(this, 1200);
      // The first poll is already scheduled, 1200 units out, when the record is written.
      DataStore.writeRecord(this);
    }
    // Create pending config XML.
    resetConfig();
  }

  /**
   * Rebuilds an entry from its stored record: fields are read in table order, then the next poll
   * is scheduled from the value held in slot 18.
   */
  AutomatorCollector(RandomAccessFile source) throws IOException {
    // Load collector from datastore file.
    super('\u0145');

    // Read data from disk.
    initFields();
    // Fields are read from source in table order, so the table built by initFields must
    // match the layout of the stored record.
    for (int loop = 0; loop < fieldTable.length; ++loop) fieldTable[loop].readFrom(source);

    // Schedule next poll event.
    pollTimer.schedule(this, (int) fieldTable[18].getLongValue());

    updateStatus(16777216, 0);
  }

  // Set up data fields.
  private void initFields () {
    // Lays out the default field table for type 20, then replaces slot 19 with a UserId TextField
    // created with 30; both constructors call this before touching any field.
    super.setDefaultType(20);
    fieldTable[19] = new TextField("UserId", 30);
  }

  /**
   * Removes the directory named by DATA_DIR_KEY first, then hands over to the base class.
   */
  @Override
  final void markDirty() {
    // Remove stored data directory.
    deleteQuietly(getFieldString(DATA_DIR_KEY));
    super.markDirty();
  }

  /**
   * Walks every device and keeps the label (field 3) of each entry that passes both status-bit
   * tests; purgeDirectory then gets that list with rootDir, or null when no entry matched.
   */
  static void scanAndExport(String rootDir) {
    // Purge obsolete entries and directories.

    // Get list and only the Automator entries.
    List<String> allowList = null;
    for (DeviceBase entry = (DeviceBase)firstDevice(); entry != null; entry =
        (DeviceBase)entry.nextDevice()) {
      // Bits 0xf000 must equal 12288 (0x3000) and bits 0xff0 must equal 256 (0x100); an entry
      // failing either test is skipped.
      if ((entry.getStatusBits() & 0xf000) != 12288)
        continue;
      if ((entry.getStatusBits() & 0xff0) != 256)
        continue;
      // Allocate storage as needed.
      if (allowList == null) allowList = new LinkedList<>();
      allowList.add(entry.getFieldString(3));
    }
    // Check directory, prune entries as necessary.
    purgeDirectory(allowList, rootDir);
  }

  /**
   * Replaces configRoot with a fresh Config node valued EMPTY. When a node already exists, the
   * swap happens while holding the old node's monitor, so a loader already inside its synchronized
   * block on that node finishes first.
   */
  private void resetConfig() {
    if (configRoot == null) {
      configRoot = new XmlNode("Config");
      configRoot.value = "EMPTY";
    } else {
      synchronized (configRoot) {
        configRoot = new XmlNode("Config");
        configRoot.value = "EMPTY";
      }
    }
  }

  /**
   * Reads the stored XML file, not the live tree. If configRoot is null it only creates the EMPTY
   * placeholder and returns it without reading the file; a failed read yields an empty Config
   * node.
   */
  private XmlNode loadConfig() {
    // Load stored configuration and return root element.

    // Check for uninitialized config.
    if (configRoot == null) {
      configRoot = new XmlNode("Config");
      configRoot.value = "EMPTY";
      return configRoot;
    }
    // Lock access to config.
    synchronized (configRoot) {
      XmlFile configFile = new XmlFile(getFieldString(XML_PATH_KEY));
      if (configFile.succeeded()) return configFile.root();
    }
    return new XmlNode("Config");
  }

  /**
   * Negative keys are computed here and others go to the base class. Paths chain: -202 builds on
   * -201, which uses field 3, e.g. storeDirName FileStore and label lab1 give
   * FileStore/HAD/lab1/XML.xml with "/" separators.
   */
  @Override
  final String getFieldString(int key) {
    switch (key) {
      case -10:
        return "Hitachi Ops Center Automator";
      case -11:
        return "Server";
      case -30:
        return "Server";
      case -31:
        return "HAD";
      case -201:
        return storeDirName + File.separator + productCode + File.separator + getFieldString(3);
      case -202:
        return getFieldString(DATA_DIR_KEY) + File.separator + "XML.xml";
      default:
        return super.getFieldString(key);
    }
  }

  /**
   * Like loadConfig, but it creates configRoot first so the file is always read. Any exception
   * while parsing is logged as 90606 and turned into an empty Config node.
   */
  final XmlNode loadConfigSafe() {
    // Load config with XML parsing errors trapped.
    if (configRoot == null) resetConfig();
    synchronized (configRoot) {
      try {
        XmlFile configFile = new XmlFile(getFieldString(XML_PATH_KEY));
        if (configFile.succeeded()) return configFile.root();
      } catch (Exception e) {
        Logger.log(ERROR_CODE_BASE + 606, "Failed to get XML: " + e);
      }
    }
    return new XmlNode("Config");
  }

  @Override
  protected final String getJsonDetail(boolean isBriefReport) {
    return new AutomatorDetailPage(this, isBriefReport).renderHtml();
  }

  @Override
  protected final int process(FileStoreDevice core) {
    progressLog = core;

    // Reload any changed setting values.
    if (Settings.isBeforeLoad(lastSettingsRead)) {
      lastSettingsRead = new Date();
      storeDirName = Settings.getStringOrDefault("FileStore", storeDirName);
      hideIpAddresses = Settings.getBoolean("HideIPaddresses");
      maskedIpText = Settings.getStringOrDefault("HiddenIPText", maskedIpText);
    }
    // A new client each poll; every fetch method below sends its request through it.
    restClient = new RestClient(this);

    // Verify save directory exists.
    String saveDir = getFieldString(DATA_DIR_KEY);
    File saveFile = new File(saveDir);
    // A missing data directory is created; if mkdirs fails, the poll ends with 3 before any
    // request is sent.
    if (!(saveFile.exists())) {
      if (!saveFile.mkdirs()) {
        Logger.log(ERROR_CODE_BASE + 610, "FAILED TO CREATE DIRECTORY: " + saveDir);
        return 3;
      } else
        Logger.log(ERROR_CODE_BASE + 109, "Created directory: " + saveDir);
    }

    int returnVal = 1;
    boolean gotData = false;
    boolean completeConfig = true;

    // Fresh tree for this poll; each successful fetch below appends one child to it.
    configRoot = new XmlNode("Config");

    // Get product version.
    if (fetchVersion()) gotData = true;
    else {
      // A failed fetch marks the run incomplete and reports its code, but the remaining fetches
      // still run.
      completeConfig = false;
      progressLog.onProgress("!V");
    }

    // Get licenses.
    if (fetchLicenses()) gotData = true;
    else {
      completeConfig = false;
      progressLog.onProgress("!L");
    }

    // Get external server connections.
    if (fetchExternalServers()) gotData = true;
    else {
      completeConfig = false;
      progressLog.onProgress("!ESC");
    }

    // Get services.
    if (fetchServices()) gotData = true;
    else {
      completeConfig = false;
      progressLog.onProgress("!S");
    }

    // Get tasks.
    if (fetchTasks()) gotData = true;
    else {
      completeConfig = false;
      progressLog.onProgress("!T");
    }

    // Get task histories.
    if (fetchTaskHistories()) gotData = true;
    else {
      completeConfig = false;
      progressLog.onProgress("!TH");
    }

    // Write system configuration.
    if (gotData) {
      // The file is written when at least one fetch succeeded, even if others failed; a write
      // error is only logged and does not change the result.
      String exportPath = getFieldString(XML_PATH_KEY);
      XmlNode tree = configRoot;
      try (BufferedWriter out = new BufferedWriter(new FileWriter(exportPath))) {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
        out.write(tree.toString());
      } catch (IOException e) {
        Logger.log(ERROR_CODE_BASE + 603, "FAILED TO WRITE SYSTEM XML: '" + exportPath + "' - " + e);
      }
      // All six succeeded gives "Okay" and 1; some failed gives "Partial Success" and 2; status 8
      // is reported in both cases. With none succeeding, the result is "No Access" and 2 and no
      // file is written.
      if (completeConfig) {
        statusText = "Okay";
        returnVal = 1;
        reportStatus(9);
      } else {
        statusText = "Partial Success";
        returnVal = 2;
      }
      reportStatus(8);
    } else {
      statusText = "No Access";
      returnVal = 2;
    }

    // Clear session and save record.
    session = null;
    // After writing, configRoot drops back to the EMPTY placeholder, so reports read the file from
    // disk; onStart then saves the record.
    resetConfig();
    onStart();
    return returnVal;
  }

  @Override
  protected final void onChar(char command) {
    // Builds a Report document from the stored XML file and submits it. close runs after the try,
    // so it also runs when an IOException was caught and logged.
    DumpWriter dumpFile = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_HAD.xml", command);

    try {
      // Write file header.
      StringBuilder text = new StringBuilder();
      text.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
      text.append("<Report>\r\n");
      // The header part is written by appendReport with the current masking flag.
      appendReport(text, hideIpAddresses, 'P');
      // Fetch configuration tree object.
      XmlNode tree = loadConfig();
      // Write configuration tree.
      for (XmlNode child : tree.getChildren()) text.append(child.toString());
      text.append("</Report>\r\n");
      // Save report file.
      dumpFile.write(text.toString());
      dumpFile.submit(deviceIndex, periodicType, 0);
    } catch (IOException e) {
      Logger.log(ERROR_CODE_BASE + 600, "FAILED TO WRITE CONFIG REPORT: " + e);
    }
    dumpFile.close();
  }

  /**
   * Static form of the settings reload done at the start of process.
   */
  private static void loadSettings() {
    // Reload any changed setting values.
    if (Settings.isBeforeLoad(lastSettingsRead)) {
      lastSettingsRead = new Date();
      storeDirName = Settings.getStringOrDefault("FileStore", storeDirName);
      hideIpAddresses = Settings.getBoolean("HideIPaddresses");
      maskedIpText = Settings.getStringOrDefault("HiddenIPText", maskedIpText);
    }
  }

  /**
   * Produces the same Report text that onChar builds inline, returned as a string.
   */
  private String buildConfigReport() {
    // Create file in buffer.
    StringBuilder text = new StringBuilder();
    // Write file header.
    text.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
    text.append("<Report>\r\n");
    appendReport(text, hideIpAddresses, 'P');
    // Fetch configuration tree object.
    XmlNode tree = loadConfig();
    // Write configuration tree.
    for (XmlNode child : tree.getChildren()) text.append(child.toString());
    text.append("</Report>\r\n");
    // Return configuration report string.
    return text.toString();
  }

  /**
   * Every fetch method follows one pattern: request an endpoint with the masking settings, return
   * false when the client returns null, otherwise convert the response and append it to
   * configRoot.
   */
  private boolean fetchExternalServers() {
    // Get external server connections.
    XmlFile rootElement;
    if ((rootElement = restClient.fetchXml("objects/ExternalServerConnections",
        hideIpAddresses, maskedIpText)) == null) {
      return false;
    }

    // Copy and reformat element tags.
    configRoot.addChild(convertList(rootElement, "ExternalServerConnections",
                          "ExternalServerConnection"));
    return true;
  }

  /**
   * Licenses have nested summary and detail parts, so convertLicenses is used instead of
   * convertList.
   */
  private boolean fetchLicenses() {
    XmlFile rootElement;
    if ((rootElement = restClient.fetchXml("objects/Licenses?product=Automation",
        hideIpAddresses, maskedIpText)) == null) {
      return false;
    }

    // Copy and reformat element tags.
    configRoot.addChild(convertLicenses(rootElement));
    return true;
  }

  private boolean fetchServices() {
    XmlFile rootElement;
    if ((rootElement = restClient.fetchXml("objects/Services",
        hideIpAddresses, maskedIpText)) == null) {
      return false;
    }

    // Copy and reformat element tags.
    configRoot.addChild(convertList(rootElement, "Services",
                          "Service"));
    return true;
  }

  private boolean fetchTasks() {
    XmlFile rootElement;
    if ((rootElement = restClient.fetchXml("objects/Tasks",
        hideIpAddresses, maskedIpText)) == null) {
      return false;
    }

    // Copy and reformat element tags.
    configRoot.addChild(convertList(rootElement, "Tasks",
        "Task"));
    return true;
  }

  /**
   * Like fetchTasks, but it also reads each task's log in 500000-unit pieces at offsets 0, 500000
   * … 4500000, so at most ten requests are made per task.
   */
  private boolean fetchTaskLogs() {
    XmlFile rootElement;
    if ((rootElement = restClient.fetchXml("objects/Tasks",
        hideIpAddresses, maskedIpText)) == null) {
      return false;
    }

    // Copy and reformat element tags.
    XmlNode tempElement = convertList(rootElement, "Tasks",
        "Task");

    // Read each task's log in blocks and attach the text to the task.
    for (XmlNode task : tempElement.getChildrenNamed("Task")) {
      String taskId = null;
      // Tasks without an InstanceID attribute get no log.
      if ((taskId = task.getAttribute("InstanceID")) == null || taskId.length() == 0) continue;
      String allLines = "";
      XmlFile taskLines;
      for (int offset = 0; offset < 5000000; offset += 500000) {
        // A failed request or an empty root ends reading for this task.
        if ((taskLines = restClient.fetchXml("objects/TaskLogs/?taskID=" + taskId + "&readSize=" + "500000" + "&offset=" + offset,
            hideIpAddresses, maskedIpText)) == null || taskLines.root() == null)
          break;
        XmlNode lines = taskLines.root().findChild("Element");
        XmlNode elems = copyElement(lines, "TaskLogRead");
        // A zero ReadSize ends the loop; otherwise the Text attribute is appended, so the pieces
        // join in offset order.
        if (elems != null && elems.getIntAttribute("ReadSize") != 0) allLines += elems.getAttribute("Text");
        else
          break;
      }
      if (allLines != "") task.setText(allLines);
    }

    configRoot.addChild(tempElement);
    return true;
  }

  private boolean fetchTaskHistories() {
    XmlFile rootElement;
    if ((rootElement = restClient.fetchXml("objects/TaskHistories",
        hideIpAddresses, maskedIpText)) == null) {
      return false;
    }

    // Copy and reformat element tags.
    configRoot.addChild(convertList(rootElement, "TaskHistories",
        "TaskHistory"));
    return true;
  }

  /**
   * The version response goes through fetchXmlWrapped with the Version tag, and its root is copied
   * as a single Version element.
   */
  private boolean fetchVersion() {
    XmlFile rootElement;
    if ((rootElement = restClient.fetchXmlWrapped("configuration/version",
        "Version", hideIpAddresses, maskedIpText)) == null) {
      return false;
    }

    // Copy and reformat element tags.
    configRoot.addChild(copyElement(rootElement.root(), "Version"));
    return true;
  }

  //////////  Collector Support  //////////

  @Override
  final long allocatePosition() {
    // Store record and return its storage position.
    DataStore.writeRecord(this);
    // The record is written first; the position field is then returned.
    return position;
  }

  @Override
  final void onStart() {
    // Save record.
    DataStore.writeRecord(this);
  }

  /**
   * Emits script assignments for the label, host and user, all passed through ByteUtils.escape and
   * named by propertyNames 5, 6 and 17. A flag named by entry 18 is set to true only when status
   * bit 0x100000 is set.
   */
  @Override
  protected final String getExtraScript(String prefix) {
    StringBuilder text = new StringBuilder(1000);

    text.append(prefix + propertyNames[5] + "=\"" +
            ByteUtils.escape(getFieldString(3)) + "\";\r\n");
    NetworkAddress primaryInterface = getInterface(1);
    text.append(prefix + propertyNames[6] + "=\"" +
            ByteUtils.escape(primaryInterface.getHost()) + "\";\r\n");
    text.append(prefix + propertyNames[17] + "=\"" +
        ByteUtils.escape(getFieldString(USER_NAME_INDEX)) + "\";\r\n");
    if ((getStatusBits() & 0x100000) != 0)
      text.append(prefix + propertyNames[18] + "=true;\r\n");
    return text.toString();
  }

  /**
   * Holds the same four values as getExtraScript, but as fields whose names drop the first
   * character of each propertyNames entry; here the flag is always written, true or false.
   */
  @Override
  protected final HtmlBlock getExtraReport() {
    HtmlBlock json = new HtmlBlock("deviceSpecificSetting");
    NetworkAddress primaryInterface = getInterface(1);

    json.addField(propertyNames[5].substring(1),
            ByteUtils.escape(getFieldString(3)));
    json.addField(propertyNames[6].substring(1),
            ByteUtils.escape(primaryInterface.getHost()));
    if ((getStatusBits() & 0x100000) != 0)
      json.addField(propertyNames[18].substring(1), true);
    else json.addField(propertyNames[18].substring(1), false);
    json.addField(propertyNames[17].substring(1),
            ByteUtils.escape(getFieldString(USER_NAME_INDEX)));
    return json;
  }

  /**
   * Writes an XML declaration followed by the tree; IO errors are logged with code 90603.
   */
  private static void writeXmlFile(String exportPath, XmlNode tree) {
    try {
      BufferedWriter out = new BufferedWriter(new FileWriter(exportPath));
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
      out.write(tree.toString());
      out.close();
    } catch (IOException e) {
      Logger.log(ERROR_CODE_BASE + 603, "FAILED TO WRITE SYSTEM XML: '" + exportPath + "' - " + e);
    }
  }

  // Copy relevant Element
  private XmlNode copyElement(XmlNode sourceElement, String itemTag) {
    // copyFiltered with no tags sent to ServiceMsg.
    return copyFiltered(sourceElement, itemTag, new String[0]);
  }

  // Copy child values into a new element, masking addresses if configured.
  private XmlNode copyFiltered(XmlNode sourceElement, String itemTag, String[] rdMsgVal) {
    // Create destination xml container.
    XmlNode result = new XmlNode(itemTag);
    // Copy field elements, skipping user and URL fields.
    for (XmlNode child : sourceElement.getChildren()) {
      // Copy listed elements as ServiceMsg elements.
      if (Arrays.asList(rdMsgVal).contains(child.tagName))
        result.addChild(copyElement(child, "ServiceMsg"));          
      else if (child.tagName.toUpperCase().equals("ICONURL")) continue;
      else if (child.tagName.toUpperCase().equals("USERID")) continue;
      else if (child.tagName.toUpperCase().equals("PROXYUSER")) continue;
      else if (child.tagName.toUpperCase().equals("IMAGEURL")) continue;
      else if (hideIpAddresses && (child.tagName.toUpperCase().equals("IPADDRESS")
        || child.tagName.toUpperCase().equals("PORT") || child.tagName.toUpperCase().equals("PROXYHOST")
        || child.tagName.toUpperCase().equals("PROXYPORT"))) result.setValue(child.tagName.substring(0, 1).toUpperCase() +
          child.tagName.substring(1), maskedIpText);
      else if (child.tagName.length() > 1) result.setValue(child.tagName.substring(0, 1).toUpperCase() +
              child.tagName.substring(1), child.value);
      else result.setValue(child.tagName.toUpperCase(), child.value);
    }
    // Each child becomes a value on result with its first letter upper-cased, e.g. ipAddress
    // becomes IpAddress, and a one-letter tag is upper-cased whole. Masked fields get maskedIpText
    // instead of their value, and tags listed in rdMsgVal become nested ServiceMsg children.
    return result;
  }

  // Copy list of xml Elements from file to root.
  private XmlNode convertList(XmlFile rootElement, String rootTag, String itemTag) {
    // Create destination xml container.
    XmlNode result = new XmlNode(rootTag);
    // Locate Element list in the response.
    if (!rootElement.succeeded()) return result;
    // A failed response or one without a root yields an empty rootTag node; otherwise each Element
    // child becomes an itemTag copy, e.g. Tasks holding Task nodes.
    XmlNode jsonElements;
    if ((jsonElements = rootElement.root()) == null) {
      return result;
    }
    // Copy files to destination container.
    for (XmlNode jsonElement : jsonElements.getChildrenNamed("Element")) {
        result.addChild(copyElement(jsonElement, itemTag));
    }
    return result;
  }

  // Copy license list into a Licenses element.
  private XmlNode convertLicenses(XmlFile rootElement) {
    // Create destination xml container.
    XmlNode result = new XmlNode("Licenses");
    // Locate Element list in the response.
    if (!rootElement.succeeded()) return result;
    // Each Element becomes a License with Name taken from ppName. It gets an optional
    // LicenseSummary, in which serviceMsg children become nested ServiceMsg nodes, and a
    // LicenseDetails node holding one LicenseDetail per Element.
    XmlNode licensesElements;
    if ((licensesElements = rootElement.root()) == null) {
      return result;
    }
    // Copy ppName elements to a License Element in destination container.
    for (XmlNode licensesElement : licensesElements.getChildrenNamed("Element")) {
      XmlNode licensePackageElement = licensesElement;
      XmlNode licence = new XmlNode("License");
      result.addChild(licence);
      XmlNode ppNameElement;
      if ((ppNameElement = licensePackageElement.findChild("ppName")) != null) {
          licence.setValue("Name", ppNameElement.value);
      }
      // Copy summary fields, with serviceMsg elements as ServiceMsg.
      XmlNode licenseSummaryElement;
      if ((licenseSummaryElement = licensePackageElement.findChild("licenseSummary")) != null) {
          licence.addChild(copyFiltered(licenseSummaryElement,
                  "LicenseSummary", new String[] { "serviceMsg" }));
      }
      // LicenseDetails is added even when the source has no licenseDetails, so every License has
      // one.
      XmlNode details = new XmlNode("LicenseDetails");
      licence.addChild(details);
      XmlNode licenseDetailsElement;
      // Iterate through licenseDetails list and copy to destination container.
      if ((licenseDetailsElement = licensePackageElement.findChild("licenseDetails")) != null) {
        for (XmlNode licenseDetailsChildElement : licenseDetailsElement.getChildrenNamed("Element")) {
          details.addChild(copyElement(licenseDetailsChildElement, "LicenseDetail"));
        }
      }
    }
    return result;
  }

}
