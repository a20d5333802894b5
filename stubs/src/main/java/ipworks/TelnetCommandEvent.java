// Stand-in for the outside component library's TelnetCommandEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetCommandEvent extends java.util.EventObject {
  public int commandCode;

  public TelnetCommandEvent(Object source) { super(source); }
}
