package telbeno;

// Stand-in for the component library's SnmptrapmgrHashPasswordEvent: declared for Snmptrapmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmptrapmgrHashPasswordEvent extends java.util.EventObject {
  public SnmptrapmgrHashPasswordEvent(Object source) { super(source); }
}
