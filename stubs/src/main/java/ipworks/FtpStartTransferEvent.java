// Stand-in for the outside component library's FtpStartTransferEvent: the event Ftp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class FtpStartTransferEvent extends java.util.EventObject {
  public int direction;

  public FtpStartTransferEvent(Object source) { super(source); }
}
