// Stand-in for the outside component library's JsonEventListener: the events Json fires.
package ipworks;

public interface JsonEventListener extends java.util.EventListener {
  void JSON(JsonJSONEvent e);
  void characters(JsonCharactersEvent e);
  void endElement(JsonEndElementEvent e);
  void error(JsonErrorEvent e);
  void ignorableWhitespace(JsonIgnorableWhitespaceEvent e);
  void startElement(JsonStartElementEvent e);
}
