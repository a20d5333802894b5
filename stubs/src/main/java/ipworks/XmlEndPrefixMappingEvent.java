// Stand-in for the outside component library's XmlEndPrefixMappingEvent: the event Xml fires on its listeners;
// it carries the fields the agent's handlers read.
package ipworks;

public class XmlEndPrefixMappingEvent extends java.util.EventObject {

  public XmlEndPrefixMappingEvent(Object source) { super(source); }
}
