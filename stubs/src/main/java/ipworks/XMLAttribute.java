// Stand-in for the outside component library's XMLAttribute: one attribute of the element Xml
// is at.
package ipworks;

public class XMLAttribute {
  private final String name, value;

  public XMLAttribute(String name, String value) { this.name = name; this.value = value; }
  public String getName() { return name; }
  public String getValue() { return value; }
}
