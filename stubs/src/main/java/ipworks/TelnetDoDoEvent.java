// Stand-in for the outside component library's TelnetDoDoEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetDoDoEvent extends java.util.EventObject {
  public int optionCode;

  public TelnetDoDoEvent(Object source) { super(source); }
}
