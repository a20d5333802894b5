/*
 * Keeps a static registry of monitored device kinds, each with a display group, description, short
 * name, flag letters, CGI page name, export name and numeric code. initDevices registers the fixed
 * list into lookup maps keyed by export name, short name and masked code, then applies the poll
 * multiples and disablements queued earlier through queuePollConfig and queueDisabled. Before it
 * runs, every lookup yields DEFAULT, and misses afterwards do too, so callers never get null. The
 * listed kinds drive a script array, an HTML settings table and an XML tree. applyConfig copies
 * form values back into the shared instances, and saveConfig writes the non-default settings out.
 */
package hds.hitrack.dfmon;

import java.io.BufferedWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

final class DeviceKind {
    // Enumeration kept as plain int constants numbered from 1.
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
    private static final int[] ALL_KINDS;

    static {
        ALL_KINDS = new int[]{1, 2, 3};
    }

    /**
     * Hands out a clone, so callers cannot alter the shared array; KindSwitchMap sizes its table
     * from this length.
     */
    public static int[] values() {
        return ALL_KINDS.clone();
    }

    private DeviceKind() {
    }

  private static final int ERROR_CODE_BASE = 90000;

  private static final int FLAG_BIT_1 = 1;
  private static final int FLAG_BIT_2 = 2;
  private static final int FLAG_BIT_4 = 4;
  private static final int FLAG_BIT_8 = 8;
  private static final int FLAG_BIT_16 = 16;
  private static final int FLAG_BIT_32 = 32;
  private static final int FLAG_BIT_64 = 64;
  private static final int FLAG_BIT_256 = 256;
  private static final int FLAG_BIT_2048 = 2048;
  private static final int MASK_SPECIAL = 278528;

  private static final int FLAG_BIT_65536 = 65536;
  private static final int FLAG_BIT_262144 = 262144;
  private static final int FLAG_BIT_524288 = 524288;
  private static final int FLAG_BIT_2097152 = 2097152;

  private static final int FLAG_BIT_8388608 = 8388608;
  private static final int FLAG_BIT_16777216 = 16777216;

  private static final String GROUP_DL1 = "dl1";
  private static final String GROUP_DL2 = "dl2";
  private static final String GROUP_DL3 = "dl3";
  private static final String GROUP_DL4 = "dl4";

  private static String AMS2K_KEY = "ams2k";
  private static String SMS_KEY = "sms";
  private static String WMS_KEY = "wms";
  private static String DF_KEY = "df";
  private static String HUS_KEY = "hus";

  /**
   * Filled only by register; when two kinds share a key, the later registration replaces the
   * earlier one.
   */
  private static HashMap byShortName = new HashMap();
  private static HashMap byExportName = new HashMap();
  private static HashMap byCode = new HashMap();
  /**
   * Keeps registration order and holds only kinds with a short name and no 'q' flag letter; the
   * listing, form, tree and save methods all iterate it, so kinds outside it are never shown or
   * saved.
   */
  private static LinkedList devices = new LinkedList();
  /**
   * Raw configuration strings wait here until initDevices applies them and clears both lists.
   */
  private static LinkedList pendingPollConfigs = new LinkedList();
  private static LinkedList pendingDisabled = new LinkedList();

  /**
   * Returned by every lookup that misses; it is never registered, so it is not in devices and its
   * settings are never saved.
   */
  private static DeviceKind DEFAULT = new DeviceKind("", "Default", "default", 0, "CGI-DEFAULT", "default", 0);

  private String cgiName;
  private String description;
  private String exportName;
  private int code;
  private String group;
  private String shortName;
  private String flagLetters;
  /**
   * pollMultiple starts at 1; pollCounter cycles from 1 up to pollMultiple through
   * nextPollCounter.
   */
  private int pollMultiple;
  private int pollCounter;
  /**
   * Set through queueDisabled or applyConfig; a disabled kind is left out of buildDevTypeScript
   * and shown greyed in buildHtmlTable.
   */
  private boolean disabled;

