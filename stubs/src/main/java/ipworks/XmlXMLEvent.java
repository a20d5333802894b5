// Stand-in for the outside component library's XmlXMLEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlXMLEvent extends java.util.EventObject {

  public XmlXMLEvent(Object source) { super(source); }
}
