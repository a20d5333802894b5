package telbeno;

// Stand-in for the component library's SnmptrapmgrEventListener: the events Snmptrapmgr fires.
public interface SnmptrapmgrEventListener extends java.util.EventListener {
  void badPacket(SnmptrapmgrBadPacketEvent e);
  void cacheEntry(SnmptrapmgrCacheEntryEvent e);
  void checkEngine(SnmptrapmgrCheckEngineEvent e);
  void discoveryRequest(SnmptrapmgrDiscoveryRequestEvent e);
  void error(SnmptrapmgrErrorEvent e);
  void getUserPassword(SnmptrapmgrGetUserPasswordEvent e);
  void getUserSecurityLevel(SnmptrapmgrGetUserSecurityLevelEvent e);
  void hashPassword(SnmptrapmgrHashPasswordEvent e);
  void informRequest(SnmptrapmgrInformRequestEvent e);
  void packetTrace(SnmptrapmgrPacketTraceEvent e);
  void trap(SnmptrapmgrTrapEvent e);
}
