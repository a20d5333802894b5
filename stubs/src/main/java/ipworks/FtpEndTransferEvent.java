// Stand-in for the outside component library's FtpEndTransferEvent: the event Ftp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class FtpEndTransferEvent extends java.util.EventObject {
  public int direction;

  public FtpEndTransferEvent(Object source) { super(source); }
}
