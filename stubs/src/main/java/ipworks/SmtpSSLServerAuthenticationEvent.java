// Stand-in for the outside component library's SmtpSSLServerAuthenticationEvent: the event Smtp fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class SmtpSSLServerAuthenticationEvent extends java.util.EventObject {

  public SmtpSSLServerAuthenticationEvent(Object source) { super(source); }
}
