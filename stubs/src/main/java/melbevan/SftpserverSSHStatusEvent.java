package melbevan;

// Stand-in for the component library's SftpserverSSHStatusEvent: declared for Sftpserver's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SftpserverSSHStatusEvent extends java.util.EventObject {
  public SftpserverSSHStatusEvent(Object source) { super(source); }
}
