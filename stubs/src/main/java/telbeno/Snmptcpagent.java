package telbeno;

// Stand-in for the component library's Snmptcpagent: Snmpagent over TCP (snmp4j's TCP transport).
public class Snmptcpagent extends Snmpagent {
  public Snmptcpagent() {
    super(true);
  }
}
