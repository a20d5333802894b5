// Stand-in for the outside component library's SmtpErrorEvent: the event Smtp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class SmtpErrorEvent extends java.util.EventObject {
  public String description;
  public int errorCode;

  public SmtpErrorEvent(Object source) { super(source); }
}
