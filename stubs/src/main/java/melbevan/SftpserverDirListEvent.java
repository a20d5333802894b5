package melbevan;

// Stand-in for the component library's SftpserverDirListEvent: an event that Sftpserver fires from the SSHD SFTP subsystem.
public class SftpserverDirListEvent extends java.util.EventObject {
  public String connectionId;
  public String user;
  public String path;
  public int statusCode;
  public SftpserverDirListEvent(Object source) { super(source); }
}
