package telbeno;

// Stand-in for the component library's SnmpagentEventListener: the events Snmpagent fires.
public interface SnmpagentEventListener extends java.util.EventListener {
  void badPacket(SnmpagentBadPacketEvent e);
  void cacheEntry(SnmpagentCacheEntryEvent e);
  void discoveryRequest(SnmpagentDiscoveryRequestEvent e);
  void error(SnmpagentErrorEvent e);
  void getBulkRequest(SnmpagentGetBulkRequestEvent e);
  void getNextRequest(SnmpagentGetNextRequestEvent e);
  void getRequest(SnmpagentGetRequestEvent e);
  void getUserPassword(SnmpagentGetUserPasswordEvent e);
  void getUserSecurityLevel(SnmpagentGetUserSecurityLevelEvent e);
  void hashPassword(SnmpagentHashPasswordEvent e);
  void packetTrace(SnmpagentPacketTraceEvent e);
  void readyToSend(SnmpagentReadyToSendEvent e);
  void report(SnmpagentReportEvent e);
  void setRequest(SnmpagentSetRequestEvent e);
}
