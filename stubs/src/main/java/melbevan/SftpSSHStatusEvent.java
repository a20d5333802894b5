package melbevan;

// Stand-in for the component library's SftpSSHStatusEvent: an event that Sftp fires from JSch's log.
public class SftpSSHStatusEvent extends java.util.EventObject {
  public String message;
  public SftpSSHStatusEvent(Object source) { super(source); }
}
