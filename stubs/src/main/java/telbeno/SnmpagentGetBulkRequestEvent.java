package telbeno;

// Stand-in for the component library's SnmpagentGetBulkRequestEvent: an event that Snmpagent fires from an snmp4j GETBULK request.
public class SnmpagentGetBulkRequestEvent extends java.util.EventObject {
  public String community;
  public String sourceAddress;
  public int sourcePort;
  public boolean respond;
  public SnmpagentGetBulkRequestEvent(Object source) { super(source); }
}
