package melbevan;

// Stand-in for the component library's SftpStartTransferEvent: an event that Sftp fires from a JSch transfer.
public class SftpStartTransferEvent extends java.util.EventObject {
  public int direction;
  public String localFile;
  public String remoteFile;
  public SftpStartTransferEvent(Object source) { super(source); }
}
