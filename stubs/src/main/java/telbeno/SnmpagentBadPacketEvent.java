package telbeno;

// Stand-in for the component library's SnmpagentBadPacketEvent: declared for Snmpagent's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpagentBadPacketEvent extends java.util.EventObject {
  public int errorCode;
  public String errorDescription;
  public String sourceAddress;
  public int sourcePort;
  public byte[] packet;
  public boolean report;
  public SnmpagentBadPacketEvent(Object source) { super(source); }
}
