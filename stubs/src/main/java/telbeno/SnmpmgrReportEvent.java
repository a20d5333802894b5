package telbeno;

// Stand-in for the component library's SnmpmgrReportEvent: an event that Snmpmgr fires from an snmp4j REPORT PDU.
public class SnmpmgrReportEvent extends java.util.EventObject {
  public String community;
  public String errorDescription;
  public int errorIndex;
  public int errorStatus;
  public int requestId;
  public int securityLevel;
  public int SNMPVersion;
  public String sourceAddress;
  public int sourcePort;
  public String user;
  public SnmpmgrReportEvent(Object source) { super(source); }
}
