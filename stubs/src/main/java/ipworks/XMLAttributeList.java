// Stand-in for the outside component library's XMLAttributeList: the attributes of the element
// Xml is at.
package ipworks;

public class XMLAttributeList extends java.util.ArrayList<XMLAttribute> {
  public XMLAttribute item(int index) { return get(index); }
}
