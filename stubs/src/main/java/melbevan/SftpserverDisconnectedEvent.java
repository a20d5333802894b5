package melbevan;

// Stand-in for the component library's SftpserverDisconnectedEvent: an event that Sftpserver fires from Apache MINA SSHD.
public class SftpserverDisconnectedEvent extends java.util.EventObject {
  public String connectionId;
  public int statusCode;
  public String description;
  public SftpserverDisconnectedEvent(Object source) { super(source); }
}
