// Stand-in for the outside component library's TelnetSubOptionEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetSubOptionEvent extends java.util.EventObject {

  public TelnetSubOptionEvent(Object source) { super(source); }
}
