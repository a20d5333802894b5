// Stand-in for the outside component library's TelnetConnectionStatusEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetConnectionStatusEvent extends java.util.EventObject {
  public int connectionEvent;
  public String description;
  public int statusCode;

  public TelnetConnectionStatusEvent(Object source) { super(source); }
}
