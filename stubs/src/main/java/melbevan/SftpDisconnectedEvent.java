package melbevan;

// Stand-in for the component library's SftpDisconnectedEvent: an event that Sftp fires from JSch.
public class SftpDisconnectedEvent extends java.util.EventObject {
  public int statusCode;
  public String description;
  public SftpDisconnectedEvent(Object source) { super(source); }
}
