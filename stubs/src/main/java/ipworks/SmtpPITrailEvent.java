// Stand-in for the outside component library's SmtpPITrailEvent: the event Smtp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class SmtpPITrailEvent extends java.util.EventObject {
  public int direction;
  public String message;

  public SmtpPITrailEvent(Object source) { super(source); }
}