  private DeviceKind(String group, String description, String shortName, int flags, String cgiName, String exportName, int code)
  {
    this.group = group;
    this.description = description;
    this.shortName = shortName;
    this.cgiName = cgiName;
    this.exportName = exportName;
    this.code = code;
    // each set bit of flags becomes a letter, 'a' for the lowest bit
    char letter = 'a';
    StringBuilder sb = new StringBuilder();
    // Example: hm850 passes 524288|8|2, whose set bits 1, 3 and 19 give "bdt". flags must be
    // non-negative, since >>= keeps the sign bit and a negative value would never reach zero.
    while (flags != 0) {
      if ((flags & 1) == 1) {
        sb.append(letter);
      }
      flags >>= 1;
      letter++;
    }
    this.flagLetters = sb.toString();
    this.pollMultiple = 1;
    this.pollCounter = 1;
  }

  private static void register(DeviceKind didev) {
    if (didev.exportName != null) {
      // A null export name (the walk entry) keeps the kind out of this map, so getByExportName
      // cannot find it.
      byExportName.put(didev.exportName, didev);
    }

    // Keyed by code & 0xFFF0, so codes differing only in their low four bits share one entry;
    // every kind goes in here, whatever its names.
    byCode.put(didev.code & 0xFFF0, didev);
    // 113 is the char 'q'. A kind whose letters contain it (Foundry, through FLAG_BIT_65536) or
    // that has no short name (Generic Switch) stays out of the short-name map and the devices
    // list.
    if ((didev.shortName != null) && (didev.flagLetters.indexOf(113) < 0)) {
      byShortName.put(didev.shortName, didev);
      devices.add(didev);
    }
  }

  /**
   * An unknown name returns DEFAULT.
   */
  static DeviceKind getByExportName(String str) {
    DeviceKind didev;
    if ((didev = (DeviceKind) byExportName.get(str)) == null) {
      return DEFAULT;
    }
    return didev;
  }

  /**
   * Tries the exact masked code first, then only the top four bits. Example: 16405 & 0xFFF0 =
   * 16400 finds hm850. 12272 has no entry, but 12272 & 0xF000 = 8192 finds Generic Switch. With no
   * match on either key, DEFAULT is returned.
   */
  static DeviceKind getByCode(int code)
  {
    int code2 = code & 0xFFF0;

    DeviceKind didev = (DeviceKind) byCode.get(code2);
    if (didev != null) {
      return didev;
    }
    code2 = code & 0xF000;
    didev = (DeviceKind) byCode.get(code2);
    if (didev != null) {
      return didev;
    }
    return DEFAULT;
  }

  /**
   * Brocade and Foundry both use "bd", but only Brocade enters this map, so "bd" resolves to
   * Brocade.
   */
  static DeviceKind getByShortName(String cpName) {
    DeviceKind didev;
    if ((didev = (DeviceKind) byShortName.get(cpName)) == null) {
      return DEFAULT;
    }
    return didev;
  }

  /**
   * Returns the live key set of the map, not a copy. It also includes the export names of kinds
   * kept out of devices, such as foundry and fc.
   */
  static Set getExportNames() {
    return byExportName.keySet();
  }

  static int getCount() {
    return devices.size();
  }

  /**
   * Indexes follow the order of devices. An out-of-range index makes LinkedList.get throw; the
   * exception is logged and DEFAULT is returned.
   */
  static DeviceKind getByIndex(int ipos) {
    try {
      return (DeviceKind) devices.get(ipos);
    }
    catch (Exception ex) {
      EventLog.log(90600, "Failed DeviceData.getByIndex(" + ipos + ") - " + ex);
    }return DEFAULT;
  }

  final String getCgiName()
  {
    return this.cgiName;
  }

  final String getFlagLetters()
  {
    return this.flagLetters;
  }

  final String getExportName()
  {
    return this.exportName;
  }

  final String getDescription()
  {
    return this.description;
  }

  final String getShortName()
  {
    return this.shortName;
  }

