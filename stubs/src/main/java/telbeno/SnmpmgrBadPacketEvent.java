package telbeno;

// Stand-in for the component library's SnmpmgrBadPacketEvent: declared for Snmpmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpmgrBadPacketEvent extends java.util.EventObject {
  public int errorCode;
  public String errorDescription;
  public String sourceAddress;
  public int sourcePort;
  public byte[] packet;
  public boolean report;
  public SnmpmgrBadPacketEvent(Object source) { super(source); }
}
