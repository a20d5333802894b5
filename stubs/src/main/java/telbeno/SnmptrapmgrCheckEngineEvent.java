package telbeno;

// Stand-in for the component library's SnmptrapmgrCheckEngineEvent: declared for Snmptrapmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmptrapmgrCheckEngineEvent extends java.util.EventObject {
  public SnmptrapmgrCheckEngineEvent(Object source) { super(source); }
}
