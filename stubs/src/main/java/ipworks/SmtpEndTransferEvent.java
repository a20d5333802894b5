// Stand-in for the outside component library's SmtpEndTransferEvent: the event Smtp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class SmtpEndTransferEvent extends java.util.EventObject {

  public SmtpEndTransferEvent(Object source) { super(source); }
}
