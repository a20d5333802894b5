// Stand-in for the outside component library's TelnetSSLStatusEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetSSLStatusEvent extends java.util.EventObject {

  public TelnetSSLStatusEvent(Object source) { super(source); }
}
