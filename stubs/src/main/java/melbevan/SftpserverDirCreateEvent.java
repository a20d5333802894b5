package melbevan;

// Stand-in for the component library's SftpserverDirCreateEvent: an event that Sftpserver fires from the SSHD SFTP subsystem.
public class SftpserverDirCreateEvent extends java.util.EventObject {
  public int statusCode;
  public SftpserverDirCreateEvent(Object source) { super(source); }
}
