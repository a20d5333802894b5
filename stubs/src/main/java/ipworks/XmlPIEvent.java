// Stand-in for the outside component library's XmlPIEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlPIEvent extends java.util.EventObject {

  public XmlPIEvent(Object source) { super(source); }
}
