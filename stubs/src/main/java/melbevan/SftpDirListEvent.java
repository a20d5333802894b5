package melbevan;

// Stand-in for the component library's SftpDirListEvent: declared for Sftp's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SftpDirListEvent extends java.util.EventObject {
  public SftpDirListEvent(Object source) { super(source); }
}
