package telbeno;

// Stand-in for the component library's SnmptrapmgrErrorEvent: an event that Snmptrapmgr fires from snmp4j.
public class SnmptrapmgrErrorEvent extends java.util.EventObject {
  public int errorCode;
  public String description;
  public SnmptrapmgrErrorEvent(Object source) { super(source); }
}
