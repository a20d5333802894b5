// Stand-in for the outside component library's XmlEventListener: the events Xml fires.
package ipworks;

public interface XmlEventListener extends java.util.EventListener {
  void PI(XmlPIEvent e);
  void XML(XmlXMLEvent e);
  void characters(XmlCharactersEvent e);
  void comment(XmlCommentEvent e);
  void endElement(XmlEndElementEvent e);
  void endPrefixMapping(XmlEndPrefixMappingEvent e);
  void error(XmlErrorEvent e);
  void evalEntity(XmlEvalEntityEvent e);
  void ignorableWhitespace(XmlIgnorableWhitespaceEvent e);
  void meta(XmlMetaEvent e);
  void specialSection(XmlSpecialSectionEvent e);
  void startElement(XmlStartElementEvent e);
  void startPrefixMapping(XmlStartPrefixMappingEvent e);
}
