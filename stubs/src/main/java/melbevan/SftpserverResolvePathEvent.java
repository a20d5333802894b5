package melbevan;

// Stand-in for the component library's SftpserverResolvePathEvent: declared for Sftpserver's listener; the stand-in has no
// source for it in the package it hands on to, so it never fires.
public class SftpserverResolvePathEvent extends java.util.EventObject {
  public String connectionId;
  public String user;
  public String originalPath;
  public int controlFlags;
  public String realPath;
  public SftpserverResolvePathEvent(Object source) { super(source); }
}
