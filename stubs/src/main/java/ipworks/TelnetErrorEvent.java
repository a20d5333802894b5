// Stand-in for the outside component library's TelnetErrorEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetErrorEvent extends java.util.EventObject {
  public String description;
  public int errorCode;

  public TelnetErrorEvent(Object source) { super(source); }
}
