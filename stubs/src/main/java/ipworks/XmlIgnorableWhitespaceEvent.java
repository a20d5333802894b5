// Stand-in for the outside component library's XmlIgnorableWhitespaceEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlIgnorableWhitespaceEvent extends java.util.EventObject {

  public XmlIgnorableWhitespaceEvent(Object source) { super(source); }
}
