package telbeno;

// Stand-in for the component library's SnmpmgrReadyToSendEvent: an event that Snmpmgr fires from snmp4j.
public class SnmpmgrReadyToSendEvent extends java.util.EventObject {
  public SnmpmgrReadyToSendEvent(Object source) { super(source); }
}
