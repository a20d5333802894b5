package telbeno;

// Stand-in for the component library's SnmptrapmgrCacheEntryEvent: declared for Snmptrapmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmptrapmgrCacheEntryEvent extends java.util.EventObject {
  public SnmptrapmgrCacheEntryEvent(Object source) { super(source); }
}
