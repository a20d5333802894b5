// Stand-in for the outside component library's FtpConnectionStatusEvent: the event Ftp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class FtpConnectionStatusEvent extends java.util.EventObject {
  public int connectionEvent;
  public String description;
  public int statusCode;

  public FtpConnectionStatusEvent(Object source) { super(source); }
}
