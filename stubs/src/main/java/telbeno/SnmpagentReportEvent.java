package telbeno;

// Stand-in for the component library's SnmpagentReportEvent: declared for Snmpagent's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpagentReportEvent extends java.util.EventObject {
  public SnmpagentReportEvent(Object source) { super(source); }
}
