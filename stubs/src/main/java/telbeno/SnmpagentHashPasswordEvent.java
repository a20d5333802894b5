package telbeno;

// Stand-in for the component library's SnmpagentHashPasswordEvent: declared for Snmpagent's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpagentHashPasswordEvent extends java.util.EventObject {
  public SnmpagentHashPasswordEvent(Object source) { super(source); }
}
