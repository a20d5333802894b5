package melbevan;

// Stand-in for the component library's SftpserverFileRemoveEvent: an event that Sftpserver fires from the SSHD SFTP subsystem.
public class SftpserverFileRemoveEvent extends java.util.EventObject {
  public String connectionId;
  public String user;
  public String path;
  public int statusCode;
  public SftpserverFileRemoveEvent(Object source) { super(source); }
}
