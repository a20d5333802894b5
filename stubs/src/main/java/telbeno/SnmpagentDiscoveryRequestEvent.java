package telbeno;

// Stand-in for the component library's SnmpagentDiscoveryRequestEvent: declared for Snmpagent's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpagentDiscoveryRequestEvent extends java.util.EventObject {
  public String user;
  public SnmpagentDiscoveryRequestEvent(Object source) { super(source); }
}
