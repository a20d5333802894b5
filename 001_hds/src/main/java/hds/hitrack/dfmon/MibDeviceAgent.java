/*
 * Answers SNMP Get and GetNext requests from device data and sends device traps through one
 * Snmpagent, whose shared object list holds first the incoming OIDs and then the answer or trap
 * variables. AgentEventHandler turns agent callbacks into calls on handleGet and handleGetNext.
 * Each checks the read community, finds the OID in the loaded MIB, and fills the object list
 * through resolveValue, which reads Device records. GetNext walks the htmDevices subtree with a
 * four-number cursor moved by advanceStage, advanceSubStage, advanceIndex and findDevice. sendTrap
 * depends on MibEventHandler to capture the matching trap node while listTraps runs.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.Mibbrowser;
import telbeno.MibbrowserTrapNodeEvent;
import telbeno.SNMPObject;
import telbeno.SNMPObjectList;
import telbeno.Snmpagent;
import telbeno.SnmpagentGetNextRequestEvent;
import telbeno.SnmpagentGetRequestEvent;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;

final class MibDeviceAgent {
  private static final String MIB_FILE_NAME = "htmMib.mib";
  private static final int DEFAULT_PORT = 9000;
  private static final int STAGE_0 = 0;
  private static final int STAGE_1 = 1;
  private static final int STAGE_2 = 2;
  private static final int STAGE_3 = 3;
  private static final int STAGE_4 = 4;
  private static final int STAGE_5 = 5;
  private static final int STAGE_6 = 6;
  private static final int STAGE_7 = 7;
  private static final int STAGE_8 = 8;
  private static final int STAGE_9 = 9;
  private static final int STAGE_10 = 10;
  private static final int STAGE_11 = 11;
  private static final int STAGE_12 = 12;
  private static final int STAGE_13 = 13;
  private static final int STAGE_14 = 14;
  private static final int STAGE_15 = 15;
  private static final int STAGE_16 = 16;
  private static final int STAGE_17 = 17;
  private static final int STAGE_18 = 18;
  private static int pollLevel = 1;
  private static int eventLevel = 2;
  private static int trapLevel = 3;
  private static final byte[] EMPTY_BYTES = new byte[0];
  /**
   * Time of the last configuration load. Starting at time zero makes the first loadConfig check
   * compare against the epoch.
   */
  private static Date startTime = new Date(0L);
  private static String mibDirectory = "library";
  /**
   * OID of htmDevices, looked up by name on the first GetNext and then kept, as text and as parsed
   * components, for every later request.
   */
  private static String devicesOidText = null;
  private static int[] devicesOid = null;
  /**
   * Trap destinations from SNMPRemoteMgrList, each a host with an optional port.
   */
  private static List remoteManagers = null;
  private static Credentials trapSecurity;
  private static Credentials readSecurity;
  private static Credentials writeSecurity;
  private static int agentPort = 162;
  /**
   * Set only after the MIB loads. While it is false, sendTrap returns at once.
   */
  private boolean ready = false;
  private int[] unusedOid;
  /**
   * Text produced by the last resolveValue call. Callers use it both as answer bytes and in the
   * log, and it holds error text when resolveValue returns false.
   */
  private String lastValue;
  /**
   * Name searched for during listTraps. MibEventHandler compares each trap node with it and stores
   * a match in trapRecord.
   */
  String trapName;
  private long lastDeviceNumber;
  private Device currentDevice;
  private Snmpagent agent;
  private Mibbrowser mib;
  MibbrowserTrapNodeEvent trapRecord;
  List mibNodes;
  /**
   * Single instance, created or replaced by initialize.
   */
  static MibDeviceAgent instance = null;

  private MibDeviceAgent() {
    // Configuration is loaded first so that agentPort and mibDirectory hold configured values
    // before the agent is set up.
    loadConfig();
    this.mibNodes = new LinkedList();
    try {
      this.agent = new Snmpagent();
      this.agent.setRuntimeLicense(ConfigManager.buildKey(2));
      this.agent.addSnmpagentEventListener(new AgentEventHandler(this, this.agent));
      this.agent.setSNMPVersion(2);
      this.agent.setLocalPort(agentPort);
      this.agent.setActive(true);
      this.mib = new Mibbrowser();
      this.mib.setRuntimeLicense(ConfigManager.buildKey(2));
      // If the MIB listener cannot be added, construction stops here with ready still false, so no
      // traps are ever sent.
      if (!registerMibListener(this.mib)) {
        return;
      }
      // The listener was added before loadMib, so events raised while loading reach this instance.
      this.mib.loadMib(mibDirectory + File.separator + MIB_FILE_NAME);
      this.ready = true;
      Logger.log(9100, "MIB successfully loaded");
      if (ConfigManager.hasFlags(64)) {
        Logger.log(0, "Unresolved: " + this.mib.config("UndefinedSymbols"));
      }
    } catch (TelbeNoException e) {
      Logger.log(9600, "Error Loading MIB: " + e);
    } catch (TooManyListenersException e2) {
      Logger.log(9600, "Too Many Agent Listeners");
    }
  }

  private boolean registerMibListener(Mibbrowser browser) {
    try {
      browser.addMibbrowserEventListener(new MibEventHandler(this));
      return true;
    } catch (TooManyListenersException e) {
      Logger.log(9600, "Too Many Agent Listeners");
      return false;
    }
  }

  private static boolean isCommunityAllowed(String community, boolean isSetRequest) {
    // Only read credentials of type 1 are accepted, and their field 1 must equal the request
    // community. A missing entry, or one of any other type, rejects every request.
    Credentials security = readSecurity;
    if (security == null || security.getType() != 1) {
      return false;
    }
    return ((CommunitySecurity) security).getFieldText(1).equals(community);
  }

  final synchronized void handleGet(SnmpagentGetRequestEvent ev, List list,
      StringBuilder response) {
    // Configuration is rechecked on every request, before the community test.
    loadConfig();
    response.append(
        "Get-> (" + ev.sourceAddress + ":" + ev.sourcePort + ") ");
    if (!isCommunityAllowed(ev.community, false)) {
      response.append("Wrong Community (" + ev.community + ")");
      return;
    }
    // width is the length of the longest requested OID and is used only to line up the debug log.
    int width = 0;
    for (String s : (List<String>) list) {
      if (s.length() > width) {
        width = s.length();
      }
    }
    if (list.size() > 1 && ConfigManager.hasFlags(64)) {
      response.append("Requesting " + list.size() + " OIDs:\r\n");
    }
    // The object list that AgentEventHandler just read is emptied here and refilled with one
    // answer object per requested OID, in request order.
    this.agent.getObjects().clear();
    for (String currentOid : (List<String>) list) {
      if (ConfigManager.hasFlags(64)) {
        response.append(currentOid);
        int pad = currentOid.length();
        // Padding runs from the OID's length up to width inclusive, so there is always at least
        // one space. With width 10, a 7-character OID gets 4 spaces.
        for (int z = pad; z <= width; z++) {
          response.append(' ');
        }
        response.append("= ");
      }
      try {
        this.mib.setExactMatch(false);
        this.mib.selectNode(currentOid);
      } catch (TelbeNoException e) {
        if (ConfigManager.hasFlags(64)) {
          response.append("NOT FOUND");
        }
        // An OID the MIB cannot select is answered with an empty value of type 128, and the loop
        // moves to the next OID.
        this.agent.getObjects().add(new SNMPObject(currentOid, EMPTY_BYTES, 128));
        continue;
      }
      // Nodes that come from another MIB file are refused the same way, so only nodes from
      // htmMib.mib get values.
      if (!this.mib.getNodeFileName().endsWith(MIB_FILE_NAME)) {
        if (ConfigManager.hasFlags(64)) {
          response.append("No Such Name");
        }
        this.agent.getObjects().add(new SNMPObject(currentOid, EMPTY_BYTES, 128));
      } else {
        // The last OID component is taken as the device number. For an OID ending in .42,
        // resolveValue reads device 42.
        int[] currentOidB = SnmpOid.parseOid(currentOid);
        if (resolveValue(this.mib.getNodeLabel(), this.mib.getNodeSyntax(),
            currentOidB[currentOidB.length - 1])) {
          this.agent.getObjects().add(new SNMPObject(currentOid, this.lastValue.getBytes(), this.mib.getNodeSyntax()));
        } else {
          this.agent.getObjects().add(new SNMPObject(currentOid, EMPTY_BYTES, 128));
        }
        if (ConfigManager.hasFlags(64)) {
          response.append("[" + this.mib.getNodeSyntax() + "] " + this.lastValue);
        }
      }
    }
    // The respond flag is reached only after every OID has an object. A wrong community returns
    // earlier without setting it.
    ev.respond = true;
  }

  private boolean advanceStage(int[] stageArray) {
    // Moves the cursor {stage, sub-stage, column, device} one step. Stage 0 becomes stage 1, and
    // stage 1 enters stage 2 at the first column and first device. Stage 2 advances within the
    // table. Any other stage returns false, which ends the walk.
    switch (stageArray[0]) {
      case 0:
        stageArray[0] = 1;
        return true;
      case 1:
        this.currentDevice = Device.lookupDevice();
        stageArray[0] = 2;
        return advanceSubStage(stageArray);
      case 2:
        return advanceSubStage(stageArray);
      default:
        return false;
    }
  }

  private boolean advanceSubStage(int[] stageArray) {
    // Sub-stage 0 is raised to 1. Only sub-stage 1 is handled, so any larger value ends the walk.
    switch (stageArray[1]) {
      case 0:
        stageArray[1] = 1;
        break;
      case 1:
        break;
      default:
        return false;
    }
    return advanceIndex(stageArray);
  }

  /**
   * The column index runs 1 to 15. Within a column the walk moves to the next device, and after the
   * last device it moves to the first device of the next column. For example, {2,1,3,7} becomes
   * {2,1,3,n}, where n is the device after 7.
   */
  private boolean advanceIndex(int[] stageArray) {
    // A column of 0 or less starts at column 1 with the device already in stageArray[3], without
    // moving past it.
    if (stageArray[2] <= 0) {
      stageArray[2] = 1;
      return findDevice(stageArray, false);
    }
    if (findDevice(stageArray, true)) {
      return true;
    }
    // Column 15 is the last, so when its devices run out the walk ends.
    if (stageArray[2] >= 15) {
      return false;
    }
    stageArray[2] = stageArray[2] + 1;
    // With the device reset to 0, the new column starts at device 0 if that record exists,
    // otherwise at the first device numbered above 0.
    stageArray[3] = 0;
    return findDevice(stageArray, false);
  }

  private boolean findDevice(int[] stageArray, boolean advance) {
    // With advance false, the device numbered stageArray[3] is kept if its record exists. With
    // advance true, the device after it is taken, and its number is written back to stageArray[3].
    this.lastDeviceNumber = (long) stageArray[3];
    try {
      this.currentDevice = (Device) DataStore.getSpecific2(this.lastDeviceNumber);
      if (this.currentDevice != null && !advance) {
        return true;
      }
      this.currentDevice = this.currentDevice.lookupDeviceFor();
      if (this.currentDevice == null) {
        return false;
      }
      stageArray[3] = this.currentDevice.getDeviceNumber();
      return true;
    } catch (Exception e) {
      // When the direct lookup does not complete, the device chain is scanned from the first
      // device for the first number above lastDeviceNumber. For last 7 and devices 3, 9 and 12, it
      // picks 9.
      this.currentDevice = null;
      this.currentDevice = Device.lookupDevice();
      while (this.currentDevice != null) {
        if (this.currentDevice.getDeviceNumber() > this.lastDeviceNumber) {
          stageArray[3] = this.currentDevice.getDeviceNumber();
          return true;
        }
        this.currentDevice = this.currentDevice.lookupDeviceFor();
      }
      return false;
    }
  }

  final synchronized void handleGetNext(SnmpagentGetNextRequestEvent ev, List list,
      StringBuilder response) {
    loadConfig();
    response.append("GetNext-> (" + ev.sourceAddress + ":" + ev.sourcePort + ") ");
    if (!isCommunityAllowed(ev.community, false)) {
      response.append("Wrong Community (" + ev.community + ")");
      return;
    }
    // htmDevices is resolved once by exact name. If the MIB lacks it, the request gets no answer
    // objects and respond is never set.
    if (devicesOidText == null) {
      try {
        this.mib.setExactMatch(true);
        this.mib.selectNode("htmDevices");
        devicesOidText = this.mib.getNodeOid();
        devicesOid = SnmpOid.parseOid(devicesOidText);
      } catch (TelbeNoException e) {
        response.append("Cannot find htmDevices in MIB");
        return;
      }
    }
    if (list.size() > 1 && ConfigManager.hasFlags(64)) {
      response.append("Requesting " + list.size() + " OIDs:\r\n");
    }
    this.agent.getObjects().clear();
    for (int ii = 0; ii < list.size(); ii++) {
      String rootOid = (String) list.get(ii);
      if (ConfigManager.hasFlags(64)) {
        response.append(rootOid + "= ");
      }
      StringBuilder subOid = new StringBuilder();
      int[] rootOidB = SnmpOid.parseOid(rootOid);
      int i;
      // Counts the leading components that match htmDevices, copying them into subOid.
      for (i = 0; i < rootOidB.length && i < devicesOid.length && rootOidB[i] == devicesOid[i]; i++) {
        if (subOid.length() > 0) {
          subOid.append('.');
        }
        subOid.append(rootOidB[i]);
      }
      // next is the first position that does not match. i is stepped back one so that a full match
      // leaves it on the last htmDevices component.
      int next = i;
      if (i > 0) {
        i--;
      }
      // Here the request matches fewer than all htmDevices components. If its first differing
      // component is larger, the request lies past the subtree and gets type 130, logged as
      // ENDofMIB. Otherwise, including a request shorter than htmDevices, the answer is
      // deviceCount.0. For example, the parent of an L-component htmDevices matches L-1
      // components, which leaves i at L-2.
      if (i < devicesOid.length - 1) {
        if (next < rootOidB.length && rootOidB[next] > devicesOid[next]) {
          response.append("ENDofMIB");
          this.agent.getObjects().add(new SNMPObject(rootOid, EMPTY_BYTES, 130));
        } else {
          try {
            this.mib.setExactMatch(true);
            this.mib.selectNode("deviceCount");
            if (resolveValue(this.mib.getNodeLabel(), this.mib.getNodeSyntax(), 0)) {
              this.agent.getObjects().add(new SNMPObject(this.mib.getNodeOid() + ".0", this.lastValue.getBytes(), this.mib.getNodeSyntax()));
            } else {
              this.agent.getObjects().add(new SNMPObject(this.mib.getNodeOid() + ".0", EMPTY_BYTES, 128));
            }
            if (ConfigManager.hasFlags(64)) {
              response.append(this.mib.getNodeOid() + ".0[" + this.mib.getNodeSyntax() + "] " + this.lastValue);
            }
          } catch (TelbeNoException e2) {
            if (ConfigManager.hasFlags(64)) {
              response.append("NOT FOUND");
            }
            this.agent.getObjects().add(new SNMPObject(rootOid, EMPTY_BYTES, 128));
          }
        }
      } else {
        // the four components following the matched prefix
        int[] unused = new int[4];
        // Components the request lacks stay 0, so a request for htmDevices itself gives the cursor
        // {0,0,0,0}.
        for (int k = 0; k < 4; k++) {
          unused[k] = 0;
          i++;
          if (i < rootOidB.length) {
            unused[k] = rootOidB[i];
          }
        }
        // Traced: {0,0,0,0} advances to {1,0,0,0} and is answered as htmDevices.1.0. A request for
        // htmDevices.1.0 then moves to stage 2 at column 1 and the first device found, giving
        // htmDevices.2.1.1.n.
        if (advanceStage(unused)) {
          // Stage 1 answers htmDevices.1 with instance unused[1]. Stage 2 uses stage, sub-stage
          // and column, followed by the device number. A request for htmDevices.2.1.3.7 answers
          // htmDevices.2.1.3.n, where n is the device after 7.
          for (i = 0; i < (unused[0] == 1 ? 1 : 3); i++) {
            subOid.append('.');
            subOid.append(unused[i]);
          }
          try {
            // The node is selected by the stage, sub-stage and column prefix alone. The instance
            // component is appended afterwards, so it appears in the answer OID but not in the MIB
            // search.
            this.mib.setExactMatch(false);
            this.mib.selectNode(subOid.toString());
            subOid.append('.');
            if (unused[0] == 1) {
              subOid.append(unused[1]);
            } else {
              subOid.append(unused[3]);
            }
            // In stage 1, unused[3] is 0, so unless the label is deviceCount the value is read for
            // device number 0.
            if (resolveValue(this.mib.getNodeLabel(), this.mib.getNodeSyntax(), unused[3])) {
              this.agent.getObjects().add(new SNMPObject(subOid.toString(), this.lastValue.getBytes(), this.mib.getNodeSyntax()));
            } else {
              this.agent.getObjects().add(new SNMPObject(subOid.toString(), EMPTY_BYTES, 128));
            }
            if (ConfigManager.hasFlags(64)) {
              response.append("[" + this.mib.getNodeSyntax() + "] " + this.lastValue);
            }
          } catch (TelbeNoException e3) {
            if (ConfigManager.hasFlags(64)) {
              response.append("NOT FOUND");
              if (list.size() > 1) {
                response.append("\r\n");
              }
            }
            this.agent.getObjects().add(new SNMPObject(rootOid, EMPTY_BYTES, 128));
          }
        } else {
          // When the cursor cannot advance, because the last column is exhausted or the stage is
          // unknown, the requested OID is answered with type 130.
          this.agent.getObjects().add(new SNMPObject(rootOid, EMPTY_BYTES, 130));
        }
      }
    }
    ev.respond = true;
  }

  static void initialize() {
    // Replaces any earlier instance. The constructor opens the agent port and loads the MIB.
    instance = new MibDeviceAgent();
  }

  private boolean resolveValue(String nodeLabel, int nodeSyntax, int deviceNumber) {
    // Anything after the first '.' in the label is dropped and the rest is compared in lower case,
    // so "deviceStatus.5" is handled as "devicestatus".
    int p = nodeLabel.indexOf(46);
    if (p > 0) {
      nodeLabel = nodeLabel.substring(0, p);
    }
    String label = nodeLabel.toLowerCase();
    this.lastValue = "NOT_SET";
    if (label.startsWith("device")) {
      Device device;
      try {
        // deviceCount ignores deviceNumber. It walks the chain from Device.lookupDevice and counts
        // devices whose low four status bits are not all zero.
        if ("devicecount".equals(label)) {
          int count = 0;
          for (Device cur = Device.lookupDevice(); cur != null; cur = cur.lookupDeviceFor()) {
            if ((cur.getStatusBits() & 15) != 0) {
              count++;
            }
          }
          this.lastValue = Integer.toString(count);
          return true;
        }
        // Every other label reads the single device named by deviceNumber. An exception from the
        // lookup or from reading the device lands in the catch, which returns false with the error
        // text in lastValue.
        device = (Device) DataStore.getSpecific2((long) deviceNumber);
        switch (nodeSyntax) {
          case 2:
          case 6:
            if ("devicestatus".equals(label)) {
              // The low four status bits are mapped as follows: 1 to 5 are unchanged, 6 is
              // reported as 4, and 0 or 7 to 15 are reported as 6.
              int value = device.getStatusBits() & 15;
              switch (value) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                  break;
                case 6:
                  value = 4;
                  break;
                default:
                  value = 6;
                  break;
              }
              this.lastValue = Integer.toString(value);
              return true;
            } else if ("devicenumber".equals(label)) {
              this.lastValue = Integer.toString(deviceNumber);
              return true;
            } else {
              // Other integer labels still return true, so the caller sends this explanatory text
              // as the value.
              this.lastValue = "No Integer value for " + nodeLabel;
              return true;
            }
          // Syntax 4 answers with the device's field looked up by the lower-case label.
          case 4:
            this.lastValue = device.getFieldValue(label);
            return true;
          // Any other syntax returns false, so callers send an empty value of type 128 instead.
          default:
            this.lastValue = "Invalid OID type [" + nodeSyntax + "]";
            return false;
        }
      } catch (Exception e) {
        this.lastValue = "Failed to read " + nodeLabel + ":" + deviceNumber + " - " + e;
        return false;
      }
    } else {
      this.lastValue = "Invalid NodeLabel: " + nodeLabel;
      return false;
    }
  }

  private static void loadConfig() {
    // Reloads only when ConfigManager.isBeforeLoad(startTime) holds, then stamps startTime with
    // the current time. Each setting falls back to its current or built-in default.
    if (ConfigManager.isBeforeLoad(startTime)) {
      startTime = new Date();
      mibDirectory = ConfigManager.getStringOrDefault("library", mibDirectory);
      remoteManagers = new LinkedList();
      // The list is split on commas and blank entries are dropped: "a, ,b:1162" gives two
      // managers, "a" and "b:1162".
      for (String ip : ConfigManager.getStringOrDefault("SNMPRemoteMgrList", "").split(",")) {
        String ip2 = ip.trim();
        if (ip2.length() > 0) {
          remoteManagers.add(ip2);
        }
      }
      // Each security name, defaulting to "None", is looked up in SecurityRegistry. A null trap
      // entry is reported later by sendTrap.
      trapSecurity = SecurityRegistry.lookup(ConfigManager.getStringOrDefault("SnmpAgentTrapName", "None"));
      readSecurity = SecurityRegistry.lookup(ConfigManager.getStringOrDefault("SnmpAgentReadName", "None"));
      writeSecurity = SecurityRegistry.lookup(ConfigManager.getStringOrDefault("SnmpAgentWriteName", "None"));
      agentPort = ConfigManager.getIntOrDefault("SnmpAgentLocalPort", agentPort);
    }
  }

  final synchronized void sendTrap(Device record, int trapCode) {
    String message = null;
    StringBuilder response = new StringBuilder("Send Trap [" + trapCode + "] ");
    // Nothing is sent or logged before the MIB has loaded.
    if (!this.ready) {
      return;
    }
    // A null record is ignored, as is one whose status bits outside the low four equal 8336.
    if (record != null && (record.getStatusBits() & 65520) != 8336) {
      loadConfig();
      // The checks run in order: missing trap credentials, type 3, a type other than 1, then no
      // managers. The first one that fails is logged and stops the trap.
      if (trapSecurity == null) {
        message = "Trap Security ID '" + ConfigManager.getStringOrDefault("SnmpAgentTrapName", "None") + "' doesn't exist";
      } else if (trapSecurity.getType() == 3) {
        message = " Traps Disabled";
      } else if (trapSecurity.getType() != 1) {
        message = " Invalid Trap Security: " + trapSecurity.getType() + trapSecurity.getFieldText(0);
      } else if (remoteManagers == null || remoteManagers.size() <= 0) {
        message = " No Remote Network Managers defined";
      }
      if (message != null) {
        Logger.log(9500, message);
        return;
      }
      this.trapName = "NOT_SET";
      this.trapRecord = null;
      // Codes other than 1 to 3 leave trapName as NOT_SET, which matches no trap node and ends at
      // the No Trap Device Record log.
      switch (trapCode) {
        case 1:
          this.trapName = "htmDeviceFail";
          break;
        case 2:
          this.trapName = "htmDeviceCommFail";
          break;
        case 3:
          this.trapName = "htmDeviceDisable";
          break;
      }
      response.append(this.trapName);
      // trapRecord was reset above and is set only by MibEventHandler.trapNode for a node named
      // trapName, so the check below tests whether this listTraps call reported one.
      try {
        this.mib.listTraps();
      } catch (TelbeNoException e) {
        response.append(" *FAILED! -" + e.getMessage());
      }
      if (this.trapRecord == null) {
        response.append(" No Trap Device Record");
        Logger.log(9500, response.toString());
        return;
      }
      // The object list shared with request handling is reused for the trap variables, so it is
      // cleared first.
      SNMPObjectList objs = this.agent.getObjects();
      objs.clear();
      // The first variable is the uptime: milliseconds since ConfigManager.startTime divided by
      // 10, so 12,345 ms is sent as 1234.
      objs.add(new SNMPObject("1.3.6.1.2.1.1.3.0", new Long((new Date().getTime() - ConfigManager.startTime.getTime()) / 10).toString().getBytes(), 67));
      // The second names the trap by appending the trap code to a fixed prefix, so code 2 ends in
      // .4.2.
      objs.add(new SNMPObject("1.3.6.1.6.3.1.1.4.1.0", ("1.3.6.1.4.1.5224.17.1.4." + trapCode).getBytes(), 6));
      try {
        this.agent.config("TrapCommunity=" + trapSecurity.getFieldText(1));
        this.agent.setSNMPVersion(2);
        if (ConfigManager.hasFlags(64)) {
          response.append(" Include variables:\r\n");
        }
        // Braces in trapVariables become spaces, then the text is split on commas and trimmed, so
        // "{ deviceNumber, deviceStatus }" yields two labels.
        for (String label : this.trapRecord.trapVariables.replaceAll("[\\{\\}]", " ").split(",")) {
          String label2 = label.trim();
          if (ConfigManager.hasFlags(64)) {
            response.append(label2 + " = ");
          }
          try {
            this.mib.setExactMatch(true);
            this.mib.selectNode(label2);
          } catch (TelbeNoException e2) {
            if (ConfigManager.hasFlags(64)) {
              response.append(" No Data!\r\n");
            }
            // Labels that are not found in the MIB are skipped.
            continue;
          }
          // Each variable's OID is its node OID plus the device number. Values that resolveValue
          // rejects are left out of the trap, though their text is still logged when flag 64 is
          // set.
          if (resolveValue(label2, this.mib.getNodeSyntax(), record.getDeviceNumber())) {
            objs.add(new SNMPObject(this.mib.getNodeOid() + "." + record.getDeviceNumber(), this.lastValue.getBytes(), this.mib.getNodeSyntax()));
          }
          if (ConfigManager.hasFlags(64)) {
            response.append("[" + this.mib.getNodeSyntax() + "] " + this.lastValue + "\r\n");
          }
        }
        if (ConfigManager.hasFlags(64)) {
          response.append("Send To: ");
        }
        for (String remote : (List<String>) remoteManagers) {
          response.append(" " + remote);
          // A port in the manager entry is parsed, defaulting to 162, and handed on as the trap port.
          IpAddressPort ipa = new IpAddressPort(remote, 162);
          // The port is set before each send, so every manager gets its own port.
          this.agent.config("TrapPort=" + ipa.port);
          this.agent.sendTrap(ipa.host, "1.3.6.1.4.1.5224." + this.trapRecord.specificTrap);
        }
      } catch (TelbeNoException e3) {
        // A library failure stops the remaining managers, and the text built so far is still
        // logged below.
        Logger.log(9600, "Failed to send Device Trap - " + e3);
      }
      Logger.log(9100, response.toString());
    }
  }
}
