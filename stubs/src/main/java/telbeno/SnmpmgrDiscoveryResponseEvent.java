package telbeno;

// Stand-in for the component library's SnmpmgrDiscoveryResponseEvent: an event that Snmpmgr fires from snmp4j's engine discovery.
public class SnmpmgrDiscoveryResponseEvent extends java.util.EventObject {
  public int engineBoots;
  public byte[] engineId;
  public int engineTime;
  public int securityLevel;
  public String sourceAddress;
  public int sourcePort;
  public String user;
  public SnmpmgrDiscoveryResponseEvent(Object source) { super(source); }
}
