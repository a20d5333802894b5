package LanneDor;

import java.util.Vector;

/**
 * An ATOM entry element of an OData feed: its id, title, summary, author, category and content.
 * kind is the content kind (3: the content element holds the entry's properties); source is the
 * entity set the entry belongs to. The feed holds nothing the entry reads.
 */
class EntryRecord extends DataObject {
    protected XmlElement element = null;
    protected boolean modified = false;
    private int contentKind = 0;
    private String entitySetName = "";

    EntryRecord() {
    }

    EntryRecord(XmlElement entry, XmlElement feed, int kind, String source) {
        this.element = entry;
        this.contentKind = kind;
        this.entitySetName = source == null ? "" : source;
    }

    int getContentKind() {
        return contentKind;
    }

    /** The text of the entry's child element of that local name, "" when there is none. */
    public String getFieldValue(String name) {
        XmlElement child = element == null ? null : element.getChild(name);
        return child == null ? "" : child.getText();
    }

    public String getId() {
        return getFieldValue("id");
    }

    public String getTitle() {
        return getFieldValue("title");
    }

    public String getSummary() {
        return getFieldValue("summary");
    }

    public String getEntitySetName() {
        return entitySetName;
    }

    /** The term of the entry's category, as "NS.Type" or "#NS.Type". */
    public String getTypeName() {
        XmlElement category = element == null ? null : element.getChild("category");
        XmlAttribute term = category == null ? null : findAttribute(category.attributes, "term");
        return term == null ? "" : term.getValue();
    }

    /** The attribute of that local name ("type" finds "m:type"), or null. */
    XmlAttribute findAttribute(Vector attributes, String localName) {
        for (Object item : attributes) {
            XmlAttribute attribute = (XmlAttribute) item;
            if (attribute.getName().substring(attribute.getName().indexOf(':') + 1).equals(localName)) {
                return attribute;
            }
        }
        return null;
    }

    String getAuthorName() {
        return authorPart("name");
    }

    String getAuthorEmail() {
        return authorPart("email");
    }

    void setAuthorName(String name) {
        child(child(element, "author"), "name").setText(name);
        modified = true;
    }

    void setAuthorEmail(String email) {
        child(child(element, "author"), "email").setText(email);
        modified = true;
    }

    /** Sets the text of the entry's content element. */
    public void setContent(String content) {
        child(element, "content").setText(content);
        modified = true;
    }

    /**
     * Sets a property of the entry, "Address/City" for a nested one, under its properties element
     * (inside content for content kind 3); missing elements are created.
     */
    public void setPropertyValue(String path, String value) {
        XmlElement target = contentKind == 3 ? child(child(element, "content"), "properties") : child(element, "properties");
        for (String part : ByteUtils.split(path, "/")) {
            target = child(target, part);
        }
        target.setText(value);
        modified = true;
    }

    private String authorPart(String name) {
        XmlElement author = element == null ? null : element.getChild("author");
        XmlElement part = author == null ? null : author.getChild(name);
        return part == null ? "" : part.getText();
    }

    /** The child of that local name, added in the parent's namespace when missing. */
    private static XmlElement child(XmlElement parent, String name) {
        XmlElement child = parent.getChild(name);
        if (child == null) {
            child = new XmlElement(name, parent.getNamespace());
            parent.addChild(child);
        }
        return child;
    }
}
