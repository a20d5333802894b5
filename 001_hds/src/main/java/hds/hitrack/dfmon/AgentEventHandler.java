/*
 * Receives callbacks from the SNMP agent, passes Get and GetNext requests on to the owning
 * MibDeviceAgent, and logs the rest. For both request kinds, the requested OIDs are first copied
 * out of the agent's object list. The owner's handler then fills that same list with the answer
 * and writes a trace into the shared log buffer. The buffer is logged once the handler returns or
 * throws. Bad packets, errors, discovery, cache and ready-to-send events are only logged, with
 * packet dumps added when configuration flags allow. The bulk, set, report, password and
 * security-level callbacks are empty.
 */
package hds.hitrack.dfmon;

import telbeno.SNMPObjectList;
import telbeno.Snmpagent;
import telbeno.SnmpagentBadPacketEvent;
import telbeno.SnmpagentCacheEntryEvent;
import telbeno.SnmpagentDiscoveryRequestEvent;
import telbeno.SnmpagentErrorEvent;
import telbeno.SnmpagentEventListener;
import telbeno.SnmpagentGetBulkRequestEvent;
import telbeno.SnmpagentGetNextRequestEvent;
import telbeno.SnmpagentGetRequestEvent;
import telbeno.SnmpagentGetUserPasswordEvent;
import telbeno.SnmpagentGetUserSecurityLevelEvent;
import telbeno.SnmpagentHashPasswordEvent;
import telbeno.SnmpagentPacketTraceEvent;
import telbeno.SnmpagentReadyToSendEvent;
import telbeno.SnmpagentReportEvent;
import telbeno.SnmpagentSetRequestEvent;

import java.util.LinkedList;
import java.util.List;

final class AgentEventHandler implements SnmpagentEventListener {
  private static final int DEFAULT_PORT = 9000;
  private MibDeviceAgent owner;
  private Snmpagent agent;
  /**
   * Reused by every Get and GetNext: it is cleared at the start of each, filled by the owner, then
   * logged as a whole.
   */
  private StringBuilder logBuffer;

  AgentEventHandler(MibDeviceAgent mda, Snmpagent a) {
    this.owner = mda;
    this.agent = a;
    this.logBuffer = new StringBuilder();
  }

  public final void badPacket(SnmpagentBadPacketEvent ev) {
    Logger.log(9500, "Bad Packet (" + ev.errorCode + ") from " + ev.sourceAddress + ":" + ev.sourcePort + " - " + ev.errorDescription);
    if (ConfigManager.hasFlags(64)) {
      // The hex dump of the whole packet appears only when config flag 64 is set.
      Logger.log(9401, StringUtil.formatBytes(ev.packet, 0, ev.packet.length, false));
    }
    // The event's report flag is set for every bad packet, whatever the config flags.
    ev.report = true;
  }

  public final void cacheEntry(SnmpagentCacheEntryEvent ev) {
    Logger.log(9100, "Cache Entry " + ev.user);
  }

  public final void discoveryRequest(SnmpagentDiscoveryRequestEvent ev) {
    Logger.log(9100, "Discovery Request " + ev.user);
  }

  public final void error(SnmpagentErrorEvent ev) {
    Logger.log(9500, "SNMP Agent Error (" + ev.errorCode + ") - " + ev.description);
  }

  public final void getBulkRequest(SnmpagentGetBulkRequestEvent snmpagentGetBulkRequestEvent) {
  }

  public final void getNextRequest(SnmpagentGetNextRequestEvent ev) {
    this.logBuffer.setLength(0);
    try {
      // The requested OIDs are copied out first because handleGetNext clears the agent's object
      // list and refills it with the answer objects.
      List oidList = new LinkedList();
      SNMPObjectList requestedObjects = this.agent.getObjects();
      for (int i = 0; i < requestedObjects.size(); i++) {
        oidList.add(requestedObjects.item(i).getOid());
      }
      this.owner.handleGetNext(ev, oidList, this.logBuffer);
    } catch (Exception e) {
      Logger.log(9600, "EXCEPTION IN GETNEXT ! " + e);
    }
    Logger.log(9100, this.logBuffer.toString());
  }

  public final void getRequest(SnmpagentGetRequestEvent ev) {
    this.logBuffer.setLength(0);
    try {
      // The copy must be taken before handleGet runs, since it empties and reuses the same agent
      // object list.
      List oidList = new LinkedList();
      SNMPObjectList requestedObjects = this.agent.getObjects();
      for (int i = 0; i < requestedObjects.size(); i++) {
        oidList.add(requestedObjects.item(i).getOid());
      }
      this.owner.handleGet(ev, oidList, this.logBuffer);
    } catch (Exception e) {
      Logger.log(9600, "EXCEPTION IN GET ! " + e);
    }
    Logger.log(9100, this.logBuffer.toString());
  }

  public final void getUserPassword(SnmpagentGetUserPasswordEvent snmpagentGetUserPasswordEvent) {
  }

  public final void getUserSecurityLevel(SnmpagentGetUserSecurityLevelEvent snmpagentGetUserSecurityLevelEvent) {
  }

  public final void hashPassword(SnmpagentHashPasswordEvent snmpagentHashPasswordEvent) {
  }

  public final void packetTrace(SnmpagentPacketTraceEvent ev) {
    // Flag mask 1088 gates the trace. Direction 1 is printed as "<-" and any other direction as
    // "->".
    if (ConfigManager.hasFlags(1088)) {
      Logger.log(9402, "SNMP Agent " + (ev.direction == 1 ? "<- " : "-> ") + ev.packetAddress + ":" + ev.packetPort + StringUtil.formatBytes(ev.packet, 0, ev.packet.length, false));
    }
  }

  public final void readyToSend(SnmpagentReadyToSendEvent ev) {
    Logger.log(9100, "Ready to Send");
  }

  public final void report(SnmpagentReportEvent snmpagentReportEvent) {
  }

  public final void setRequest(SnmpagentSetRequestEvent snmpagentSetRequestEvent) {
  }
}
