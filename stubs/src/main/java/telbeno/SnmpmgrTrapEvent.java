package telbeno;

// Stand-in for the component library's SnmpmgrTrapEvent: an event that Snmpmgr fires from snmp4j.
public class SnmpmgrTrapEvent extends java.util.EventObject {
  public SnmpmgrTrapEvent(Object source) { super(source); }
}
