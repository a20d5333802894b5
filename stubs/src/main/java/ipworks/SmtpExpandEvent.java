// Stand-in for the outside component library's SmtpExpandEvent: the event Smtp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class SmtpExpandEvent extends java.util.EventObject {

  public SmtpExpandEvent(Object source) { super(source); }
}
