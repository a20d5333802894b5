/*
 * Collects event logs for one device through the DeviceLogFetcher base and turns them into
 * reports. process runs the inherited collect and calls finish only when collect returns 1.
 * getFieldString answers negative virtual keys, including data paths built from the file store,
 * hdiDirName and the entry label. parseEvents reads a stored Report XML file into a time-ordered
 * list of AssistEvent objects.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

final class HdiCollector extends DeviceLogFetcher {
  /**
   * Base for Logger codes, e.g. 59000 + 606 = 59606 when a report fails.
   */
  private static final int HDI_ERROR_BASE  = 59000;
  private static final int MAX_RETRIES = 4;
  // Managed configuration settings.
  static String hdiDirName       = "HDI";

  // text fields
  private int    eventCount;

  HdiCollector(String entity0, String label0, String type0, String system0, String ip0) {
    // Create new collector via user interface.
    super('\u0133', 48, entity0, label0, type0, system0, ip0);

    // With this false, parseEvents logs read errors instead of staying silent.
    loadingFromFile = false;
    // Initialize remaining unused fields.
    eventCount         = 0;

    // Initialize collector state.
    initFileInfos();
  }

  HdiCollector(RandomAccessFile source) throws IOException {
    // Load collector from datastore file.
    super('\u0133', source);
  }
  
  /**
   * Check all collector objects for HDI controllers and prune obsolete collected data
   * directories.
   * 
   * @param directory - FileStore directory path
   */
  static void exportHdiEntries(String directory) {
    // Delete obsolete entries from root directory.
    List<String> allowList = null;
    // Get only the HDI entries.
    for (DeviceBase entry = (DeviceBase)firstDevice(); entry != null; entry = 
      (DeviceBase)entry.nextDevice()) {
      // Only the 0xff0 bits are tested; entries whose value there is 48 keep their label in the
      // list.
      if ((entry.getStatusBits() & 0xff0) != 48)continue;
      // Allocate storage as needed.
      if (allowList == null) allowList = new LinkedList<String>();
      allowList.add(entry.getFieldString(3));
    }
    // Check directory, prune entries as necessary.
    purgeDirectory(allowList, directory);
  }

  @Override
  final String getFieldString(int key) {
    switch (key) {
      case -10:
        return "Hitachi Data Ingestor";
      case -11:
        return "NAS Storage";
      case -30:
        return "NAS";
      case -31:
        // Returns column 5 of the first hardware node that has a value other than "NOT_SET"; with
        // none, or no nodes, the result is "hdi".
        String text;
        if (hwNodes != null)
        for (int i = 0;i < hwNodes.length;++i)
          if (hwNodes[i] != null && (text = hwNodes[i].getColumn(5)) != null
            && !text.equals("NOT_SET")) return text;
        return "hdi";
      case -48:
        return fetchStates[0].toString();
      case -47:
        return fetchStates[1].toString();
      case -46:
        return ByteUtils.format(requestTimes[0], ByteUtils.dateFormat);
      case -45:
        return ByteUtils.format(requestTimes[1], ByteUtils.dateFormat);
      case -34:
      case -33:
        // loadSettings runs before hdiDirName is read. E.g. file store /data and label lab1 give
        // /data/HDI/lab1, and key -33 adds a trailing separator.
        loadSettings();
        StringBuilder path = new StringBuilder();
        path.append(FileStoreDevice.fileStorePath);
        path.append(File.separator);
        path.append(hdiDirName);
        path.append(File.separator);
        // Append collector label.
        path.append(getFieldString(3));
        if (key == -33) path.append(File.separator);
        return path.toString();
      default:
        return super.getFieldString(key);
    }
  }

  @Override
  final int getSslProtocols() {
    // The protocol value comes from the HdiSsl setting, with 240 as the default.
    return Settings.getIntOrDefault("HdiSsl", 240);
  }

  @Override
  protected final String getJsonDetail(boolean sparkLine) {
    return new HdiDetailReport(this, sparkLine).addControllerSection();
  }

  @Override
  protected final int process(FileStoreDevice core) {
    int errors = collect(core);
    // Any result other than 1 from collect is returned as is, and finish is skipped.
    if (errors != 1) return errors;
    return finish();
  }

  @Override
  protected final void onChar(char command) {
    AlertMailer sendEmail;
    if (!isEnabled()) return;
    // A disabled collector does nothing. Command 'I' also reports status 12 and sends an alert
    // mail before the report is written.
    if (command == 'I') {
      reportStatus(12);
      sendEmail = new AlertMailer(this);
      sendEmail.send();

    }
    DumpWriter dumpFile = null;
    try {
      dumpFile = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_HDI.xml", command);
      dumpFile.write(buildReport(command));
      dumpFile.submit(deviceIndex, periodicType, 0);
    } catch (IOException e) {
      Logger.log(HDI_ERROR_BASE + 606, "FAILED TO CREATE REPORT: " + e);
    }
    // dumpFile stays null if the DumpWriter constructor threw, so close is guarded.
    if (dumpFile != null) dumpFile.close();
  }

  @Override
  final List parseEvents(LogFileInfo ref) {
    XmlFile incidentXml;
    XmlNode report;
    List<HxEvent> result = new LinkedList<HxEvent>(); // Create empty collection.

    // Read event file as XML object.
    try {
      // A missing or non-Report root throws a ConfigException, which is caught below, so the list
      // built so far, possibly empty, is still returned.
      incidentXml = new XmlFile(ref.getPath(this), loadingFromFile);
      if ((report = incidentXml.root()) == null || !report.tagName.equals("Report"))
        throw new ConfigException("No Top-Level Element");

      // Read <Event> elements into local object memory.
      for (XmlNode event : report.getChildrenNamed("Event"))
        HxEvent.addChronological(result, new AssistEvent(event));
    } catch (ConfigException e) {
      // Errors are logged only when loadingFromFile is false.
      if (!loadingFromFile) Logger.log(HDI_ERROR_BASE + 602, "Read EventList Error: " + e.getMessage());
    }
    return result;  // Return event collection.
  }

}
