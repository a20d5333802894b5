package telbeno;

// Stand-in for the component library's SnmpmgrInformRequestEvent: an event that Snmpmgr fires from snmp4j.
public class SnmpmgrInformRequestEvent extends java.util.EventObject {
  public SnmpmgrInformRequestEvent(Object source) { super(source); }
}
