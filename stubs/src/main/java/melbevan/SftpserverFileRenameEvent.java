package melbevan;

// Stand-in for the component library's SftpserverFileRenameEvent: an event that Sftpserver fires from the SSHD SFTP subsystem.
public class SftpserverFileRenameEvent extends java.util.EventObject {
  public String connectionId;
  public String user;
  public String path;
  public String newPath;
  public int statusCode;
  public SftpserverFileRenameEvent(Object source) { super(source); }
}
