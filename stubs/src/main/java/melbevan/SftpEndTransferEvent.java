package melbevan;

// Stand-in for the component library's SftpEndTransferEvent: an event that Sftp fires from a JSch transfer.
public class SftpEndTransferEvent extends java.util.EventObject {
  public int direction;
  public String localFile;
  public String remoteFile;
  public SftpEndTransferEvent(Object source) { super(source); }
}
