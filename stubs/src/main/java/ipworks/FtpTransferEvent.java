// Stand-in for the outside component library's FtpTransferEvent: the event Ftp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class FtpTransferEvent extends java.util.EventObject {
  public long bytesTransferred;
  public int direction;
  public int percentDone;

  public FtpTransferEvent(Object source) { super(source); }
}
