/*
 * The constructor parses the whole text once into a tree of Item nodes under an empty root,
 * choosing XML or iCalendar by the first non-blank character. After that, current and xpath are
 * the only state. setXPath, moveTo and tryXPath change them together, and the getters read
 * current. find always walks from root, so every path is absolute, and a failed lookup leaves
 * current where it was.
 */
package LanneDor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads an XML document (text starting with '<', such as an OData schema) or iCalendar text
 * (BEGIN/END components holding "NAME;PARAM=V:value" properties) into a tree, and moves over it by
 * XPath: "/VCALENDAR/VEVENT[2]/VALARM" or "/Schema/EntityType[1]/Property[3]", steps 1-based and
 * matched by name without case, or by local name for XML.
 */
public class ComponentReader
{
    /**
     * One node type serves both formats: an XML element, a calendar component or a calendar
     * property. A property's parameters go in attributes and its value in text.
     */
    private static class Item
    {
        String name;
        String localName;
        String text = "";
        String raw = "";
        Map<String, String> attributes = new LinkedHashMap<>();
        List<Item> children = new ArrayList<>();

        Item(String name)
        {
            this.name = name;
            // This is the text after the first colon; a name without a colon is kept whole, since
            // indexOf gives -1.
            this.localName = name.substring(name.indexOf(':') + 1);
        }
    }

    private final Item root = new Item("");
    /**
     * Starts at root, so getters called before any setXPath read the empty root.
     */
    private Item current = root;
    private String xpath = "/";

    public ComponentReader(String text)
    {
        if (text.trim().startsWith("<"))
            readXml(text);
        else
            readCalendar(text);
    }

    String getXPath()
    {
        return xpath;
    }

    void setXPath(String path)
    {
        Item item = find(path);
        if (item == null)
            throw new CalendarException(1202, "XPath not found: " + path);
        current = item;
        // The path is stored as given, not normalized.
        xpath = path;
    }

    void moveTo(String path)
    {
        setXPath(path);
    }

    boolean tryXPath(String path)
    {
        if (find(path) == null)
            return false;
        setXPath(path);
        return true;
    }

    boolean hasPath(String path)
    {
        return find(path) != null;
    }

    /** The attribute (XML) or parameter (iCalendar) of the current element; "" when missing. */
    String getAttribute(String name)
    {
        // A case-insensitive linear scan in insertion order: when two names differ only in case,
        // the first one read wins.
        for (Map.Entry<String, String> e : current.attributes.entrySet())
            if (e.getKey().equalsIgnoreCase(name))
                return e.getValue();
        return "";
    }

    String getParam(String name)
    {
        return getAttribute(name);
    }

    String getText()
    {
        return current.text;
    }

    /** The current component's lines as they were read, BEGIN to END. */
    String getRawText()
    {
        return current.raw;
    }

    private Item find(String path)
    {
        Item item = root;
        // Empty steps are dropped, so "/" and "" both resolve to root.
        for (String step : ByteUtils.split(path, "/"))
        {
            int index = 1;
            int open = step.indexOf('[');
            // open > 0 requires a name before the bracket; a non-number inside the brackets throws
            // NumberFormatException.
            if (open > 0 && step.endsWith("]"))
            {
                index = Integer.parseInt(step.substring(open + 1, step.length() - 1).trim());
                step = step.substring(0, open);
            }
            Item next = null;
            for (Item child : item.children)
                if ((child.name.equalsIgnoreCase(step) || child.localName.equalsIgnoreCase(step)) && --index == 0)
                {
                    next = child;
                    break;
                }
            if (next == null)
                return null;
            item = next;
        }
        return item;
    }

    private void readCalendar(String text)
    {
        // Continuation lines are unfolded first: a line break followed by a space or tab is
        // removed, joining the parts.
        String[] lines = text.replaceAll("\r?\n[ \t]", "").split("\r?\n");
        // open is the stack of components being read, with root at the bottom. raws runs parallel
        // to it, holding each component's text so far.
        List<Item> open = new ArrayList<>();
        List<StringBuilder> raws = new ArrayList<>();
        open.add(root);
        raws.add(new StringBuilder());
        for (String line : lines)
        {
            if (line.length() == 0)
                continue;
            // Index 0 is root's buffer and is skipped. Every open component collects the line, so
            // a parent's raw includes its children's lines, and an END line lands in the component
            // it closes.
            for (StringBuilder raw : raws.subList(1, raws.size()))
                raw.append(line).append("\r\n");
            int colon = valueStart(line);
            String head = colon < 0 ? line : line.substring(0, colon);
            String value = colon < 0 ? "" : line.substring(colon + 1);
            String[] parts = head.split(";");
            Item parent = open.get(open.size() - 1);
            // Example: "BEGIN:VEVENT" adds a child named VEVENT under the innermost open component
            // and pushes it.
            if (parts[0].equalsIgnoreCase("BEGIN"))
            {
                Item component = new Item(value.trim());
                parent.children.add(component);
                open.add(component);
                raws.add(new StringBuilder(line).append("\r\n"));
            }
            else if (parts[0].equalsIgnoreCase("END") && open.size() > 1)
            {
                open.remove(open.size() - 1).raw = raws.remove(raws.size() - 1).toString();
            }
            else
            {
                Item property = new Item(parts[0].trim());
                property.text = value;
                property.raw = line;
                for (int i = 1; i < parts.length; i++)
                {
                    int eq = parts[i].indexOf('=');
                    // Parameters without '=', or with an empty name, are dropped. Quotes are
                    // stripped, and a repeated name keeps the last value.
                    if (eq > 0)
                        property.attributes.put(parts[i].substring(0, eq), parts[i].substring(eq + 1).replace("\"", ""));
                }
                parent.children.add(property);
            }
        }
    }

    /** The colon that ends the name and parameters; colons inside quoted parameters don't count. */
    private static int valueStart(String line)
    {
        // Example: for ATTENDEE;CN="A:B":mailto:x this returns the colon after the closing quote,
        // so the value is mailto:x.
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (c == '"')
                quoted = !quoted;
            else if (c == ':' && !quoted)
                return i;
        }
        return -1;
    }

    private void readXml(String text)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Any DOCTYPE makes parsing fail; that failure and every other parse error become
            // CalendarException 1201.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element element = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
            // The document element is root's only child, so XML paths start with its name.
            root.children.add(toItem(element));
        }
        catch (Exception e)
        {
            throw new CalendarException(1201, "Cannot parse the document: " + e.getMessage());
        }
    }

    private static Item toItem(Element element)
    {
        Item item = new Item(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            item.attributes.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        // getTextContent joins the text of all descendants; text is trimmed, while raw keeps the
        // whitespace.
        item.text = element.getTextContent().trim();
        item.raw = element.getTextContent();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element)
                item.children.add(toItem((Element) child));
        return item;
    }
}