  final int getPollMultiple()
  {
    return this.pollMultiple;
  }

  /**
   * Returns the counter's value before advancing it, wrapping to 1 after pollMultiple. With a
   * multiple of 3, successive calls return 1, 2, 3, 1, ….
   */
  final int nextPollCounter()
  {
    int ret = this.pollCounter++;
    if (this.pollCounter > this.pollMultiple) {
      this.pollCounter = 1;
    }
    return ret;
  }

  final int getCode()
  {
    return this.code;
  }

  /**
   * Codes 0x2000 and 0x3000 first check the middle bits. For example, hsbs 8368 leaves 176 and
   * gives 2, and cb500 12400 leaves 112 and gives 2. Otherwise the top bits decide: 4096 or 16384
   * give 1, and 8192 gives 3 (cisco 8224). Everything else gives 4, including 12288 codes such as
   * bull 12304.
   */
  final int getPollFactor()
  {
    if ((this.code & 0xF000) == 8192)
    {
      switch (this.code & 0xFF0)
      {
      case 176:
      case 432:
      case 448:
        return 2;
      case 624:
      case 1136:
        return 4;
      }
    }

    if ((this.code & 0xF000) == 12288)
    {
      switch (this.code & 0xFF0)
      {
      case 112:
      case 368:
      case 624:
        return 2;
      }
    }

    switch (this.code & 0xF000)
    {
    case 4096:
    case 16384:
      return 1;
    case 8192:
      return 3;
    }
    return 4;
  }

  /**
   * Only the top four bits count. For example, hcp 8816 gives 2, while hdi 12336 falls to the
   * default of 3.
   */
  final int getDeviceClass()
  {
    switch (this.code & 0xF000)
    {
    case 4096:
      return 1;
    case 8192:
      return 2;
    case 16384:
      return 4;
    }
    return 3;
  }

  /**
   * This is a prefix match, so "hcp" would also match a queued "hcpaw:…" entry that comes earlier.
   * Returns an empty string when nothing matches.
   */
  private static String findPollConfig(String exportName)
  {
    for (String config : (LinkedList<String>) pendingPollConfigs) {
      if (config.startsWith(exportName)) {
        return config;
      }
    }
    return "";
  }

