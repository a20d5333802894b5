package melbevan;

// Stand-in for the component library's SftpserverSetAttributesEvent: an event that Sftpserver fires from the SSHD SFTP subsystem.
public class SftpserverSetAttributesEvent extends java.util.EventObject {
  public String connectionId;
  public String user;
  public String path;
  public long fileSize;
  public int fileType;
  public int statusCode;
  public SftpserverSetAttributesEvent(Object source) { super(source); }
}
