package telbeno;

// Stand-in for the component library's SnmptrapmgrTrapEvent: an event that Snmptrapmgr fires from an snmp4j TRAP PDU.
public class SnmptrapmgrTrapEvent extends java.util.EventObject {
  public int securityLevel;
  public int SNMPVersion;
  public String sourceAddress;
  public int sourcePort;
  public SnmptrapmgrTrapEvent(Object source) { super(source); }
}
