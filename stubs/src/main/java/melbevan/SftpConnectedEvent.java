package melbevan;

// Stand-in for the component library's SftpConnectedEvent: an event that Sftp fires from JSch.
public class SftpConnectedEvent extends java.util.EventObject {
  public int statusCode;
  public String description;
  public SftpConnectedEvent(Object source) { super(source); }
}
