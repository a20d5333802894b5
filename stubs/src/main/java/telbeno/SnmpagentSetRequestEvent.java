package telbeno;

// Stand-in for the component library's SnmpagentSetRequestEvent: an event that Snmpagent fires from an snmp4j SET request.
public class SnmpagentSetRequestEvent extends java.util.EventObject {
  public String community;
  public String sourceAddress;
  public int sourcePort;
  public boolean respond;
  public SnmpagentSetRequestEvent(Object source) { super(source); }
}
