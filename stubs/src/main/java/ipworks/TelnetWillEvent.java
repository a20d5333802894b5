// Stand-in for the outside component library's TelnetWillEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetWillEvent extends java.util.EventObject {
  public int optionCode;

  public TelnetWillEvent(Object source) { super(source); }
}
