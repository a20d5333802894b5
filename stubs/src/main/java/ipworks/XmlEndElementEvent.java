// Stand-in for the outside component library's XmlEndElementEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlEndElementEvent extends java.util.EventObject {
  public String element;

  public XmlEndElementEvent(Object source) { super(source); }
}
