package melbevan;

// Stand-in for the component library's SftpConnectionStatusEvent: an event that Sftp fires from JSch.
public class SftpConnectionStatusEvent extends java.util.EventObject {
  public String connectionEvent;
  public int statusCode;
  public String description;
  public SftpConnectionStatusEvent(Object source) { super(source); }
}
