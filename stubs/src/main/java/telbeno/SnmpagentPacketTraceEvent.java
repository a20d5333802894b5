package telbeno;

// Stand-in for the component library's SnmpagentPacketTraceEvent: declared for Snmpagent's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpagentPacketTraceEvent extends java.util.EventObject {
  public int direction;
  public String packetAddress;
  public int packetPort;
  public byte[] packet;
  public SnmpagentPacketTraceEvent(Object source) { super(source); }
}
