package telbeno;

// Stand-in for the component library's SnmpagentGetUserPasswordEvent: declared for Snmpagent's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpagentGetUserPasswordEvent extends java.util.EventObject {
  public SnmpagentGetUserPasswordEvent(Object source) { super(source); }
}