  static void initDevices()
  {
    register(new DeviceKind("dl1", "VSP G/F130, G/F350, G/F370, G/F700, G/F900", "hm850", FLAG_BIT_524288 | FLAG_BIT_8 | FLAG_BIT_2, "CGI-HM850DISPLAY", "hm850", 16400));
    register(new DeviceKind("dl1", "VSP E990", "hm900", FLAG_BIT_524288 | FLAG_BIT_8 | FLAG_BIT_2, "CGI-HM900DISPLAY", "hm900", 16416));

    register(new DeviceKind("dl1", "HUS Storage", "hus", FLAG_BIT_2048 | FLAG_BIT_32 | FLAG_BIT_16 | FLAG_BIT_8, "CGI-DF850DISPLAY", "hus", 4304));

    register(new DeviceKind("dl1", "AMS2000 Storage", "ams2k", FLAG_BIT_2048 | FLAG_BIT_32 | FLAG_BIT_16 | FLAG_BIT_8, "CGI-DF800DISPLAY", "ams2k", 4288));

    register(new DeviceKind("dl2", "Hitachi Advanced Server DS7000", "bull", FLAG_BIT_524288 | FLAG_BIT_64 | FLAG_BIT_8, "CGI-BULLDISPLAY", "bull", 12304));
    register(new DeviceKind("dl2", "Hitachi Advanced Server HA800", "hpe", FLAG_BIT_524288, "CGI-HPEDISPLAY", "hpe", 12368));

    register(new DeviceKind("dl2", "Quanta", "quantaSino", FLAG_BIT_2048 | FLAG_BIT_4, "CGI-QUANTASINODISPLAY", "quanta2u", 8640));

    register(new DeviceKind("dl2", "Hitachi CB 2500", "cb2500", FLAG_BIT_16777216, "CGI-CB2500DISPLAY", "cb2500", 12912));

    register(new DeviceKind("dl2", "Hitachi CB 500", "cb500", FLAG_BIT_16777216, "CGI-CB500DISPLAY", "cb500", 12400));

    register(new DeviceKind("dl2", "Hitachi CB2000", "hsbs", FLAG_BIT_16777216 | FLAG_BIT_2048 | FLAG_BIT_4, "CGI-SYMPHONY", "symphony", 8368));

    register(new DeviceKind("dl2", "Hitachi CB2000 I/O Expansion Unit (IOEU)", "hsbe", FLAG_BIT_2048 | FLAG_BIT_4, "CGI-SYMPHONYIOEU", "cbioexp", 8624));

    register(new DeviceKind("dl2", "Hitachi CR xM (CR 2x0H/S)", "crxm", 0, "CGI-CR220DISPLAY", "cr2x0hs", 12656));

    register(new DeviceKind("dl4", "Hitachi Content Platform (HCP)", "hcp", FLAG_BIT_524288 | FLAG_BIT_2048 | FLAG_BIT_8 | FLAG_BIT_4, "CGI-HCPDISPLAY", "hcp", 8816));

    register(new DeviceKind("dl4", "HCP S Series Node", "hcpsx0", FLAG_BIT_524288 | FLAG_BIT_8, "CGI-HCPSX0DISPLAY", "hcpsx0", 12464));

    register(new DeviceKind("dl4", "HCP-AW (HCP-Anywhere)", "hcpaw", FLAG_BIT_2048 | FLAG_BIT_8 | FLAG_BIT_4, "CGI-HCPAWDISPLAY", "hcpaw", 9328));

    register(new DeviceKind("dl4", "HCP-CS", "hcpcs", FLAG_BIT_524288 | FLAG_BIT_256, "CGI-HCPCSDISPLAY", "hcpcs", 12560));

    register(new DeviceKind("dl4", "HDI, HCO, HNAS F", "hdi", FLAG_BIT_8, "CGI-HDIDISPLAY", "hdi", 12336));

    register(new DeviceKind("dl4", "Hitachi NAS (HNAS) Server Management Unit (SMU)", "hsmu", FLAG_BIT_524288, "CGI-HSMUDISPLAY", "smu", 12416));

    register(new DeviceKind("dl4", "Hitachi NAS (HNAS) Server", "hsms", FLAG_BIT_2097152, "CGI-HSMUSERVER_DISPLAY", "hnas-server", 12672));

    try
    {
      // Set before the queued configs are applied, so a queued value overrides the 3. saveConfig
      // treats 3 as the default for these two codes.
      getByExportName("smu").pollMultiple = 3;
      getByExportName("hnas-server").pollMultiple = 3;
    }
    catch (NullPointerException pex) {
      EventLog.log(90600, "FAILED TO SET HNAS POLL MULTIPLES");
    }

    register(new DeviceKind("dl4", "Hitachi Ops Center Automator", "had", FLAG_BIT_524288 | FLAG_BIT_262144 | FLAG_BIT_16, "CGI-HADDISPLAY", "had", 12544));

    register(new DeviceKind("dl4", "Hitachi Content Intelligence", "hci", FLAG_BIT_524288, "CGI-HCIDISPLAY", "hci", 12528));

    register(new DeviceKind("dl4", "Hitachi UCP Advisor", "ucpadv", FLAG_BIT_524288, "CGI-UCPADVDISPLAY", "ucpadv", 12704));

    register(new DeviceKind("dl4", "Hitachi UCP Director", "ucpdir", FLAG_BIT_524288, "CGI-UCPDIRDISPLAY", "ucpdir", 12448));

    register(new DeviceKind("dl4", "Hitachi Ops Center Protector", "hdid", FLAG_BIT_524288 | FLAG_BIT_262144, "CGI-HDIDDISPLAY", "hdid", 12352));

    register(new DeviceKind("dl4", "Hitachi Protection Platform (HPP-S)", "s2100", FLAG_BIT_524288, "CGI-HPPS2100DISPLAY", "hpp", 12480));

    register(new DeviceKind("dl3", "Brocade Switch or Director", "bd", 804876, "CGI-BROCADEDISPLAY", "brocade", 8208));

    register(new DeviceKind("dl3", "Brocade (Foundry) Switch", "bd", FLAG_BIT_262144 | FLAG_BIT_65536 | FLAG_BIT_4, "CGI-BROCADEDISPLAY", "foundry", 8720));

    register(new DeviceKind("dl3", "Cisco Switch or Director", "cisco", FLAG_BIT_524288 | FLAG_BIT_2048 | FLAG_BIT_4, "CGI-CISCODISPLAY", "cisco", 8224));

    register(new DeviceKind(null, "Generic Switch", null, 0, "CGI-FCDISPLAY", "fc", 8192));

    register(new DeviceKind("", "Hitachi Enterprise Raid Local Only Monitor - VSP 5x00/H, VSP G/F1x00, VSP, HUS VM", "usp", 0, "CGI-USPDISPLAY", "usp", 12384));

    register(new DeviceKind("", "MIB Walk SNMP Test", "walk", FLAG_BIT_2048 | FLAG_BIT_4 | FLAG_BIT_1, null, null, 8336));

    // Each entry has the form exportName:multiple. For example, "hdid:2" splits at index 4 into
    // "hdid" and "2". A value of zero or less is ignored. A missing colon, a non-numeric value or
    // an unknown name throws, and the entry is silently skipped.
    for (String pollConfig : (LinkedList<String>) pendingPollConfigs) {
      try {
        int pos = pollConfig.indexOf(':');
        String exportName = pollConfig.substring(0, pos);
        String smult = pollConfig.substring(pos + 1);
        int multiple;
        if ((multiple = Integer.parseInt(smult)) > 0) {
          ((DeviceKind) byExportName.get(exportName)).pollMultiple = multiple;
        }
      } catch (Exception ex) {
      }
    }
    // Cleared here, so queuePollConfig and queueDisabled must be called before initDevices for
    // their entries to take effect.
    pendingPollConfigs.clear();

    // An unknown export name gives a null from the map; the resulting exception is swallowed and
    // that entry is skipped.
    for (String pending : (LinkedList<String>) pendingDisabled) {
      try {
        ((DeviceKind) byExportName.get(pending)).disabled = true;
      }
      catch (Exception ex) {
      }
    }
    pendingDisabled.clear();
  }

