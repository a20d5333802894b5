// Stand-in for the outside component library's TelnetWontEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetWontEvent extends java.util.EventObject {
  public int optionCode;

  public TelnetWontEvent(Object source) { super(source); }
}
