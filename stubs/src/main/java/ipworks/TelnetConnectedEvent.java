// Stand-in for the outside component library's TelnetConnectedEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetConnectedEvent extends java.util.EventObject {
  public String description;
  public int statusCode;

  public TelnetConnectedEvent(Object source) { super(source); }
}
