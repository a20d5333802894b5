package telbeno;

// Stand-in for the component library's SnmpagentGetNextRequestEvent: an event that Snmpagent fires from an snmp4j GETNEXT request.
public class SnmpagentGetNextRequestEvent extends java.util.EventObject {
  public String community;
  public String sourceAddress;
  public int sourcePort;
  public int requestId;
  public boolean respond;
  public SnmpagentGetNextRequestEvent(Object source) { super(source); }
}
