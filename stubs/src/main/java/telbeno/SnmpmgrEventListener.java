package telbeno;

// Stand-in for the component library's SnmpmgrEventListener: the events Snmpmgr fires.
public interface SnmpmgrEventListener extends java.util.EventListener {
  void badPacket(SnmpmgrBadPacketEvent e);
  void discoveryRequest(SnmpmgrDiscoveryRequestEvent e);
  void discoveryResponse(SnmpmgrDiscoveryResponseEvent e);
  void error(SnmpmgrErrorEvent e);
  void hashPassword(SnmpmgrHashPasswordEvent e);
  void informRequest(SnmpmgrInformRequestEvent e);
  void packetTrace(SnmpmgrPacketTraceEvent e);
  void readyToSend(SnmpmgrReadyToSendEvent e);
  void report(SnmpmgrReportEvent e);
  void response(SnmpmgrResponseEvent e);
  void trap(SnmpmgrTrapEvent e);
}
