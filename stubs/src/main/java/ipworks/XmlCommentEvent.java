// Stand-in for the outside component library's XmlCommentEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlCommentEvent extends java.util.EventObject {

  public XmlCommentEvent(Object source) { super(source); }
}
