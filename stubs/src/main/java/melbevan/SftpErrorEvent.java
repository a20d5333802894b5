package melbevan;

// Stand-in for the component library's SftpErrorEvent: an event that Sftp fires from JSch.
public class SftpErrorEvent extends java.util.EventObject {
  public int errorCode;
  public String description;
  public SftpErrorEvent(Object source) { super(source); }
}
