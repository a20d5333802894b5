/*
 * Turns XML text into an in-memory tree: parse runs a namespace-aware DOM parser, and of copies
 * each DOM element recursively into an XmlElement with its attributes, its text and its child
 * elements. Each child links back to its element through parent, which getNextSibling needs;
 * elements built by hand get that link only through addChild. Any parse failure comes out as
 * CalendarException 1201 with the parser's message.
 */
package LanneDor;

import java.io.StringReader;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An element of a parsed XML document (ATOM entries and feeds): name, namespace, text, attributes
 * and child elements. Namespace declarations are not kept as attributes.
 */
class XmlElement {
    Vector attributes = new Vector();
    private final Vector children = new Vector();
    private XmlElement parent;
    private String qualifiedName;
    private String namespace;
    private String text = "";

    XmlElement(String qualifiedName, String namespace) {
        this.qualifiedName = qualifiedName;
        this.namespace = namespace;
    }

    /** Parses an XML document and returns its root element. */
    static XmlElement parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // With this feature set, a document that declares a DOCTYPE fails to parse and ends in
            // CalendarException 1201.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return of(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (Exception e) {
            throw new CalendarException(1201, "Cannot parse the document: " + e.getMessage());
        }
    }

    private static XmlElement of(Element source) {
        XmlElement element = new XmlElement(source.getTagName(), source.getNamespaceURI());
        NamedNodeMap map = source.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Attr attr = (Attr) map.item(i);
            // Attributes in the xmlns namespace are the xmlns and xmlns:prefix declarations, so
            // only ordinary attributes are kept.
            if (!"http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
                element.attributes.add(new XmlAttribute(attr.getName(), attr.getValue()));
            }
        }
        StringBuilder text = new StringBuilder();
        for (Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                element.addChild(of((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        // With child elements, the text between them is mostly indentation and is trimmed; a leaf
        // keeps its text exactly. For example, "<a> x </a>" gives " x ", while "<a>\n  <b/>\n</a>"
        // gives "".
        element.text = element.children.isEmpty() ? text.toString() : text.toString().trim();
        return element;
    }

    void addChild(XmlElement child) {
        child.parent = this;
        children.add(child);
    }

    XmlElement getFirstChild() {
        return children.isEmpty() ? null : (XmlElement) children.get(0);
    }

    XmlElement getNextSibling() {
        if (parent == null) {
            return null;
        }
        // indexOf uses equals, which this class leaves as identity, and it scans the list, so
        // stepping through n siblings costs about n squared comparisons.
        int index = parent.children.indexOf(this) + 1;
        return index < parent.children.size() ? (XmlElement) parent.children.get(index) : null;
    }

    /** The first child element of that local name, or null. */
    XmlElement getChild(String localName) {
        // Compares local names only, so atom:title and a title in any other namespace both match.
        for (Object child : children) {
            if (((XmlElement) child).getLocalName().equals(localName)) {
                return (XmlElement) child;
            }
        }
        return null;
    }

    int getChildCount() {
        return children.size();
    }

    String getQualifiedName() {
        return qualifiedName;
    }

    String getLocalName() {
        // Without a colon, indexOf gives -1 and the whole name is returned; "atom:entry" gives
        // "entry".
        return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
    }

    String getNamespace() {
        return namespace;
    }

    void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }
}
