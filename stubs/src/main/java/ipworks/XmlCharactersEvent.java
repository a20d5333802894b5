// Stand-in for the outside component library's XmlCharactersEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlCharactersEvent extends java.util.EventObject {
  public byte[] text;

  public XmlCharactersEvent(Object source) { super(source); }
}
