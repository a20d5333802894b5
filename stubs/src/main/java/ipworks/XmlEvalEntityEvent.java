// Stand-in for the outside component library's XmlEvalEntityEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlEvalEntityEvent extends java.util.EventObject {

  public XmlEvalEntityEvent(Object source) { super(source); }
}
