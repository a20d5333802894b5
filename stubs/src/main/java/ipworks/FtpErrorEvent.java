// Stand-in for the outside component library's FtpErrorEvent: the event Ftp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class FtpErrorEvent extends java.util.EventObject {
  public String description;
  public int errorCode;

  public FtpErrorEvent(Object source) { super(source); }
}
