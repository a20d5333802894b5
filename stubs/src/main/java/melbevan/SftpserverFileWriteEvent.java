package melbevan;

// Stand-in for the component library's SftpserverFileWriteEvent: an event that Sftpserver fires from the SSHD SFTP subsystem.
public class SftpserverFileWriteEvent extends java.util.EventObject {
  public int statusCode;
  public SftpserverFileWriteEvent(Object source) { super(source); }
}
