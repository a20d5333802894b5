package melbevan;

// Stand-in for the component library's SftpSSHCustomAuthEvent: declared for Sftp's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SftpSSHCustomAuthEvent extends java.util.EventObject {
  public SftpSSHCustomAuthEvent(Object source) { super(source); }
}
