// Stand-in for the outside component library's TelnetSSLServerAuthenticationEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetSSLServerAuthenticationEvent extends java.util.EventObject {

  public TelnetSSLServerAuthenticationEvent(Object source) { super(source); }
}
