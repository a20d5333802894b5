// Stand-in for the outside component library's SmtpStartTransferEvent: the event Smtp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class SmtpStartTransferEvent extends java.util.EventObject {

  public SmtpStartTransferEvent(Object source) { super(source); }
}
