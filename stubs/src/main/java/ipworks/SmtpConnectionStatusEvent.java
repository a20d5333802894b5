// Stand-in for the outside component library's SmtpConnectionStatusEvent: the event Smtp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class SmtpConnectionStatusEvent extends java.util.EventObject {
  public int connectionEvent;
  public String description;
  public int statusCode;

  public SmtpConnectionStatusEvent(Object source) { super(source); }
}
