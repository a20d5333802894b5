package melbevan;

// Stand-in for the component library's SftpserverConnectedEvent: an event that Sftpserver fires from Apache MINA SSHD.
public class SftpserverConnectedEvent extends java.util.EventObject {
  public String connectionId;
  public int statusCode;
  public String description;
  public SftpserverConnectedEvent(Object source) { super(source); }
}
