package telbeno;

// Stand-in for the component library's SnmptrapmgrPacketTraceEvent: declared for Snmptrapmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmptrapmgrPacketTraceEvent extends java.util.EventObject {
  public SnmptrapmgrPacketTraceEvent(Object source) { super(source); }
}
