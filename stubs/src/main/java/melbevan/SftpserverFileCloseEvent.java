package melbevan;

// Stand-in for the component library's SftpserverFileCloseEvent: an event that Sftpserver fires from the SSHD SFTP subsystem.
public class SftpserverFileCloseEvent extends java.util.EventObject {
  public String connectionId;
  public String path;
  public String handle;
  public int statusCode;
  public SftpserverFileCloseEvent(Object source) { super(source); }
}
