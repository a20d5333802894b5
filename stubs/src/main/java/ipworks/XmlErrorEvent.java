// Stand-in for the outside component library's XmlErrorEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlErrorEvent extends java.util.EventObject {

  public XmlErrorEvent(Object source) { super(source); }
}
