package telbeno;

// Stand-in for the component library's SnmpmgrHashPasswordEvent: declared for Snmpmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmpmgrHashPasswordEvent extends java.util.EventObject {
  public SnmpmgrHashPasswordEvent(Object source) { super(source); }
}