  final boolean isEnabled() {
    if (!this.disabled) {
      return true;
    }
    return false;
  }

  static String buildDevTypeScript()
  {
    StringBuilder sb = new StringBuilder(2000);
    // Slot 0 is the placeholder choice. ipos advances only for entries actually written, so the
    // indexes stay contiguous when kinds are disabled or lack a short name.
    sb.append("top.devType[0]=new top.DevType( \"\", \"x\",\"none\",\"--select device type from following list--\" );\r\n");
    int ipos = 1;
    for (DeviceKind device : (LinkedList<DeviceKind>) devices) {
      if ((device.shortName != null) && (!device.disabled))
      {
        sb.append("top.devType[");
        sb.append(ipos++);
        sb.append("] = new top.DevType( \"");
        sb.append(device.group);
        sb.append("\", \"");
        sb.append(device.flagLetters);
        sb.append("\", \"");
        sb.append(device.shortName);
        sb.append("\", \"");
        sb.append(device.description);
        sb.append("\" );\r\n");
      }
    }

    return sb.toString();
  }

  static void queueDisabled(String exportName) {
    pendingDisabled.add(exportName);
  }

  static void queuePollConfig(String cfgString) {
    pendingPollConfigs.add(cfgString);
  }

  /**
   * Joins every export name with ", ", leaving a trailing separator.
   */
  private static void logExportMap() {
    Set eset = byExportName.keySet();
    StringBuilder sb = new StringBuilder("ExportMap: ");
    for (String name : (Set<String>) eset) {
      sb.append(name);
      sb.append(", ");
    }

    EventLog.log(90499, sb.toString());
  }

