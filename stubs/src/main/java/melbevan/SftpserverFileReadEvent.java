package melbevan;

// Stand-in for the component library's SftpserverFileReadEvent: an event that Sftpserver fires from the SSHD SFTP subsystem.
public class SftpserverFileReadEvent extends java.util.EventObject {
  public String connectionId;
  public String user;
  public String handle;
  public int statusCode;
  public SftpserverFileReadEvent(Object source) { super(source); }
}
