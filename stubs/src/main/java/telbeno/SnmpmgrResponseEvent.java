package telbeno;

// Stand-in for the component library's SnmpmgrResponseEvent: an event that Snmpmgr fires from an snmp4j RESPONSE PDU.
public class SnmpmgrResponseEvent extends java.util.EventObject {
  public int requestId;
  public int errorStatus;
  public int errorIndex;
  public String errorDescription;
  public int securityLevel;
  public int SNMPVersion;
  public String sourceAddress;
  public int sourcePort;
  public String user;
  public SnmpmgrResponseEvent(Object source) { super(source); }
}
