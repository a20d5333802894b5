// Stand-in for the outside component library's XmlStartPrefixMappingEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlStartPrefixMappingEvent extends java.util.EventObject {

  public XmlStartPrefixMappingEvent(Object source) { super(source); }
}
