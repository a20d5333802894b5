// Stand-in for the outside component library's TelnetDataInEvent: the event Telnet fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class TelnetDataInEvent extends java.util.EventObject {
  public byte[] text;

  public TelnetDataInEvent(Object source) { super(source); }
}
