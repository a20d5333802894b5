package LanneDor;

/**
 * One attribute of an XmlElement, by qualified name.
 */
class XmlAttribute {
    private final String name;
    private final String value;

    XmlAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    String getValue() {
        return value;
    }
}
