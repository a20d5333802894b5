// Stand-in for the outside component library's SmtpSSLStatusEvent: the event Smtp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class SmtpSSLStatusEvent extends java.util.EventObject {

  public SmtpSSLStatusEvent(Object source) { super(source); }
}
