// Stand-in for the outside component library's XmlStartElementEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlStartElementEvent extends java.util.EventObject {
  public String element;

  public XmlStartElementEvent(Object source) { super(source); }
}
