// Stand-in for the outside component library's TelnetReadyToSendEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetReadyToSendEvent extends java.util.EventObject {

  public TelnetReadyToSendEvent(Object source) { super(source); }
}
