// Stand-in for the outside component library's SmtpTransferEvent: the event Smtp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class SmtpTransferEvent extends java.util.EventObject {

  public SmtpTransferEvent(Object source) { super(source); }
}
