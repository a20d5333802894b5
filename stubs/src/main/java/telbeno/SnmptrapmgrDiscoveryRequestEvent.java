package telbeno;

// Stand-in for the component library's SnmptrapmgrDiscoveryRequestEvent: declared for Snmptrapmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmptrapmgrDiscoveryRequestEvent extends java.util.EventObject {
  public SnmptrapmgrDiscoveryRequestEvent(Object source) { super(source); }
}
