package melbevan;

// Stand-in for the component library's SftpTransferEvent: an event that Sftp fires from a JSch transfer.
public class SftpTransferEvent extends java.util.EventObject {
  public int direction;
  public long bytesTransferred;
  public int percentDone;
  public SftpTransferEvent(Object source) { super(source); }
}
