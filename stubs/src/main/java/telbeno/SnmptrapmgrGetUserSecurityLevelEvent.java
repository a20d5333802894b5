package telbeno;

// Stand-in for the component library's SnmptrapmgrGetUserSecurityLevelEvent: declared for Snmptrapmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmptrapmgrGetUserSecurityLevelEvent extends java.util.EventObject {
  public SnmptrapmgrGetUserSecurityLevelEvent(Object source) { super(source); }
}
