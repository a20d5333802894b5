// Stand-in for the outside component library's XmlSpecialSectionEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlSpecialSectionEvent extends java.util.EventObject {

  public XmlSpecialSectionEvent(Object source) { super(source); }
}
