// Stand-in for the outside component library's TelnetDontEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetDontEvent extends java.util.EventObject {
  public int optionCode;

  public TelnetDontEvent(Object source) { super(source); }
}
