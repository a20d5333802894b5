package telbeno;

// Stand-in for the component library's SnmptrapmgrGetUserPasswordEvent: declared for Snmptrapmgr's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SnmptrapmgrGetUserPasswordEvent extends java.util.EventObject {
  public SnmptrapmgrGetUserPasswordEvent(Object source) { super(source); }
}