  static String buildHtmlTable(int maxMul)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<p><table><tr><th>Device Type</th><th>Export Name</th><th>Multiple</th><th>Disable?</th><th>Extended Poll</th></tr>\r\n");
    for (DeviceKind device : (LinkedList<DeviceKind>) devices) {
      if (device.exportName == null) {
        continue;
      }

      // A disabled kind styles its description and export-name cells as dtdisab.
      String td = device.disabled ? "<td class=\"dtdisab\">" : "<td>";
      sb.append("<tr>");
      sb.append(td);
      sb.append(device.description);
      sb.append("</td>");
      sb.append(td);
      sb.append(device.exportName);
      sb.append("</td>");
      // A disabled kind gets no poll_ input, so applyConfig finds no parameter for it and keeps
      // its multiple.
      if (device.disabled) {
        sb.append("<td class=\"dtdisab\">");
        sb.append(device.pollMultiple);
        sb.append("</td>");
      }
      else {
        sb.append("<td><input type=\"text\" name=\"poll_");
        sb.append(device.exportName);
        sb.append("\" value=\"");
        sb.append(device.pollMultiple);
        // Browser-side range check from 1 to maxMul; the description is passed as the message
        // label.
        sb.append("\" size=\"3\" maxlength=\"3\" onBlur=\"top.checkMinMax( this, 1, ");
        sb.append(maxMul);
        sb.append(", '");
        sb.append(device.description);
        sb.append("')\"/></td>");
      }

      // The checkbox name disable_<exportName> is what applyConfig reads back.
      sb.append("<td><input type=\"checkbox\" name=\"disable_");
      sb.append(device.exportName);
      sb.append("\"");
      if (device.disabled) {
        sb.append(" checked");
      }
      sb.append("/></td>");

      if ((device.exportName.equals("hus")) || (device.exportName.equals("ams2k")) || (device.exportName.equals("sms")))
      {
        sb.append(td + ConfigManager.getIntOrDefault("PollMajorInterval", 360) + " minutes</td>");
      } else if (device.exportName.equals("cisco")) {
        // Dividing the period by 60000 turns milliseconds into whole minutes, truncating; for
        // example, 90000 shows as 1.
        sb.append(td + CiscoSys.fullScanPeriod / 60000L + " minutes</td>");
      } else if (device.exportName.equals("hnas-server")) {
        sb.append(td + "24 hours</td>");
      }
      else {
        sb.append("<td><br></td>");
      }
      sb.append("</tr>\r\n");
    }

