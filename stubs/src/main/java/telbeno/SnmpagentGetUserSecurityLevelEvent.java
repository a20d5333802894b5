package telbeno;

// Stand-in for the component library's SnmpagentGetUserSecurityLevelEvent: declared for Snmpagent's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpagentGetUserSecurityLevelEvent extends java.util.EventObject {
  public SnmpagentGetUserSecurityLevelEvent(Object source) { super(source); }
}
