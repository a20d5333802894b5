package telbeno;

// Stand-in for the component library's Snmptcpmgr: Snmpmgr over TCP (snmp4j's TCP transport).
public class Snmptcpmgr extends Snmpmgr {
  public Snmptcpmgr() {
    super(true);
  }
}
