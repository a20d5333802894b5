// Stand-in for the outside component library's Xml parser: parse() hands the input file on to
// the JDK's SAX parser and fires startElement (attributes readable through getXAttributes while
// it runs), characters, ignorableWhitespace (text between tags that is only white space) and
// endElement on its listeners.
package ipworks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Xml extends Component {
  private final List<XmlEventListener> listeners = new ArrayList<>();
  private String inputFile;
  private XMLAttributeList attributes = new XMLAttributeList();

  public void addXmlEventListener(XmlEventListener l) throws TooManyListenersException { listeners.add(l); }

  public void setInputFile(String path) throws IPWorksException { inputFile = path; }

  public XMLAttributeList getXAttributes() { return attributes; }

  public void parse() throws IPWorksException {
    checkLicense();
    if (inputFile == null) throw new IPWorksException("No input file.");
    try {
      // Comments and processing instructions fire no event in this stub, since the handler does
      // not override them; the library reports them through comment and PI.
      SAXParserFactory.newInstance().newSAXParser().parse(new File(inputFile), new DefaultHandler() {
        private final StringBuilder text = new StringBuilder();

        @Override
        public void startElement(String uri, String local, String qName, Attributes atts) {
          flushText();
          attributes = new XMLAttributeList();
          for (int i = 0; i < atts.getLength(); i++) attributes.add(new XMLAttribute(atts.getQName(i), atts.getValue(i)));
          XmlStartElementEvent e = new XmlStartElementEvent(Xml.this);
          e.element = qName;
          for (XmlEventListener l : listeners) l.startElement(e);
        }

        @Override
        public void endElement(String uri, String local, String qName) {
          flushText();
          XmlEndElementEvent e = new XmlEndElementEvent(Xml.this);
          e.element = qName;
          for (XmlEventListener l : listeners) l.endElement(e);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
          text.append(ch, start, length);
        }

        private void flushText() {
          if (text.length() == 0) return;
          byte[] bytes = text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
          boolean blank = text.toString().trim().isEmpty();
          text.setLength(0);
          // Text between tags that is only white space fires ignorableWhitespace carrying none of
          // that text, whereas the library's event hands the white space on.
          if (blank) {
            XmlIgnorableWhitespaceEvent e = new XmlIgnorableWhitespaceEvent(Xml.this);
            for (XmlEventListener l : listeners) l.ignorableWhitespace(e);
          } else {
            XmlCharactersEvent e = new XmlCharactersEvent(Xml.this);
            e.text = bytes;
            for (XmlEventListener l : listeners) l.characters(e);
          }
        }
      });
    } catch (IOException | SAXException | ParserConfigurationException e) {
      throw IPWorksException.of(e);
    }
  }
}
