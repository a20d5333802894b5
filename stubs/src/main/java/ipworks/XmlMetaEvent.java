// Stand-in for the outside component library's XmlMetaEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlMetaEvent extends java.util.EventObject {

  public XmlMetaEvent(Object source) { super(source); }
}
