// Stand-in for the outside component library's TelnetDisconnectedEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetDisconnectedEvent extends java.util.EventObject {
  public String description;
  public int statusCode;

  public TelnetDisconnectedEvent(Object source) { super(source); }
}
