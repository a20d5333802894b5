package telbeno;

// Stand-in for the component library's SnmpagentReadyToSendEvent: declared for Snmpagent's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpagentReadyToSendEvent extends java.util.EventObject {
  public SnmpagentReadyToSendEvent(Object source) { super(source); }
}
