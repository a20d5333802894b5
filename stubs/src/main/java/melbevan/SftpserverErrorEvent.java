package melbevan;

// Stand-in for the component library's SftpserverErrorEvent: an event that Sftpserver fires from Apache MINA SSHD.
public class SftpserverErrorEvent extends java.util.EventObject {
  public String connectionId;
  public int errorCode;
  public String description;
  public SftpserverErrorEvent(Object source) { super(source); }
}