    return sb.toString();
  }

  /**
   * Carries the same content as buildHtmlTable, with an empty Extended Poll value for kinds that
   * have none.
   */
  static XmlElement buildDeviceTree()
  {
    XmlElement root = new XmlElement("deviceList");
    root.setIndent(1);
    for (DeviceKind device : (LinkedList<DeviceKind>) devices) {
      if (device.exportName == null) {
        continue;
      }

      XmlElement e1 = new XmlElement(device.exportName);
      e1.setAttribute("Device Type", device.description);
      e1.setAttribute("Multiple", device.pollMultiple);
      e1.setAttribute("Disabled", device.disabled);
      String extended = "";
      if ((device.exportName.equals("hus")) || (device.exportName.equals("ams2k")) || (device.exportName.equals("sms")))
      {
        extended = ConfigManager.getIntOrDefault("PollMajorInterval", 360) + " minutes";
      }
      else if (device.exportName.equals("cisco")) {
        extended = CiscoSys.fullScanPeriod / 60000L + " minutes";
      }
      else if (device.exportName.equals("hnas-server")) {
        extended = "24 hours";
      }
      e1.setAttribute("Extended Poll", extended);
      // Each kind's element is wrapped in an unnamed XmlElement before it is added to the root.
      XmlElement e2 = new XmlElement();
      e2.addChild(e1);
      root.addChild(e2);
    }

    return root;
  }

  static void applyConfig(DevPollingCgi dpcgi)
  {
    int changes = 0;
    for (DeviceKind device : (LinkedList<DeviceKind>) devices) {
      if (device.exportName == null) {
        continue;
      }
      int newMult = device.pollMultiple;
      try {
        String smult;
        // A missing parameter keeps the current multiple. A non-numeric one is logged and also
        // keeps it. A parsed value is stored as is.
        if ((smult = dpcgi.getParameter("poll_" + device.exportName)) != null) {
          newMult = Integer.parseInt(smult);
        }
      } catch (Exception ex) {
        EventLog.log(90600, "Invalid Multiple: " + dpcgi.getParameter(new StringBuilder().append("poll_").append(device.exportName).toString()));
      }

      if (newMult != device.pollMultiple) {
        EventLog.log(90101, "Device Type " + device.description + " Poll Multiple changed from " + device.pollMultiple + " to " + newMult);

        device.pollMultiple = newMult;
        changes = 1;
      }

      // A checked box arrives as "on" or "true"; an absent parameter means the kind is enabled.
      boolean newdisab = ("on".equalsIgnoreCase(dpcgi.getParameter("disable_" + device.exportName))) || ("true".equalsIgnoreCase(dpcgi.getParameter("disable_" + device.exportName)));
      if (newdisab != device.disabled) {
        EventLog.log(90102, "Device Type " + device.description + " now " + (newdisab ? "Disabled" : "Enabled"));

        device.disabled = newdisab;
        changes = 1;
      }

    }

    // The configuration is saved only when at least one multiple or disable flag changed.
    if (changes != 0)
    {
      ConfigManager.saveConfig();
    }
  }

  private static void updateConfigVector(Vector cfgvect)
  {
    // Walks backwards so each remove does not shift the entries still to be visited.
    for (int ii = cfgvect.size() - 1; ii >= 0; ii--) {
      String li = "";
      try
      {
        li = (String)cfgvect.elementAt(ii);
        if (li == null) {
          li = "";
        } else {
          // The length and '#' checks run before trimming. Lines under 10 characters and comments
          // are left in place.
          if ((li.length() < 10) || (li.startsWith("#"))) {
            continue;
          }
          li = li.trim();
          li = li.toLowerCase();
          if ((li.startsWith("devicedisable")) || (li.startsWith("pollmultiple")))
          {
            cfgvect.remove(ii);
          }
        }
      }
      catch (Exception ex) {
        EventLog.log(90603, "Failed to Delete Config Entry: " + li + " - " + ex);
      }

    }

    // Appends fresh entries after the old ones are removed. A multiple counts as non-default here
    // whenever it differs from 1.
    for (DeviceKind device : (LinkedList<DeviceKind>) devices)
      if (device.exportName != null)
      {
        if (device.disabled) {
          cfgvect.addElement("DeviceDisable = " + device.exportName);
        }

        if (device.pollMultiple != 1) {
          cfgvect.addElement("PollMultiple  = " + device.exportName + ":" + device.pollMultiple);
        }
      }
  }

  static void saveConfig(BufferedWriter bw)
  {
    try {
      for (DeviceKind device : (LinkedList<DeviceKind>) devices)
        if (device.exportName != null)
        {
          if (device.disabled) {
            bw.write("DeviceDisable = " + device.exportName);
            bw.newLine();
          }
          // smu (12416) and hnas-server (12672) default to 3, matching initDevices. Their lines
          // are written only when the multiple differs from 3, so a multiple of 1 for them is
          // written.
          int defaultMult = 1;
          switch (device.code) {
          case 12416:
          case 12672:
            defaultMult = 3;
          }

          if (device.pollMultiple != defaultMult) {
            bw.write("PollMultiple  = " + device.exportName + ":" + device.pollMultiple);

            bw.newLine();
          }
        }
    }
    catch (Exception ex) {
      EventLog.log(90600, "FAILED TO WRITE DEVICE POLLING CFG ! - " + ex);
    }
  }
}
