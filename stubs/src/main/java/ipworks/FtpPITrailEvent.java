// Stand-in for the outside component library's FtpPITrailEvent: the event Ftp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class FtpPITrailEvent extends java.util.EventObject {
  public int direction;
  public String message;

  public FtpPITrailEvent(Object source) { super(source); }
}
