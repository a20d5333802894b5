package melbevan;

// Stand-in for the component library's SftpserverConnectionRequestEvent: declared for Sftpserver's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SftpserverConnectionRequestEvent extends java.util.EventObject {
  public SftpserverConnectionRequestEvent(Object source) { super(source); }
}
