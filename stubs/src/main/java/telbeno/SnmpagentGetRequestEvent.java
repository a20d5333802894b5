package telbeno;

// Stand-in for the component library's SnmpagentGetRequestEvent: an event that Snmpagent fires from an snmp4j GET request.
public class SnmpagentGetRequestEvent extends java.util.EventObject {
  public String community;
  public String sourceAddress;
  public int sourcePort;
  public int requestId;
  public boolean respond;
  public SnmpagentGetRequestEvent(Object source) { super(source); }
}
