package telbeno;

// Stand-in for the component library's SnmptrapmgrInformRequestEvent: an event that Snmptrapmgr fires from an snmp4j INFORM PDU.
public class SnmptrapmgrInformRequestEvent extends java.util.EventObject {
  public int errorIndex;
  public int errorStatus;
  public String errorDescription;
  public boolean respond;
  public int securityLevel;
  public int SNMPVersion;
  public String sourceAddress;
  public int sourcePort;
  public SnmptrapmgrInformRequestEvent(Object source) { super(source); }
}
