package telbeno;

// Stand-in for the component library's SnmpmgrErrorEvent: declared for Snmpmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpmgrErrorEvent extends java.util.EventObject {
  public int errorCode;
  public String description;
  public SnmpmgrErrorEvent(Object source) { super(source); }
}
