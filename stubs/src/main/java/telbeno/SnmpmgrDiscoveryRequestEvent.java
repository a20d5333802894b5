package telbeno;

// Stand-in for the component library's SnmpmgrDiscoveryRequestEvent: declared for Snmpmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpmgrDiscoveryRequestEvent extends java.util.EventObject {
  public int engineBoots;
  public boolean respond;
  public int securityLevel;
  public String sourceAddress;
  public int sourcePort;
  public String user;
  public SnmpmgrDiscoveryRequestEvent(Object source) { super(source); }
}
