package telbeno;

// Stand-in for the component library's SnmpmgrPacketTraceEvent: declared for Snmpmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpmgrPacketTraceEvent extends java.util.EventObject {
  public int direction;
  public String packetAddress;
  public int packetPort;
  public byte[] packet;
  public SnmpmgrPacketTraceEvent(Object source) { super(source); }
}
