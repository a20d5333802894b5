package telbeno;

// Stand-in for the component library's SnmpagentErrorEvent: an event that Snmpagent fires from snmp4j.
public class SnmpagentErrorEvent extends java.util.EventObject {
  public int errorCode;
  public String description;
  public SnmpagentErrorEvent(Object source) { super(source); }
}
