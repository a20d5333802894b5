package melbevan;

// Stand-in for the component library's SftpserverDirRemoveEvent: an event that Sftpserver fires from the SSHD SFTP subsystem.
public class SftpserverDirRemoveEvent extends java.util.EventObject {
  public int statusCode;
  public SftpserverDirRemoveEvent(Object source) { super(source); }
}
