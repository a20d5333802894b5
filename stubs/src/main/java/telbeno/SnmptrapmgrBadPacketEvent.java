package telbeno;

// Stand-in for the component library's SnmptrapmgrBadPacketEvent: declared for Snmptrapmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmptrapmgrBadPacketEvent extends java.util.EventObject {
  public int errorCode;
  public String errorDescription;
  public String sourceAddress;
  public int sourcePort;
  public boolean report;
  public SnmptrapmgrBadPacketEvent(Object source) { super(source); }
}
