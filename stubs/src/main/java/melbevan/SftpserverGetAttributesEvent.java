package melbevan;

// Stand-in for the component library's SftpserverGetAttributesEvent: declared for Sftpserver's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SftpserverGetAttributesEvent extends java.util.EventObject {
  public String connectionId;
  public String user;
  public String path;
  public int flags;
  public long fileSize;
  public int fileType;
  public SftpserverGetAttributesEvent(Object source) { super(source); }
}
